// Stand-in for Google Play services' maps UiSettings: not available here; the stand-in map has no
// controls to show, so the setting is only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
