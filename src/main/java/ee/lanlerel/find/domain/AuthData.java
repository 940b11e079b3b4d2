/*
 * Immutable pair of a phone number and the call authentication token that goes with it.
 */
package ee.lanlerel.find.domain;

public class AuthData {

    public final String phoneNumber;
    public final String callAuthToken;

    public AuthData(String phoneNumber, String callAuthToken) {
        this.phoneNumber = phoneNumber;
        this.callAuthToken = callAuthToken;
    }
}
