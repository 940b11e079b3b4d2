// Stand-in for Google Play services' GoogleCloudMessaging and the push service behind it: not
// available here. register() returns an id made of the package name, the sender ids and a UUID kept
// in the app's SharedPreferences file "GoogleCloudMessaging", so it is stable per install; send()
// is the push service delivering a message to the app that holds a registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;
    private final Set<String> registrationIds = Collections.synchronizedSet(new HashSet<String>());

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        // One per application, as each app process has its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs on any thread and never fails, unlike the real register(), which throws IOException on
     * the main thread or when the service cannot be reached.
     */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
        String installId = preferences.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("installId", installId).commit();
        }
        String registrationId = "standin-" + context.getPackageName() + "-" + TextUtils.join(",", senderIds) + "-" + installId;
        registrationIds.add(registrationId);
        return registrationId;
    }

    /**
     * The push service delivers the message's data as the extras of a RECEIVE broadcast to the app
     * that holds the registration id. False when no app here holds it.
     */
    public static boolean send(String registrationId, final Map<String, String> data) {
        final GoogleCloudMessaging gcm;
        synchronized (GoogleCloudMessaging.class) {
            gcm = instance;
        }
        // Only the app of the latest getInstance context can be reached; ids registered through a
        // replaced instance are no longer found.
        if (gcm == null || !gcm.registrationIds.contains(registrationId)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
                intent.setPackage(gcm.context.getPackageName());
                intent.addCategory(gcm.context.getPackageName());
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
                gcm.context.sendBroadcast(intent);
            }
        });
        return true;
    }
}
