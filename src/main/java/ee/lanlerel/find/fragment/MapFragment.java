/*
 * Shows friends' last known locations as clustered markers on a Google map and keeps them current
 * through web service loaders. Once the activity exists, the fragment asks for the friends list,
 * and a successful result chains a request for all locations. A successful locations load rebuilds
 * the markers from the database and reclusters them. Clustered markers in clusterResult are shared
 * with animators, keyed by phone number, that pulse a friend's marker while that friend's accurate
 * location is fetched. Redraws also come from a local "updateLocationAction" broadcast and from
 * event bus events, and both registrations are undone in onDestroyView.
 */
package ee.lanlerel.find.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelderix.android.support.event.DialogCloseEvent;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.event.EventBus;
import com.pelderix.android.support.task.TaskLoaderResult;
import com.pelderix.android.support.task.WebServiceTaskLoader;
import com.pelderix.android.util.Logger;
import com.squareup.otto.Subscribe;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.activity.MainActivity;
import ee.lanlerel.find.adapter.MapFriendsAdapter;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.event.CloseAllFragmentsEvent;
import ee.lanlerel.find.event.GetAccurateFriendLocationEvent;
import ee.lanlerel.find.event.UpdateAvatarsEvent;
import ee.lanlerel.find.fragment.base.BaseMapFragment;
import ee.lanlerel.find.fragment.dialog.MapFriendsDialog;
import ee.lanlerel.find.loader.GetFriendLocationLoader;
import ee.lanlerel.find.loader.GetFriendsLoader;
import ee.lanlerel.find.loader.GetFriendsLocationsLoader;
import ee.lanlerel.find.service.PropertiesService;
import ee.lanlerel.find.util.Constants;
import ee.lanlerel.find.util.ContactsProvider;
import ee.lanlerel.find.util.FinderDatabaseHelper;
import ee.lanlerel.find.util.MarkerAnimator;
import ee.lanlerel.find.util.MarkerHelper;
import ee.lanlerel.find.util.MarkersClusterizer;
import ee.lanlerel.find.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

public class MapFragment extends BaseMapFragment
        implements MarkersClusterizer.OnClusteringDone, MarkerAnimator.AnimatorListener {

    /**
     * One image view shared by marker drawing, the clusterizer and every animator to render
     * avatars; created in onCreate, so it outlives view recreation.
     */
    private RoundedImageView roundedImageView;

    /**
     * Unclustered marker options, one per stored friend location, with the phone number as
     * snippet; rebuilt by showFriends and reclustered on each zoom change.
     */
    private ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    /**
     * Markers now on the map after clustering: a single friend's snippet is a phone number, and a
     * cluster's snippet is a JSON array of numbers.
     */
    private ArrayList<Marker> clusterResult = new ArrayList<Marker>();

    /**
     * Running pulse animations keyed by phone number; there is at most one per number, because
     * startMarkerAnimation skips numbers already present and onAnimationEnd removes them.
     */
    private HashMap<String, MarkerAnimator> markerAnimators = new HashMap<String, MarkerAnimator>();

    /**
     * Last zoom seen by the camera listener, starting at 0, so that camera moves without a zoom
     * change skip reclustering.
     */
    private double oldZoom;

    /**
     * Fires when a friend's location is stored: it ends that friend's pulse, if one is running,
     * then redraws all markers and centers on the friend only when the intent asks for it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String phoneNumber = intent.getStringExtra("friendPhoneNumber");
            MarkerAnimator markerAnimator = markerAnimators.get(phoneNumber);
            if (markerAnimator != null) {
                markerAnimator.endAnimation(false);
            }
            boolean shouldMoveCamera = intent.getBooleanExtra("shouldMoveCamera", false);
            onLocationUpdates(shouldMoveCamera, phoneNumber);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        roundedImageView = new RoundedImageView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map, container, false);

        // The preloader view is looked up in the activity's layout, not this fragment's, so it
        // must already be in the activity.
        initPreloader(getActivity().findViewById(R.id.main_progress_view));

        final View refreshButton = view.findViewById(R.id.map_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PropertiesService.saveLastLocationRequestMsisdn(null);
                // Stays disabled until the locations load succeeds, fails, or its error dialog
                // closes; see onLoadFinished and onDialogClose.
                refreshButton.setEnabled(false);
                Bundle arguments = new Bundle(1);
                arguments.putBoolean("showProgressView", false);
                // The false flag keeps onInternetAvailable from showing the preloader, because the
                // disabled button already shows that a refresh is running.
                requestActionWithInternet(Constants.GET_FRIENDS_LOCATIONS_LOADER_ID, arguments, false);
            }
        });

        Button buttonFamily = (Button) view.findViewById(R.id.main_tab_family);
        Button buttonFriends = (Button) view.findViewById(R.id.main_tab_friends);
        Button buttonWork = (Button) view.findViewById(R.id.main_tab_work);

        // The tags carry each button's group, so one listener serves all three tabs.
        buttonFamily.setTag(Friend.Group.FAMILY);
        buttonFriends.setTag(Friend.Group.FRIEND);
        buttonWork.setTag(Friend.Group.COLLEAGUE);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Resets the clusterizer's camera-move flag, the same as a touch on the map does.
                MarkersClusterizer.setShouldMoveCamera(false);

                Friend.Group group = (Friend.Group) view.getTag();
                FinderDatabaseHelper helper = App.getDatabaseHelper();
                // For an empty group it pops the back stack, closing any open group list, and
                // shows a toast instead of opening an empty list.
                if (helper.getFriendsCount(group) == 0) {
                    getFragmentManager().popBackStack();
                    Toast.makeText(getActivity(), R.string.main_no_contacts_in_group, Toast.LENGTH_SHORT).show();
                } else {
                    Bundle arguments = new Bundle(1);
                    arguments.putSerializable("group", group);
                    MapFriendsFragment fragment = new MapFriendsFragment();
                    fragment.setArguments(arguments);
                    // Added rather than replaced, so the map stays underneath and popping the back
                    // stack returns to it.
                    getFragmentManager().beginTransaction().add(R.id.main_content, fragment).addToBackStack(null).commit();
                }
            }
        };

        buttonFamily.setOnClickListener(listener);
        buttonFriends.setOnClickListener(listener);
        buttonWork.setOnClickListener(listener);

        View touchView = view.findViewById(R.id.map_touch_listener);
        touchView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    MarkersClusterizer.setShouldMoveCamera(false);
                }
                // Returning false lets the touch pass on, so the map still receives the gesture.
                return false;
            }
        });

        // Paired with the unregister call in onDestroyView, which ties bus delivery to the view's
        // lifetime.
        EventBus.register(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no map, neither the listeners nor the first friends request are set up, but the
        // broadcast receiver is still registered below.
        final GoogleMap map = mapView.getMap();
        if (map != null) {
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition position) {
                    // Reclusters only when the zoom differs from the last one seen; a pan alone
                    // does no work.
                    if (position.zoom != oldZoom) {
                        clusterizeMarkers(map);
                        oldZoom = position.zoom;
                    }
                }
            });
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    String snippet = marker.getSnippet();
                    FinderDatabaseHelper helper = App.getDatabaseHelper();

                    // a cluster marker keeps its phone numbers as a JSON array
                    if (snippet.startsWith("[")) {
                        try {
                            JSONArray jsonArray = new JSONArray(snippet);
                            final int count = jsonArray.length();
                            ArrayList<Contact> contacts = new ArrayList<Contact>(count);
                            // Numbers with no stored friend are skipped, so the dialog can list
                            // fewer contacts than the cluster holds.
                            for (int i = 0; i < count; i++) {
                                String phoneNumber = jsonArray.getString(i);
                                Friend friend = helper.getFriend(phoneNumber);
                                if (friend != null) {
                                    // The photo comes from the device contact with this number, if
                                    // there is one, and is otherwise null.
                                    Contact contact = ContactsProvider.getContactByPhone(friend.msisdn);
                                    contacts.add(new Contact(friend.id, friend.name, friend.msisdn,
                                            contact == null ? null : contact.photoUri));
                                }
                            }
                            MapFriendsDialog dialog = new MapFriendsDialog();
                            dialog.init(contacts, new MapFriendsAdapter.OnItemClickListener() {

                                @Override
                                public void onNameClick(Contact contact) {
                                    // Calls the same handler the bus event reaches, which requests
                                    // the accurate location and pulses the marker.
                                    onGetAccurateFriendLocation(new GetAccurateFriendLocationEvent(contact.phoneNumber));
                                }

                                @Override
                                public void onMapClick(Contact contact) {
                                    // Only contact fields are at hand, so a Friend is built with
                                    // status ACCEPTED and group NONE.
                                    showProfileFragment(new Friend(contact.id, contact.phoneNumber, contact.displayName,
                                            "ACCEPTED", true, Friend.Group.NONE));
                                }

                                @Override
                                public void onTriggersClick(Contact contact) {
                                    ((MainActivity) getActivity()).openProfileTriggers(new Friend(contact.id,
                                            contact.phoneNumber, contact.displayName, "ACCEPTED", true, Friend.Group.NONE));
                                }

                            });
                            dialog.show(getFragmentManager(), null);
                        } catch (JSONException e) {
                            Logger.error(getClass().getSimpleName(), "Error while build choose user dialog.", e);
                        }
                    } else {
                        // A single friend's snippet is the phone number itself.
                        Friend friend = helper.getFriend(snippet);
                        showProfileFragment(friend);
                    }

                    // Returning true consumes the click, so the map skips its default info window
                    // and camera move.
                    return true;
                }
            });
            Bundle arguments = new Bundle(1);
            arguments.putBoolean("showProgressView", false);
            // The first load fetches friends; onLoadFinished then chains the locations request to
            // its success.
            requestActionWithInternet(Constants.GET_FRIENDS_LOADER_ID, arguments, false);
        }

        // Listens only for the in-process local broadcast with this action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("updateLocationAction"));
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker tracker = EasyTracker.getInstance(getActivity());
        tracker.set("&cd", "Map view");
        tracker.send(MapBuilder.createAppView().build());
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        EventBus.unregister(this);
        super.onDestroyView();
    }

    @Override
    protected void onInternetAvailable(int loaderId, Bundle arguments) {
        // With no arguments, or no flag, the preloader is shown; every caller in this fragment
        // passes false.
        if (arguments == null || arguments.getBoolean("showProgressView", true)) {
            showPreloader();
        }
        // restartLoader drops any earlier loader with this id, so each request runs fresh instead
        // of returning an old result.
        getLoaderManager().restartLoader(loaderId, arguments, this);
    }

    @Override
    protected int getMapId() {
        return R.id.map_map_view;
    }

    @Subscribe
    public void onDialogClose(DialogCloseEvent event) {
        // Only the locations request's dialog re-enables refresh, matching the request that the
        // refresh click started.
        if (event.getId() == Constants.GET_FRIENDS_LOCATIONS_LOADER_ID && isFragmentValid()) {
            getView().findViewById(R.id.map_refresh_button).setEnabled(true);
        }
    }

    @Override
    @Subscribe
    public void onDialogRetry(DialogRetryEvent event) {
        // Retries only the three loaders this fragment creates, with their original arguments;
        // other ids are ignored.
        switch (event.getId()) {
            case Constants.GET_FRIENDS_LOCATIONS_LOADER_ID:
            case Constants.GET_FRIEND_LOCATION_LOADER_ID:
            case Constants.GET_FRIENDS_LOADER_ID:
                requestActionWithInternet(event.getId(), event.getArguments(), false);
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onUpdateAvatarsEvent(UpdateAvatarsEvent event) {
        if (isFragmentValid()) {
            // Redraws from the stored locations without moving the camera, so the markers pick up
            // the new avatars.
            showFriends(false);
        }
    }

    @Subscribe
    public void onGetAccurateFriendLocation(GetAccurateFriendLocationEvent event) {
        // Fetches one friend's location without the preloader; the pulse on that friend's marker
        // shows that the request is running.
        Bundle arguments = new Bundle(2);
        arguments.putString("friendPhoneNumber", event.phoneNumber);
        arguments.putBoolean("showProgressView", false);
        requestActionWithInternet(Constants.GET_FRIEND_LOCATION_LOADER_ID, arguments, false);
        startMarkerAnimation(event.phoneNumber);
    }

    @Subscribe
    public void closeAllFragments(CloseAllFragmentsEvent event) {
        // Reloads every friend location, without the preloader, if the view is still valid.
        if (isFragmentValid()) {
            Bundle arguments = new Bundle(1);
            arguments.putBoolean("showProgressView", false);
            requestActionWithInternet(Constants.GET_FRIENDS_LOCATIONS_LOADER_ID, arguments, false);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        WebServiceTaskLoader loader;
        switch (id) {
            case Constants.GET_FRIENDS_LOCATIONS_LOADER_ID:
                loader = new GetFriendsLocationsLoader(getActivity(), args);
                break;
            case Constants.GET_FRIENDS_LOADER_ID:
                loader = new GetFriendsLoader(getActivity(), args);
                break;
            case Constants.GET_FRIEND_LOCATION_LOADER_ID:
                loader = new GetFriendLocationLoader(getActivity(), args);
                break;
            default:
                // Any other id cannot come from this fragment's requests.
                throw new IllegalArgumentException("Unsupported loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
        // Results that arrive when the fragment is no longer valid are ignored, failures included.
        if (isFragmentValid()) {
            hidePreloader();
            if (result.isSuccess()) {
                switch (loader.getId()) {
                    case Constants.GET_FRIENDS_LOADER_ID:
                        final WebServiceTaskLoader webServiceTaskLoader = (WebServiceTaskLoader) loader;
                        // Chains to the locations request through scheduleTask and reuses the
                        // friends loader's arguments, so its showProgressView flag carries over.
                        scheduleTask(new Runnable() {
                            @Override
                            public void run() {
                                requestActionWithInternet(Constants.GET_FRIENDS_LOCATIONS_LOADER_ID, webServiceTaskLoader.getArguments(), false);
                            }
                        });
                        break;
                    case Constants.GET_FRIENDS_LOCATIONS_LOADER_ID:
                        getView().findViewById(R.id.map_refresh_button).setEnabled(true);
                        // Passes true, so this full refresh sets the clusterizer's camera-move
                        // flag before reclustering.
                        showFriends(true);
                        break;
                    case Constants.GET_FRIEND_LOCATION_LOADER_ID:
                        FriendLocation location = (FriendLocation) result.getData();
                        // Null data means no location came back for that friend.
                        if (location == null) {
                            Toast.makeText(getActivity(), R.string.main_no_location, Toast.LENGTH_SHORT).show();
                        } else {
                            onLocationUpdates(true, location.phoneNumber);
                        }
                        // Destroying the finished loader keeps the LoaderManager from delivering
                        // this single-friend result again later.
                        getLoaderManager().destroyLoader(loader.getId());
                        break;
                    default:
                        break;
                }
            } else {
                if (loader.getId() == Constants.GET_FRIENDS_LOCATIONS_LOADER_ID) {
                    // A failed refresh re-enables its button here, since onDialogClose handles
                    // only the dialog's close.
                    getView().findViewById(R.id.map_refresh_button).setEnabled(true);
                }
                // How the error is shown is left to the base class.
                processLoaderError((WebServiceTaskLoader) loader, result);
            }
        }
    }

    /**
     * Redraws every marker from the database and, when asked, centers on one friend's stored
     * location at the maximum zoom.
     */
    public void onLocationUpdates(boolean shouldMoveCamera, String phoneNumber) {
        if (isFragmentValid()) {
            // Passes false because the camera is positioned below, directly on the friend.
            showFriends(false);
            if (shouldMoveCamera) {
                FinderDatabaseHelper helper = App.getDatabaseHelper();
                FriendLocation location = helper.getFriendLocation(phoneNumber);
                // A missing stored location gives a toast, and the camera stays where it is.
                if (location == null) {
                    Toast.makeText(getActivity(), R.string.main_no_location, Toast.LENGTH_SHORT).show();
                } else {
                    GoogleMap map = mapView.getMap();
                    if (map != null) {
                        map.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude, location.longitude), Constants.MAX_MAP_ZOOM));
                    }
                }
            }
        }
    }

    /**
     * Clusterize markers
     */
    private void clusterizeMarkers(GoogleMap map) {
        try {
            // With no markers the clusterizer is skipped and the map is just cleared; otherwise
            // the old result list is emptied first, and this fragment is passed as the callback
            // for when clustering is done.
            if (markers.size() > 0) {
                clusterResult.clear();
                MarkersClusterizer.clusterMarkers(map, markers, clusterResult, roundedImageView, this);
            } else {
                map.clear();
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showFriends(boolean shouldMoveCamera) {
        GoogleMap map = mapView.getMap();
        if (map != null) {
            FinderDatabaseHelper helper = App.getDatabaseHelper();
            List<FriendLocation> locations = helper.getFriendsLocations();

            // Rebuilt from scratch each time; a location whose marker cannot be built is logged
            // and skipped, so one bad entry does not hide the rest.
            markers.clear();
            for (FriendLocation location : locations) {
                try {
                    markers.add(buildMarkerOption(location));
                } catch (Exception e) {
                    Logger.error(MapFragment.class.getSimpleName(), "Error when try add marker on map", e);
                }
            }
            // Set right before clustering, so this pass gets the caller's choice.
            MarkersClusterizer.setShouldMoveCamera(shouldMoveCamera);
            clusterizeMarkers(map);
        }
    }

    private MarkerOptions buildMarkerOption(FriendLocation location) {
        MarkerOptions options = new MarkerOptions();
        // The icon is drawn for each location with the shared avatar view.
        options.icon(BitmapDescriptorFactory.fromBitmap(
                MarkerHelper.getInstance(getResources()).drawMarkerIndicator(roundedImageView, 0, location,
                        0L)));

        options.position(new LatLng(location.latitude, location.longitude));
        // The phone number as snippet is the key used by the click handler, the animator lookup
        // and onClusterizationDone.
        options.snippet(location.phoneNumber);
        // Centers the icon on the coordinate instead of the default bottom-center anchor.
        options.anchor(0.5f, 0.5f);
        return options;
    }

    private void startMarkerAnimation(String phoneNumber) {
        // An existing animator means this number is already pulsing, so nothing new starts.
        MarkerAnimator markerAnimator = markerAnimators.get(phoneNumber);

        if (markerAnimator == null) {
            Marker marker = null;
            // If the friend sits inside a cluster, no snippet matches, and the animator starts
            // with a null marker; onClusterizationDone may hand it one later.
            for (Marker m : clusterResult) {
                if (m.getSnippet().equals(phoneNumber)) {
                    marker = m;
                    break;
                }
            }

            markerAnimator = new MarkerAnimator(phoneNumber, marker, roundedImageView, getResources(), this);
            // Stored before starting, so onAnimationEnd can find and remove the animator by its
            // number.
            markerAnimators.put(phoneNumber, markerAnimator);
            markerAnimator.startAnimation();
        } else {
            return;
        }
    }

    @Override
    public void onClusterizationDone() {
        // clusterResult now holds newly created markers, so each running animator is given the
        // marker whose snippet matches its number.
        for (Marker marker : clusterResult) {
            MarkerAnimator markerAnimator = markerAnimators.get(marker.getSnippet());
            if (markerAnimator != null && marker.getSnippet().equals(markerAnimator.getPhoneNumber())) {
                markerAnimator.setMarker(marker);
            }
        }
    }

    @Override
    public void onAnimationEnd(MarkerAnimator markerAnimator, boolean fromEndAnimationMethod) {
        // Removed first, so a later request for the same number can start a fresh animation.
        markerAnimators.remove(markerAnimator.getPhoneNumber());
        // When the flag is true, the friend's stored location is redrawn and centered, followed by
        // the no-location toast if the activity is still valid.
        if (fromEndAnimationMethod) {
            onLocationUpdates(true, markerAnimator.getPhoneNumber());
            if (isActivityValid()) {
                Toast.makeText(getActivity(), R.string.main_no_location, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
