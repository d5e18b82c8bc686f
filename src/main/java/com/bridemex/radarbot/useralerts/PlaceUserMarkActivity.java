/*
 * Lets the user pick a map position by panning the map under a fixed mark icon, and returns the
 * camera target as the activity result. The starting coordinates come from saved state or intent
 * extras. Once the map loads asynchronously, it centers there at zoom 18 and a ClusterManager
 * draws existing alerts for context. Gestures lift the icon, and it drops when the camera stops.
 * OK returns the target under the same keys. Cancel, or OK pressed before the map is ready,
 * returns RESULT_CANCELED.
 */
package com.bridemex.radarbot.useralerts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.map.AlertMarker;
import com.bridemex.radarbot.map.CompactAlertMarker;
import com.bridemex.radarbot.map.MarkerManager;
import com.bridemex.radarbot.map.cluster.ClusterManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaceUserMarkActivity extends BaseActivity {
    /**
     * Namespaces the keys with the package and simple class name, giving keys such as
     * "com.bridemex.radarbot.PlaceUserMarkActivity.latitude".
     */
    private static final String keyPrefix = "com.bridemex.radarbot." + PlaceUserMarkActivity.class.getSimpleName() + ".";
    /**
     * The same two keys serve as input extras, saved-state entries and result extras.
     */
    public static final String latitudeKey = keyPrefix + "latitude";
    public static final String longitudeKey = keyPrefix + "longitude";

    private SupportMapFragment mapFragment;
    private GoogleMap map;
    /**
     * These hold the starting position only; panning never updates them, so a recreated activity
     * re-centers on the original start.
     */
    private double latitude, longitude;
    private boolean showExistingMarks = true;
    private View markIcon;
    /**
     * markOffsetPx is recomputed in each onCreate as dp times density, e.g. 10 dp at density 2.0
     * gives a 20 px lift.
     */
    private static float markOffsetPx, markOffsetDp = 10;

    private void acceptPosition()
    {
        // map stays null until onMapReady runs, so pressing OK earlier cancels instead of
        // returning a position.
        if (map != null) {
            LatLng latLng = map.getCameraPosition().target;
            Intent intent = new Intent();
            intent.putExtra(latitudeKey, latLng.latitude);
            intent.putExtra(longitudeKey, latLng.longitude);
            setResult(Activity.RESULT_OK, intent);
        }
        else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    private void cancelPosition()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Assigned only inside onMapReady, before addExistingMarkers uses it.
     */
    MarkerManager markerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_mark);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        markOffsetPx = markOffsetDp * dm.density;

        // Saved state takes precedence over the intent extras. If neither bundle exists, both
        // coordinates stay 0.0, and a missing key also reads as 0.0.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();
        if (savedInstanceState != null) {
            latitude = savedInstanceState.getDouble(latitudeKey);
            longitude = savedInstanceState.getDouble(longitudeKey);
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                PlaceUserMarkActivity.this.map = googleMap;
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.setMyLocationEnabled(true);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));

                // Created before any listener registration or marker adding in this callback,
                // since all of them go through it.
                markerController = new ClusterManager(PlaceUserMarkActivity.this, googleMap);
                markerController.addCameraMoveListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        // Only user gestures lift the icon, so camera moves started by the app or
                        // the map itself leave it in place.
                        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                            markIcon.animate().translationY(-markOffsetPx).start();
                        }
                    }
                });
                markerController.addCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Fires after any camera movement ends, returning the icon to its resting
                        // position.
                        markIcon.animate().translationY(0).start();
                    }
                });
                if (showExistingMarks) {
                    addExistingMarkers(googleMap);
                }
                // Returning true reports every marker click as handled, which keeps the map's
                // default click handling from moving the camera off the chosen spot.
                markerController.addMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return true;
                    }
                });
            }
        });

        // getMapAsync delivers onMapReady later on the main thread, so markIcon is already set
        // when the camera listeners first run.
        markIcon = findViewById(R.id.icon_mark);

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                acceptPosition();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                cancelPosition();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the starting coordinates, not the current camera target, matching how onCreate
        // restores them.
        outState.putDouble(latitudeKey, latitude);
        outState.putDouble(longitudeKey, longitude);
    }

    private void addExistingMarkers(GoogleMap googleMap)
    {
        AppSettings settings = AppSettings.getInstance();
        RadarDatabase database = RadarDatabase.getInstance();
        // Each POI is drawn as a full AlertMarker only if the user's filter settings enable it.
        for (RadarAlert radarAlert : database.pois) {
            if (settings.isFilterEnabled(radarAlert)) {
                markerController.addMarker(new AlertMarker(radarAlert));
            }
        }
        // Valid POIs and alert POIs are drawn as compact markers only when type 11 is enabled.
        if (settings.isTypeEnabled(11)) {
            List<RadarAlert> alerts = database.getValidPois();
            // Records the ids already placed. The second pass then adds only alerts missing from
            // getValidPois, so no alert gets two markers from these lists.
            Set<Object> idSet = new HashSet<Object>(alerts.size());
            for (RadarAlert radarAlert : alerts) {
                markerController.addMarker(new CompactAlertMarker(radarAlert));
                idSet.add(radarAlert.alertId);
            }
            // Check unaccounted radar_alerts.
            for (RadarAlert radarAlert : database.getAlertPois()) {
                if (!idSet.contains(radarAlert.alertId)) {
                    markerController.addMarker(new CompactAlertMarker(radarAlert));
                }
            }
        }
    }
}
