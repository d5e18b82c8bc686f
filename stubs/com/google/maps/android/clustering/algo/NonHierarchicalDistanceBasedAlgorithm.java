// Stand-in for maps-utils' com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm:
// greedy clustering of the items that lie within a square of maxDistance dp (at the given zoom) of
// an unclustered item, in insertion order.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    private static final int DEFAULT_MAX_DISTANCE_AT_ZOOM = 100;

    private final Set<T> items = new LinkedHashSet<>();
    private int maxDistance = DEFAULT_MAX_DISTANCE_AT_ZOOM;

    @Override
    public synchronized void addItem(T item) {
        items.add(item);
    }

    @Override
    public synchronized void removeItem(T item) {
        items.remove(item);
    }

    @Override
    public synchronized void clearItems() {
        items.clear();
    }

    @Override
    public synchronized Collection<T> getItems() {
        return new ArrayList<>(items);
    }

    public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    /** The items this algorithm clusters at the given zoom (all of them). */
    protected Collection<T> getClusteringItems(Collection<T> all, float zoom) {
        return all;
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        // World coordinates in units of one 256-wide tile at zoom 0.
        double span = maxDistance / Math.pow(2, (int) zoom) / 256.0;
        List<T> candidates = new ArrayList<>(getClusteringItems(getItems(), zoom));
        Set<T> visited = new HashSet<>();
        Set<Cluster<T>> results = new LinkedHashSet<>();
        for (T candidate : candidates) {
            if (visited.contains(candidate)) continue;
            double cx = worldX(candidate.getPosition());
            double cy = worldY(candidate.getPosition());
            StaticCluster<T> cluster = new StaticCluster<>(candidate.getPosition());
            for (T item : candidates) {
                // An item joins the first cluster whose square holds it and stays there. The
                // library instead moves an item to a later cluster whose centre is nearer.
                if (visited.contains(item)) continue;
                if (Math.abs(worldX(item.getPosition()) - cx) <= span / 2
                        && Math.abs(worldY(item.getPosition()) - cy) <= span / 2) {
                    cluster.add(item);
                    visited.add(item);
                }
            }
            results.add(cluster);
        }
        return results;
    }

    static double worldX(LatLng p) {
        return p.longitude / 360.0 + 0.5;
    }

    static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
