/*
 * Shows a camera panel for a map marker: a "road - name" caption, the camera's current image or a
 * loading placeholder, and a share button. setupView asks the camera to refresh, and
 * bitmapListener puts the new bitmap into the image view when it arrives.
 */
package com.bridemex.radarbot.ui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.ViewPanel;
import com.bridemex.radarbot.cameras.Camera;
import com.bridemex.radarbot.map.RadarMarker;

import common.util.text.TextFormatter;

public class CameraInfoView extends ViewPanel {
    private ImageView imageView;

    private final Camera camera;

    private final Camera.OnImageLoadedListener bitmapListener = new Camera.OnImageLoadedListener() {
        @Override
        public void onLoaded(Camera camera) {
            // The identity check means an image loaded for any other Camera object never lands in
            // this panel's view.
            if (camera == CameraInfoView.this.camera)
                imageView.setImageBitmap(camera.image);
        }
    };

    public CameraInfoView(RadarMarker marker) {
        super(marker);
        this.camera = (Camera)marker.getData();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.camera_info, parent, false);
    }

    @Override
    protected void setupView(View view) {
        ((TextView)view.findViewById(R.id.text)).setText(TextFormatter.format("%s - %s", new Object[]{camera.road, camera.name}));

        imageView = (ImageView)view.findViewById(R.id.image);
        Bitmap image = camera.image;
        // A cached bitmap is shown at once. Otherwise the loading drawable holds the place until
        // the listener fires.
        if (image != null)
            imageView.setImageBitmap(image);
        else
            imageView.setImageResource(R.drawable.camera_loading_white);

        // Refresh is requested even when a cached image exists. imageView must already be assigned
        // at this point, because the listener writes to it.
        camera.refresh(bitmapListener);

        ((Button)view.findViewById(R.id.button_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }

    protected void share() {
        ThemeUtils.shareCamera(getContext(), camera);
    }
}
