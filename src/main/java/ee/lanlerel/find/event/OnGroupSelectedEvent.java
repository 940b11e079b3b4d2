/*
 * Event carrying a selected friend group, which may be NONE.
 */
package ee.lanlerel.find.event;

import ee.lanlerel.find.domain.Friend;

public class OnGroupSelectedEvent {
    public final Friend.Group group;

    public OnGroupSelectedEvent(Friend.Group group) {
        this.group = group;
    }
}
