package ee.lanlerel.find.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelderix.android.util.Logger;

import java.util.Date;

import ee.lanlerel.find.App;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.exception.WebServiceException;

/**
 * Receives push messages. A location request ("correlationId") is answered with this device's last
 * known location. A friend's location is saved and then shown through the local
 * "updateLocationAction" broadcast, which moves the camera only for the number last asked.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        final String correlationId = extras.getString("correlationId");
        if (correlationId != null) {
            final Location location = getLastKnownLocation(context);
            if (location == null) {
                Logger.error(TAG, "No location to answer request " + correlationId);
                return;
            }
            // The answer is a network request, which can't run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WebService.getInstance().sendLocation(correlationId, location);
                    } catch (WebServiceException e) {
                        Logger.error(TAG, "Error while sending location", e);
                    }
                }
            }).start();
        } else if (extras.getString("msisdn") != null) {
            FriendLocation location = new FriendLocation(extras.getString("msisdn"),
                    Double.parseDouble(extras.getString("latitude")),
                    Double.parseDouble(extras.getString("longitude")),
                    new Date(Long.parseLong(extras.getString("time"))),
                    Float.parseFloat(extras.getString("accuracy")));
            App.getDatabaseHelper().saveFriendLocation(location);

            Intent update = new Intent("updateLocationAction");
            update.putExtra("friendPhoneNumber", location.phoneNumber);
            update.putExtra("shouldMoveCamera", location.phoneNumber.equals(PropertiesService.getLastLocationRequestMsisdn()));
            LocalBroadcastManager.getInstance(context).sendBroadcast(update);
        }
    }

    /**
     * The newest last known location of the enabled providers, or null.
     */
    private static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
