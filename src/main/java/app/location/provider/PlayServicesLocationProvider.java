/*
 * Location source backed by the Play services fused provider. The constructor asks once for the
 * last known location and reports it if one exists. start builds a cached LocationRequest from the
 * base settings, checks the device settings, requests updates and reports the request's outcome as
 * the start result. Updates and availability changes arrive through one callback object, which
 * also keeps the newest fix for getLastLocation. stop removes that same callback.
 */
package app.location.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class PlayServicesLocationProvider extends LocationProvider {
    private static final String logTag = "b";
    private Location lastLocation;
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null)
                return;

            List<Location> locationList = locationResult.getLocations();
            // A result can hold several fixes. Only the last entry is kept and reported.
            lastLocation = locationList.get(locationList.size() - 1);
            notifyLocationChanged(lastLocation);
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.d(logTag, locationAvailability.toString());
            // Availability changes go out as a plain boolean through the base class notify path.
            notifyAvailabilityChanged(locationAvailability.isLocationAvailable());
        }
    };

    private FusedLocationProviderClient fusedClient;
    private LocationRequest locationRequest;

    public PlayServicesLocationProvider(Context ctx) {
        super(ctx);

        fusedClient = LocationServices.getFusedLocationProviderClient(ctx);
        // The lookup completes asynchronously, so the listener receives this first fix only if it
        // is set before the task succeeds. The broadcast is sent either way.
        loadLastLocation();
    }

    private void loadLastLocation() {
        try {
            fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lastLocation = location;
                        notifyLocationChanged(location);
                    }
                }
            });
        }
        catch (SecurityException ex) { }
    }

    private LocationRequest getLocationRequest() {
        // The request is built on first use and reused afterwards, so settings changed after that
        // don't reach it.
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(getInterval());
            locationRequest.setFastestInterval(getFastestInterval());
            locationRequest.setSmallestDisplacement(getDistanceFilter());
            locationRequest.setPriority(toPlayServicesPriority());
        }

        return locationRequest;
    }

    private LocationSettingsRequest buildSettingsRequest() {
        LocationRequest req = getLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(req);

        return builder.build();
    }

    /**
     * Maps the base priority codes to Play services priorities. For example, 3 gives
     * PRIORITY_LOW_POWER, and an unknown value such as 7 gives balanced.
     */
    private int toPlayServicesPriority() {
        switch (getPriority()) {
            case 1:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;

            case 3:
                return LocationRequest.PRIORITY_LOW_POWER;

            case 4:
                return LocationRequest.PRIORITY_NO_POWER;

            default:
            case 2:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        // also builds the location request used below
        checkSettings();

        // locationRequest is non-null here only because checkSettings above built it, so that call
        // must come first.
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, null)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // On success, getException is null, matching the base class's success
                        // broadcast without an exception extra.
                        notifyStartResult(task.isSuccessful(), task.getException());
                    }
                });
    }


    @Override
    public void stop() {
        fusedClient.removeLocationUpdates(locationCallback);
    }

    /**
     * start ignores the returned task. Callers can use it to learn whether the device settings
     * satisfy the request.
     */
    public Task<LocationSettingsResponse> checkSettings() {
        SettingsClient client = LocationServices.getSettingsClient(getContext());
        LocationSettingsRequest req = buildSettingsRequest();

        return client.checkLocationSettings(req);
    }
}
