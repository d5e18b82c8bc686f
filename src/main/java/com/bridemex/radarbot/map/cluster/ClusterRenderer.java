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

    private int iconWidth;
    private int iconHeight;

    public ClusterRenderer(Context context, GoogleMap map, com.google.maps.android.clustering.ClusterManager<MarkerItem> clusterer) {
        super(context, map, clusterer);
        // Uses -1 as the scale until onCameraMove passes one through setScale.
        updateScale(-1);
    }

    private void updateScale(int scale) {
        // Width and height share the scale and 0.8 but take 0.7 and 0.9, so they can differ.
        iconWidth = ColorUtils.adjustColor(scale, 0.7F, 0.8F);
        iconHeight = ColorUtils.adjustColor(scale, 0.9F, 0.8F);
    }

    @Override
    protected int getIconWidth(int cluterSize) {
        return iconWidth;
    }

    @Override
    protected int getIconHeight(int cluterSize) {
        return iconHeight;
    }

    public void setScale(int scale) {
        // Sizes are stored before redraw so the redraw uses them.
        updateScale(scale);
        redraw();
    }

    @Override
    protected void configureMarker(MarkerItem item, MarkerOptions options) {
        final RadarMarker marker = item.getMarker();
        final BitmapDescriptor icon = marker.getIcon();
        if (icon != null) {
            options.icon(icon);
        }
        options.title(marker.getTitle());
        options.snippet(marker.getSnippet());
        float[] anchor = marker.getAnchor();
        // When an anchor is returned, indices 0 and 1 are read, so it needs at least two entries.
        if (anchor != null) {
            options.anchor(anchor[0], anchor[1]);
        }
    }

    @Override
    protected void configureCluster(Cluster<MarkerItem> cluster, Marker marker) {
        super.configureCluster(cluster, marker);
        marker.setIcon(getClusterIcon(cluster));
    }
}
