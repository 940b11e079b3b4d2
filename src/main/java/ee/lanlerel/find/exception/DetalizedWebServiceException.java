/*
 * Carries the status code and raw response body of a failed web service call alongside its
 * message, so callers can look at what the server sent back.
 */
package ee.lanlerel.find.exception;

public class DetalizedWebServiceException extends WebServiceException {

    /**
     * Value for statusCode when no code is available.
     */
    public static final int NO_STATUS_CODE = -1;

    public final String responseData;
    public final int statusCode;

    public DetalizedWebServiceException(String detailMessage, int statusCode, String responseData) {
        super(detailMessage);
        this.statusCode = statusCode;
        this.responseData = responseData;
    }

    public DetalizedWebServiceException(String detailMessage, Throwable throwable, int statusCode,
            String responseData) {
        super(detailMessage, throwable);
        this.statusCode = statusCode;
        this.responseData = responseData;
    }

}
