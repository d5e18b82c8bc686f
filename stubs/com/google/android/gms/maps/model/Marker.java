// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Marker: a marker kept in
// memory by the stand-in GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Stand-in only: what the marker's map must do when it is removed or its info window shown. */
    public interface Owner {
        void onRemove(Marker marker);
        void onShowInfoWindow(Marker marker);
    }

    private static int nextId;

    private final String id;
    private final Owner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private boolean flat;
    private float zIndex;
    private float rotation;
    private boolean visible;
    private Object tag;
    private boolean infoWindowShown;
    private boolean removed;

    /** Stand-in only: built by the stand-in GoogleMap's addMarker. */
    public Marker(Owner owner, MarkerOptions options) {
        synchronized (Marker.class) {
            id = "m" + (nextId++);
        }
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        flat = options.isFlat();
        zIndex = options.getZIndex();
        rotation = options.getRotation();
        visible = options.isVisible();
    }

    public String getId() { return id; }

    public void remove() {
        if (!removed) {
            removed = true;
            infoWindowShown = false;
            owner.onRemove(this);
        }
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latlng) {
        if (latlng == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latlng;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    /** Stand-in only: the icon last set. */
    public BitmapDescriptor getIcon() { return icon; }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void setFlat(boolean flat) { this.flat = flat; }
    public boolean isFlat() { return flat; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getRotation() { return rotation; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public float getZIndex() { return zIndex; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void setTag(Object tag) { this.tag = tag; }
    public Object getTag() { return tag; }

    public void showInfoWindow() {
        if (!removed && visible) {
            owner.onShowInfoWindow(this);
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Stand-in only: called by the map when another marker's info window opens. */
    public void setInfoWindowShown(boolean shown) {
        infoWindowShown = shown;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && ((Marker) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
