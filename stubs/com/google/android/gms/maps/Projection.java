// Stand-in for Google Play services' maps Projection: not available here; a Web-Mercator
// projection (256 * 2^zoom world pixels) of one camera position onto a view of the given size,
// with the camera target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double worldSize = 256 * Math.pow(2, camera.zoom);
        double x = width / 2.0 + (worldX(location) - worldX(camera.target)) * worldSize;
        double y = height / 2.0 + (worldY(location) - worldY(camera.target)) * worldSize;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** Fraction of the world's width, 0 at longitude -180. */
    private static double worldX(LatLng location) {
        return (location.longitude + 180) / 360;
    }

    /** Fraction of the world's height, 0 at the top; the poles are clipped near 85 degrees. */
    private static double worldY(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        sin = Math.min(Math.max(sin, -0.9999), 0.9999);
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
