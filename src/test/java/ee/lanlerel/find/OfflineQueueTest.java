/*
 * Checks that requests made without a connection wait behind the no-internet dialog and run once
 * the connection returns. The tests drive the app through the AppHarness members (startApp,
 * advance, waitUntil, screen, activity), while online() changes Robolectric's active network. The
 * first test queues the startup sign-in. The second queues a map refresh and then shows that
 * cancelling the dialog discards the queue. Every step that touches the dialog first goes through
 * waitForNoInternetDialog, because the dialog appears asynchronously and acting on
 * ShadowDialog.getLatestDialog() any earlier could hit an older dialog or none.
 */
package ee.lanlerel.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 2: without a connection requests wait in a queue behind the no-internet dialog. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest extends AppHarness {

    @Test
    public void signInWaitsForTheConnection() throws Exception {
        online(false);
        startApp();
        AlertDialog dialog = waitForNoInternetDialog();
        // The positive button opens Wi-Fi settings. The loop pops started activities until it
        // reaches that intent, and the dialog must stay open because no connection has returned
        // yet.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Settings.ACTION_WIFI_SETTINGS.equals(intent.getAction()));
        assertTrue(dialog.isShowing());
        // The connection drops again before the replay runs: the queue waits for the next one.
        online(true);
        // The drop is posted to the main looper, so it runs only when advance() processes the
        // looper, after online(true) has already broadcast. The replay that the broadcast triggers
        // therefore finds no network, and only the second online(true) can end the wait.
        new Handler(Looper.getMainLooper()).post(() -> online(false));
        advance(100);
        online(true);
        // The map container fragment appears only after sign-in has completed, so its presence
        // shows that the queued sign-in was replayed.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_map_container) != null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theMapsQueueReplaysAndACancelDropsIt() throws Exception {
        startApp();
        waitUntil(() -> activity.findViewById(R.id.map_refresh_button) != null);
        View refresh = activity.findViewById(R.id.map_refresh_button);
        online(false);
        refresh.performClick();
        waitForNoInternetDialog();
        // While its request sits in the queue, the refresh button stays disabled, which gives a
        // visible sign that the click was held rather than dropped.
        assertFalse(refresh.isEnabled());
        online(true);
        waitUntil(refresh::isEnabled);

        online(false);
        refresh.performClick();
        // Cancelling the dialog must discard the queued refresh. The loop below runs both the
        // looper and real time for about 500 ms, giving any replay a chance to happen. The button
        // must then still be disabled and no dialog showing.
        waitForNoInternetDialog().cancel();
        online(true);
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; ) {
            advance(10);
            Thread.sleep(10);
        }
        assertFalse(refresh.isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Switches the device's connection; a returning connection is announced as Android does. */
    private void online(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // A null active NetworkInfo is how the app sees "offline". "On" installs a connected Wi-Fi
        // network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // Only a returning connection is broadcast. A drop just changes the state that the app
        // reads on its next check.
        if (on) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private AlertDialog waitForNoInternetDialog() throws Exception {
        waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Matching the title text on screen tells the no-internet dialog apart from any other
            // dialog that ShadowDialog may report as the latest.
            return dialog != null && dialog.isShowing() && screen().contains(App.getResourceString(R.string.dialog_no_internet_title));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
