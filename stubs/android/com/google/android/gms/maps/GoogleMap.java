// Stand-in for Google Play services maps (this machine has no Play services): keeps the camera,
// the markers and the my-location flag it is given, and shows them as text in its MapFragment's
// view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private CameraUpdate camera;
    private boolean myLocationEnabled;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private TextView view;

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    /** Called by MapFragment with the view it shows, or null when that view is gone. */
    void setView(TextView view) {
        this.view = view;
        show();
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map");
        if (camera != null) {
            text.append(" at ").append(camera.target).append(", zoom ").append(camera.zoom);
        }
        if (myLocationEnabled) {
            text.append("\nMy location shown");
        }
        for (MarkerOptions marker : markers) {
            text.append("\nMarker: ").append(marker);
        }
        view.setText(text);
    }
}
