package com.bridemex.radarbot.map.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Renders clustered markers: subclasses configure each item's marker and give the two colours of
 * the cluster badge. Each item's marker is tagged with its RadarMarker.
 */
public abstract class BaseClusterRenderer<T extends MarkerItem> extends DefaultClusterRenderer<T> {
    private final ClusterManager<T> clusterManager;
    private final float density;

    public BaseClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
        this.clusterManager = clusterManager;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /** Fill colour of the badge of a cluster of this size. */
    protected abstract int getFillColor(int clusterSize);

    /** Ring colour of the badge of a cluster of this size. */
    protected abstract int getRingColor(int clusterSize);

    /** Renders the clusters again, with the current colours. */
    protected void redraw() {
        clusterManager.cluster();
    }

    protected void configureMarker(T item, MarkerOptions options) {
    }

    protected void configureCluster(Cluster<T> cluster, Marker marker) {
    }

    /** A round badge with the cluster's (bucketed) size. */
    protected BitmapDescriptor getClusterIcon(Cluster<T> cluster) {
        int size = (int) (40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getRingColor(cluster.getSize()));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(getFillColor(cluster.getSize()));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * density, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getClusterText(getBucket(cluster)), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        configureMarker(item, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(T item, Marker marker) {
        marker.setTag(item.getMarker());
    }

    @Override
    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
        configureCluster(cluster, marker);
    }
}
