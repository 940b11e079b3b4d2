/*
 * Signals a missing internet connection, using a localized message from app resources.
 */
package ee.lanlerel.find.exception;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;

public class InternetConnectionException extends WebServiceException {

    public InternetConnectionException() {
        super(App.getResourceString(R.string.webservice_error_nointernet));
    }

}
