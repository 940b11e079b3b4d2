/*
 * Event carrying the Friend whose profile should be opened.
 */
package ee.lanlerel.find.event;

import ee.lanlerel.find.domain.Friend;

public class OpenProfileEvent {

    public final Friend friend;

    public OpenProfileEvent(Friend friend) {
        this.friend = friend;
    }
}
