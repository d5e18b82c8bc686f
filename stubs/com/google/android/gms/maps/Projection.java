// Stand-in for the Google Maps SDK's com.google.android.gms.maps.Projection: converts between
// screen points and coordinates with the Web Mercator projection of the camera position (256 dp
// tiles at zoom 0, camera target at the view's centre; bearing and tilt are not applied).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    private double worldSize() {
        return 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    private static double x(LatLng p) {
        return p.longitude / 360.0 + 0.5;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize();
        double wx = x(camera.target) + (point.x - width / 2.0) / size;
        double wy = y(camera.target) + (point.y - height / 2.0) / size;
        double lon = (wx - 0.5) * 360.0;
        double lat = 90.0 - 360.0 * Math.atan(Math.exp((wy - 0.5) * 2 * Math.PI)) / Math.PI;
        return new LatLng(lat, lon);
    }

    public Point toScreenLocation(LatLng location) {
        double size = worldSize();
        double dx = x(location) - x(camera.target);
        if (dx > 0.5) dx -= 1.0;
        if (dx < -0.5) dx += 1.0;
        return new Point((int) Math.round(width / 2.0 + dx * size),
                (int) Math.round(height / 2.0 + (y(location) - y(camera.target)) * size));
    }
}
