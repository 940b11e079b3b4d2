// Stand-in for Google Analytics v3's MapBuilder: not available here; builds the parameters of a
// hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<>();

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.map.put("&t", "appview");
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
