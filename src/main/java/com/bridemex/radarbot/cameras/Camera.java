package com.bridemex.radarbot.cameras;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import shared.utils.net.HttpError;
import shared.utils.net.HttpRequest;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

/**
 * The data fields are filled by CameraDatabase. image stays null until a load finishes.
 */
public class Camera {

    public interface OnImageLoadedListener {
        public void onLoaded(Camera camera);
    }

    public double lat, lon;
    public String name, url, road;
    public Bitmap image;
    private HttpRequest request;
    private boolean loading;
    /**
     * One error bitmap shared by every camera, decoded lazily on first use.
     */
    private static Bitmap errorBitmap;

    public static Bitmap getErrorBitmap()
    {
        if ( errorBitmap == null ) {
            errorBitmap = BitmapFactory.decodeResource(RadarApp.getAppContext().getResources(), R.drawable.camera_error);
        }

        return errorBitmap;
    }

    /**
     * Drops the current image reference without recycling it, then loads again. Does nothing, and
     * never calls the listener, while a load is already running.
     */
    public void refresh(final OnImageLoadedListener listener)
    {
        if ( !loading ) {
            image = null;
            loadImage(listener);
        }
    }

    /** Asynchronously loads the image referenced on the url field. When the image finishes loading, the onImageLoadedListener
     * callback will be notified. If the image fails to load, a default image will be set.
     * @param listener callback that will be notified once the image is loaded.
     * */
    public void loadImage(final OnImageLoadedListener listener)
    {
        // A cached image is reported synchronously. A call made during a load returns without ever
        // calling its listener.
        if ( image != null ) {
            if ( listener != null )
                listener.onLoaded(this);
        }
        else if ( !loading )
        {
            loading = true;

            Log.d("+++ CAMERA URL: ", "" + url);
            final Camera camera = this;
            HttpRequest req = new HttpRequest();
            req.setMethod("GET");
            req.setCallback(new HttpRequest.Callback() {
                @Override public void onComplete( HttpRequest snd, byte[] data, HttpError error)
                {
                    if ( data != null ) {
                        try {
                            image = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                        catch(Exception e) {
                            Log.d("+++ ERR", "Exception image");
                        }
                    }

                    // Null data, a decode exception, or a decoder returning null all fall back to
                    // the shared error bitmap. So the listener always sees a non-null image.
                    if ( image == null )
                        image = Camera.getErrorBitmap();

                    if ( listener != null )
                        listener.onLoaded(camera);

                    // Cleared only after the listener runs, so a refresh() made from inside the
                    // listener is ignored.
                    loading = false;
                }
            });
            req.start(url);
            request = req;
        }
    }

    /** Returns true if the camera is currently downloading the image */
    public boolean isLoading()
    {
        return loading;
    }

    /** Cancels the current download or frees the image if it has already been downloaded **/
    public void release()
    {
        // The image is left as it is on cancel. loading is only reset when a request reference
        // exists.
        if ( loading ) {
            if ( request != null ) {
                request.cancel(true);
                request = null;
                loading = false;
            }
        }
        else {
            // The shared error bitmap must never be recycled, because every failed camera points
            // to the same object.
            if ( image != null && image != errorBitmap ) {
                image.recycle();
                image = null;
            }
         }
    }
}
