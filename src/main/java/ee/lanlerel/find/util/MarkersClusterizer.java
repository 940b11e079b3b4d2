/*
 * Merges markers whose screen positions lie within 50 pixels of each other and redraws the map
 * with one marker per cluster. clusterMarkers copies each MarkerOptions, projects it to a screen
 * Point on the calling thread and passes the ordered map to CheckMarkersTask. doInBackground
 * assigns each marker to the nearest existing cluster seed, and onPostExecute clears the map, adds
 * one marker per cluster to the caller's result list, optionally fits the camera and then calls
 * the listener. A multi-member cluster gets a count icon from MarkerHelper and a snippet holding a
 * JSON array of its members' snippets. shouldMoveCamera and interval are static and shared by all
 * runs.
 */
package ee.lanlerel.find.util;

import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelderix.android.util.Logger;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.view.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class MarkersClusterizer {

    /**
     * Cluster radius in screen pixels, compared against distances between projected points.
     */
    private static final int DEFAULT_INTERVAL = 50;

    private static boolean shouldMoveCamera = false;
    private static int interval;

    public static void clusterMarkers(GoogleMap map, ArrayList<MarkerOptions> markers, ArrayList<Marker> result,
                                      RoundedImageView photo, MarkersClusterizer.OnClusteringDone onClusterizationDoneListener)
            throws ExecutionException, InterruptedException {

        // Reset on every call, so each run clusters with the default radius.
        interval = DEFAULT_INTERVAL;

        LinkedHashMap<MarkerOptions, Point> data = new LinkedHashMap<>();
        Projection projection = map.getProjection();
        for (MarkerOptions markerOptions : markers) {
            // Working on copies means that the icon and snippet changes in onPostExecute leave the
            // caller's options untouched; the projection is taken here rather than in
            // doInBackground, which runs off the main thread.
            markerOptions = clone(markerOptions);
            data.put(markerOptions, projection.toScreenLocation(markerOptions.getPosition()));
        }

        new CheckMarkersTask(photo, result, onClusterizationDoneListener, map).execute(data);
    }

    /**
     * Only the fields set below are carried over, and any other option on the source stays at its
     * MarkerOptions default.
     */
    private static MarkerOptions clone(MarkerOptions source) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(source.getIcon());
        markerOptions.title(source.getTitle());
        markerOptions.snippet(source.getSnippet());
        markerOptions.position(source.getPosition());
        markerOptions.anchor(source.getAnchorU(), source.getAnchorV());
        markerOptions.draggable(source.isDraggable());
        markerOptions.flat(source.isFlat());
        markerOptions.infoWindowAnchor(source.getInfoWindowAnchorU(), source.getInfoWindowAnchorV());
        markerOptions.rotation(source.getRotation());
        markerOptions.visible(source.isVisible());
        return markerOptions;
    }

    public static void setShouldMoveCamera(boolean shouldMoveCamera) {
        MarkersClusterizer.shouldMoveCamera = shouldMoveCamera;
    }

    private static class CheckMarkersTask extends AsyncTask<LinkedHashMap<MarkerOptions, Point>, Void, LinkedHashMap<Point, ArrayList<MarkerOptions>>> {

        private final RoundedImageView roundedImageView;
        private final ArrayList<Marker> result;
        private OnClusteringDone onClusteringDone;
        private final GoogleMap map;

        public CheckMarkersTask(RoundedImageView roundedImageView, ArrayList<Marker> result, OnClusteringDone onClusteringDone, GoogleMap map) {
            this.roundedImageView = roundedImageView;
            this.result = result;
            this.onClusteringDone = onClusteringDone;
            this.map = map;
        }

        private double findDistance(float x1, float y1, float x2, float y2) {
            float x = x2 - x1;
            float y = y2 - y1;
            return Math.sqrt(x * x + y * y);
        }

        @Override
        protected LinkedHashMap<Point, ArrayList<MarkerOptions>> doInBackground(LinkedHashMap<MarkerOptions, Point>... params) {

            LinkedHashMap<Point, ArrayList<MarkerOptions>> result = new LinkedHashMap<>();
            LinkedHashMap<MarkerOptions, Point> data = params[0];

            // Markers are visited in input order and seeds never move, so the result depends on
            // that order. With points at x = 0, 40 and 80: 0 becomes a seed, 40 joins it at
            // distance 40, and 80 is 80 away from the seed, so it starts a new cluster.
            for (MarkerOptions markerOptions : data.keySet()) {
                Point point = data.get(markerOptions);
                double currentLength = -1;
                Point currentPoint = null;
                for (Point existingPoint : result.keySet()) {
                    double length = findDistance(point.x, point.y, existingPoint.x, existingPoint.y);
                    // A distance exactly equal to the interval still counts as a match.
                    if (length <= interval) {
                        // A value of -1 means no candidate has been found yet; the strict < keeps
                        // the earlier seed when two seeds are equally close.
                        if (currentLength == -1 || length < currentLength) {
                            currentLength = length;
                            currentPoint = existingPoint;
                        }
                    }
                }
                if (currentPoint != null) {
                    result.get(currentPoint).add(markerOptions);
                } else {
                    ArrayList<MarkerOptions> markers = new ArrayList<>();
                    markers.add(markerOptions);
                    result.put(point, markers);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(LinkedHashMap<Point, ArrayList<MarkerOptions>> clusters) {

            Resources resources = App.getInstance().getResources();

            try {
                map.clear();
            } catch (IllegalArgumentException e) {
                Logger.error(MarkersClusterizer.class.getSimpleName(), "Error while try clear map", e);
            }
            boolean cameraEventPerformed = false;

            double minLatitude = 0d;
            double maxLatitude = 0d;
            double minLongitude = 0d;
            double maxLongitude = 0d;

            for (Point point : clusters.keySet()) {
                ArrayList<MarkerOptions> markers = clusters.get(point);
                // The seed marker, the first one in each cluster, is the one shown, at its own
                // position.
                MarkerOptions markerOptions = markers.get(0);
                int size = markers.size();

                if (size > 1) {
                    // Passing size as markersAmount makes drawUserPhoto draw the count instead of
                    // a photo, and an animationTime of 0 selects the static accuracy dot.
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MarkerHelper.getInstance(resources)
                            .drawMarkerIndicator(roundedImageView, size, new FriendLocation(null, 0, 0, new Date(), Float.MAX_VALUE), 0)));
                    JSONArray snippet = new JSONArray();
                    for (MarkerOptions markerOpt : markers) {
                        snippet.put(markerOpt.getSnippet());
                    }
                    // For example, members with snippets a and b produce ["a","b"], with the
                    // seed's own snippet first.
                    markerOptions.snippet(snippet.toString());
                }

                if (shouldMoveCamera) {
                    if (!cameraEventPerformed) {
                        cameraEventPerformed = true;
                        minLatitude = markerOptions.getPosition().latitude;
                        maxLatitude = minLatitude;
                        minLongitude = markerOptions.getPosition().longitude;
                        maxLongitude = minLongitude;
                    }

                    // Min and max both start at the first shown position, so else-if is enough: no
                    // value can be above max and below min at the same time.
                    if (maxLatitude < markerOptions.getPosition().latitude) {
                        maxLatitude = markerOptions.getPosition().latitude;
                    } else if (minLatitude > markerOptions.getPosition().latitude) {
                        minLatitude = markerOptions.getPosition().latitude;
                    }

                    if (maxLongitude < markerOptions.getPosition().longitude) {
                        maxLongitude = markerOptions.getPosition().longitude;
                    } else if (minLongitude > markerOptions.getPosition().longitude) {
                        minLongitude = markerOptions.getPosition().longitude;
                    }
                }

                // Added markers are appended to the caller's list, which this code never clears.
                result.add(map.addMarker(markerOptions));
            }

            if (shouldMoveCamera && cameraEventPerformed) {
                // A single point, or points sharing a latitude, would give a zero-height box, so
                // it is widened by 0.005 degrees each way; for example, 59.437 becomes 59.432 to
                // 59.442. Longitude is handled the same way below.
                if (minLatitude == maxLatitude) {
                    minLatitude -= 0.005;
                    maxLatitude += 0.005;
                }

                if (maxLongitude == minLongitude) {
                    minLongitude -= 0.005;
                    maxLongitude += 0.005;
                }
                moveMapCamera(minLatitude, minLongitude, maxLatitude, maxLongitude);
            }
            // The listener is called whether or not the camera moved.
            onClusteringDone.onClusterizationDone();
        }

        private void moveMapCamera(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(
                        new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude)),
                        App.getInstance().getResources().getDimensionPixelSize(R.dimen.map_bounds_offset)));

                // Fitting close clusters can zoom in very far, so the zoom is capped at
                // Constants.MAX_MAP_ZOOM while keeping the same target.
                final CameraPosition position = map.getCameraPosition();
                if (position.zoom > Constants.MAX_MAP_ZOOM) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, Constants.MAX_MAP_ZOOM));
                }
            } catch (Exception e) {
                // Any failure, such as bounds requested before the map has been laid out, is only
                // logged, and onPostExecute still goes on to notify the listener.
                Logger.error(getClass().getSimpleName(), "Error while try moving map's camera", e);
            }
        }
    }

    public interface OnClusteringDone {
        public void onClusterizationDone();
    }
}
