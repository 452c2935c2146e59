// Stand-in for Google Play services maps (this machine has no Play services): a marker to add to
// a GoogleMap, with a title, a snippet and a position.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private String title;
    private String snippet;
    private LatLng position;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    @Override
    public String toString() {
        return title + " (" + snippet + ") at " + position;
    }
}
