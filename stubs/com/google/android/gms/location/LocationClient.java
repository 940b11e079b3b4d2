// Stand-in for Google Play services' LocationClient: not available here; connects at once (the
// callback is posted to the main thread, like the real asynchronous connect) and hands a listener
// the newest last known location from android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final List<LocationListener> listeners = new ArrayList<>();
    private boolean connected;

    /**
     * The stand-in never fails to connect, so failedListener is not called.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the callback.
                if (connected) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        listeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The request is ignored and the listener hears once, at once, from the last known fix, never
     * again; the real client sends updates at the interval and throws IllegalStateException when
     * not connected.
     */
    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        listeners.add(listener);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            listener.onLocationChanged(newest);
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        listeners.remove(listener);
    }
}
