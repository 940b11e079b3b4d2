package ee.lanlerel.find.fragment.base;

import android.os.Bundle;

import com.google.android.gms.maps.MapView;

/**
 * A loader fragment whose view holds a MapView, found by getMapId() once the activity is created.
 * The fragment's lifecycle is handed on to the map.
 */
public abstract class BaseMapFragment extends BaseLoaderFragment {

    protected MapView mapView;

    protected abstract int getMapId();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mapView = (MapView) getView().findViewById(getMapId());
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }
}
