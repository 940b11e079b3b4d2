/*
 * Tests the top-bar contact search, following and unfollowing from result rows, and a friend's
 * profile screen, checking both the UI and the server's records through WebService. The helpers
 * build on each other. search() types into the search field and waits for matching rows. list(),
 * row() and label() read the results through the adapter. openFirstRow() taps the first row and
 * waits until main_content holds a ProfileFragment with a view. WatchedContacts is installed as
 * the contacts provider in one test to record which thread runs the phone-number query. Each test
 * first reaches the map with the harness's startToMap.
 */
package ee.lanlerel.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.Permission;
import ee.lanlerel.find.fragment.ProfileFragment;
import ee.lanlerel.find.fragment.SettingsFragment;
import ee.lanlerel.find.service.WebService;
import ee.lanlerel.find.util.AddressHelper;
import ee.lanlerel.find.util.ContactsProvider;

import device.ContactsStandIn;

/** Jobs 5 and 6: searching contacts, following, and a friend's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppHarness {

    /** The contacts stand-in, noting whether the last search for contacts with numbers ran on the UI thread. */
    public static class WatchedContacts extends ContactsStandIn {
        /**
         * The field is volatile because the query runs on a loader thread and the test thread
         * reads it. It stays null until a matching query runs, so asserting Boolean.FALSE also
         * fails when the search never queried contacts at all.
         */
        static volatile Boolean searchedOnUiThread;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the query that selects contacts having a phone number is recorded. All other
            // queries pass straight through to the superclass.
            if ((ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1").equals(selection)) {
                searchedOnUiThread = Looper.myLooper() == Looper.getMainLooper();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /** Types the text into the top-bar search, opened from its button, and waits for rows naming it. */
    private ListView search(String text) throws Exception {
        // The field is hidden until the search button is pressed, so a second search() reuses the
        // field that is already open.
        if (activity.findViewById(R.id.main_top_bar_search_edit_text).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.main_top_bar_search_button).performClick();
        }
        EditText edit = (EditText) activity.findViewById(R.id.main_top_bar_search_edit_text);
        // The field is cleared, then filled one character at a time so that each keystroke reaches
        // the field's text listeners, as typing would.
        edit.setText("");
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
        }
        // Waiting until the first row's name contains the text keeps rows left over from the
        // previous search from being taken as these results.
        waitUntil(() -> list() != null && list().getCount() > 0 && label(0, R.id.search_item_name).contains(text));
        return list();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.map_search_results_list);
    }

    private View row(int position) {
        // Each call builds a fresh row from the adapter (with no view to reuse), so reads reflect
        // the adapter's current data rather than a child that may be stale on screen.
        return list().getAdapter().getView(position, null, list());
    }

    private String label(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void openFirstRow() throws Exception {
        list().performItemClick(row(0), 0, 0);
        waitUntil(() -> profile() != null && profile().getView() != null);
    }

    private ProfileFragment profile() {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Returns null while main_content holds some other fragment, so waitUntil can poll until
        // the profile arrives.
        return fragment instanceof ProfileFragment ? (ProfileFragment) fragment : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Friend serverFriend(String msisdn) throws Exception {
        // Reads the friends as the server holds them, so assertions check what reached the server
        // rather than the local database. Returns null when no friend has that msisdn.
        for (Friend friend : WebService.getInstance().getFriends()) {
            if (friend.msisdn.equals(msisdn)) {
                return friend;
            }
        }
        return null;
    }

    @Test
    public void searchUnfollowsFollowsAndOpensProfile() throws Exception {
        Robolectric.setupContentProvider(WatchedContacts.class, ContactsContract.AUTHORITY);
        startToMap();
        search("Mari");
        // Expecting FALSE rather than null proves two things: the contact query ran, and it ran
        // off the main looper.
        assertEquals(Boolean.FALSE, WatchedContacts.searchedOnUiThread); // the UI stays free while contacts are read
        assertEquals(1, list().getCount()); // Mari Mets has no number
        assertEquals("Unfollow", label(0, R.id.search_item_follow_button));
        openFirstRow();
        assertEquals("Mari Maasikas", text(R.id.main_top_bar_back_button));

        activity.onBackPressed();
        waitUntil(() -> list() != null && list().getCount() == 1);
        row(0).findViewById(R.id.search_item_follow_button).performClick();
        // Unfollowing changes the row's button to "Follow" and sets the server record to DISABLED.
        // A tap on an unfollowed row then shows a toast instead of opening the profile.
        waitUntil(() -> "Follow".equals(label(0, R.id.search_item_follow_button)));
        assertEquals("DISABLED", serverFriend("37255500001").status);
        list().performItemClick(row(0), 0, 0);
        assertEquals("Follow this contact first.", ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.search_item_follow_button).performClick();
        // Following again ends on the SettingsFragment and sets the server record back to
        // ACCEPTED.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFragment);
        assertEquals("ACCEPTED", serverFriend("37255500001").status);
    }

    @Test
    public void contactNumbersMatchWithAndWithoutPrefix() throws Exception {
        startToMap();
        // Friends are named from the contacts, stored as "+372 5550 0001", "5550 0002" and "37255500003".
        assertEquals("Mari Maasikas", App.getDatabaseHelper().getFriend("37255500001").name);
        assertEquals("Jaan Tamm", App.getDatabaseHelper().getFriend("37255500002").name);
        assertEquals("Kati Kask", App.getDatabaseHelper().getFriend("37255500003").name);

        search("Liis"); // "+37255500005", no friend
        assertEquals("Follow", label(0, R.id.search_item_follow_button));
        search("+372 5550 0005"); // a typed number is a row of its own
        assertEquals("Follow", label(0, R.id.search_item_follow_button));
        search("Jaan"); // "5550 0002", a friend under "37255500002"
        assertEquals("Unfollow", label(0, R.id.search_item_follow_button));
        openFirstRow();
        // The profile receives the full international form of the number, even though the contact
        // stores it in local form.
        assertEquals("37255500002", profile().getArguments().getString("friendPhoneNumber"));

        // Following "5550 0002" again sends the local number, which names the same subscriber.
        activity.onBackPressed();
        search("Tamm");
        row(0).findViewById(R.id.search_item_follow_button).performClick();
        waitUntil(() -> "Follow".equals(label(0, R.id.search_item_follow_button)));
        row(0).findViewById(R.id.search_item_follow_button).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFragment);
        assertEquals("ACCEPTED", serverFriend("37255500002").status);
        // The second follow updates the existing record, and no record appears under the local
        // form of the number.
        assertNull(serverFriend("55500002"));
    }

    @Test
    public void profileShowsLocationChangesGroupCallsAndTakesPhoto() throws Exception {
        startToMap();
        search("Mari"); // her profile keeps her photo in the image cache, at 120x120
        openFirstRow();
        ViewGroup mariPhoto = activity.findViewById(R.id.profile_photo);
        waitUntil(() -> mariPhoto.getChildAt(1).getVisibility() == View.VISIBLE);
        // The cache key is the contact's photo URI with the size appended. The test keeps it so it
        // can later show that this entry survived another contact's photo change.
        String mariKey = "content://com.android.contacts/contacts/1/display_photo_120x120";
        Bitmap mari = ImageLoader.getInstance().getMemoryCache().get(mariKey);
        assertNotNull(mari);
        search("Jaan");
        openFirstRow();
        waitUntil(() -> text(R.id.profile_accuracy).length() > 0);
        // The platform geocoder (Robolectric's) finds no address, so the coordinates are shown.
        assertEquals(String.format("N %1$f E %2$f", 59.438, 24.7915), text(R.id.profile_address));
        // The accuracy reads "Accuracy: 150 m", and the coordinates are formatted with %f, so they
        // show six decimals in the default locale.
        assertEquals("Accuracy: 150 m", text(R.id.profile_accuracy));
        CharSequence lastSeen = ((TextView) activity.findViewById(R.id.profile_last_seen)).getText();
        assertTrue(lastSeen.toString().startsWith("Last seen: "));
        // Exactly one ForegroundColorSpan colours part of the last-seen text for this friend. A
        // friend located recently gets plain text instead (see
        // profileOfFreshPendingAndFormerFriends).
        assertEquals(1, ((Spanned) lastSeen).getSpans(0, lastSeen.length(), ForegroundColorSpan.class).length);

        ((Spinner) activity.findViewById(R.id.main_top_bar_groups_spinner)).setSelection(1); // Family
        // Picking the second spinner entry moves the friend to FAMILY. The test waits for the
        // local database first and then checks that the server has the same group.
        waitUntil(() -> App.getDatabaseHelper().getFriend("37255500002").group == Friend.Group.FAMILY);
        assertEquals(Friend.Group.FAMILY, serverFriend("37255500002").group);

        activity.findViewById(R.id.profile_call_button).performClick();
        // getNextStartedActivity pops intents in order, so the dial intent and the SMS intent are
        // each consumed once. Both carry the full international number.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+37255500002", dial.getDataString());
        activity.findViewById(R.id.profile_message_button).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+37255500002", sms.getDataString());

        assertNull(ContactsProvider.getContactPhotoPath("37255500002"));
        activity.findViewById(R.id.profile_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Delivers a picker result pointing at a freshly written 8x8 PNG. The polling loop below
        // advances time until the save finishes and the "add photo" text is hidden.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> {
            advance(500);
            return activity.findViewById(R.id.profile_add_photo_text).getVisibility() == View.GONE;
        });
        assertNotNull(ContactsProvider.getContactPhotoPath("37255500002"));
        // Only Jaan's photos leave the image cache; Mari's key holds a "2" too.
        assertSame(mari, ImageLoader.getInstance().getMemoryCache().get(mariKey));
        assertFalse(mari.isRecycled());
    }

    /** A search row's photo: a row reused before the photo loads, and a photo that can't be read. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a device does
    public void searchRowsShowTheirOwnPhotoOrTheDefaultIcon() throws Exception {
        startToMap();
        search("Kas"); // Kati Kask, without a photo, and Mari Maasikas
        ImageLoader.getInstance().clearMemoryCache();
        // Building the second row starts its photo load into this view. Rebinding the same view to
        // the first row must stop the late load from showing, so the row keeps the default icon.
        View row = row(1); // Mari's photo starts loading
        list().getAdapter().getView(0, row, list()); // the row is reused for Kati before it loads
        ViewGroup mari = row(1).findViewById(R.id.search_item_photo);
        waitUntil(() -> mari.getChildAt(1).getVisibility() == View.VISIBLE);
        for (int i = 0; i < 20; i++) { // the first load may be delivered a little later
            Thread.sleep(10);
            advance(10);
        }
        ViewGroup photo = row.findViewById(R.id.search_item_photo);
        assertEquals(View.VISIBLE, photo.getChildAt(0).getVisibility()); // the default icon
        assertEquals(View.GONE, photo.getChildAt(1).getVisibility());

        // Overwrites the first contact's display photo with bytes that are not an image, and
        // clears the cache so the next row build decodes them and fails.
        OutputStream out = activity.getContentResolver().openOutputStream(Uri.parse("content://com.android.contacts/contacts/1/display_photo"));
        out.write("not an image".getBytes());
        out.close();
        ImageLoader.getInstance().clearMemoryCache();
        ViewGroup failed = row(1).findViewById(R.id.search_item_photo);
        waitUntil(() -> failed.getChildAt(2).getVisibility() == View.GONE); // the spinner stops
        // When decoding fails, the spinner (child 2) is hidden and the default icon (child 0) is
        // shown.
        assertEquals(View.VISIBLE, failed.getChildAt(0).getVisibility());
    }

    @Test
    public void aOneLineAddressKeepsItsLine() {
        // Robolectric's geocoder finds no address, so one is formatted as the profile would.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Weizenbergi 37");
        address.setCountryName("Estonia");
        assertEquals("Weizenbergi 37, Estonia", AddressHelper.formatAddress(address));

        Address twoLines = new Address(Locale.US); // as a device's geocoder gives it
        twoLines.setAddressLine(0, "Tasuja puiestee 6, 71020 Viljandi");
        twoLines.setAddressLine(1, "Estonia");
        twoLines.setCountryName("Estonia");
        // A second address line that only repeats the country is not repeated in the output.
        assertEquals("Tasuja puiestee 6, 71020 Viljandi, Estonia", AddressHelper.formatAddress(twoLines));
        Address oneLine = new Address(Locale.US);
        oneLine.setAddressLine(0, "Tasuja puiestee 6, 71020 Viljandi, Estonia");
        oneLine.setCountryName("Estonia");
        // A single line that already ends with the country does not get the country added a second
        // time.
        assertEquals("Tasuja puiestee 6, 71020 Viljandi, Estonia", AddressHelper.formatAddress(oneLine));
    }

    @Test
    public void profileOfFreshPendingAndFormerFriends() throws Exception {
        startToMap();
        search("Mari"); // located 5 minutes ago, and has a photo already
        openFirstRow();
        waitUntil(() -> text(R.id.profile_accuracy).length() > 0);
        // For a recent location the last-seen text has no spans. Compare the coloured text in the
        // profile test above.
        assertFalse(((TextView) activity.findViewById(R.id.profile_last_seen)).getText() instanceof Spanned);
        assertEquals(View.GONE, activity.findViewById(R.id.profile_add_photo_text).getVisibility());

        search("Kati"); // pending
        openFirstRow();
        // A pending friend gets the waiting message in place of an address, and no last-seen line.
        assertEquals("Waiting for the request to be accepted.", text(R.id.profile_address));
        assertEquals(View.GONE, activity.findViewById(R.id.profile_last_seen).getVisibility());

        // Mari is removed as a friend elsewhere but still follows; the app's next friends fetch
        // drops her record, so unfollowing Kati in a listing of both shows Mari as not followed.
        search("Kas"); // Kati Kask, Mari Maasikas
        WebService.getInstance().deleteFriend(1);
        // Deletes the relation on the server, then copies the server's friends into the local
        // database the way a fetch would. The second row's "Follow" state then comes from the
        // missing local record.
        App.getDatabaseHelper().saveFriends(WebService.getInstance().getFriends());
        row(0).findViewById(R.id.search_item_follow_button).performClick();
        waitUntil(() -> "Follow".equals(label(0, R.id.search_item_follow_button)));
        assertEquals("Follow", label(1, R.id.search_item_follow_button));
        // Settings open her profile.
        activity.findViewById(R.id.main_top_bar_settings_button).performClick();
        waitUntil(() -> {
            advance(100); // the settings screen slides in
            return activity.findViewById(R.id.settings_friends_list) != null
                && ((PullToRefreshListView) activity.findViewById(R.id.settings_friends_list)).getRefreshableView().getCount() > 1;
        });
        ListView friends = ((PullToRefreshListView) activity.findViewById(R.id.settings_friends_list)).getRefreshableView();
        // Finds the follower row by msisdn among the list items and taps its name area on a
        // freshly built row view. Items that are not a Permission are skipped.
        for (int i = 0; i < friends.getCount(); i++) {
            Object item = friends.getItemAtPosition(i);
            if (item instanceof Permission && "37255500001".equals(((Permission) item).msisdn)) {
                friends.getAdapter().getView(i, null, friends).findViewById(R.id.settings_friends_list_item_name_layout).performClick();
            }
        }
        waitUntil(() -> profile() != null && profile().getView() != null);
        ((Spinner) activity.findViewById(R.id.main_top_bar_groups_spinner)).setSelection(1);
        // Changing the group of someone who is no longer a friend makes the app show a dialog
        // rather than save.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen().contains("This contact is not your friend."));
    }
}
