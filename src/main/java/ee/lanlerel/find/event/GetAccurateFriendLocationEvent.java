/*
 * Event carrying the phone number of the friend whose precise location is requested.
 */
package ee.lanlerel.find.event;

public class GetAccurateFriendLocationEvent {
    public final String phoneNumber;

    public GetAccurateFriendLocationEvent(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
