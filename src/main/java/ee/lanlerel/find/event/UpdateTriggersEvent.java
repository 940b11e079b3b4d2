/*
 * Dataless event whose type alone signals that trigger data should be refreshed.
 */
package ee.lanlerel.find.event;

public class UpdateTriggersEvent {
}
