/*
 * Drives MainActivity under Robolectric against a local web service whose JSON data each test
 * edits with restartServer, then checks the dialogs, toasts, screen and started intents that
 * result. The call sign-in is walked through by call(). It presses the call dialog and builds
 * CallActivity from the intent it was started with. It can tell the server the call arrived, then
 * fakes the phone going off-hook and idle so the app comes back. The waiting helpers poll with
 * waitUntil while advancing the main looper, so dialogs and toasts posted after background
 * requests get a chance to show.
 */
package ee.lanlerel.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import ee.lanlerel.find.activity.CallActivity;
import ee.lanlerel.find.activity.MainActivity;
import ee.lanlerel.find.exception.WebServiceException;
import ee.lanlerel.find.fragment.MapFragment;
import ee.lanlerel.find.service.PropertiesService;
import ee.lanlerel.find.service.WebService;

/** Job 1: sign-in by a call, the registration refusals and the error paths of sign-in's requests. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppHarness {

    @Test
    public void signsInByCallingTheServiceNumber() throws Exception {
        // With knownToNetwork false the call dialog is the first thing the user meets after start,
        // as the next steps expect.
        restartServer(d -> d.getJSONObject("device").put("knownToNetwork", false));
        startApp();
        // The user dials, but the server is not told a call arrived, so the check finds no call.
        call(false);
        // No call reached the switch: the check fails, is retried once, and the retry dialog shows.
        AlertDialog retry = waitForDialog(App.getResourceString(R.string.main_retry_call));
        press(retry, AlertDialog.BUTTON_POSITIVE);
        call(true);
        waitUntil(this::mapShown);
        // Reaching the map through a call leaves a call access token stored.
        assertNotNull(PropertiesService.getCallAccessToken());
    }

    @Test
    public void aForgottenTokenNeedingACallSignsInAgainAndRepeatsTheRequest() throws Exception {
        // Access tokens live one second, so the app's token outlives no restart of the server.
        Change forgetful = d -> d.put("tokenLifetime", 1).getJSONObject("device").put("knownToNetwork", false);
        restartServer(forgetful);
        // A call token saved before start that the freshly started server never issued.
        PropertiesService.saveCallAccessToken("forgotten");
        startApp();
        call(true);
        waitUntil(() -> mapShown() && !markers().isEmpty());
        // In a session: the server forgets the token, so a Refresh meets the 400 and needs a call;
        // the repeated refresh draws where Mari has moved.
        Thread.sleep(1100);
        restartServer(d -> {
            forgetful.apply(d);
            // Latitude 59.45 in the second subscriber's record marks data only the repeated
            // refresh can have drawn; the wait below matches exactly that value.
            d.getJSONArray("subscribers").getJSONObject(1).getJSONObject("location").put("latitude", 59.45);
        });
        activity.findViewById(R.id.map_refresh_button).performClick();
        call(true);
        waitUntil(() -> markers().stream().anyMatch(marker -> marker.getPosition().latitude == 59.45));
        // One map fragment: signing in again repeats the refresh instead of adding a second map.
        assertEquals(1, countMaps());
    }

    @Test
    public void aSubscriberWhoIsNotACustomerIsTurnedAway() throws Exception {
        restartServer(d -> d.getJSONArray("subscribers").getJSONObject(0).put("emtCustomer", false));
        startApp();
        // The negative button declines, and the activity then finishes.
        press(waitForDialog(App.getResourceString(R.string.main_not_emt_customer)), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOldAppIsSentToTheStore() throws Exception {
        // A minimum API version the app does not meet makes the old-version dialog appear.
        restartServer(d -> d.put("minApiVersion", 1.1));
        startApp();
        press(waitForDialog(App.getResourceString(R.string.main_old_app_version_dialog_text)), AlertDialog.BUTTON_POSITIVE);
        // started() skips other queued intents until it finds the ACTION_VIEW one.
        Intent store = started(Intent.ACTION_VIEW);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=ee.lanlerel.find"), store.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedRequestIsRetriedOnceThenShown() throws Exception {
        // With the server stopped, every request fails.
        server.stop();
        long start = SystemClock.uptimeMillis();
        startApp();
        // Each poll moves the looper clock 100 ms, so a delayed retry posted there can run.
        waitUntil(() -> {
            advance(100);
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(App.getResourceString(R.string.web_service_error), ShadowToast.getTextOfLatestToast());
        // At least 1500 ms of looper time passed, so the error appears only after the retry's
        // delay and not on the first failure.
        assertTrue(SystemClock.uptimeMillis() - start >= 1500);
        // The first failure and its retry together show the error only once.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void expiryAndRefusalsAreMendedAndTheRequestRepeated() throws Exception {
        // The server's access tokens live one second: each call renews its token near expiry.
        restartServer(d -> d.put("tokenLifetime", 1));
        startApp();
        waitUntil(() -> mapShown() && !markers().isEmpty());
        // 1100 ms outlasts the one-second lifetime, so the app's token is expired before the
        // locate.
        Thread.sleep(1100);
        locate("Peeter");
        // The no-location toast shows the locate finished instead of ending in a web service
        // error.
        waitForToast(R.string.main_no_location);
        // An empty push registration: the server refuses locations (403) until the app registers again.
        WebService.getInstance().registerDevice("");
        locate("Peeter");
        waitForToast(R.string.main_no_location);
        // A restarted server knows no call token (400): the app signs in again and repeats the request.
        restartServer(d -> d.put("tokenLifetime", 1));
        locate("Peeter");
        waitForToast(R.string.main_no_location);
        assertEquals(1, countMaps());
    }

    /** An error built without a message, as a logger or an error dialog reads it, names its kind. */
    @Test
    public void anErrorWithoutAMessageNamesItsKind() {
        assertEquals(WebServiceException.class.getName(), new WebServiceException(null).getMessage());
    }

    @Test
    public void aRepeatThatNeverComesIsNotWaitedForAfterTheScreenCloses() throws Exception {
        restartServer(d -> d.put("tokenLifetime", 1));
        startApp();
        waitUntil(() -> mapShown() && !markers().isEmpty());
        activity.findViewById(R.id.main_top_bar_settings_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.settings_friends_list) != null);
        // Baseline count of repeatRequestAction receivers, so later checks compare against it and
        // not against zero.
        int waiting = repeatReceivers();
        // The settings' friends reload meets the 400; the new sign-in asks for a call, which the
        // user declines, so the reload is never repeated.
        Thread.sleep(1100);
        restartServer(d -> d.put("tokenLifetime", 1).getJSONObject("device").put("knownToNetwork", false));
        // The broadcast makes the settings screen reload its friends list, which then meets the
        // server's 400.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("updateFriendsListAction"));
        // Declining the call leaves the reload's repeat receiver registered, as the next assertion
        // counts.
        press(waitForDialog("call +3721515"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(waiting + 1, repeatReceivers());
        assertTrue(activity.isFinishing());
        // Destroying the activity must unregister that waiting receiver; the final count proves it
        // did not outlive the screen.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(waiting, repeatReceivers());
    }

    // ------------------------------------------------------------------ helpers

    /** Dialog 101 names the number; OK dials it from CallActivity; the user comes back to the app. */
    private void call(boolean arrives) throws Exception {
        // OK on the dialog that shows the service number starts the dialling.
        press(waitForDialog("call +3721515"), AlertDialog.BUTTON_POSITIVE);
        // Robolectric does not launch started activities, so CallActivity is built by hand from
        // the intent that was queued for it.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class.getName())).create().get();
        // CallActivity dials the number and finishes at once, as the next two checks require.
        Intent dial = started(Intent.ACTION_CALL);
        assertEquals("tel:+3721515", dial.getDataString());
        assertTrue(call.isFinishing());
        if (arrives) {
            // Registers the call from this caller number on the server, so its sign-in check can
            // pass.
            server.callArrived("37255500000");
        }
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) call.getSystemService(Context.TELEPHONY_SERVICE));
        // Going off-hook and then idle ends the call, after which MainActivity is started again
        // with FLAG_ACTIVITY_CLEAR_TOP, as asserted below.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(MainActivity.class.getName()).getFlags());
        // CLEAR_TOP brings back the existing activity, so pausing and resuming the same controller
        // plays that return.
        controller.pause().resume();
    }

    /** The next started activity whose action or component class is the given name. */
    private Intent started(String name) {
        // Each getNextStartedActivity call consumes one queued intent, so the intents skipped here
        // are gone for any later search.
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); intent != null;
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // Matches an action intent such as ACTION_CALL or an explicit one by class name; the
            // null check covers intents that carry only an action.
            if (name.equals(intent.getAction()) || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("Not started: " + name);
    }

    private AlertDialog waitForDialog(String text) throws Exception {
        // The latest dialog must be showing with the text on screen; an older dialog with other
        // text keeps the wait going.
        waitUntil(() -> {
            advance(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && screen().contains(text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // advance(0) runs the click handler posted to the main looper without moving the clock.
        advance(0);
    }

    private void waitForToast(int text) throws Exception {
        // Reset first, so a toast from before this call is not taken as the answer.
        ShadowToast.reset();
        waitUntil(() -> {
            advance(100);
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(App.getResourceString(text), ShadowToast.getTextOfLatestToast());
    }

    /** The receivers waiting for a repeat (no screen shows them). */
    @SuppressWarnings("unchecked")
    private int repeatReceivers() throws Exception {
        // LocalBroadcastManager offers no public list of receivers, so its private mActions map
        // from action to receivers is read by reflection; NoSuchFieldException follows if the
        // library lacks that field.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> receivers = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(activity))).get("repeatRequestAction");
        // An action never registered has no entry in the map, counted as zero.
        return receivers == null ? 0 : receivers.size();
    }

    private boolean mapShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_map_container) != null;
    }

    private List<Marker> markers() {
        return ((MapView) activity.findViewById(R.id.map_map_view)).getMap().getMarkers();
    }

    private int countMaps() {
        int maps = 0;
        // Counts every MapFragment the manager holds, not only the one in the map container.
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            maps += fragment instanceof MapFragment ? 1 : 0;
        }
        return maps;
    }

    /** Opens the friends group from the map and taps the friend's name, which locates the friend. */
    private void locate(String name) throws Exception {
        activity.findViewById(R.id.main_tab_friends).performClick();
        waitUntil(() -> activity.findViewById(R.id.map_friends_list_list) != null);
        ListView list = (ListView) activity.findViewById(R.id.map_friends_list_list);
        for (int i = 0; i < list.getCount(); i++) {
            // getView builds a fresh row for each index, so rows not laid out on screen are
            // searched too.
            View row = list.getAdapter().getView(i, null, list);
            // startsWith lets the shown name carry more text after the given one.
            if (((TextView) row.findViewById(R.id.map_friends_list_item_name)).getText().toString().startsWith(name)) {
                row.findViewById(R.id.map_friends_list_item_name_layout).performClick();
                return;
            }
        }
        throw new AssertionError("No " + name + " in the list");
    }
}
