/*
 * Lists what every map item provides so that MarkerManager can draw it, read its data back from a
 * map marker and ask it for callout views.
 */
package com.bridemex.radarbot.map;

import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public interface RadarMarker<T> {

    /**
     * Anchors are fractions of the icon's width and height: 0.5, 0.5 is the centre and 0.5, 1 is
     * the bottom middle.
     */
    final float[] ANCHOR_CENTER = {0.5f, 0.5f};
    final float[] ANCHOR_BOTTOM = {0.5f, 1f};

    interface InfoWindowAdapter {
        public View getInfoWindow(Marker marker);
        public View getInfoContents(Marker marker);
    }

    BitmapDescriptor getIcon();
    T getData();

    String getTitle();

    String getSnippet();

    boolean hasInfoWindow();

    LatLng getPosition();

    float[] getAnchor();

    RadarMarker.InfoWindowAdapter getInfoWindowAdapter();
}
