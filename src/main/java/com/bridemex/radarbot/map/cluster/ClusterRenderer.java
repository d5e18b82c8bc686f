package com.bridemex.radarbot.map.cluster;

import android.content.Context;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.a_2;
import com.google.android.gms.maps.model.d_2;
import com.google.android.gms.maps.model.e_2;
import com.renroren.util.ColorUtils;
import com.bridemex.radarbot.map.RadarMarker;

public class ClusterRenderer extends BaseClusterRenderer<MarkerItem> {

    private int iconWidth;
    private int iconHeight;

    public ClusterRenderer(Context context, c_2 map, c.b.d.a.f.c_2<MarkerItem> clusterer) {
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
    protected void configureMarker(MarkerItem item, e_2 options) {
        final RadarMarker marker = item.getMarker();
        final a_2 icon = marker.getIcon();
        if (icon != null) {
            options.a(icon);
        }
        options.b(marker.getTitle());
        options.a(icon);
        options.a(marker.getSnippet());
        float[] anchor = marker.getAnchor();
        // When an anchor is returned, indices 0 and 1 are read, so it needs at least two entries.
        if (anchor != null) {
            options.a(anchor[0], anchor[1]);
        }
    }

    @Override
    protected void configureCluster(MarkerItem item, d_2 options) {
        super.configureCluster(item, options);
        options.a(getClusterIcon(options).b());
    }
}
