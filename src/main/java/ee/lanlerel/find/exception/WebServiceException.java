/*
 * Base checked exception for web service failures, whose message is capped in length and never
 * null when read.
 */
package ee.lanlerel.find.exception;

public class WebServiceException extends Exception {

    public WebServiceException(String detailMessage) {
        super(detailMessage);
    }

    public WebServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public boolean hasMessage() {
        // Reads the raw message, so it ignores the class-name fallback that getMessage adds.
        final String message = super.getMessage();
        return message != null && message.length() > 0;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message != null) {
            // trim
            if (message.length() >= 300) {
                // A message of 300 or more characters keeps its first 300 and gains an ellipsis,
                // so 450 characters become 303.
                message = message.substring(0, 300) + "...";
            }
        } else {
            message = getClass().getName();
        }
        return message;
    }
}
