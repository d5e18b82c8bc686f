/*
 * Draws the cluster manager's items and cluster bubbles. A single item copies its icon, title,
 * snippet and anchor from the RadarMarker it wraps. Every bubble uses one fill colour and one ring
 * colour derived from a tint, and setTintColor recomputes both and redraws.
 */
package com.bridemex.radarbot.map.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.renroren.util.ColorUtils;
import com.bridemex.radarbot.map.RadarMarker;

public class ClusterRenderer extends BaseClusterRenderer<MarkerItem> {

    /**
     * Both colours are cached by updateColors and returned as they stand for every cluster size.
     */
    private int fillColor;
    private int ringColor;

    public ClusterRenderer(Context context, GoogleMap map, com.google.maps.android.clustering.ClusterManager<MarkerItem> clusterer) {
        super(context, map, clusterer);
        // Uses -1 (white) as the tint until the map manager passes one through setTintColor.
        updateColors(-1);
    }

    private void updateColors(int color) {
        // Fill and ring share the tint and the 0.8 alpha but take brightness 0.7 and 0.9.
        fillColor = ColorUtils.adjustColor(color, 0.7F, 0.8F);
        ringColor = ColorUtils.adjustColor(color, 0.9F, 0.8F);
    }

    @Override
    protected int getFillColor(int clusterSize) {
        return fillColor;
    }

    @Override
    protected int getRingColor(int clusterSize) {
        return ringColor;
    }

    public void setTintColor(int color) {
        // Colours are stored before redraw so the redraw uses them.
        updateColors(color);
        redraw();
    }

    @Override
    protected void configureMarker(MarkerItem item, MarkerOptions options) {
        final RadarMarker marker = item.getMarker();
        final BitmapDescriptor icon = marker.getIcon();
        // With a null icon, the options keep the default marker icon.
        if (icon != null) {
            options.icon(icon);
        }
        options.title(marker.getTitle());
        options.snippet(marker.getSnippet());
        float[] anchor = marker.getAnchor();
        // The anchor is read as a two-element array holding the horizontal then the vertical
        // fraction; null keeps the default anchor.
        if (anchor != null) {
            options.anchor(anchor[0], anchor[1]);
        }
    }

    @Override
    protected void configureCluster(Cluster<MarkerItem> cluster, Marker marker) {
        // The base setup runs first, and then its icon is replaced with the result of
        // getClusterIcon for this cluster.
        super.configureCluster(cluster, marker);
        marker.setIcon(getClusterIcon(cluster));
    }
}
