/*
 * Checked exception that carries only a message and no cause.
 */
package ee.lanlerel.find.exception;

public class WebServiceLogException extends Exception {

    public WebServiceLogException(String message) {
        super(message);
    }
}
