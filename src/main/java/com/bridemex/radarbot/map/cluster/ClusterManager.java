/*
 * Shows markers on a Google map and clusters those that have an info window, while all other
 * markers go to the base marker manager. Clustered markers are wrapped in MarkerItem objects,
 * handed to the maps-utils cluster manager and tracked in itemMarkers so they can later be found
 * or removed. The constructor registers the cluster manager for camera-idle, marker-click and
 * info-window-click events and gives it a view-based algorithm and the custom renderer. Lookups,
 * removals, re-clustering and tint changes act on both halves, and the base manager is always
 * handled first.
 */
package com.bridemex.radarbot.map.cluster;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.renroren.util.Criterion;
import com.bridemex.radarbot.map.MarkerManager;
import com.bridemex.radarbot.map.RadarMarker;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterManager extends MarkerManager {

    /**
     * Keeps the wrapper that was made for each clustered marker, so removeMarker can pass that
     * same item back to the cluster manager; being concurrent, the map lets removeMarkersMatching
     * remove entries while it walks the key set.
     */
    private final Map<RadarMarker<?>, MarkerItem> itemMarkers = new ConcurrentHashMap<>();
    private final com.google.maps.android.clustering.ClusterManager<MarkerItem> clusterer;
    private final ClusterRenderer renderer;

    public ClusterManager(Context context, GoogleMap map) {
        super(context, map);

        // Clusters
        clusterer = new com.google.maps.android.clustering.ClusterManager<>(context, map);
        renderer = new ClusterRenderer(context.getApplicationContext(), map, clusterer);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The algorithm clusters only the items that fall within a view of the screen's pixel size
        // around the camera.
        clusterer.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<MarkerItem>(dm.widthPixels, dm.heightPixels));
        // The library manager implements these map listener interfaces, and it needs camera-idle
        // events to recluster after the view moves.
        addCameraIdleListener((GoogleMap.OnCameraIdleListener) clusterer);
        addMarkerClickListener((GoogleMap.OnMarkerClickListener) clusterer);
        addInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) clusterer);
        clusterer.setRenderer(renderer);
    }

    @Override
    public void addMarker(RadarMarker<?> radarMarker) {
        // Markers with info window are added to cluster
        if (radarMarker.hasInfoWindow()) {
            // A fresh wrapper is made on each add, so adding the same marker twice puts two items
            // in the clusterer, but the map keeps only the second one.
            final MarkerItem item = new MarkerItem(radarMarker);
            clusterer.addItem(item);
            itemMarkers.put(radarMarker, item);
        } else {
            super.addMarker(radarMarker);
        }
    }

    @Override
    public void removeMarker(RadarMarker<?> radarMarker) {
        // The path is chosen by hasInfoWindow again, so it must give the same answer as when the
        // marker was added.
        if (radarMarker.hasInfoWindow()) {
            MarkerItem item = itemMarkers.remove(radarMarker);
            // A null result means the marker was never clustered or was already removed, and
            // nothing is done.
            if (item != null) {
                clusterer.removeItem(item);
            }
        } else {
            super.removeMarker(radarMarker);
        }
    }

    @Override
    public void removeMarkersMatching(Criterion<RadarMarker> criteria) {
        super.removeMarkersMatching(criteria);
        final Set<RadarMarker<?>> markers = itemMarkers.keySet();
        for (final RadarMarker<?> marker : markers) {
            // removeMarker takes the clustered branch here, because only markers with an info
            // window are keys of itemMarkers.
            if (criteria.test(marker)) {
                removeMarker(marker);
            }
        }
    }

    @Override
    public RadarMarker findMarker(Criterion<RadarMarker> criteria) {
        // Markers held by the base manager win; among clustered markers, the first match in
        // key-set order is returned.
        final RadarMarker radarMarker = super.findMarker(criteria);
        if (radarMarker != null) {
            return radarMarker;
        }

        Set<RadarMarker<?>> markers = itemMarkers.keySet();
        for (RadarMarker<?> marker : markers) {
            if (criteria.test(marker)) {
                return marker;
            }
        }
        return null;
    }

    @Override
    public void cluster() {
        super.cluster();
        clusterer.cluster();
    }

    @Override
    public void setTintColor(int color) {
        super.setTintColor(color);
        renderer.setTintColor(color);
        // The clusterer is re-clustered after the renderer takes the new colours, so bubbles
        // already on the map are redrawn in the new tint.
        clusterer.cluster();
    }
}
