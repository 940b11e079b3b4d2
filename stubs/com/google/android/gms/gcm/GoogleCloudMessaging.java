// Stand-in for Google Play services' GoogleCloudMessaging: not available here; no push service is
// reached. register() returns an id made of the package name, the sender ids and a UUID kept in the
// app's SharedPreferences file "GoogleCloudMessaging", so it is stable per install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
        String installId = preferences.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            preferences.edit().putString("installId", installId).commit();
        }
        return "standin-" + context.getPackageName() + "-" + TextUtils.join(",", senderIds) + "-" + installId;
    }
}
