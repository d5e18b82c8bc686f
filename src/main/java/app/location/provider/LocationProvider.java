/*
 * Abstract base for location sources. It holds the shared request settings (interval, fastest
 * interval, distance filter and priority), which subclasses read when they start. Subclasses
 * report events through the three notify methods. Each calls the optional listener first and then
 * sends a local broadcast carrying the same data. PlayServicesLocationProvider builds its request
 * once and keeps it, so these settings should be in place before start.
 */
package app.location.provider;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class LocationProvider {
    private Context context;
    /**
     * The interval is in milliseconds. A fastestInterval of -1 means derive it from interval; see
     * getFastestInterval.
     */
    private long interval = 2000, fastestInterval = -1;
    private float distanceFilter = 0;
    // balanced power accuracy
    private int priority = 2;
    private LocationProviderListener listener;

    /**
     * Package-private, so only subclasses in this package can be created.
     */
    LocationProvider(Context ctx) {
        this.context = ctx;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The interval that updates are provided.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public float getDistanceFilter() {
        return distanceFilter;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    public void setListener(LocationProviderListener listener) {
        this.listener = listener;
    }

    /**
     * Fastest interval when updates will be provided. When -1 the interval will be used
     * additionally multiplied with 0.75.
     */
    public long getFastestInterval() {
        // Example: with interval 2000 and fastestInterval -1, 0.75 × 2000 gives 1500. The cast
        // truncates any fraction.
        return fastestInterval == -1 ? (long)(0.75f * interval) : fastestInterval;
    }

    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    public void setDistanceFilter(float distanceFilter) {
        this.distanceFilter = distanceFilter;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public abstract void start();

    public abstract void stop();

    public boolean isProviderEnabled(String name) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns false rather than throwing when the system location service is unavailable.
        return locationManager != null && locationManager.isProviderEnabled(name);
    }

    public abstract Location getLastLocation();

    protected void notifyStartResult(boolean success, Exception ex) {
        if (listener != null)
            listener.onStartResult(this, success, ex);

        // LocalBroadcastManager delivers only to receivers registered with it in this process. The
        // exception extra is added only on failure.
        Intent intent = new Intent("com.renroren.ITLocationManager.LocationInitializedMessage");
        intent.putExtra("com.renroren.ITLocationManager.EXTRA_SUCCESS", success);
        if (ex != null)
            intent.putExtra("com.renroren.ITLocationManager.EXTRA_EXCEPTION", ex);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void notifyLocationChanged(Location location) {
        if (listener != null)
            listener.onLocationChanged(this, location);

        Intent intent = new Intent("com.renroren.ITLocationManager.LocationChangeMessage");
        // The location travels as a Parcelable extra. It may be whatever the subclass passed in.
        intent.putExtra("com.renroren.ITLocationManager.EXTRA_LOCATION", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void notifyAvailabilityChanged(boolean availability) {
        if (listener != null)
            listener.onAvailabilityChanged(this, availability);

        Intent intent = new Intent("com.renroren.ITLocationManager.LocationAvailabilityChangeMessage");
        intent.putExtra("com.renroren.ITLocationManager.EXTRA_LOCATION_AVAILABILITY", availability);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public interface LocationProviderListener {
        void onLocationChanged(LocationProvider locationProvider, Location location);

        void onAvailabilityChanged(LocationProvider locationProvider, boolean available);

        void onStartResult(LocationProvider locationProvider, boolean success, Exception ex);
    }
}
