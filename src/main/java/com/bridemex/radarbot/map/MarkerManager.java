package com.bridemex.radarbot.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.c_2;
import com.renroren.util.Criterion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks map markers by their RadarMarker and builds callout views from each marker's adapter. It
 * also fans the map's camera and click events out to registered listener sets.
 */
public class MarkerManager implements c_2.b_2 {
    /**
     * Concurrent map, so removeMarkersMatching can remove entries while iterating over the key
     * set.
     */
    private final Map<RadarMarker<?>, com.google.android.gms.maps.model.d_2> markers = new ConcurrentHashMap<>();
    protected final c_2 map;

    /**
     * Each listener is kept once, and dispatch order is unspecified.
     */
    private Set<c_2.d_2> cameraMoveListeners = new HashSet<c_2.d_2>();
    private Set<c_2.c_3> cameraIdleListeners = new HashSet<c_2.c_3>();
    private Set<c_2.g_2> markerClickListeners = new HashSet<c_2.g_2>();
    private Set<c_2.e_2> infoWindowClickListeners = new HashSet<c_2.e_2>();

    public MarkerManager(Context context, c_2 map) {
        this.map = map;
        // The listener fields are initialized before the constructor body runs, so they are
        // non-null when registered here.
        this.map.a(this);
        this.map.a(cameraMoveListener);
        this.map.a(cameraIdleListener);
        this.map.a(markerClickListener);
        this.map.a(infoWindowClickListener);
    }

    /**
     * Unchecked cast. A type mismatch surfaces as a ClassCastException at the caller. Returns null
     * for markers with no RadarMarker.
     */
    public static <T> T getData(com.google.android.gms.maps.model.d_2 marker) {
        RadarMarker item = getItem(marker);
        return item != null ? (T) item.getData() : null;
    }

    public void addMarker(RadarMarker<?> radarMarker) {
        com.google.android.gms.maps.model.a_2 icon = radarMarker.getIcon();
        // A marker with a null icon is neither added to the map nor tracked.
        if ((icon != null)) {
            com.google.android.gms.maps.model.d_2 marker = this.map.a(new com.google.android.gms.maps.model.e_2()
                    .a(radarMarker.getPosition())
                    .b(radarMarker.getTitle())
                    .a(radarMarker.getSnippet())
                    .a(icon));

            float[] anchor = radarMarker.getAnchor();
            if (anchor != null) {
                marker.a(anchor[0], anchor[1]);
            }

            marker.a(radarMarker);
            markers.put(radarMarker, marker);
        }
    }

    public void removeMarker(RadarMarker<?> radarMarker) {
        // Removing a marker that is not tracked does nothing.
        com.google.android.gms.maps.model.d_2 marker = markers.remove(radarMarker);
        if (marker != null) {
            marker.d();
        }
    }

    /**
     * Returns the adapter's info contents, detached. Returns null when the marker has no
     * RadarMarker or no adapter.
     */
    @Override
    public View c(com.google.android.gms.maps.model.d_2 marker) {
        if (getItem(marker) != null) {
            RadarMarker.InfoWindowAdapter adapter = adapterFor(marker);
            return adapter != null ? detachView(adapter.getInfoContents(marker)) : null;
        }
        return null;
    }

    private static View detachView(final View view) {
        // Adapters reuse one view that may still sit under a previous parent. Android refuses to
        // add a view that already has a parent.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        return view;
    }

    /**
     * Same as c, but for the whole info window.
     */
    @Override
    public View d(com.google.android.gms.maps.model.d_2 marker) {
        if (getItem(marker) != null) {
            RadarMarker.InfoWindowAdapter adapter = adapterFor(marker);
            return adapter != null ? detachView(adapter.getInfoWindow(marker)) : null;
        }
        return null;
    }

    public void removeMarkersMatching(Criterion<RadarMarker> criterion) {
        // The key set of a ConcurrentHashMap is weakly consistent, so removing during this loop
        // throws no ConcurrentModificationException.
        for (RadarMarker<?> radarMarker : markers.keySet()) {
            if (criterion.test(radarMarker)) {
                removeMarker(radarMarker);
            }
        }
    }

    public static RadarMarker getItem(com.google.android.gms.maps.model.d_2 marker) {
        Object tag = marker.b();
        // Null when the tag is absent or is not a RadarMarker.
        return (tag instanceof RadarMarker) ? (RadarMarker)tag : null;
    }

    /**
     * Returns the first match in the map's unspecified iteration order, or null if none matches.
     */
    public RadarMarker findMarker(Criterion<RadarMarker> criterion) {
        for (RadarMarker<?> radarMarker : markers.keySet()) {
            if (criterion.test(radarMarker)) {
                return radarMarker;
            }
        }
        return null;
    }

    private RadarMarker.InfoWindowAdapter adapterFor(com.google.android.gms.maps.model.d_2 marker) {
        RadarMarker item = getItem(marker);
        return (item != null) ? item.getInfoWindowAdapter() : null;
    }

    public void onStop() { }

    private final c_2.d_2 cameraMoveListener = new c_2.d_2() {
        @Override
        public void c(int reason) {
            for (c_2.d_2 listener : cameraMoveListeners) {
                listener.c(reason);
            }
        }
    };

    private final c_2.c_3 cameraIdleListener = new c_2.c_3() {
        @Override
        public void P() {
            for (c_2.c_3 listener : cameraIdleListeners) {
                listener.P();
            }
        }
    };

    private final c_2.g_2 markerClickListener
            = new c_2.g_2(){
        @Override
        public boolean a(com.google.android.gms.maps.model.d_2 marker) {
            // The first listener returning true stops dispatch, and the click is reported as
            // handled.
            for (c_2.g_2 listener : markerClickListeners){
                if (listener.a(marker)){
                    return true;
                }
            }
            return false;
        }
    };

    private final c_2.e_2 infoWindowClickListener =
            new c_2.e_2(){
                @Override
                public void b(com.google.android.gms.maps.model.d_2 marker) {
                    // Unlike clicks, every listener is called.
                    for (c_2.e_2 listener : infoWindowClickListeners){
                        listener.b(marker);
                    }
                }
            };

    public void onCameraMove(int reason) {
        // Do nothing
    }

    public void addCameraMoveListener(c_2.d_2 listener) {
        cameraMoveListeners.add(listener);
    }

    public void addCameraIdleListener(c_2.c_3 listener) {
        cameraIdleListeners.add(listener);
    }

    public void addMarkerClickListener(c_2.g_2 listener){
        markerClickListeners.add(listener);
    }

    public void addInfoWindowClickListener(c_2.e_2 listener){
        infoWindowClickListeners.add(listener);
    }
}
