// Stand-in for Google Play services analytics (this machine has no Play services): a tracker that
// logs each hit it is sent with android.util.Log (tag "Tracker") instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", trackingId + " " + hit);
    }
}
