package com.bridemex.radarbot.map;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

public interface RadarMarker<T> {

    /**
     * Two-element x, y pairs passed to the map marker in that order. The arrays are shared by
     * every marker, so they must not be modified.
     */
    final float[] ANCHOR_CENTER = {0.5f, 0.5f};
    final float[] ANCHOR_BOTTOM = {0.5f, 1f};

    interface InfoWindowAdapter {
        public View getInfoWindow(com.google.android.gms.maps.model.d_2 marker);
        public View getInfoContents(com.google.android.gms.maps.model.d_2 marker);
    }

    com.google.android.gms.maps.model.a_2 getIcon();
    T getData();

    String getTitle();

    String getSnippet();

    boolean hasInfoWindow();

    LatLng getPosition();

    float[] getAnchor();

    RadarMarker.InfoWindowAdapter getInfoWindowAdapter();
}
