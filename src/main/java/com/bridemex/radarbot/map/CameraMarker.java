/*
 * Places a camera on the map with a fixed, bottom-anchored icon and builds its callout from the
 * camera's road, name and latest image. Building the callout also asks the camera to refresh its
 * image. When the image has loaded, a listener holding that Google Maps marker re-shows the info
 * window if it is still open, so getInfoContents runs again and picks up the new bitmap. One
 * static adapter and one inflated layout serve every camera marker.
 */
package com.bridemex.radarbot.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.cameras.Camera;

public class CameraMarker implements RadarMarker<Camera> {

    private final Camera camera;
    private final LatLng position;

    /**
     * Keeps the marker whose callout asked for the refresh, so the loaded image can be pushed into
     * that same callout.
     */
    private static class CameraImageListener implements Camera.OnImageLoadedListener {
        private final Marker marker;

        public CameraImageListener(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onLoaded(Camera camera) {
            Log.d("MAP", "onCameraImageLoaded");
            // Re-showing only while the window is open keeps a closed callout from reappearing;
            // showInfoWindow makes the map ask the adapter for fresh contents.
            if (marker.isInfoWindowShown()) {
                marker.showInfoWindow();
            }
        }
    }

    public CameraMarker(Camera data) {
        camera = data;
        position = new LatLng(camera.lat, camera.lon);
    }

    private static final RadarMarker.InfoWindowAdapter calloutAdapter = new RadarMarker.InfoWindowAdapter() {

        private View calloutView;
        private TextView titleLabel;
        private ImageView imageView;

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            Object data = MarkerManager.getData(marker);
            if (!(data instanceof Camera)) {
                return null;
            }

            if (calloutView == null) {
                final Context ctx = RadarApp.getThemedContext();
                calloutView = LayoutInflater.from(ctx).inflate(R.layout.camera_callout, null, false);
                titleLabel = (TextView) calloutView.findViewById(R.id.text);
                imageView = (ImageView) calloutView.findViewById(R.id.image);
            }

            Camera cam = (Camera) data;
            // For example, road "A6" and name "Km 12" give the title "A6 - Km 12".
            titleLabel.setText(String.format("%s - %s", cam.road, cam.name));

            Bitmap image = cam.image;
            if (image != null) {
                imageView.setImageBitmap(image);
            } else {
                // Until the camera holds a bitmap, a loading placeholder is shown instead.
                imageView.setImageResource(R.drawable.camera_loading_white);
            }

            // Runs on every build, including the rebuild that CameraImageListener triggers after a
            // load.
            cam.refresh(new CameraImageListener(marker));

            return calloutView;
        }
    };

    @Override
    public RadarMarker.InfoWindowAdapter getInfoWindowAdapter() {
        return calloutAdapter;
    }

    @Override
    public Camera getData() {
        return camera;
    }

    @Override
    public String getTitle() {
        return camera.name;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public boolean hasInfoWindow() {
        return true;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.icono_radar_camara_dgt);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public float[] getAnchor() {
        // The bottom anchor puts the lower middle of the icon on the camera's coordinates.
        return RadarMarker.ANCHOR_BOTTOM;
    }
}
