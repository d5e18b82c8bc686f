package app.location.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Location source built on the platform LocationManager.
 */
public class LocationManagerProvider extends LocationProvider implements LocationListener {

    private LocationManager locationManager;

    public LocationManagerProvider(Context ctx) {
        super(ctx);

        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Maps priority codes 1 to 3 to a Criteria accuracy. Any other code is treated as 2.
     */
    private int getAccuracy() {
        switch (getPriority()) {
            case 1: // high accuracy
                return Criteria.ACCURACY_FINE;

            case 3: // low power
                return Criteria.ACCURACY_COARSE;

            default:
            case 2: // balanced power accuracy
                return Criteria.ACCURACY_COARSE;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        // On failure, listeners and the broadcast are notified first, then the exception is
        // rethrown to the caller.
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(getAccuracy());

            // The best provider for the criteria, named whether or not it is on, so one that is off
            // calls onProviderDisabled. The interval is in milliseconds and the distance filter in
            // metres. This object receives the callbacks on this thread.
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, false),
                    getInterval(), getDistanceFilter(), this);
            notifyStartResult(true, null);
        }
        catch (Exception ex) {
            notifyStartResult(false, ex);
            throw ex;
        }
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        notifyLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE is reported as unavailable.
        notifyAvailabilityChanged(status == android.location.LocationProvider.AVAILABLE);
    }

    @Override
    public void onProviderEnabled(String provider) {
        notifyAvailabilityChanged(true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        notifyAvailabilityChanged(false);
    }

    /**
     * This source keeps no fix, so callers always get null here.
     */
    @Override
    public Location getLastLocation() {
        return null;
    }
}
