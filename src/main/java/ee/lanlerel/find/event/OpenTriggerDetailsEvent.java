/*
 * Event carrying one trigger and the friend name to show with it; the constructor takes the name
 * first.
 */
package ee.lanlerel.find.event;

import ee.lanlerel.find.domain.Trigger;

public class OpenTriggerDetailsEvent {
    public final Trigger trigger;
    public final String friendName;

    public OpenTriggerDetailsEvent(String friendName, Trigger trigger) {
        this.friendName = friendName;
        this.trigger = trigger;
    }
}
