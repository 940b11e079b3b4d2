/*
 * Web service failure that carries only a validation error message.
 */
package ee.lanlerel.find.exception;

public class ValidationWebServiceException extends WebServiceException {

    public ValidationWebServiceException(String detailMessage) {
        super(detailMessage);
    }
}
