package ee.lanlerel.find.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelderix.android.support.task.WebServiceTaskLoader;

import ee.lanlerel.find.domain.RegisterGcmResponse;
import ee.lanlerel.find.service.WebService;

/**
 * Gets a push registration id and registers this device with it on the server.
 */
public class RegisterGcmLoader extends WebServiceTaskLoader<RegisterGcmResponse> {

    /**
     * The sender id push messages come from.
     */
    private static final String GCM_SENDER_ID = "finder";

    public RegisterGcmLoader(Context context, Bundle args) {
        super(context, args);
    }

    @Override
    protected RegisterGcmResponse onRequest(Bundle args) throws Exception {
        String registrationId = GoogleCloudMessaging.getInstance(getContext()).register(GCM_SENDER_ID);
        Pair<Float, Boolean> device = WebService.getInstance().registerDevice(registrationId);

        return new RegisterGcmResponse(registrationId, device.first, device.second);
    }
}
