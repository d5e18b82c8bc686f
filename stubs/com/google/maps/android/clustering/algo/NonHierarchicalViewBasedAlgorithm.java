// Stand-in for maps-utils' com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm:
// the distance-based algorithm restricted to the items on (and half a screen around) the visible
// area of the last camera position.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NonHierarchicalViewBasedAlgorithm<T extends ClusterItem>
        extends NonHierarchicalDistanceBasedAlgorithm<T> implements ScreenBasedAlgorithm<T> {
    private int viewWidth;
    private int viewHeight;
    private LatLng mapCenter;

    public NonHierarchicalViewBasedAlgorithm(int screenWidth, int screenHeight) {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
    }

    public void updateViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        mapCenter = cameraPosition.target;
    }

    @Override
    public boolean shouldReclusterOnMapMovement() {
        return true;
    }

    @Override
    protected Collection<T> getClusteringItems(Collection<T> all, float zoom) {
        // Before any camera change this stub clusters every item, whereas the maps-utils class
        // uses empty visible bounds until a camera position arrives and so clusters none.
        if (mapCenter == null) return all;
        // Twice the screen, centred on the camera target, in world units.
        double scale = 256.0 * Math.pow(2, zoom);
        double halfW = viewWidth / scale;
        double halfH = viewHeight / scale;
        double cx = worldX(mapCenter);
        double cy = worldY(mapCenter);
        List<T> visible = new ArrayList<>();
        for (T item : all) {
            double dx = Math.abs(worldX(item.getPosition()) - cx);
            dx = Math.min(dx, 1.0 - dx);
            if (dx <= halfW && Math.abs(worldY(item.getPosition()) - cy) <= halfH) {
                visible.add(item);
            }
        }
        return visible;
    }
}
