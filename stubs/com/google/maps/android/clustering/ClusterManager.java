// Stand-in for maps-utils' com.google.maps.android.clustering.ClusterManager: holds the items,
// clusters them with its algorithm at the camera's zoom and hands the clusters to its renderer
// (synchronously, on the caller's thread).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.ScreenBasedAlgorithm;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private final GoogleMap map;
    private Algorithm<T> algorithm;
    private ClusterRenderer<T> renderer;
    private CameraPosition previousCameraPosition;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        algorithm = new NonHierarchicalDistanceBasedAlgorithm<>();
        renderer = new DefaultClusterRenderer<>(context, map, this);
        renderer.onAdd();
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
        this.renderer.onAdd();
        cluster();
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setAlgorithm(Algorithm<T> algorithm) {
        if (this.algorithm != null) {
            algorithm.clearItems();
            for (T item : this.algorithm.getItems()) {
                algorithm.addItem(item);
            }
        }
        this.algorithm = algorithm;
        if (algorithm instanceof ScreenBasedAlgorithm) {
            ((ScreenBasedAlgorithm<T>) algorithm).onCameraChange(map.getCameraPosition());
        }
        cluster();
    }

    public Algorithm<T> getAlgorithm() {
        return algorithm;
    }

    public void addItem(T item) {
        algorithm.addItem(item);
    }

    public void removeItem(T item) {
        algorithm.removeItem(item);
    }

    public void clearItems() {
        algorithm.clearItems();
    }

    public void cluster() {
        renderer.onClustersChanged(algorithm.getClusters(map.getCameraPosition().zoom));
    }

    @Override
    public void onCameraIdle() {
        if (renderer instanceof GoogleMap.OnCameraIdleListener) {
            ((GoogleMap.OnCameraIdleListener) renderer).onCameraIdle();
        }
        CameraPosition position = map.getCameraPosition();
        boolean screenBased = algorithm instanceof ScreenBasedAlgorithm;
        if (screenBased) {
            ((ScreenBasedAlgorithm<T>) algorithm).onCameraChange(position);
        }
        if ((screenBased && ((ScreenBasedAlgorithm<T>) algorithm).shouldReclusterOnMapMovement())
                || previousCameraPosition == null || previousCameraPosition.zoom != position.zoom) {
            previousCameraPosition = position;
            cluster();
        }
    }

    /** No cluster or item click listeners are kept, so a click is never consumed here. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * This stub does nothing with the click. The library's ClusterManager passes it on so that its
     * info-window click listeners run.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
