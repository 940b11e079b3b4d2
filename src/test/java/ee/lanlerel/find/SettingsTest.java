/*
 * Tests the settings screen's four tabs (friends and permissions, triggers, history, FAQ), plus
 * ShowHistoryLoader ordering, an incoming location request and the FAQ cache. openSettings()
 * reaches the map, opens settings, and waits until the friends adapter has laid-out rows. tab()
 * switches tabs directly on MyFragmentTabHost. Loaders and server calls finish on other threads,
 * so checks poll with the harness's until(). row() searches a group's on-screen children
 * recursively for a text. offMain() runs WebService calls on a worker thread. deviceLocation()
 * reads the server object's private subscriber list by reflection while holding its monitor.
 */
package ee.lanlerel.find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelderix.android.support.event.EventBus;

import ee.lanlerel.find.adapter.FriendsAdapter;
import ee.lanlerel.find.domain.FaqItem;
import ee.lanlerel.find.domain.HistoryItem;
import ee.lanlerel.find.domain.Permission;
import ee.lanlerel.find.domain.UserTriggers;
import ee.lanlerel.find.event.UpdateAvatarsEvent;
import ee.lanlerel.find.fragment.common.CreateTriggerFragment;
import ee.lanlerel.find.loader.ShowHistoryLoader;
import ee.lanlerel.find.service.WebService;
import ee.lanlerel.find.util.FinderDatabaseHelper;
import ee.lanlerel.find.view.MyFragmentTabHost;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    /** Job 9: the friends tab lists friends and followers, and its row actions reach the server. */
    @Test
    public void friendsTabListsAndChangesPermissions() throws Exception {
        openSettings();
        assertEquals("[Kati Kask, Jaan Tamm, Mari Maasikas, Peeter Paju]", names().toString());
        View kati = row(friendsList(), "Kati Kask");
        View expandable = kati.findViewById(R.id.settings_friends_list_item_expandable_layout);
        assertEquals(View.GONE, expandable.getVisibility());
        kati.findViewById(R.id.settings_friends_list_item_expand_button).performClick();
        // The expand button toggles the row's extra section between GONE and VISIBLE.
        assertEquals(View.VISIBLE, expandable.getVisibility());

        kati.findViewById(R.id.settings_friends_incoming_allow_button).performClick();
        // Allowing an incoming request is checked through the adapter's Permission, which is why
        // the loop polls until the reloaded data shows ACCEPTED.
        until(() -> permission("Kati Kask").followerStatus == Permission.Status.ACCEPTED);

        row(friendsList(), "Peeter Paju").findViewById(R.id.settings_friends_incoming_decline_button).performClick();
        confirm();
        // Declining an incoming request needs the confirmation and keeps the row, with the
        // follower side set to DISABLED.
        until(() -> permission("Peeter Paju").followerStatus == Permission.Status.DISABLED);

        row(friendsList(), "Jaan Tamm").findViewById(R.id.settings_friends_outgoing_decline_button).performClick();
        confirm();
        // Declining an outgoing relation, once confirmed, removes the row altogether.
        until(() -> !names().contains("Jaan Tamm"));

        assertTrue(permission("Mari Maasikas").smsNotificationEnabled);
        ((CompoundButton) row(friendsList(), "Mari Maasikas").findViewById(R.id.settings_friends_list_item_sms_switch)).performClick();
        // Flipping the SMS switch shows the progress view until the server call returns. A
        // pull-to-refresh then reloads from the server, a new adapter instance shows the reload
        // happened, and the switch must stay off.
        until(() -> activity.findViewById(R.id.main_progress_view).getVisibility() == View.GONE);
        FriendsAdapter shown = adapter();
        pull();
        until(() -> adapter() != shown);
        assertFalse(permission("Mari Maasikas").smsNotificationEnabled);
        assertEquals("[Kati Kask, Mari Maasikas, Peeter Paju]", names().toString());
    }

    /**
     * GetPermissionsLoader: one row per number, the friend's side named as the friend; denied and
     * disabled sides left out; pending followers first, then pending friends, then by name. Changes
     * made elsewhere show on the "updateFriendsListAction" broadcast.
     */
    @Test
    public void permissionsMergeAndOrder() throws Exception {
        openSettings();
        Permission mari = permission("Mari Maasikas");
        assertEquals(1, mari.id);
        assertEquals(Permission.Status.ACCEPTED, mari.friendStatus);
        assertEquals(Permission.Status.ACCEPTED, mari.followerStatus);
        assertTrue(mari.smsNotificationEnabled);
        assertEquals(Permission.Status.DISABLED, permission("Jaan Tamm").followerStatus);

        // Adds a new pending friend and unfollows relation 4 on the server from a worker thread,
        // so only that person's follower side remains.
        offMain(() -> {
            WebService.getInstance().addFriend("37255500009", "Aino Aas");
            WebService.getInstance().unfollowFriend(4);
            return null;
        });
        FriendsAdapter shown = adapter();
        // The broadcast makes the list reload. Comparing adapter identity detects the new data.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("updateFriendsListAction"));
        until(() -> adapter() != shown);
        // The pending follower comes first, then the new pending friend, then the rest by name, as
        // the test's doc sets out.
        assertEquals("[Kati Kask, Aino Aas, Jaan Tamm, Mari Maasikas, Peeter Mets]", names().toString());
        Permission peeter = permission("Peeter Mets");
        assertEquals(Permission.Status.DISABLED, peeter.friendStatus);
        assertEquals(Permission.Status.ACCEPTED, peeter.followerStatus);
        assertEquals(Permission.Status.PENDING, permission("Aino Aas").friendStatus);
    }

    /** Job 9: unfollowing the last friend leaves no rows behind the no-items text. */
    @Test
    public void unfollowingTheLastFriendEmptiesTheList() throws Exception {
        restartServer(d -> {
            JSONArray relations = d.getJSONArray("relations");
            // Removes index 1 until only the first relation remains, so the server starts with a
            // single friend.
            while (relations.length() > 1) {
                relations.remove(1);
            }
        });
        openSettings();
        assertEquals("[Mari Maasikas]", names().toString());
        row(friendsList(), "Mari Maasikas").findViewById(R.id.settings_friends_outgoing_decline_button).performClick();
        confirm();
        // Once the last row is gone, the no-items text becomes visible and the adapter is empty.
        until(() -> activity.findViewById(R.id.settings_friends_no_items_text).getVisibility() == View.VISIBLE);
        assertEquals("[]", names().toString());
    }

    /** Jobs 9 and 10: a contact's new photo shows in either tab when the avatars update. */
    @Test
    public void anAvatarUpdateShowsANewContactPhoto() throws Exception {
        openSettings();
        ListView triggers = tab(1, R.id.settings_triggers_list);
        // Two trigger owners are expected. Waiting on the child count makes sure the rows are laid
        // out before row() searches them.
        until(() -> triggers.getChildCount() == 2);
        View jaan = row(triggers, "Jaan Tamm").findViewById(R.id.trigger_expandable_item_photo);
        takePhoto(2);
        until(() -> photoShown(jaan));
        ((MyFragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        until(() -> adapter() != null && friendsList().getChildCount() > 0);
        View kati = row(friendsList(), "Kati Kask").findViewById(R.id.settings_friends_list_item_photo);
        takePhoto(3);
        until(() -> photoShown(kati));
    }

    /** Job 10: all triggers by friend; a row expands, a switch enables one, a tap opens it. */
    @Test
    public void triggersTabListsSwitchesAndOpens() throws Exception {
        openSettings();
        ListView list = tab(1, R.id.settings_triggers_list);
        // Waits for both the adapter count and the laid-out children, because row() reads only the
        // children.
        until(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals("Mari Maasikas", ((UserTriggers) list.getAdapter().getItem(0)).userName);
        View jaan = row(list, "Jaan Tamm");
        View triggers = jaan.findViewById(R.id.trigger_expandable_item_triggers_layout);
        assertEquals(View.GONE, triggers.getVisibility());
        jaan.findViewById(R.id.trigger_expandable_item_expand_button).performClick();
        assertEquals(View.VISIBLE, triggers.getVisibility());

        View office = row((ViewGroup) triggers, "Office");
        CompoundButton enabled = office.findViewById(R.id.settings_trigger_item_switch);
        assertFalse(enabled.isChecked());
        enabled.performClick();
        until(() -> App.getDatabaseHelper().getTriggers("37255500002").get(0).enabled);

        // Looks the row up again instead of reusing office, since the list may rebuild its
        // children after the switch change. Tapping the row opens the trigger editor filled with
        // that trigger.
        row((ViewGroup) row(list, "Jaan Tamm").findViewById(R.id.trigger_expandable_item_triggers_layout), "Office").performClick();
        until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof CreateTriggerFragment);
        until(() -> "Office".equals(((TextView) activity.findViewById(R.id.create_trigger_name_edit_text)).getText().toString()));
    }

    /** Job 11: who located this subscriber, newest first. */
    @Test
    public void historyTabListsWhoLocated() throws Exception {
        openSettings();
        ListView list = tab(2, R.id.settings_history_list);
        until(() -> list.getChildCount() == 2);
        assertEquals("Mari Maasikas", ((TextView) list.getChildAt(0).findViewById(R.id.settings_history_item_address)).getText());
        assertEquals("Peeter Paju", ((TextView) list.getChildAt(1).findViewById(R.id.settings_history_item_address)).getText());
    }

    /** ShowHistoryLoader: newest first whatever the stored order; unknown numbers by number. */
    @Test
    public void historyNewestFirst() throws Exception {
        startApp();
        until(() -> App.getDatabaseHelper().getFriend("37255500004") != null);
        // The history is saved out of order, with times 1000, 3000 and 2000 ms. The expected order
        // is 3000, 2000, 1000. The number with no matching friend is shown as the number itself.
        App.getDatabaseHelper().saveHistory(Arrays.asList(new Pair<>("37255500004", new Date(1000)),
                new Pair<>("37255500009", new Date(3000)), new Pair<>("37255500001", new Date(2000))));
        @SuppressWarnings("unchecked")
        List<HistoryItem> items = (List<HistoryItem>) new ShowHistoryLoader(activity, null).loadInBackground().getData();
        assertEquals("37255500009", items.get(0).friendName);
        assertEquals("Mari Maasikas", items.get(1).friendName);
        assertEquals("Peeter Paju", items.get(2).friendName);
    }

    /** Job 12: the FAQ's questions, each opening to its answer. */
    @Test
    public void faqTabExpandsAnswers() throws Exception {
        openSettings();
        ListView list = tab(3, R.id.faq_list);
        until(() -> list.getChildCount() == 3);
        View row = row(list, "Who can see me?");
        TextView answer = row.findViewById(R.id.faq_expandable_item_text);
        assertEquals("Only the people you allowed in Settings, Friends.", answer.getText().toString());
        assertEquals(View.GONE, answer.getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        // The expanded row, scrolled off and reused for another question, shows it collapsed.
        int other = list.getPositionForView(row) == 0 ? 1 : 0;
        list.getAdapter().getView(other, row, list);
        // The same answer view, rebound, is collapsed. A further tap must still expand it.
        assertEquals(View.GONE, answer.getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
    }

    /** Job 14: a follower locates this device; the pushed request is answered and listed in the history. */
    @Test
    public void aFollowersLocationRequestIsAnsweredWithTheLastKnownLocation() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.44);
        location.setLongitude(24.75);
        location.setAccuracy(12);
        location.setTime(123456789L);
        ShadowLocationManager gps = shadowOf((LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled and a last known location set, the app answers the request without a
        // new fix.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        openSettings();
        // The request comes from a follower number written in local form.
        server.locate("5550 0004");
        until(() -> deviceLocation() != null);
        JSONObject stored = deviceLocation();
        assertEquals(59.44, stored.getDouble("latitude"), 1e-9);
        assertEquals(24.75, stored.getDouble("longitude"), 1e-9);
        assertEquals(123456789L, stored.getLong("time"));
        ListView list = tab(2, R.id.settings_history_list);
        // The request adds a third history entry, and as the newest it comes first.
        until(() -> list.getChildCount() == 3);
        assertEquals("Peeter Paju", ((TextView) list.getChildAt(0).findViewById(R.id.settings_history_item_address)).getText());
    }

    /** Job 14: the FAQ cache, which nothing in the app calls, keeps what it is given last. */
    @Test
    public void faqCacheKeepsTheLastSaved() throws Exception {
        startToMap();
        List<FaqItem> faq = offMain(() -> WebService.getInstance().getFaq());
        FinderDatabaseHelper database = App.getDatabaseHelper();
        database.saveFaq(faq);
        // The second save replaces the cache rather than appending to it: subList(1, 3) holds two
        // items, and exactly those are read back in order.
        database.saveFaq(faq.subList(1, 3));
        List<FaqItem> kept = database.getFaq();
        assertEquals(2, kept.size());
        assertEquals("Who can see me?", kept.get(0).title);
        assertEquals(faq.get(1).text, kept.get(0).text);
    }

    // ------------------------------------------------------------------ helpers

    /** Calls the web service as a caller would: off the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // Each call makes and then shuts down its own single-thread executor. get() blocks until
        // the call ends and rethrows its failure wrapped in an ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    private void openSettings() throws Exception {
        startToMap();
        activity.findViewById(R.id.main_top_bar_settings_button).performClick();
        // A non-empty friends list means the settings screen and its first loader have finished.
        until(() -> adapter() != null && friendsList().getChildCount() > 0);
    }

    /** Taps a settings tab and returns the list it shows. */
    private ListView tab(int index, int listId) throws Exception {
        // Robolectric's TabHost shadow keeps the tab indicators out of the TabWidget, so they take
        // no clicks: this is what a tab's click does.
        ((MyFragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        until(() -> activity.findViewById(listId) != null);
        return (ListView) activity.findViewById(listId);
    }

    private ListView friendsList() {
        return ((PullToRefreshListView) activity.findViewById(R.id.settings_friends_list)).getRefreshableView();
    }

    private FriendsAdapter adapter() {
        // Returns null until the settings list exists, so until() can poll on it before the screen
        // has opened.
        return activity.findViewById(R.id.settings_friends_list) == null ? null : (FriendsAdapter) friendsList().getAdapter();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter().getCount(); i++) {
            names.add(adapter().getItem(i).name);
        }
        return names;
    }

    /**
     * Returns null when no row has that name.
     */
    private Permission permission(String name) {
        for (int i = 0; i < adapter().getCount(); i++) {
            if (adapter().getItem(i).name.equals(name)) {
                return adapter().getItem(i);
            }
        }
        return null;
    }

    /** The shown child of this group (a list's row) with a text view reading the text. */
    private View row(ViewGroup group, String text) throws Exception {
        View[] row = new View[1];
        until(() -> {
            // The scan stops at the first child whose views show the text. until() repeats the
            // whole scan until such a row is on screen.
            for (int i = 0; i < group.getChildCount() && row[0] == null; i++) {
                if (shows(group.getChildAt(i), text)) {
                    row[0] = group.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // contentEquals compares against the TextView's CharSequence directly, so spanned text
            // matches as well.
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Gives the contact a photo, as the profile does, and announces it. */
    private void takePhoto(long contactId) throws Exception {
        // Writes an 8x8 PNG as the raw contact's display photo, then posts UpdateAvatarsEvent so
        // the shown lists reload their photos.
        OutputStream out = activity.getContentResolver().openOutputStream(Uri.withAppendedPath(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId), RawContacts.DisplayPhoto.CONTENT_DIRECTORY));
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        EventBus.getInstance().post(new UpdateAvatarsEvent());
    }

    /** Whether a photo view shows a loaded image (its second child) rather than the default one. */
    private static boolean photoShown(View photo) {
        return ((ViewGroup) photo).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    /** Answers yes to the confirmation dialog (102). */
    private void confirm() throws Exception {
        // Waits until a dialog is showing, then presses its positive button. Waiting for the
        // result of the click is left to the caller.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Pulls the friends list down past its header and lets go, as a finger would. */
    private void pull() {
        View list = activity.findViewById(R.id.settings_friends_list);
        long now = SystemClock.uptimeMillis();
        // Sends down at y 10, moves to 60, 100 and 400, then up at 400, 50 ms apart at a fixed x
        // of 100: a 390-pixel drag.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {10, 60, 100, 400, 400};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], 100, ys[i], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The location the replacement keeps for this device's subscriber, or null. */
    @SuppressWarnings("unchecked")
    private JSONObject deviceLocation() throws Exception {
        // Reads the server object's private "subscribers" list by reflection. The iteration below
        // holds the server's monitor.
        Field field = server.getClass().getDeclaredField("subscribers");
        field.setAccessible(true);
        synchronized (server) {
            for (JSONObject subscriber : (List<JSONObject>) field.get(server)) {
                if ("37255500000".equals(subscriber.getString("msisdn"))) {
                    // optJSONObject gives null while no location has been stored, so until() keeps
                    // polling.
                    return subscriber.optJSONObject("location");
                }
            }
        }
        return null;
    }
}
