// Stand-in for Google Play services' maps Marker: not available here; a marker placed on the
// stand-in GoogleMap, made from its MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String snippet;
    private final LatLng position;
    private BitmapDescriptor icon;

    /**
     * Title, anchor and other options are dropped; the real marker keeps them.
     */
    public Marker(MarkerOptions options) {
        snippet = options.getSnippet();
        position = options.getPosition();
        icon = options.getIcon();
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
