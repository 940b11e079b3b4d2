/*
 * Drives the map screen through the whole app against FinderServer, then tests MarkersClusterizer,
 * FinderDatabaseHelper and LocationHelper directly. The UI tests begin with startMap and find
 * markers by their snippet: a number for one friend, a JSON array of numbers for a cluster. They
 * open screens by clicks, or by touches and camera moves fed to the map, and wait on the main
 * looper with waitUntil and advance. Screens opened over the map are read from main_content
 * through top, and back closes them. push sends location messages through GoogleCloudMessaging.
 */
package ee.lanlerel.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.fragment.MapFriendsFragment;
import ee.lanlerel.find.fragment.ProfileFragment;
import ee.lanlerel.find.fragment.dialog.MapFriendsDialog;
import ee.lanlerel.find.fragment.profile.TriggersFragment;
import ee.lanlerel.find.util.FinderDatabaseHelper;
import ee.lanlerel.find.util.LocationHelper;
import ee.lanlerel.find.util.MarkersClusterizer;
import ee.lanlerel.find.view.RoundedImageView;

/** Jobs 3 and 4: the map with its markers, clusters and group lists, and locating one friend. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends AppHarness {

    /**
     * Phone numbers of the two located, accepted friends in the server data; a single marker's
     * snippet is its friend's number.
     */
    private static final String MARI = "37255500001";
    private static final String JAAN = "37255500002";

    @Test
    public void mapShowsFriendsAndOpensTheirProfilesAndGroups() throws Exception {
        startMap();
        // One marker per located accepted friend; Mari's shows her photo, Jaan's the default
        // photo, faded because his location is two hours old.
        assertEquals(2, map().getMarkers().size());
        int mari = centre(MARI);
        int jaan = centre(JAAN);
        // Pixel checks at the icon centre tell the photo from the default picture, and the faded
        // icon from the opaque one, without comparing whole images.
        assertTrue(Color.alpha(mari) == 255 && Color.red(mari) > 0xb0 && Color.green(mari) < 0x80);
        assertTrue(Color.alpha(jaan) == 130 && Color.blue(jaan) > Color.red(jaan));

        map().clickMarker(marker(MARI));
        waitUntil(() -> top() instanceof ProfileFragment && screen().contains("Mari Maasikas"));
        back();

        activity.findViewById(R.id.main_tab_friends).performClick();
        waitUntil(() -> top() instanceof MapFriendsFragment);
        // The list holds both friends of the group, including the one the locate test finds
        // without a location.
        assertEquals(2, ((ListView) groupList()).getAdapter().getCount());
        row(groupList(), "Jaan Tamm");
        row(groupList(), "Peeter Paju");
        back();
        // Kati, the only colleague, has not accepted yet.
        activity.findViewById(R.id.main_tab_work).performClick();
        // With no accepted friend in the group, the tab opens nothing and only shows a toast.
        assertEquals("No contacts in this group.", ShadowToast.getTextOfLatestToast());
        assertNull(top());

        // At zoom 9 the two markers fall within the cluster distance and merge into one, whose
        // snippet lists both numbers in the order asserted below.
        zoomTo(9);
        waitUntil(() -> map().getMarkers().size() == 1);
        assertEquals("[\"" + MARI + "\",\"" + JAAN + "\"]", map().getMarkers().get(0).getSnippet());
        map().clickMarker(map().getMarkers().get(0));
        Dialog dialog = dialog();
        assertEquals(2, ((ListView) dialog.findViewById(R.id.map_contacts_list_list)).getAdapter().getCount());
        // The row is built by the adapter rather than taken from the visible list, yet clicking
        // its map button is expected to open that friend's profile and close the dialog.
        row(dialog.findViewById(R.id.map_contacts_list_list), "Jaan Tamm")
                .findViewById(R.id.map_friends_list_item_map_button).performClick();
        waitUntil(() -> top() instanceof ProfileFragment && !dialog.isShowing());
        assertEquals(JAAN, top().getArguments().getString("friendPhoneNumber"));

        // The top-bar spinner moves the friend to another group.
        Spinner spinner = (Spinner) activity.findViewById(R.id.main_top_bar_groups_spinner);
        assertEquals("Friends", spinner.getSelectedItem());
        // Item 3 of the top-bar spinner is the colleague group, as the wait below confirms; the
        // change is stored in the database.
        spinner.setSelection(3);
        waitUntil(() -> App.getDatabaseHelper().getFriend(JAAN).group == Friend.Group.COLLEAGUE);
        back();
        // The map is still at zoom 9, so both friends show as one cluster again after the profile
        // closes.
        waitUntil(() -> map().getMarkers().size() == 1);
        map().clickMarker(map().getMarkers().get(0));
        row(dialog().findViewById(R.id.map_contacts_list_list), "Mari Maasikas")
                .findViewById(R.id.map_friends_list_item_triggers_button).performClick();
        waitUntil(() -> top() instanceof TriggersFragment && MARI.equals(top().getArguments().getString("friendPhoneNumber")));
        back();

        // Refresh is disabled while fetching and enabled again after success and after failure.
        View refresh = activity.findViewById(R.id.map_refresh_button);
        // The button is disabled at once, before any looper work runs. Stopping the server makes
        // the second fetch fail, and the button must come back anyway.
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        waitUntil(refresh::isEnabled);
        server.stop();
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        waitUntil(refresh::isEnabled);
    }

    @Test
    public void locatesOneFriendFromAListAClusterAndAProfileAndThePushEndsTheAnimation() throws Exception {
        startMap();
        // Jaan's phone answers: the pushed location ends the animation, so no toast follows.
        locate("Jaan Tamm");
        waitUntil(() -> top() == null && cameraAt(59.4380, 24.7915, 15));
        // 61 s passes the 60 s locate timeout; since the pushed answer has already arrived, no
        // toast is expected.
        advance(61000);
        assertNull(ShadowToast.getTextOfLatestToast());
        locate("Peeter Paju"); // no location
        waitUntil(() -> "Location is not available.".equals(ShadowToast.getTextOfLatestToast()) && top() == null);

        locateInCluster("Mari Maasikas");
        // At zoom 15 the two markers no longer cluster, so the JAAN marker returns on its own.
        waitUntil(() -> cameraAt(59.4372, 24.7454, 15) && marker(JAAN) != null);

        map().clickMarker(marker(JAAN));
        waitUntil(() -> top() instanceof ProfileFragment);
        // The profile's refresh-address button also locates the friend and closes the profile.
        top().getView().findViewById(R.id.profile_refresh_address_button).performClick();
        waitUntil(() -> top() == null && cameraAt(59.4380, 24.7915, 15));
    }

    @Test
    public void aPushMovesTheCameraOnlyToTheFriendLastAsked() throws Exception {
        startMap();
        locate("Jaan Tamm");
        waitUntil(() -> top() == null && cameraAt(59.4380, 24.7915, 15));
        // Mari's new location redraws her marker but leaves the camera on Jaan.
        push(MARI);
        // A push for a friend who was not asked for last only moves that friend's marker to 59.45.
        waitUntil(() -> marker(MARI) != null && marker(MARI).getPosition().latitude == 59.45);
        assertTrue(cameraAt(59.4380, 24.7915, 15));
        push(JAAN);
        // A push for the friend asked for last also moves the camera to the pushed position.
        waitUntil(() -> cameraAt(59.45, 24.8, 15));
    }

    /** The device turns while the cluster dialog shows: the recreated dialog, without its contacts, closes. */
    @Test
    public void aClusterDialogRecreatedByTheSystemCloses() throws Exception {
        startMap();
        zoomTo(9);
        waitUntil(() -> map().getMarkers().size() == 1);
        map().clickMarker(map().getMarkers().get(0));
        dialog();
        // recreate destroys and rebuilds the activity, so the field must point at the new one.
        controller.recreate();
        activity = controller.get();
        advance(100);
        // advance runs the work posted by the rebuilt activity; after it, the dialog is closed and
        // no MapFriendsDialog fragment is left.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof MapFriendsDialog);
        }
    }

    /** A friend whose phone doesn't answer: the animation runs its 60 s, then the toast shows. */
    @Test
    public void withoutAnAnswerAClusteredMarkerAnimatesOnceAloneAndTimesOut() throws Exception {
        // The second subscriber in the data file is marked unreachable, so a locate request for it
        // is never answered.
        restartServer(d -> d.getJSONArray("subscribers").getJSONObject(1).put("unreachable", true));
        startMap();
        locateInCluster("Mari Maasikas");
        waitUntil(() -> cameraAt(59.4372, 24.7454, 15));
        waitUntilAnimates(MARI);
        // Zooming out after the animation has started puts the markers back into one cluster while
        // the locate is still running.
        zoomTo(9);
        // Clears earlier toasts, so only a toast shown during the wait counts.
        ShadowToast.reset();
        advance(60000);
        assertEquals("Location is not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(cameraAt(59.4372, 24.7454, 15));
    }

    @Test
    public void clustersJoinTheNearestSeedWithin50PixelsAndTheCameraFitsThemUpToZoom15() throws Exception {
        // A map not shown in any activity, so only the clusterizer acts on it.
        GoogleMap map = new MapView(App.getInstance()).getMap();
        // At zoom 10 the world is 256 * 2^10 = 262144 px wide, so 40 px is 40 * 360 / 262144,
        // about 0.055 degrees of longitude.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 10));
        // b is 40 px from a; c 80 px from a seeds its own cluster; d is 50 px from c; e is 45 px
        // from a but nearer to c.
        List<Marker> placed = cluster(map, false, "a", 0, "b", 40, "c", 80, "d", 130, "e", 45);
        // The test expects each marker to join the nearest seed within 50 px, the limit itself
        // included, or else to seed a new cluster. d is exactly 50 px from c and joins it. e is 45
        // px from a but 35 px from c, so it joins c.
        assertEquals(2, placed.size());
        assertEquals("[\"a\",\"b\"]", placed.get(0).getSnippet());
        assertEquals("[\"c\",\"d\",\"e\"]", placed.get(1).getSnippet());
        assertEquals(map.getMarkers(), placed);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 19));
        // At zoom 19, 60 px is over the limit, so a and b stay single markers with their own
        // snippets.
        placed = cluster(map, true, "a", 0, "b", 60);
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(placed.get(0).getSnippet(), placed.get(1).getSnippet()));
        CameraPosition camera = map.getCameraPosition();
        // Fitting both markers at zoom 19 would zoom in further, but the camera stops at zoom 15
        // and centres on their midpoint, 30 px east of the origin.
        assertEquals(15, camera.zoom, 0);
        assertEquals(px(30), camera.target.longitude, 1e-9);
    }

    @Test
    public void savedLocationsKeepTheNewerThenTheMoreAccurate() {
        FinderDatabaseHelper helper = App.getDatabaseHelper();
        helper.saveFriends(Arrays.asList(friend(1, "ACCEPTED", Friend.Group.FAMILY), friend(2, "ACCEPTED", Friend.Group.FAMILY),
                friend(3, "ACCEPTED", Friend.Group.FAMILY), friend(4, "ACCEPTED", Friend.Group.FAMILY),
                friend(5, "ACCEPTED", Friend.Group.FAMILY)));
        helper.saveFriendsLocations(new ArrayList<>(Arrays.asList(location(1, 1, 1000, 50), location(2, 1, 1000, 50),
                location(3, 1, 1000, 50), location(4, 1, 1000, 50), location(5, 1, 1000, 50))));
        // 1 newer, 2 older, 3 as old and more accurate, 4 as old and less accurate; 5 absent.
        helper.saveFriendsLocations(new ArrayList<>(Arrays.asList(location(1, 2, 2000, 90), location(2, 2, 500, 10),
                location(3, 2, 1000, 20), location(4, 2, 1000, 80))));
        // Friend 1 takes the newer location despite worse accuracy, and 2 keeps its newer stored
        // one. At equal times, 3 takes the smaller accuracy value (20 < 50) and 4 keeps 50 over
        // 80. Saving a list also drops friend 5, which the list does not contain.
        assertEquals(Arrays.asList(2.0, 1.0, 2.0, 1.0), latitudes(helper, 1, 2, 3, 4));
        assertNull(helper.getFriendLocation("5"));

        // One location at a time follows the same rule.
        helper.saveFriendLocation(location(1, 3, 1500, 5));
        helper.saveFriendLocation(location(2, 3, 1000, 40));
        helper.saveFriendLocation(location(3, 3, 3000, 900));
        // Friend 1's location at 1500 is older than the stored 2000 and is ignored, though more
        // accurate. 2 takes 40 over 50 at an equal time. 3 is newer, so its accuracy of 900 does
        // not matter.
        assertEquals(Arrays.asList(2.0, 3.0, 3.0), latitudes(helper, 1, 2, 3));
    }

    @Test
    public void groupsCountOnlyAcceptedFriendsAndLocationsStayWithinTheirBounds() {
        FinderDatabaseHelper helper = App.getDatabaseHelper();
        helper.saveFriends(Arrays.asList(friend(1, "ACCEPTED", Friend.Group.FAMILY), friend(2, "ACCEPTED", Friend.Group.FAMILY),
                friend(3, "PENDING", Friend.Group.FAMILY), friend(4, "DENIED", Friend.Group.FRIEND),
                friend(5, "ACCEPTED", Friend.Group.COLLEAGUE)));
        // Only ACCEPTED friends count: two in the family group, with the PENDING one left out;
        // none among friends, which has only a DENIED one; and one colleague.
        assertEquals(Arrays.asList(2, 0, 1), Arrays.asList(helper.getFriendsCount(Friend.Group.FAMILY),
                helper.getFriendsCount(Friend.Group.FRIEND), helper.getFriendsCount(Friend.Group.COLLEAGUE)));

        // Both bounds are valid and inclusive, 90 and 180 either way; 0, 0 alone is rejected,
        // while latitude 0 with longitude 0.0001 passes.
        assertTrue(LocationHelper.isLocationValid(90, 180) && LocationHelper.isLocationValid(-90, -180));
        assertTrue(LocationHelper.isLocationValid(0, 0.0001) && LocationHelper.isLocationValid(59.4, 24.7));
        assertFalse(LocationHelper.isLocationValid(0, 0) || LocationHelper.isLocationValid(90.0001, 0)
                || LocationHelper.isLocationValid(-90.0001, 0) || LocationHelper.isLocationValid(10, 180.0001)
                || LocationHelper.isLocationValid(10, -180.0001));
    }

    private void startMap() throws Exception {
        startApp();
        // Waits until both friends have their own markers, so the starting camera must not cluster
        // them.
        waitUntil(() -> activity.findViewById(R.id.map_map_view) != null && marker(MARI) != null && marker(JAAN) != null);
    }

    private GoogleMap map() {
        return ((MapView) activity.findViewById(R.id.map_map_view)).getMap();
    }

    /**
     * Null when no single marker has that number, for example while the friend is inside a
     * cluster.
     */
    private Marker marker(String snippet) {
        for (Marker marker : map().getMarkers()) {
            if (marker.getSnippet().equals(snippet)) {
                return marker;
            }
        }
        return null;
    }

    private int centre(String msisdn) {
        Bitmap icon = marker(msisdn).getIcon().getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private void back() throws Exception {
        // Waits until main_content is empty, so each back must leave no screen over the map.
        activity.onBackPressed();
        waitUntil(() -> top() == null);
    }

    /** A touch on the map stops its automatic camera moves; then the user zooms. */
    private void zoomTo(float zoom) {
        // An ACTION_DOWN on the overlay at 1, 1 counts as the user's touch.
        activity.findViewById(R.id.map_touch_listener)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.43, 24.76), zoom));
    }

    private boolean cameraAt(double latitude, double longitude, float zoom) {
        CameraPosition camera = map().getCameraPosition();
        // Exact comparison: the camera is expected to be set to these very values, not animated to
        // somewhere near them.
        return camera.target.latitude == latitude && camera.target.longitude == longitude && camera.zoom == zoom;
    }

    /** The same marker gets a new icon frame after frame. */
    private void waitUntilAnimates(String msisdn) throws Exception {
        waitUntil(() -> {
            // The icon is read before and after a 130 ms step; a different object means a new
            // frame was set on the same marker.
            Marker marker = marker(msisdn);
            Object icon = marker == null ? null : marker.getIcon();
            advance(130);
            return marker != null && marker.getIcon() != icon;
        });
    }

    private Dialog dialog() throws Exception {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The row of a contacts list (a group list or the cluster dialog) showing that name. */
    private View row(View list, String name) {
        ListView rows = (ListView) list;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no recycled view, so they need not be on
            // screen, and clicks go to their own listeners.
            View row = rows.getAdapter().getView(i, null, rows);
            if (name.equals(((TextView) row.findViewById(R.id.map_friends_list_item_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row " + name);
    }

    private View groupList() {
        return top().getView().findViewById(R.id.map_friends_list_list);
    }

    /** Opens the friends group and taps the friend's name, which locates the friend. */
    private void locate(String name) throws Exception {
        activity.findViewById(R.id.main_tab_friends).performClick();
        waitUntil(() -> top() instanceof MapFriendsFragment);
        // The name area of the row, not the map button, is what locates the friend.
        row(groupList(), name).findViewById(R.id.map_friends_list_item_name_layout).performClick();
    }

    /** Zooms out until Mari and Jaan share a cluster, opens it and taps the friend's name. */
    private void locateInCluster(String name) throws Exception {
        zoomTo(9);
        waitUntil(() -> map().getMarkers().size() == 1);
        map().clickMarker(map().getMarkers().get(0));
        row(dialog().findViewById(R.id.map_contacts_list_list), name)
                .findViewById(R.id.map_friends_list_item_name_layout).performClick();
    }

    /** The push service delivers the friend's new location at 59.45, 24.8. */
    private void push(String msisdn) {
        Map<String, String> message = new HashMap<>();
        message.put("msisdn", msisdn);
        message.put("latitude", "59.45");
        message.put("longitude", "24.8");
        message.put("accuracy", "10");
        // The current time makes the pushed location newer than any stored one, so the save rule
        // accepts it whatever its accuracy.
        message.put("time", String.valueOf(new Date().getTime()));
        // Reads the raw preference key "gcmRegistrationId", so the message only reaches the app if
        // its registration id is stored under that key; send must report success.
        assertTrue(GoogleCloudMessaging.send(App.getPreferences().getString("gcmRegistrationId", null), message));
    }

    /** Longitude of a point the given pixels east of 0,0 at zoom 19. */
    private static double px(double pixels) {
        // 256 * 2^19 = 134217728 px span 360 degrees, so px(30) = 10800 / 134217728, about 8.05e-5
        // degrees.
        return pixels * 360 / (256 * Math.pow(2, 19));
    }

    /** Clusters markers named by snippet at the given pixels east of the camera target. */
    private List<Marker> cluster(GoogleMap map, boolean moveCamera, Object... markers) throws Exception {
        // Offsets use the current zoom, so the same pixel numbers mean smaller distances on the
        // globe at higher zoom.
        double worldPixels = 256 * Math.pow(2, map.getCameraPosition().zoom);
        ArrayList<MarkerOptions> options = new ArrayList<>();
        for (int i = 0; i < markers.length; i += 2) {
            options.add(new MarkerOptions().snippet((String) markers[i])
                    .position(new LatLng(0, (Integer) markers[i + 1] * 360 / worldPixels)));
        }
        ArrayList<Marker> result = new ArrayList<>();
        // A one-element array lets the completion lambda set a flag that waitUntil polls.
        boolean[] done = new boolean[1];
        // This is a static setting of the clusterizer, so every call here sets it explicitly
        // rather than keeping the value from an earlier test.
        MarkersClusterizer.setShouldMoveCamera(moveCamera);
        // The clusterizer fills result with the markers it placed and runs the callback when done;
        // the test waits on that callback rather than on the return.
        MarkersClusterizer.clusterMarkers(map, options, result, new RoundedImageView(App.getInstance()), () -> done[0] = true);
        waitUntil(() -> done[0]);
        return result;
    }

    private static Friend friend(int id, String status, Friend.Group group) {
        // The friend's number is its id as text, which latitudes and getFriendLocation rely on.
        return new Friend(id, String.valueOf(id), "Friend " + id, status, true, group);
    }

    private static FriendLocation location(int msisdn, double latitude, long time, float accuracy) {
        // Every location has longitude 24, so only the latitude tells which save won; time is in
        // milliseconds since the epoch.
        return new FriendLocation(String.valueOf(msisdn), latitude, 24, new Date(time), accuracy);
    }

    private static List<Double> latitudes(FinderDatabaseHelper helper, int... msisdns) {
        List<Double> latitudes = new ArrayList<>();
        for (int msisdn : msisdns) {
            // Throws NullPointerException if the friend has no stored location, so pass only
            // friends that have one.
            latitudes.add(helper.getFriendLocation(String.valueOf(msisdn)).latitude);
        }
        return latitudes;
    }
}
