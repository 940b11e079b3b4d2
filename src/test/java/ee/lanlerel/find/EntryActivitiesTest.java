/*
 * Checks the small activities that route into MainActivity. Each must finish at once and start
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP. enter feeds those intents to the running activity;
 * the cold-start case passes the intent at launch instead. The tests then check which settings tab
 * shows, that closing all screens refreshes the map, and what the top-bar buttons do.
 */
package ee.lanlerel.find;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ee.lanlerel.find.activity.CloseAllFragmentsActivity;
import ee.lanlerel.find.activity.MainActivity;
import ee.lanlerel.find.activity.OpenFriendsActivity;
import ee.lanlerel.find.activity.OpenTriggersActivity;
import ee.lanlerel.find.fragment.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest extends AppHarness {

    /**
     * Job 13: the entry activities open settings on their tab in the running app and close every
     * screen, refreshing the map; the planet button closes every screen too.
     */
    @Test
    public void entryActivitiesOpenTabsAndCloseAll() throws Exception {
        startToMap();

        enter(OpenTriggersActivity.class);
        until(() -> activity.findViewById(R.id.settings_triggers_list) != null);
        // Tab 1 holds the triggers list, tab 0 the friends list.
        assertEquals(1, tabHost().getCurrentTab());

        enter(OpenFriendsActivity.class);
        until(() -> activity.findViewById(R.id.settings_friends_list) != null);
        assertEquals(0, tabHost().getCurrentTab());

        // Emptying the saved locations and the map first makes the refresh visible: markers and
        // saved locations can only come back from a new fetch.
        App.getDatabaseHelper().saveFriendsLocations(new ArrayList<>());
        map().clear();
        enter(CloseAllFragmentsActivity.class);
        until(() -> content() == null && !map().getMarkers().isEmpty());
        assertFalse(App.getDatabaseHelper().getFriendsLocations().isEmpty());

        activity.findViewById(R.id.main_top_bar_settings_button).performClick();
        until(() -> content() instanceof SettingsFragment);
        activity.findViewById(R.id.main_top_bar_planet_button).performClick();
        until(() -> content() == null);
    }

    /** A notice opening triggers while the app is not running: MainActivity reads the extra. */
    @Test
    public void coldStartOpensTriggersTab() throws Exception {
        startApp();
        until(() -> map() != null);
        // The first run only brings the app up to the map; the second activity starts from scratch
        // with the extra set.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(activity, MainActivity.class).putExtra("shouldOpenTriggers", true)).setup();
        activity = controller.get();
        until(() -> activity.findViewById(R.id.settings_triggers_list) != null);
        assertEquals(1, tabHost().getCurrentTab());
    }

    /**
     * Runs the entry activity, then hands the running, singleTop MainActivity the intent it starts
     * (and the plain one MainActivity then starts itself), as Android would.
     */
    private void enter(Class<? extends Activity> entry) {
        // setup runs the entry activity through create, start and resume; it must have called
        // finish by then.
        Activity started = Robolectric.buildActivity(entry).setup().get();
        assertTrue(started.isFinishing());
        Intent intent = shadowOf(started).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Each intent MainActivity starts is handed back to it with newIntent, as for a singleTop
        // activity already on top, until it starts no more.
        while (intent != null) {
            controller.newIntent(intent);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private GoogleMap map() {
        MapView view = activity.findViewById(R.id.map_map_view);
        // Null while the map view is not in the layout, as before sign-in has added it.
        return view == null ? null : view.getMap();
    }

    private TabHost tabHost() {
        return activity.findViewById(android.R.id.tabhost);
    }

    private Object content() {
        // The main_content container holds the open screen; null means only the map shows.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
