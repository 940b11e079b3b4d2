// Stand-in for Google Analytics v3's EasyTracker: not available here; nothing is sent anywhere.
// Each hit (the fields set so far plus the hit's own parameters) is logged.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<>();

    private EasyTracker() {
    }

    /**
     * The context is ignored here; the real EasyTracker reads its settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.d("EasyTracker", "hit " + hit);
    }
}
