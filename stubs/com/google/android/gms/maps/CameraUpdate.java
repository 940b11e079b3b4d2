// Stand-in for Google Play services' maps CameraUpdate: not available here; either a target and
// zoom, or bounds and padding that the stand-in GoogleMap turns into a camera position.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final int MAX_ZOOM = 21;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position) {
        this.position = position;
        bounds = null;
        padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        position = null;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Bounds give their centre as the target and the largest whole zoom at which both corners lie
     * inside the view less the padding on each side (0 if none does).
     */
    CameraPosition apply(int width, int height) {
        if (bounds == null) {
            return position;
        }
        LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        for (int zoom = MAX_ZOOM; zoom > 0; zoom--) {
            CameraPosition candidate = new CameraPosition(centre, zoom);
            Projection projection = new Projection(candidate, width, height);
            Point southwest = projection.toScreenLocation(bounds.southwest);
            Point northeast = projection.toScreenLocation(bounds.northeast);
            if (southwest.x >= padding && northeast.x <= width - padding
                    && northeast.y >= padding && southwest.y <= height - padding) {
                return candidate;
            }
        }
        return new CameraPosition(centre, 0);
    }
}
