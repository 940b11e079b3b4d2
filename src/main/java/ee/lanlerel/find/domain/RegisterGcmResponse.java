/*
 * Immutable result of registering for push messages: the returned registration id, an API version
 * held as a float, and the isEmtCustomer flag.
 */
package ee.lanlerel.find.domain;

public class RegisterGcmResponse {
    public final String gcmRegistrationId;
    public final float apiVersion;
    public final boolean isEmtCustomer;

    public RegisterGcmResponse(String gcmRegistrationId, float apiVersion, boolean isEmtCustomer) {
        this.gcmRegistrationId = gcmRegistrationId;
        this.apiVersion = apiVersion;
        this.isEmtCustomer = isEmtCustomer;
    }
}
