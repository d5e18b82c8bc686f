/*
 * Adapts a RadarMarker to the clusterer's item interface by forwarding position, title and snippet
 * to the wrapped marker each time they are asked for.
 */
package com.bridemex.radarbot.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.bridemex.radarbot.map.RadarMarker;

/**
 * A RadarMarker as an item of the clusterer.
 */
public class MarkerItem implements ClusterItem {
    private final RadarMarker<?> marker;

    public MarkerItem(RadarMarker<?> marker) {
        this.marker = marker;
    }

    /**
     * The cluster renderer tags each rendered map marker with this object.
     */
    public RadarMarker<?> getMarker() {
        return marker;
    }

    @Override
    public LatLng getPosition() {
        return marker.getPosition();
    }

    @Override
    public String getTitle() {
        return marker.getTitle();
    }

    @Override
    public String getSnippet() {
        return marker.getSnippet();
    }
}
