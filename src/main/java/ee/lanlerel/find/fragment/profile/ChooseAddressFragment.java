/*
 * Lets the user pick a location on a map and hands it back to the target fragment, a
 * CreateTriggerFragment. If the arguments carry a latitude, a draggable marker titled with the
 * address shows the current choice. Tapping the map and ending a marker drag both go through
 * onMapClick, which pops the back stack and passes the LatLng to onAddressChanged. The loader,
 * retry and internet callbacks required by the base class are empty.
 */
package ee.lanlerel.find.fragment.profile;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelderix.android.support.event.DialogRetryEvent;
import com.pelderix.android.support.task.TaskLoaderResult;

import ee.lanlerel.find.R;
import ee.lanlerel.find.fragment.base.BaseMapFragment;
import ee.lanlerel.find.fragment.common.CreateTriggerFragment;

public class ChooseAddressFragment extends BaseMapFragment implements GoogleMap.OnMapClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.profile_choose_location, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker easyTracker = EasyTracker.getInstance(getActivity());

		easyTracker.set(Fields.SCREEN_NAME, "Profile - Choose address view");
		easyTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getMap can return null when the map is not available. In that case no listeners or
		// marker are set and taps do nothing.
		GoogleMap map = mapView.getMap();

		if (map != null) {
			map.setOnMapClickListener(this);
			map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				@Override
				public void onMarkerDragStart(Marker marker) {
				}

				@Override
				public void onMarkerDrag(Marker marker) {
				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
					// Dropping the marker counts as choosing its new position, exactly like a tap.
					onMapClick(marker.getPosition());
				}
			});
			map.getUiSettings().setZoomControlsEnabled(true);

			Bundle args = getArguments();

			// Double.MIN_VALUE acts as the "no location" marker, since getDouble returns it when
			// the key is absent. Longitude has no such check and reads as 0.0 if it is missing.
			if (args.getDouble("latitude", Double.MIN_VALUE) != Double.MIN_VALUE) {
				MarkerOptions options = new MarkerOptions();

				options.draggable(true);
				options.title(args.getString("address"));
				options.position(new LatLng(args.getDouble("latitude"), args.getDouble("longitude")));
				map.addMarker(options);
			}
		}
	}

	@Override
	protected int getMapId() {
		return R.id.profile_choose_location_map;
	}

	@Override
	public Loader<TaskLoaderResult> onCreateLoader(int id, Bundle args) {
		// No loader is ever started here, so this is never used to build one.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<TaskLoaderResult> loader, TaskLoaderResult result) {
	}

	@Override
	public void onDialogRetry(DialogRetryEvent event) {
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// The back stack is popped before notifying. The target fragment must have been set by the
		// opener and must be a CreateTriggerFragment, or the cast or call fails.
		getFragmentManager().popBackStack();
		((CreateTriggerFragment) getTargetFragment()).onAddressChanged(latLng);
	}

	@Override
	protected void onInternetAvailable(int requestId, Bundle args) {
	}
}
