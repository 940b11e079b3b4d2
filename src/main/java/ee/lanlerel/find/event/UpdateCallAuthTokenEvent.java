/*
 * Event carrying a loader id and argument bundle for the loader that renews the call auth token.
 */
package ee.lanlerel.find.event;

import android.os.Bundle;

public class UpdateCallAuthTokenEvent {
    public final int loaderId;
    public final Bundle args;

    public UpdateCallAuthTokenEvent(int loaderId, Bundle args) {
        this.loaderId = loaderId;
        this.args = args;
    }
}
