/*
 * Links RadarMarker items to Google Maps markers. addMarker creates a map marker from an item,
 * tags it with the item and stores the pair, so removeMarker and the match helpers can find it
 * later. The manager installs itself as the map's info window adapter and hands each request to
 * the adapter of the item found through the marker's tag. It also takes the map's single
 * camera-move, camera-idle, marker-click and info-window-click slots. Each of these events goes
 * out to every listener registered through the add methods.
 */
package com.bridemex.radarbot.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renroren.util.Criterion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerManager implements GoogleMap.InfoWindowAdapter {
    /**
     * Keyed by the item; the concurrent map lets removeMarkersMatching remove entries while
     * iterating its key set without a ConcurrentModificationException.
     */
    private final Map<RadarMarker<?>, Marker> markers = new ConcurrentHashMap<>();
    protected final GoogleMap map;

    /**
     * Plain hash sets: listeners are notified in no particular order, and adding the same listener
     * twice keeps one copy.
     */
    private Set<GoogleMap.OnCameraMoveStartedListener> cameraMoveListeners = new HashSet<GoogleMap.OnCameraMoveStartedListener>();
    private Set<GoogleMap.OnCameraIdleListener> cameraIdleListeners = new HashSet<GoogleMap.OnCameraIdleListener>();
    private Set<GoogleMap.OnMarkerClickListener> markerClickListeners = new HashSet<GoogleMap.OnMarkerClickListener>();
    private Set<GoogleMap.OnInfoWindowClickListener> infoWindowClickListeners = new HashSet<GoogleMap.OnInfoWindowClickListener>();

    public MarkerManager(Context context, GoogleMap map) {
        this.map = map;
        // These calls replace any listeners already set on the map, so other code must register
        // through the add methods, and setting a listener on the map directly would cut off this
        // forwarding.
        this.map.setInfoWindowAdapter(this);
        this.map.setOnCameraMoveStartedListener(cameraMoveListener);
        this.map.setOnCameraIdleListener(cameraIdleListener);
        this.map.setOnMarkerClickListener(markerClickListener);
        this.map.setOnInfoWindowClickListener(infoWindowClickListener);
    }

    /**
     * Unchecked cast to the type the caller expects, so a mismatch throws ClassCastException at
     * the caller's assignment; an untagged marker gives null.
     */
    public static <T> T getData(Marker marker) {
        RadarMarker item = getItem(marker);
        return item != null ? (T) item.getData() : null;
    }

    public void addMarker(RadarMarker<?> radarMarker) {
        BitmapDescriptor icon = radarMarker.getIcon();
        // An item with no icon is skipped: nothing is drawn or stored, and a later removeMarker
        // for it does nothing.
        if ((icon != null)) {
            Marker marker = this.map.addMarker(new MarkerOptions()
                    .position(radarMarker.getPosition())
                    .title(radarMarker.getTitle())
                    .snippet(radarMarker.getSnippet())
                    .icon(icon));

            float[] anchor = radarMarker.getAnchor();
            // A null anchor leaves the map's default anchor in place.
            if (anchor != null) {
                marker.setAnchor(anchor[0], anchor[1]);
            }

            // getItem reads this tag back when the map reports a click or asks for an info window.
            marker.setTag(radarMarker);
            // Adding an equal item again replaces the stored marker; the first map marker stays
            // drawn and removeMarker then removes only the second.
            markers.put(radarMarker, marker);
        }
    }

    public void removeMarker(RadarMarker<?> radarMarker) {
        // Removing the entry first means a repeated call finds nothing and does nothing.
        Marker marker = markers.remove(radarMarker);
        if (marker != null) {
            marker.remove();
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (getItem(marker) != null) {
            RadarMarker.InfoWindowAdapter adapter = adapterFor(marker);
            // Adapters hand back the same view every time, and it may still hang from an earlier
            // parent, so it is detached before the map takes it.
            return adapter != null ? detachView(adapter.getInfoContents(marker)) : null;
        }
        return null;
    }

    private static View detachView(final View view) {
        // Only a view whose parent is a ViewGroup is detached; a null view passes straight
        // through.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        return view;
    }

    /**
     * Same as getInfoContents, but for the whole info window.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        // Both adapters shown return null here, so the map falls back to getInfoContents inside
        // its default frame.
        if (getItem(marker) != null) {
            RadarMarker.InfoWindowAdapter adapter = adapterFor(marker);
            return adapter != null ? detachView(adapter.getInfoWindow(marker)) : null;
        }
        return null;
    }

    public void removeMarkersMatching(Criterion<RadarMarker> criterion) {
        for (RadarMarker<?> radarMarker : markers.keySet()) {
            if (criterion.test(radarMarker)) {
                removeMarker(radarMarker);
            }
        }
    }

    public static RadarMarker getItem(Marker marker) {
        Object tag = marker.getTag();
        return (tag instanceof RadarMarker) ? (RadarMarker)tag : null;
    }

    /**
     * Returns the first match in hash order, not insertion order, so with several matches which
     * one is returned is not predictable.
     */
    public RadarMarker findMarker(Criterion<RadarMarker> criterion) {
        for (RadarMarker<?> radarMarker : markers.keySet()) {
            if (criterion.test(radarMarker)) {
                return radarMarker;
            }
        }
        return null;
    }

    private RadarMarker.InfoWindowAdapter adapterFor(Marker marker) {
        RadarMarker item = getItem(marker);
        return (item != null) ? item.getInfoWindowAdapter() : null;
    }

    public void cluster() { }

    private final GoogleMap.OnCameraMoveStartedListener cameraMoveListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            for (GoogleMap.OnCameraMoveStartedListener listener : cameraMoveListeners) {
                listener.onCameraMoveStarted(reason);
            }
        }
    };

    private final GoogleMap.OnCameraIdleListener cameraIdleListener = new GoogleMap.OnCameraIdleListener() {
        @Override
        public void onCameraIdle() {
            for (GoogleMap.OnCameraIdleListener listener : cameraIdleListeners) {
                listener.onCameraIdle();
            }
        }
    };

    private final GoogleMap.OnMarkerClickListener markerClickListener
            = new GoogleMap.OnMarkerClickListener(){
        @Override
        public boolean onMarkerClick(Marker marker) {
            // The first listener that returns true consumes the click and the rest are not called;
            // if none does, false lets the map run its default marker-click behaviour.
            for (GoogleMap.OnMarkerClickListener listener : markerClickListeners){
                if (listener.onMarkerClick(marker)){
                    return true;
                }
            }
            return false;
        }
    };

    private final GoogleMap.OnInfoWindowClickListener infoWindowClickListener =
            new GoogleMap.OnInfoWindowClickListener(){
                @Override
                public void onInfoWindowClick(Marker marker) {
                    for (GoogleMap.OnInfoWindowClickListener listener : infoWindowClickListeners){
                        listener.onInfoWindowClick(marker);
                    }
                }
            };

    public void setTintColor(int color) {
        // Do nothing
    }

    /**
     * Listeners added here stay registered for the manager's lifetime, since nothing in this class
     * takes them out of the sets.
     */
    public void addCameraMoveListener(GoogleMap.OnCameraMoveStartedListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addMarkerClickListener(GoogleMap.OnMarkerClickListener listener){
        markerClickListeners.add(listener);
    }

    public void addInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener){
        infoWindowClickListeners.add(listener);
    }
}
