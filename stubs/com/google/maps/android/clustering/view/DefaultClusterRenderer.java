// Stand-in for maps-utils' com.google.maps.android.clustering.view.DefaultClusterRenderer: adds one
// marker per cluster (icon: a round badge with the bucketed size) or per single item to the map,
// keeping the markers of items that stay single between renderings. No animation.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000};

    private final GoogleMap map;
    private final float density;
    private final SparseArray<BitmapDescriptor> icons = new SparseArray<>();
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Cluster<T>, Marker> clusterMarkers = new HashMap<>();
    private int minClusterSize = 4;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * This stub leaves it empty. The library's onAdd registers the marker-click and info-window
     * listeners on its marker collections.
     */
    @Override
    public void onAdd() {
    }

    @Override
    public void onRemove() {
        for (Marker marker : itemMarkers.values()) marker.remove();
        for (Marker marker : clusterMarkers.values()) marker.remove();
        itemMarkers.clear();
        clusterMarkers.clear();
    }

    public void setMinClusterSize(int minClusterSize) {
        this.minClusterSize = minClusterSize;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= minClusterSize;
    }

    protected int getBucket(Cluster<T> cluster) {
        int size = cluster.getSize();
        if (size <= BUCKETS[0]) return size;
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (size < BUCKETS[i + 1]) return BUCKETS[i];
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    protected String getClusterText(int bucket) {
        return bucket < BUCKETS[0] ? String.valueOf(bucket) : bucket + "+";
    }

    /** Colour of a cluster's badge: from blue for small clusters to red for large ones. */
    protected int getColor(int clusterSize) {
        // Hue falls linearly with size here, so a size of 150 gives 220 × 0.5 = 110. The library
        // scales the hue by the square of the falling ratio, so 150 gives 220 × 0.25 = 55.
        float ratio = Math.min(clusterSize, 300) / 300f;
        return Color.HSVToColor(new float[]{220f * (1f - ratio), 1f, 0.6f});
    }

    protected BitmapDescriptor getDescriptorForCluster(Cluster<T> cluster) {
        int bucket = getBucket(cluster);
        BitmapDescriptor descriptor = icons.get(bucket);
        if (descriptor == null) {
            int size = Math.max(1, (int) (40 * density));
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x70FFFFFF);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(getColor(bucket));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3 * density, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getClusterText(bucket), size / 2f, size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            icons.put(bucket, descriptor);
        }
        return descriptor;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null) markerOptions.title(item.getTitle());
        if (item.getSnippet() != null) markerOptions.snippet(item.getSnippet());
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(getDescriptorForCluster(cluster));
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.values()) marker.remove();
        clusterMarkers.clear();

        Set<T> singles = new HashSet<>();
        for (Cluster<T> cluster : clusters) {
            if (!shouldRenderAsCluster(cluster)) singles.addAll(cluster.getItems());
        }
        for (T item : new HashSet<>(itemMarkers.keySet())) {
            if (!singles.contains(item)) itemMarkers.remove(item).remove();
        }

        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                Marker marker = map.addMarker(options);
                clusterMarkers.put(cluster, marker);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = itemMarkers.get(item);
                    if (marker != null) {
                        marker.setPosition(item.getPosition());
                        continue;
                    }
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = map.addMarker(options);
                    itemMarkers.put(item, marker);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    public Marker getMarker(T clusterItem) {
        return itemMarkers.get(clusterItem);
    }

    public Marker getMarker(Cluster<T> cluster) {
        return clusterMarkers.get(cluster);
    }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : itemMarkers.entrySet()) {
            if (entry.getValue().equals(marker)) return entry.getKey();
        }
        return null;
    }

    public Cluster<T> getCluster(Marker marker) {
        for (Map.Entry<Cluster<T>, Marker> entry : clusterMarkers.entrySet()) {
            if (entry.getValue().equals(marker)) return entry.getKey();
        }
        return null;
    }
}
