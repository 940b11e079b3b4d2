/*
 * Works through a friend's trigger list and the trigger editor under Robolectric, checking both
 * the screen and the triggers the web service stores. The Geocoder shadow makes every platform
 * lookup throw IOException, so address texts and suggestions must come through the other path.
 * openMarisTriggers reaches the list through search. open() and the add button put a
 * CreateTriggerFragment in main_content, and save() waits for it to leave and the list to return.
 * names() joins the shown rows with ';' so a test compares the whole list in one assertion.
 */
package ee.lanlerel.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.fragment.common.CreateTriggerFragment;
import ee.lanlerel.find.service.WebService;

/**
 * Jobs 7 and 8: a friend's triggers, and creating, editing and deleting one. The device has no
 * geocoding service, so addresses come from the web geocoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TriggerTest.GeocoderWithoutService.class)
public class TriggerTest extends AppHarness {

    /** The platform Geocoder of a device without a geocoding backend. */
    @Implements(Geocoder.class)
    public static class GeocoderWithoutService {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // Both lookups throw IOException, as on a device lacking a geocoding backend.
            throw new IOException("Service not Available");
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    /** Opens Mari's profile from the search and then her triggers. */
    private ListView openMarisTriggers() throws Exception {
        startToMap();
        activity.findViewById(R.id.main_top_bar_search_button).performClick();
        ((EditText) activity.findViewById(R.id.main_top_bar_search_edit_text)).setText("Mari");
        // The search results fill in later, so the wait needs the list present with at least one
        // row.
        waitUntil(() -> activity.findViewById(R.id.map_search_results_list) != null
                && ((ListView) activity.findViewById(R.id.map_search_results_list)).getCount() > 0);
        ListView results = (ListView) activity.findViewById(R.id.map_search_results_list);
        // The row comes from the adapter, since the list may have laid out no children yet.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        waitUntil(() -> activity.findViewById(R.id.profile_triggers_button) != null);
        activity.findViewById(R.id.profile_triggers_button).performClick();
        // Waiting for Home confirms the triggers arrived from the server.
        waitUntil(() -> names().contains("Home"));
        return triggers();
    }

    private ListView triggers() {
        return (ListView) activity.findViewById(R.id.profile_triggers_list);
    }

    /** The names the friend's trigger list shows, or "" while it is not shown. */
    private String names() {
        StringBuilder names = new StringBuilder();
        // triggers() is looked up on each step, so a list that goes away ends the loop; only
        // laid-out children count.
        for (int i = 0; triggers() != null && i < triggers().getChildCount(); i++) {
            // Each name ends with ';', giving strings such as "Home;Square;".
            names.append(((TextView) triggers().getChildAt(i).findViewById(R.id.profile_trigger_item_name)).getText()).append(';');
        }
        return names.toString();
    }

    private void open(String name) throws Exception {
        // Wrapping both sides in ';' matches whole names only, so "Home" would not match a row
        // named "Homes".
        waitUntil(() -> (";" + names()).contains(";" + name + ";"));
        // Clicks every row with exactly this name, not just the first one.
        for (int i = 0; i < triggers().getChildCount(); i++) {
            View row = triggers().getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.profile_trigger_item_name)).getText().toString())) {
                row.performClick();
            }
        }
        // The fragment's view must exist as well before its fields are read.
        waitUntil(() -> editor() != null && editor().getView() != null);
    }

    private CreateTriggerFragment editor() {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // null when main_content holds another fragment or none.
        return fragment instanceof CreateTriggerFragment ? (CreateTriggerFragment) fragment : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CompoundButton typeSwitch(int layoutId) {
        return (CompoundButton) activity.findViewById(layoutId).findViewById(R.id.profile_trigger_item_switch);
    }

    private Trigger serverTrigger(String name) throws Exception {
        // Asks the server afresh on every call; null when no trigger has the name.
        for (Trigger trigger : WebService.getInstance().getTriggers()) {
            if (trigger.name.equals(name)) {
                return trigger;
            }
        }
        return null;
    }

    private void save() throws Exception {
        activity.findViewById(R.id.create_trigger_add_new_button).performClick();
        // The editor leaving main_content while the list is back marks the save as finished.
        waitUntil(() -> editor() == null && triggers() != null);
    }

    @Test
    public void friendTriggersSwitchOpenAndAdd() throws Exception {
        ListView list = openMarisTriggers();
        assertEquals("Home;", names());
        CompoundButton enabled = (CompoundButton) list.getChildAt(0).findViewById(R.id.profile_trigger_item_switch);
        assertTrue(enabled.isChecked());
        enabled.performClick();
        // Waits on the local database copy for the friend's number, then checks that the server
        // holds it disabled too.
        waitUntil(() -> !App.getDatabaseHelper().getTriggers("37255500001").get(0).enabled);
        assertFalse(serverTrigger("Home").enabled);

        open("Home");
        assertEquals("Edit trigger", text(R.id.create_trigger_title));
        assertEquals("Home", text(R.id.create_trigger_name_edit_text));
        assertTrue(typeSwitch(R.id.create_trigger_on_arrival_switch_layout).isChecked());
        assertEquals("500 m", text(R.id.create_trigger_choosed_distance_text));
        // The address text fills in after the lookup, so the check waits for any text first.
        waitUntil(() -> text(R.id.create_trigger_address_text).length() > 0);
        // parseAddress: "number route, city, state zip" and the country on the next line
        assertEquals("1 Raekoja plats, Tallinn, Harju maakond 10146\nEstonia", text(R.id.create_trigger_address_text));

        // Back returns from the editor to the friend's list.
        activity.onBackPressed();
        waitUntil(() -> names().contains("Home"));
        activity.findViewById(R.id.profile_triggers_add_new_button).performClick();
        waitUntil(() -> editor() != null && editor().getView() != null);
        // A new trigger has nothing to remove, so its remove button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.create_trigger_remove_button).getVisibility());
    }

    @Test
    public void createEditAndDeleteTrigger() throws Exception {
        openMarisTriggers();
        activity.findViewById(R.id.profile_triggers_add_new_button).performClick();
        waitUntil(() -> editor() != null && editor().getView() != null);
        ((TextView) activity.findViewById(R.id.create_trigger_name_edit_text)).setText("Square");

        AutoCompleteTextView address = (AutoCompleteTextView) activity.findViewById(R.id.create_trigger_address_text);
        address.requestFocus();
        // Appending one character at a time fires the text watcher on each change, as typing
        // would.
        for (char c : "narva".toCharArray()) {
            address.append(String.valueOf(c));
        }
        // Suggestions arrive later, so the wait needs the adapter to hold at least one.
        waitUntil(() -> address.getAdapter().getCount() > 0);
        // showDropDown makes the popup's list exist, so its first row can be clicked below.
        address.showDropDown(); // what a shown window does on its own; Robolectric's stays hidden
        ListView suggestions = shadowOf(activity.getApplication()).getLatestListPopupWindow().getListView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals("7 Narva maantee, Tallinn, Harju maakond 10117\nEstonia", address.getText().toString());

        activity.findViewById(R.id.create_trigger_address_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.profile_choose_location_map) != null);
        ((MapView) activity.findViewById(R.id.profile_choose_location_map)).getMap().clickMap(new LatLng(59.4335, 24.7433));
        waitUntil(() -> text(R.id.create_trigger_address_text).startsWith("7 Vabaduse"));

        ((SeekBar) activity.findViewById(R.id.create_trigger_distance_seekbar)).setProgress(2);
        assertEquals("10 km", text(R.id.create_trigger_choosed_distance_text));
        // Turning "on leaving" on unchecks "on arrival": the type switches act as a single choice.
        typeSwitch(R.id.create_trigger_on_leaving_switch_layout).performClick();
        assertFalse(typeSwitch(R.id.create_trigger_on_arrival_switch_layout).isChecked());
        save();
        assertEquals("Trigger saved.", ShadowToast.getTextOfLatestToast());
        Trigger square = serverTrigger("Square");
        assertEquals("37255500001", square.userPhoneNumber);
        assertEquals("MS_LEAVE", square.type);
        assertEquals(10000, square.distance);
        // A 1e-9 tolerance allows for double rounding on the way through the server.
        assertEquals(59.4335, square.latitude, 1e-9);
        assertEquals(24.7433, square.longitude, 1e-9);
        waitUntil(() -> names().equals("Home;Square;"));

        open("Square");
        ((TextView) activity.findViewById(R.id.create_trigger_name_edit_text)).setText("Plaza");
        save();
        // The renamed trigger keeps its id, so editing updates the trigger and does not add one.
        assertEquals(square.id, serverTrigger("Plaza").id);
        assertEquals("37255500001", serverTrigger("Plaza").userPhoneNumber);
        waitUntil(() -> names().equals("Home;Plaza;"));

        open("Plaza");
        activity.findViewById(R.id.create_trigger_remove_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen().contains("Delete this trigger?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> editor() == null && names().equals("Home;"));
        assertEquals("Trigger deleted.", ShadowToast.getTextOfLatestToast());
        assertNull(serverTrigger("Plaza"));
    }

    @Test
    public void refusesIncompleteTriggersAndHandlesVanishedOnes() throws Exception {
        openMarisTriggers();
        activity.findViewById(R.id.profile_triggers_add_new_button).performClick();
        waitUntil(() -> editor() != null && editor().getView() != null);
        // An empty name is refused before any request, so the toast is read at once with no wait.
        activity.findViewById(R.id.create_trigger_add_new_button).performClick();
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        ((TextView) activity.findViewById(R.id.create_trigger_name_edit_text)).setText("Meeting");
        activity.findViewById(R.id.create_trigger_add_new_button).performClick();
        assertEquals("Please choose an address.", ShadowToast.getTextOfLatestToast());
        // Turning the checked switch off leaves it on; "When we meet" needs no address.
        typeSwitch(R.id.create_trigger_on_arrival_switch_layout).performClick();
        assertTrue(typeSwitch(R.id.create_trigger_on_arrival_switch_layout).isChecked());
        typeSwitch(R.id.create_trigger_second_digit_meeting_switch_layout).performClick();
        // The meeting type hides the address section, so the save succeeds without an address.
        assertEquals(View.GONE, activity.findViewById(R.id.create_trigger_address_layout).getVisibility());
        save();
        assertEquals("MS_TO_MS", serverTrigger("Meeting").type);

        // "Home" is deleted elsewhere while it is open: saving closes the screen without an error.
        open("Home");
        // Deleting through WebService directly leaves the open editor holding a trigger the server
        // no longer has.
        WebService.getInstance().deleteTrigger(1);
        ShadowToast.reset();
        save();
        // No toast at all: saving a vanished trigger closes the editor quietly.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Deleting it reports the server's message after the one retry.
        waitUntil(() -> names().equals("Meeting;"));
        open("Meeting");
        // Removed on the server before the remove button is pressed, so the app's delete request
        // finds nothing.
        WebService.getInstance().deleteTrigger(serverTrigger("Meeting").id);
        activity.findViewById(R.id.create_trigger_remove_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> {
            // 500 ms per poll lets the delayed retry run before the error toast is read.
            advance(500);
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals("Error while try delete  trigger. Seems trigger doesn't exists anymore", ShadowToast.getTextOfLatestToast());
    }
}
