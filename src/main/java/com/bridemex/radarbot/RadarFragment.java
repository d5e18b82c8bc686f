/*
 * Shows the radars around the user either on a Google map with clustered markers or on a
 * hand-drawn radar view, and keeps both current as fixes arrive through updateLocation. Local
 * broadcasts only raise needs*Refresh flags. reloadMarkers later removes the flagged marker groups
 * and rebuilds them inside a map-ready callback, then opens any radar queued by showRadar. Camera
 * target, bearing, tilt and zoom build up in one shared CameraPosition.Builder and reach the map
 * through moveMap, which the location path skips while the view is detached from the user. Tapping
 * a marker opens a ViewPanel popup whose place depends on orientation. Skin changes retint the
 * layouts, the map style and the markers.
 */
package com.bridemex.radarbot;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renroren.util.ColorUtils;
import com.renroren.util.Criterion;
import com.renroren.util.DisplayUtils;
import com.renroren.util.ViewUtils;
import com.bridemex.radarbot.cameras.Camera;
import com.bridemex.radarbot.cameras.CameraDatabase;
import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.map.AlertMarker;
import com.bridemex.radarbot.map.CameraMarker;
import com.bridemex.radarbot.map.CompactAlertMarker;
import com.bridemex.radarbot.map.MarkerManager;
import com.bridemex.radarbot.map.RadarMarker;
import com.bridemex.radarbot.map.cluster.ClusterManager;
import com.bridemex.radarbot.skin.SkinManager;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.skin.Skinnable;
import com.bridemex.radarbot.ui.AlertInfoView;
import com.bridemex.radarbot.ui.CameraInfoView;
import com.bridemex.radarbot.ui.RadarInfoDialog;
import com.bridemex.radarbot.ui.RadarPollDialog;
import com.bridemex.radarbot.ui.alert.AlertDialog;
import com.bridemex.radarbot.useralerts.EditRadarActivity;
import com.bridemex.radarbot.useralerts.NotifyAlertActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.common.ui.ToastMessage;
import shared.util.io.IoUtils;

public class RadarFragment extends ProAwareFragment
        implements CallbackMarker, View.OnTouchListener, DialogInterface.OnDismissListener, Skinnable
{
    /**
     * These are read from RemoteConfig once, when the class is initialised, so later changes to
     * the remote values do not reach these static finals. moveCameraAnimated picks closeZoom or
     * navigationZoom, and moveCamera falls back to defaultZoom when there is no fix.
     */
    public static final float navigationZoom = RemoteConfig.MapZoomConfig.getMapNavigationZoom();
    public static final float closeZoom = RemoteConfig.MapZoomConfig.getMapNearZoom();
    public static final float defaultZoom = RemoteConfig.MapZoomConfig.getMapInitialZoom();
    /**
     * Compared in updateLocation with Location.distanceTo, so it is in metres: a nearest radar
     * closer than this switches the camera to closeZoom.
     */
    public static final float alertDistance = RemoteConfig.MapZoomConfig.getDistToZoomMap();

    /**
     * Created only by loadInterstitial, and only in the free version. The cancel listener in
     * showProDialog reads it under the same free-version check.
     */
    public static InterstitialAd interstitialAd;
    /**
     * Compared with GPSTracker.distanceToRadar in showRadarDialog.
     */
    private static int maxRadarDistance = 100;

    /**
     * Set in onActivityCreated. The static helpers showInstanceProDialog and setTrafficStatic do
     * nothing while it is null.
     */
    public static RadarFragment instance;

    TextView distanceText;
    TextView addressText;
    TextView descriptionText;
    TextView noRadarsText;

    LinearLayout nearestLayout;
    ViewGroup canvasContainer;

    ImageView nearestImage;
    ViewGroup newAlertLayout;

    /**
     * The latest fix, taken from updateLocation or from GPSTracker when the map becomes ready.
     * While it is null, moveCamera falls back to the start coordinates and the add-radar and
     * new-alert buttons do nothing.
     */
    Location lastLocation;

    /**
     * True from onActivityCreated or markResumed until onPause, markPaused or onDestroy. showRadar
     * uses it to choose between selecting the radar now and queueing it in pendingRadar.
     */
    boolean tabShown;

    /**
     * RadarView sorts this radar to the end of the draw order and highlights it. In perspective
     * mode it is also drawn at full opacity.
     */
    RadarAlert nearestRadar;
    RadarView radarView;
    Bitmap arrowBitmap;

    Timer refreshTimer;

    View mapContainer;
    SupportMapFragment mapFragment;

    AppCompatImageButton gpsButton;
    AppCompatImageButton showMapButton;
    AppCompatImageButton mapModeButton;
    AppCompatImageButton trafficButton;
    AppCompatImageButton nightModeButton;
    AppCompatImageButton proButton;

    /**
     * Set by showRadarDialog. onDismiss opens it in radarPollDialog once ThemeUtils.alertDialog is
     * dismissed, and then clears it.
     */
    RadarAlert pendingDismissRadar;

    RadarPollDialog radarPollDialog;

    private GoogleMap googleMap;
    private MarkerManager markerManager;

    /**
     * False while the camera follows lastLocation. See setDetached.
     */
    private boolean detached;
    private ViewGroup radarInfoLayout;
    private ViewGroup toolbarLayout;
    private ViewGroup centerMapLayout;
    private Marker userMarker;
    /**
     * Only sets flags and does no marker work itself. The flags are used by the next
     * reloadMarkers, reached from updateMapMode when needsRefresh is set or from updateLocation
     * when recreateMarkers is true.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null && intent.getAction() != null)
            {
                Log.d("onMessage", intent.getAction());
                switch (intent.getAction())
                {
                    case "GPSStatusUpdateMessage":
                        // Status counts as active only when the extra equals 2. A missing extra
                        // defaults to 1 and reads as inactive. The value is only logged.
                        boolean active = intent.getIntExtra("GPSStatusExtra", 1) == 2;
                        Log.d("GPS", "GPS status changed: " + active);
                        break;

                    // A country change rebuilds the camera-zone and plain radar markers. Type 11
                    // markers are left in place.
                    case "CountryChangedMessage":
                        needsZoneRefresh = true;
                        needsRadarRefresh = true;
                        needsRefresh = true;
                        break;

                    case "DatabaseLoadedMessage":
                        needsRadarRefresh = true;
                        needsRefresh = true;
                        break;

                    case "GPSUserAlertsUpdatedMessage":
                        needsAlertRefresh = true;
                        needsRefresh = true;
                        break;

                    case "RadarFiltersChangedMessage":
                        needsZoneRefresh = true;
                        needsAlertRefresh = true;
                        needsRadarRefresh = true;
                        needsRefresh = true;
                        break;
                }
            }
        }
    };

    /**
     * Created lazily and never replaced. Each call to moveCamera or moveCameraAnimated changes
     * only some properties, so zoom, for example, keeps its last value until a null location or
     * moveCameraAnimated sets it again.
     */
    private CameraPosition.Builder cameraBuilder = null;

    /**
     * The three group flags start true, so the first reloadMarkers builds every group.
     * needsRefresh starts false and is set in initMap only when the tracker already has a fix.
     */
    private boolean needsRadarRefresh = true;
    private boolean needsAlertRefresh = true;
    private boolean needsZoneRefresh = true;
    private boolean needsRefresh;
    /**
     * A radar asked for through showRadar while the tab was hidden. showPendingRadar opens it once
     * and clears it.
     */
    private RadarAlert pendingRadar;

    /**
     * Pairs a country with the cameras loaded for it, so drawZones queries CameraDatabase again
     * only when ThemeUtils.country changes.
     */
    private Pair<String, List<Camera>> cachedZones = null;

    /**
     * Returns true only when a popup was opened, which consumes the click. For any other marker it
     * returns false and leaves the map's default marker handling in place.
     */
    private final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener()
    {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            RadarMarker rm = MarkerManager.getItem(marker);
            Object data = rm != null ? rm.getData() : null;

            ViewPanel popup = null;
            if (data instanceof RadarAlert)
            {
                // Type 11 radars get an AlertInfoView and every other RadarAlert gets a
                // RadarInfoDialog, the same split selectRadarOnMap makes.
                if (((RadarAlert) data).type == 11)
                    popup = new AlertInfoView(rm);
                else
                    popup = new RadarInfoDialog(rm);
            }
            else if (data instanceof Camera)
            {
                popup = new CameraInfoView(rm);
            }

            if (popup != null)
                showPopup(popup);

            return popup != null;
        }
    };

    private FrameLayout popupContainer;
    private View popupGroup;
    private View maskView;
    private ViewPanel currentPopup;
    private View popupBackground;

    public RadarFragment()
    {
        new Handler()
        {
            @Override
            @SuppressLint("MissingPermission")
            public void handleMessage(Message msg) {}
        };
    }

    /**
     * Does nothing until onActivityCreated has set instance.
     */
    public static void showInstanceProDialog()
    {
        if (instance != null)
            instance.showProDialog();
    }

    /**
     * Pans the map so the selected marker shows at the centre of maskView, the area left free by
     * the popup, and not at the centre of the whole map. It projects the mask centre and the
     * map-container centre, both shifted by the icon's anchor offset, to LatLng, then adds their
     * difference to the marker position. Called on mask layout changes and from
     * layoutForOrientation, and does nothing while no popup is open.
     */
    private void animateToPopup()
    {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map)
            {
                if (currentPopup != null)
                {
                    RadarMarker radarMarker = currentPopup.getMarker();
                    // Half of 45 dp in pixels. At density 2 this is 90 >> 1 = 45, so xoff and yoff
                    // are -22 and an anchor of 0.5 gives cx = (int)(-22 + 22.5) = 0, while an
                    // anchor of 1.0 gives 23.
                    int iconSize = (int) (45 * getContext().getResources().getDisplayMetrics().density) >> 1;

                    int xoff = -(iconSize >> 1);
                    int yoff = -(iconSize >> 1);

                    int cx = (int) (xoff + iconSize * radarMarker.getAnchor()[0]);
                    int cy = (int) (yoff + iconSize * radarMarker.getAnchor()[1]);

                    Point mapCenter = new Point(maskView.getWidth() >> 1, maskView.getHeight() >> 1);
                    mapCenter.x += cx;
                    mapCenter.y += cy;

                    // mapCenter is in mask coordinates and must be converted into mapContainer
                    // coordinates before the map projection can read it.
                    Point absolutePoint = ViewUtils.getRelativePosition(mapCenter, maskView, mapContainer);
                    Projection projection = map.getProjection();
                    LatLng pos = projection.fromScreenLocation(absolutePoint);

                    Point c = new Point(mapContainer.getWidth() >> 1, mapContainer.getHeight() >> 1);
                    c.x -= cx;
                    c.y -= cy;
                    LatLng npos = projection.fromScreenLocation(c);

                    // dx holds the latitude difference and dy the longitude difference between the
                    // screen-centre point and the mask-centre point. Adding them to the marker
                    // moves the camera target so that the marker lands in the mask centre.
                    double dx = npos.latitude - pos.latitude;
                    double dy = npos.longitude - pos.longitude;

                    LatLng markerPos = currentPopup.getMarker().getPosition();
                    markerPos = new LatLng(markerPos.latitude + dx, markerPos.longitude + dy);

                    // Detaches first, so the tracking path in updateLocation does not pull the
                    // camera back to the user. With detached true, setDetached neither moves the
                    // camera nor closes the popup.
                    centerMap(true);
                    map.animateCamera(CameraUpdateFactory.newLatLng(markerPos), 100, null);
                }
            }
        });
    }

    private void showPendingRadar()
    {
        if (pendingRadar != null)
        {
            selectRadarOnMap(pendingRadar);
            pendingRadar = null;
        }
    }

    private float getTilt()
    {
        return AppSettings.getInstance().screenMode == 0 ? 0 : 45;
    }

    private CameraPosition.Builder getCameraBuilder()
    {
        if (cameraBuilder == null)
            cameraBuilder = googleMap != null ? new CameraPosition.Builder(googleMap.getCameraPosition()) : new CameraPosition.Builder();
        return cameraBuilder;
    }

    private CameraUpdate buildCameraUpdate()
    {
        moveCamera(lastLocation);

        CameraUpdate cu = null;
        try
        {
            cu = CameraUpdateFactory.newCameraPosition(getCameraBuilder().build());
        }
        catch (Exception ignored) {}
        return cu;
    }

    /**
     * googleMap and markerManager are only set here. Other map-ready callbacks use
     * markerManager, so they rely on this one having run.
     */
    private void initMap()
    {
        mapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap map)
            {
                googleMap = map;
                // The ClusterManager becomes the markerManager that every later marker add,
                // removal, lookup, cluster and tint call goes through.
                markerManager = new ClusterManager(getContext(), googleMap);

                AppSettings settings = AppSettings.getInstance();
                boolean hasGps = RadarApp.hasLocationPermission();

                // The built-in location layer stays off. The user is drawn instead by
                // updateUserMarker as a flat, rotating arrow marker.
                if (hasGps)
                    googleMap.setMyLocationEnabled(false); // No mostrar boton para ir a posición actual (en su lugar se muestra flecha de navegación)

                googleMap.getUiSettings().setZoomControlsEnabled(false); // No mostrar boton de zoom

                googleMap.getUiSettings().setMapToolbarEnabled(false);

                googleMap.setMyLocationEnabled(false);

                setTrafficLayer(settings.showTraffic);

                // This first placement runs before lastLocation is read from the tracker below.
                // After onActivityCreated lastLocation is null, so the camera opens at the start
                // coordinates with defaultZoom.
                moveMap(buildCameraUpdate(), false);

                GPSTracker tracker = GPSTracker.instance;
                // needsRefresh is set only when the tracker already has a fix, so the next
                // updateMapMode rebuilds the markers around it.
                if (tracker != null)
                {
                    lastLocation = tracker.getLocation();
                    needsRefresh = lastLocation != null;
                }

                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
                {
                    @Override
                    public void onCameraMoveStarted(int reason)
                    {
                        // A user pan or a map-driven animation stops
                        // tracking. Moves made by this class through moveMap are developer
                        // animations (3), so they leave tracking as it is.
                        if (reason == REASON_GESTURE || reason == REASON_API_ANIMATION)
                            centerMap(true);
                    }
                });

                // map and googleMap are the same object here.
                map.setOnMarkerClickListener(markerClickListener);
            }
        });
    }

    /**
     * Runs its body only once, while popupGroup is still null, and only after the fragment's view
     * exists. Every popup method relies on the fields it fills.
     */
    private void setupPopup()
    {
        if (popupGroup == null)
        {
            View view = getView();
            if (view != null)
            {
                popupGroup = view.findViewById(R.id.popoupGroup);
                popupContainer = (FrameLayout) view.findViewById(R.id.container);
                // An empty click handler makes the container consume taps inside the popup, so
                // they do not reach popupBackground, which closes the popup.
                popupContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {}
                });

                maskView = view.findViewById(R.id.mask);
                // The mask changes size with orientation and popup visibility. Re-panning on each
                // layout keeps the selected marker centred in the free area.
                maskView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                    {
                        animateToPopup();
                    }
                });


                popupBackground = view.findViewById(R.id.popup_background);
                popupBackground.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        closePopup();
                    }
                });


                // Starts hidden. applyOrientation then sets the constraints for the current
                // orientation before any popup is shown.
                popupGroup.setVisibility(View.GONE);
                applyOrientation();
            }
        }
    }

    /**
     * Requires setupPopup to have found popupGroup.
     */
    private boolean isPopupVisible()
    {
        return popupGroup.getVisibility() == View.VISIBLE;
    }

    private void applyOrientation()
    {
        int ori = getResources().getConfiguration().orientation;
        layoutForOrientation(ori);
    }


    /**
     * Delegates to updateButtons. onActivityCreated and onProUpgradeMessage call it.
     */
    private void refreshButtons()
    {
        updateButtons();
    }

    /**
     * All five actions go to the same receiver, which unregisterReceivers removes with a single
     * call. Registration happens in onCreate, so flags can be raised before the view exists.
     */
    private void registerReceivers()
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(RadarApp.getAppContext());
        broadcastManager.registerReceiver(messageReceiver, new IntentFilter("GPSStatusUpdateMessage"));
        broadcastManager.registerReceiver(messageReceiver, new IntentFilter("DatabaseLoadedMessage"));
        broadcastManager.registerReceiver(messageReceiver, new IntentFilter("CountryChangedMessage"));
        broadcastManager.registerReceiver(messageReceiver, new IntentFilter("GPSUserAlertsUpdatedMessage"));
        broadcastManager.registerReceiver(messageReceiver, new IntentFilter("RadarFiltersChangedMessage"));
    }

    /**
     * Starts loading a fresh interstitial before the dialog opens, so one may be ready by the time
     * the user cancels. A remote flag chooses which of two ad-unit strings goes to
     * ThemeUtils.getAdUnitId. Each of the three responses logs ResponseAlertProVersion with "no",
     * "see" or "yes".
     */
    private void showProDialog()
    {
        loadInterstitial(ThemeUtils.getAdUnitId(RemoteConfig.BannerConfig.useInterstitialGoogleIa()
                ? "Dde0Dm8GK53806N6ChY7OkpuGwlr5MmPvNjt5jY3rOJNLghWONO74echN6XjSCACXT7RvA=="
                : "CS1OBmfX+lc2/48tXbiVC3vFsE8r5GLOFYk69Bo+5W/OGowy9QIw5GXLFYo99hs1"));

        AnalyticsEvents.logEvent(getContext(), "finish_trip_alert_pro", 3);
        AnalyticsEvents.logEvent(getContext(), "configGoProDialog", 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setImageResource(R.drawable.i_robot_pro);
        builder.setHideImageInLandscape(true);
        builder.setTitleText( getString(R.string.get_pro));
        builder.setMessageText(RemoteConfig.GetProText.getProMessageText());
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (ThemeUtils.isFreeVersion())
                {
                    // interstitialAd exists only in the free version, the same condition
                    // loadInterstitial checks. The ad is shown only if it finished loading before
                    // the cancel.
                    if (interstitialAd.isLoaded())
                    {
                        interstitialAd.show();
                        AnalyticsEvents.logAdWatched(getContext(), interstitialAd.getMediationAdapterClassName());
                    }
                }

                Bundle params = new Bundle();
                params.putString("response", "no");
                AnalyticsEvents.logEventTo(getContext(), "ResponseAlertProVersion", params, 3);
            }
        });

        builder.setNeutralButton(R.string.get_pro_see_features, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(getContext(), GoProActivity.class));

                Bundle params = new Bundle();
                params.putString("response", "see");
                AnalyticsEvents.logEventTo(getContext(), "ResponseAlertProVersion", params, 3);
            }
        });

        // This overload sets only the neutral button's colour. The label and action come from the
        // call above, and the positive button is set up the same way.
        builder.setNeutralButton(RemoteConfig.GetProText.getNeutralButtonColor());

        builder.setPositiveButton(
                RemoteConfig.GetProText.getProButtonText(),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ThemeUtils.launchPurchase(getActivity(), getString(R.string.sku_pro_upgrade), "end_travel_alert", null);

                        Bundle params = new Bundle();
                        params.putString("response", "yes");
                        AnalyticsEvents.logEventTo(getContext(), "ResponseAlertProVersion", params, 3);
                    }
                });

        builder.setPositiveButton(RemoteConfig.GetProText.getPositiveButtonColor());

        builder.setButtonLayout(2);

        builder.setCloseButtonMode(ThemeUtils.getCloseButtonMode());

        builder.show();

        // Set after the dialog is shown.
        GPSTracker.speedPromptShown = true;
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager.getInstance(RadarApp.getAppContext()).unregisterReceiver(messageReceiver);
    }

    /**
     * Refreshes the camera and the map or radar panel without the animated move that
     * updateMapMode(true) would make.
     */
    private void refreshMapPanel()
    {
        updateMapMode(false);
    }

    private void updateButtons()
    {
        AppSettings settings = AppSettings.getInstance();

        // Indexed by settings.nightMode, so it expects the range 0 to 2 that cycleNightMode keeps.
        int[] nightIcons = new int[]
        {
            R.drawable.icon_night_auto,
            R.drawable.icon_night_off,
            R.drawable.icon_night_on
        };

        // Toggle buttons stay visible and show their state by image alpha: 255 when on, 128 when
        // off.
        gpsButton.setImageAlpha(settings.backgroundGps ? 255 : 128);
        showMapButton.setImageAlpha(settings.showMap ? 255 : 128);
        mapModeButton.setImageResource(settings.screenMode == 0 ? R.drawable.icon_2d : R.drawable.icon_3d);
        trafficButton.setImageAlpha(settings.showTraffic ? 255 : 128);
        nightModeButton.setImageResource(nightIcons[settings.nightMode]);
        proButton.setVisibility(ThemeUtils.isFreeVersion() ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing before the map is ready. initMap applies the saved traffic setting once it is.
     */
    private void setTrafficLayer(boolean visible)
    {
        if (googleMap != null)
            googleMap.setTrafficEnabled(visible);
    }

    /**
     * The argument goes straight to setDetached: centerMap(false) re-attaches and re-centres on
     * the user at once, because init is true, and centerMap(true) only detaches.
     */
    private void centerMap(boolean detached)
    {
        setDetached(detached, true);
    }

    /**
     * While attached, the camera is rebuilt from lastLocation and moved, animated when
     * zoomInImmediately is true. setDetached(false, false) then hides the re-centre button and
     * closes any popup without moving again. The popup is closed before showPendingRadar or
     * reloadMarkers runs, so a radar queued by showRadar still opens.
     */
    private void updateMapMode(boolean zoomInImmediately)
    {
        AppSettings settings = AppSettings.getInstance();

        if (!detached)
        {
            CameraUpdate cu = buildCameraUpdate();
            if (cu != null)
            {
                moveMap(cu, zoomInImmediately);
                setDetached(false, false);
            }
        }

        if (settings.showMap)
        {
            mapContainer.setVisibility(View.VISIBLE);
            radarView.setVisibility(View.GONE);

            // When markers are due a rebuild, reloadMarkers opens the pending radar itself once
            // the new markers exist. Otherwise the current markers are searched at once.
            if (!needsRefresh)
                showPendingRadar();
            else
                reloadMarkers();
        }
        else
        {
            mapContainer.setVisibility(View.GONE);
            radarView.setVisibility(View.VISIBLE);
            radarView.invalidate();
        }
    }

    /**
     * Clears needsRefresh at once, but the flagged work happens later in a map callback. If no
     * group flag is set by then, the callback does nothing, not even the user-marker update. An
     * open popup is closed when type 11 markers will be rebuilt.
     */
    public void reloadMarkers()
    {
        if (needsAlertRefresh)
            closePopup();

        needsRefresh = false;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map)
            {
                if (needsRadarRefresh || needsAlertRefresh || needsZoneRefresh)
                {
                    AppSettings settings = AppSettings.getInstance();
                    RadarDatabase database = RadarDatabase.getInstance();

                    // The removal criterion starts from none and gains one filter per raised flag.
                    // With only needsAlertRefresh set, only type 11 markers are removed and the
                    // other groups stay on the map.
                    Criterion<RadarMarker> remove = Criterion.none();
                    if (needsRadarRefresh)
                        remove = remove.or(nonAlertRadarFilter);

                    if (needsAlertRefresh)
                        remove = remove.or(alertRadarFilter);

                    if (needsZoneRefresh)
                        remove = remove.or(zoneMarkerFilter);

                    markerManager.removeMarkersMatching(remove);

                    if (needsRadarRefresh)
                    {
                        for (int i = 0; i < database.pois.size(); i++)
                        {
                            RadarAlert radar = database.pois.get(i);
                            // Only radars that pass the user's filters get a marker.
                            if (settings.isFilterEnabled(radar))
                                markerManager.addMarker(new AlertMarker(radar));
                        }

                        needsRadarRefresh = false;
                    }

                    if (needsAlertRefresh)
                    {
                       // Type 11 markers are added only when that type is enabled.
                       // needsAlertRefresh is cleared either way, so after disabling the type the
                       // old markers are removed and none come back.
                       if ( settings.isTypeEnabled(11) )
                       {
                           List<RadarAlert> vgpsAlerts = database.getValidPois();

                           // gpsIds holds every alertId taken from getValidPois, so an entry from
                           // getAlertPois with one of those ids is not added a second time.
                           HashSet<Integer> gpsIds = new HashSet<>(vgpsAlerts.size());
                           for (int i = 0; i < vgpsAlerts.size(); i++)
                           {
                               RadarAlert radar = vgpsAlerts.get(i);
                               markerManager.addMarker(new CompactAlertMarker(radar));

                               gpsIds.add(radar.alertId);
                           }

                           List<RadarAlert> gpsAlerts = database.getAlertPois();
                           for (int i = 0; i < gpsAlerts.size(); i++)
                           {
                               RadarAlert gpsAlert = gpsAlerts.get(i);
                               if (!gpsIds.contains(gpsAlert.alertId))
                               {
                                   markerManager.addMarker(new CompactAlertMarker(gpsAlert));
                               }
                           }
                       }
                        needsAlertRefresh = false;
                    }

                    if (needsZoneRefresh)
                    {
                        drawZones(map);
                        needsZoneRefresh = false;
                    }

                    // The user marker is added straight to googleMap and not through
                    // markerManager, so the removal above never touches it. It is refreshed here
                    // after the rebuild.
                    updateUserMarker(lastLocation);

                    // Clustering runs once, after every group has been added.
                    markerManager.cluster();

                    // Runs last, so findMarker can see the markers just added.
                    showPendingRadar();
                }
            }
        });
    }

    void openGoPro()
    {
        startActivity(new Intent(getContext(), GoProActivity.class));
    }

    /**
     * Requires setupPopup to have run. Detaching lets the panel release its views before the
     * reference is dropped.
     */
    void closePopup()
    {
        popupGroup.setVisibility(View.GONE);
        if (currentPopup != null)
            currentPopup.detach();
        currentPopup = null;
    }

    /**
     * Flips and saves the setting, then shows "label: value" with no or si picked by the new
     * boolean, e.g. index 1 when background GPS is now on. It then refreshes this fragment's
     * buttons and, if it exists, the settings screen summary. The other toggles below follow the
     * same pattern.
     */
    void toggleBackgroundGps()
    {
        AppSettings settings = AppSettings.getInstance();
        settings.backgroundGps = !settings.backgroundGps;
        settings.saveSettings();

        String bgGps = getString(R.string.background_gps);
        String values[] = { getString(R.string.no), getString(R.string.si) };
        String message = String.format("%s: %s", bgGps, values[settings.backgroundGps ? 1 : 0]);
        ToastMessage.make(getContext(), message, Toast.LENGTH_SHORT).show();

        updateButtons();
        if (SettingsFragment.instance != null)
            SettingsFragment.instance.refreshSettingsSummary();
    }

    void toggleViewMode()
    {
        AppSettings settings = AppSettings.getInstance();
        // Switches between mode 0 and mode 1. The toast indexes sistemas_v by the new mode, so
        // that array needs at least two entries.
        settings.screenMode = (settings.screenMode == 0 ? 1 : 0);
        settings.saveSettings();

        String values[] = getResources().getStringArray(R.array.sistemas_v);
        String message = String.format("%s: %s", getString(R.string.sistema_visualizacion), values[settings.screenMode]);
        ToastMessage.make(getContext(), message, Toast.LENGTH_SHORT).show();

        // Only the live camera's tilt is animated here, over 200 ms. cameraBuilder picks up the
        // new tilt the next time moveCamera calls getTilt.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                CameraPosition.Builder builder = new CameraPosition.Builder( googleMap.getCameraPosition() );
                builder.tilt(getTilt());
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), 200, null);
            }
        });

        // drawRadars branches on screenMode, so the radar view must repaint when the map is
        // hidden.
        if (!settings.showMap)
            radarView.invalidate();

        updateButtons();
        if (SettingsFragment.instance != null)
            SettingsFragment.instance.refreshSettingsSummary();
    }

    void cycleNightMode()
    {
        AppSettings settings = AppSettings.getInstance();
        // Steps 0, 1, 2 and back to 0, the range nightIcons and the night_mode array are indexed
        // with.
        settings.nightMode++;
        if (settings.nightMode > 2)
            settings.nightMode = 0;
        settings.saveSettings();

        // NightModeManager decides whether night mode is active. setSkinColor, which this fragment
        // and RadarView implement, reads that to pick backgrounds and map style.
        NightModeManager.getInstance().setMode(settings.nightMode);

        String values[] = getResources().getStringArray(R.array.night_mode);
        String message = String.format("%s: %s", getString(R.string.settings_night_mode), values[settings.nightMode]);
        ToastMessage.make(getContext(), message, Toast.LENGTH_SHORT).show();

        updateButtons();
        if (SettingsFragment.instance != null)
            SettingsFragment.instance.refreshSettingsSummary();
    }

    void toggleMapVisible()
    {
        AppSettings settings = AppSettings.getInstance();
        settings.showMap = !settings.showMap;
        settings.saveSettings();

        String mostrarMapString = getString(R.string.mostrar_mapa);
        String values[] = { getString(R.string.no), getString(R.string.si)};
        String message = String.format("%s: %s", mostrarMapString, values[settings.showMap ? 1 : 0]);
        ToastMessage.make(getContext(), message, Toast.LENGTH_SHORT).show();

        // refreshMapPanel swaps between the map and the radar view and may rebuild the markers.
        refreshMapPanel();
        updateButtons();

        if (SettingsFragment.instance != null)
            SettingsFragment.instance.refreshSettingsSummary();
    }

    void toggleTraffic()
    {
        AppSettings settings = AppSettings.getInstance();
        settings.showTraffic = !settings.showTraffic;
        settings.saveSettings();

        setTrafficLayer(settings.showTraffic);
        String trafficString = getString(R.string.settings_traffic);
        String values[] = { getString(R.string.no), getString(R.string.si) };
        ToastMessage.make(getContext(), String.format("%s: %s", trafficString, values[settings.showTraffic ? 1 : 0]), Toast.LENGTH_SHORT).show();

        updateButtons();
        if (SettingsFragment.instance != null)
            SettingsFragment.instance.refreshSettingsSummary();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with registerReceivers in onCreate. With googleMap null, moveMap, setTrafficLayer
        // and setDetached's immediate move do nothing.
        unregisterReceivers();
        googleMap = null;
        tabShown = false;

        // Cancels the refresh timer when one is set.
        if (refreshTimer != null)
        {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // From here on showRadar queues its radar in pendingRadar and switches tabs, and does not
        // select it directly.
        tabShown = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration lasts from onStart to onStop. RadarView registers separately in its
        // constructor.
        SkinManager.getInstance().register(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        SkinManager.getInstance().unregister(this);
    }

    @Override
    public boolean onBackPressed()
    {
        // Returns true to consume the back press when it only closes the open popup.
        if (isPopupVisible())
        {
            closePopup();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The popup and mask constraints follow the new orientation, and animateToPopup then
        // re-pans the map.
        layoutForOrientation(newConfig.orientation);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers are registered before the view exists, so broadcasts that arrive early still
        // raise refresh flags.
        registerReceivers();
        googleMap = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Builds the UI. mapFragment must be found before initMap. setupPopup needs the view and
        // sets the popup fields that applyOrientation uses. refreshButtons comes last, after every
        // bar button has been looked up.
        super.onActivityCreated(savedInstanceState);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.supportMapFragment);
        setHasOptionsMenu(true);

        instance = this;

        View view = getView();
        tabShown = true;
        lastLocation = null;

        // Decoded once and drawn at the centre of the 2D radar view.
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.flecha_navegacion_v02_3);

        noRadarsText = (TextView) view.findViewById(R.id.tv_no_radars);
        distanceText = (TextView) view.findViewById(R.id.tv_distance_nearest);
        addressText = (TextView) view.findViewById(R.id.tv_address_nearest);
        descriptionText = (TextView) view.findViewById(R.id.tv_desc_nearest);
        nearestLayout = (LinearLayout) view.findViewById(R.id.nearest_layout);
        nearestImage = (ImageView) view.findViewById(R.id.imageNearest);
        canvasContainer = (ViewGroup) view.findViewById(R.id.canvas_map);

        // The radar view is created in code and added to canvas_map. updateMapMode decides whether
        // it or the map container is visible.
        radarView = new RadarView( getContext() );
        canvasContainer.addView(radarView);
        mapContainer = view.findViewById(R.id.mapFragmentContainer);

        gpsButton = (AppCompatImageButton) view.findViewById(R.id.gpsOnBarButton);
        gpsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleBackgroundGps();
            }
        });

        // The button is wired but starts hidden.
        gpsButton.setVisibility(View.GONE);

        showMapButton = (AppCompatImageButton) view.findViewById(R.id.showMapBarButton);
        showMapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleMapVisible();
            }
        });

        mapModeButton = (AppCompatImageButton) view.findViewById(R.id.mapModeBarButton);
        mapModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggleViewMode();
            }
        });

        trafficButton = (AppCompatImageButton) view.findViewById(R.id.showTrafficBarButton);
        trafficButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                toggleTraffic();
            }
        });

        nightModeButton = (AppCompatImageButton) view.findViewById(R.id.nightModeBarButton);
        nightModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                cycleNightMode();
            }
        });

        proButton = (AppCompatImageButton) view.findViewById(R.id.proVersionBarButton);
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openGoPro();
            }
        });

        view.findViewById(R.id.addRadarButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (lastLocation != null)
                {
                    // Does nothing until a fix has arrived, and then opens the radar editor at the
                    // current coordinates.
                    Intent intent = EditRadarActivity.newIntentForLocation(getContext(), 2, 0, lastLocation.getLatitude(), lastLocation.getLongitude());
                    startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.tutorialButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getContext(), TutorialActivity.class));
            }
        });

        newAlertLayout = (ViewGroup) view.findViewById(R.id.new_alert_layout);
        ((ImageButton) view.findViewById(R.id.newAlertButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (lastLocation != null)
                {
                    // Any alert dialog that is showing is dismissed first, so it does not sit over
                    // the new-alert screen.
                    if (ThemeUtils.alertDialog != null && ThemeUtils.alertDialog.isShowing())
                        ThemeUtils.alertDialog.dismissSafely();

                    startActivity( NotifyAlertActivity.newIntentForLocation(getContext(), lastLocation) );
                }
            }
        });
        // Stays hidden until updateLocation receives the first fix.
        newAlertLayout.setVisibility(View.GONE);

        radarPollDialog = new RadarPollDialog(getContext());

        radarInfoLayout = (ViewGroup) view.findViewById(R.id.radar_info_layout);
        toolbarLayout = (ViewGroup) view.findViewById(R.id.toolbar_layout);


        // Map setup is asynchronous. Code that uses markerManager depends on this callback having
        // run.
        initMap();

        // onTouch returns false, so touches on the main layout are not consumed and still reach
        // the other handlers.
        view.findViewById(R.id.mainLayout).setOnTouchListener(this);

        centerMapLayout = (ViewGroup) view.findViewById(R.id.center_map_layout);
        view.findViewById(R.id.center_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerMap(false);
            }
        });

        setupPopup();

        // Sets the button icons and alphas from the saved settings.
        refreshButtons();
    }

    /**
     * Replaces the shared static interstitialAd with a new one on each call and starts loading it.
     * In the pro version it does nothing and leaves the previous value in place.
     */
    public void loadInterstitial(String unit)
    {
        if (ThemeUtils.isFreeVersion())
        {
            interstitialAd = new InterstitialAd(getContext());
            interstitialAd.setAdUnitId(unit);
            interstitialAd.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                }

                @Override
                public void onAdLoaded()
                {
                }
            });
            interstitialAd.loadAd(ThemeUtils.newAdRequestBuilder().build());
        }
    }

    /**
     * Makes the map visible first. If the tab is hidden, the radar is stored and MainActivity
     * switches to tab 0. markResumed then calls refreshMapPanel, which reaches showPendingRadar
     * through updateMapMode.
     */
    public void showRadar(RadarAlert radar)
    {
        if (!AppSettings.getInstance().showMap)
            toggleMapVisible();

        if (tabShown)
            selectRadarOnMap(radar);
        else
        {
            pendingRadar = radar;
            MainActivity.instance.selectTab(0);
        }
    }

    public void showRadarDialog(RadarAlert radar, int delay, int panelType)
    {
        // The showing state is read before updateAlert, so the method can tell a fresh show apart
        // from an update of a dialog already on screen.
        boolean alreadyShowing = ThemeUtils.alertDialog.isShowing();
        ThemeUtils.alertDialog.setOnDismissListener(this);
        ThemeUtils.alertDialog.updateAlert(radar, delay, panelType);

        // A fresh show clears any radar held from before. Then, if GPSTracker reports a distance
        // of at most maxRadarDistance, the tracker's nearest radar is kept for the poll: at 80 it
        // is stored, at 150 the field keeps its value. GPSTracker.instance must exist at this
        // point.
        if (ThemeUtils.alertDialog != null && ThemeUtils.alertDialog.isShowing())
        {
            radarPollDialog.dismissIfShowing();

            if (!alreadyShowing)
                pendingDismissRadar = null;

            GPSTracker tracker = GPSTracker.instance;
            if (tracker.distanceToRadar <= maxRadarDistance)
                pendingDismissRadar = tracker.nearestRadar;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.radar, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Reacts only to ThemeUtils.alertDialog, the dialog this fragment registered itself on in
        // showRadarDialog.
        if (dialog == ThemeUtils.alertDialog)
        {
            if (pendingDismissRadar != null)
            {
                try
                {
                    // Any exception from opening the poll is swallowed. The field is cleared in
                    // every case, so a poll opens at most once per dismissal.
                    radarPollDialog.open(pendingDismissRadar);
                }
                catch (Exception ignored) {}
                pendingDismissRadar = null;
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return false;
    }

    /**
     * When detached is true, the camera is not tied to the user and the re-centre button is
     * shown. When it is false, the camera tracks lastLocation. Passing false closes any open
     * popup, because the camera is about to leave its marker.
     */
    private void setDetached(boolean detached, boolean init)
    {
        this.detached = detached;
        centerMapLayout.setVisibility(this.detached ? View.VISIBLE : View.GONE);

        // init separates centerMap, which needs an immediate move, from updateMapMode, which has
        // just moved the camera itself. The move also needs a ready map and a fix.
        if (init && !this.detached && googleMap != null && lastLocation != null)
        {
            CameraUpdate cu = buildCameraUpdate();
            moveMap(cu, false);
        }

        if (!this.detached)
        {
            closePopup();
        }
    }

    /**
     * Updates only the shared builder and does not move the map. With no fix it targets the start
     * coordinates, with bearing 0 and defaultZoom. With a fix it keeps the current zoom, and it
     * keeps the previous bearing when the fix has none.
     */
    private void moveCamera(Location location)
    {
        CameraPosition.Builder builder = getCameraBuilder();
        builder.tilt(getTilt());

        if (location == null)
        {
            builder.target(new LatLng(ThemeUtils.startLatitude, ThemeUtils.startLongitude));
            builder.bearing(0);
            builder.zoom(defaultZoom);
        }
        else
        {
            builder.target(new LatLng(location.getLatitude(), location.getLongitude()));
            if (location.hasBearing())
                builder.bearing(location.getBearing());
        }
    }

    /**
     * Despite the name this does not animate. It sets the target as moveCamera does, then sets
     * closeZoom when instantZoom is true and navigationZoom otherwise.
     */
    private void moveCameraAnimated(Location location, boolean instantZoom)
    {
        moveCamera(location);
        getCameraBuilder().zoom(instantZoom ? closeZoom : navigationZoom);
    }

    /**
     * Does nothing before the map is ready or after onDestroy.
     */
    private void moveMap(CameraUpdate cu, boolean animate)
    {
        if (googleMap != null)
        {
            if (animate)
                googleMap.animateCamera(cu);
            else
                googleMap.moveCamera(cu);
        }
    }

    /**
     * location must be non-null, since its speed and distance are read directly. Each fix updates
     * the nearest-radar panel and the shared camera builder. The map camera and user marker change
     * inside a map callback, and the map is moved only while attached. When recreateMarkers is
     * true, needsRefresh is raised and the markers are rebuilt in that callback.
     */
    public void updateLocation(final Location location, boolean recreateMarkers, final RadarAlert nearest)
    {
        RadarDatabase database = RadarDatabase.getInstance();
        boolean instantZoom = false;

        if (recreateMarkers)
            needsRefresh = true;

        // Obtener velocidad
        Math.round( database.convertSpeed(location.getSpeed()) );

        lastLocation = location;
        nearestRadar = nearest;

        if (nearest != null)
        {
            // For example, a nearest radar 300 m away with alertDistance above 300 sets
            // instantZoom, so moveCameraAnimated uses closeZoom. Farther away, navigationZoom is
            // used.
            double distance = location.distanceTo(nearest.location);
            instantZoom = distance < alertDistance;

            nearestLayout.setVisibility(View.VISIBLE);
            noRadarsText.setVisibility(View.GONE);

            String km = database.formatDistance(distance);

            distanceText.setText(km);
            addressText.setText(nearest.label);
            descriptionText.setText(nearest.getDisplayTextMultiline());
            nearestImage.setImageBitmap( AlertIcons.render('i', nearest) );
        }
        else
        {
            nearestLayout.setVisibility(View.GONE);
            noRadarsText.setVisibility(View.VISIBLE);
        }

        // The builder is updated even while detached, so re-centring later starts from the newest
        // fix.
        moveCameraAnimated(lastLocation, instantZoom);

        if (!AppSettings.getInstance().showMap)
        {
            radarView.invalidate();
        }
        else
        {
            // The flag is copied into a final local so the anonymous callback can read it.
            final boolean recreate = recreateMarkers;
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map)
                {
                    if (recreate)
                        reloadMarkers();

                    if (!detached)
                    {
                        CameraUpdate cu = buildCameraUpdate();
                        moveMap(cu, false);
                    }

                    updateUserMarker(lastLocation);
                }
            });
        }

        // Shown from the first fix on, because the new-alert button needs lastLocation.
        newAlertLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The three criteria split the map markers into groups that reloadMarkers removes on their
     * own. RadarAlert markers of any type other than 11 fall in this group.
     */
    private static final Criterion<RadarMarker> nonAlertRadarFilter = new Criterion<RadarMarker>()
    {
        @Override
        public boolean test(RadarMarker value)
        {
            Object data = value.getData();
            return data instanceof RadarAlert && ((RadarAlert) data).type != 11;
        }
    };

    /**
     * Matches the markers whose RadarAlert has type 11, the ones reloadMarkers adds as
     * CompactAlertMarker.
     */
    private static final Criterion<RadarMarker> alertRadarFilter = new Criterion<RadarMarker>()
    {
        @Override
        public boolean test(RadarMarker value)
        {
            Object data = value.getData();
            return data instanceof RadarAlert && ((RadarAlert) data).type == 11;
        }
    };

    /**
     * Matched by marker class and not by its data, so every CameraMarker belongs to the zone
     * group.
     */
    private static final Criterion<RadarMarker> zoneMarkerFilter = new Criterion<RadarMarker>()
    {
        @Override
        public boolean test(RadarMarker value)
        {
            return value instanceof CameraMarker;
        }
    };

    /**
     * Changes the style array in place, tinting every styler colour by tint. Entries without
     * "stylers", and stylers without "color", are left as they are.
     */
    private void applyNightStyle(JSONArray array, int tint) throws JSONException
    {
        for (int i = 0; i < array.length(); i++)
        {
            // optString with a null fallback returns null when "color" is missing, which is how
            // those stylers are skipped.
            JSONObject obj = array.getJSONObject(i);
            JSONArray stylers = obj.optJSONArray("stylers");
            if (stylers == null)
                continue;

            for (int j = 0; j < stylers.length(); j++)
            {
                JSONObject styler = stylers.getJSONObject(j);
                // Color.parseColor throws on a malformed value. The exception goes up to
                // setSkinColor's catch, which then applies no style.
                String color = styler.optString("color", null);
                if (color != null)
                {
                    // The alpha byte is dropped, so the style gets the six digits "#rrggbb".
                    color = String.format("#%06x", ColorUtils.multiply(Color.parseColor(color), tint) & 0xFFFFFF);
                    // For example, a tinted result of 0xFF336699 masked to 0x336699 is written
                    // back as "#336699".
                    styler.put("color", color);
                }
            }
        }
    }

    /**
     * color is the skin's tint colour, passed to ColorUtils.multiply. Layout
     * backgrounds follow NightModeManager, and the map style is applied later, once the map is
     * ready.
     */
    @Override
    public void setSkinColor(final int color)
    {
        boolean isNight = NightModeManager.getInstance().isNightMode();
        if (isNight)
        {
            radarInfoLayout.setBackgroundResource(R.drawable.radar_info_background_night);
            toolbarLayout.setBackgroundResource(R.drawable.toolbar_background_night);
        }
        else
        {
            radarInfoLayout.setBackgroundResource(R.drawable.radar_info_background_day);
            toolbarLayout.setBackgroundResource(R.drawable.toolbar_background_day);
        }

        // Each group is tinted with the skin colour after its day or night background is set.
        SkinUtils.tintGroup(radarInfoLayout, color);
        SkinUtils.tintGroup(toolbarLayout, color);
        SkinUtils.tintGroup(newAlertLayout, color);
        SkinUtils.tintGroup(centerMapLayout, color);

        final boolean nm = isNight;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                MapStyleOptions mapStyle = null;
                if (nm)
                {
                    // -1 is the int for opaque white, 0xFFFFFFFF. That colour gets the stock night
                    // style unchanged, and any other colour gets the dark style with every colour
                    // multiplied by the tint.
                    if (color == -1)
                    {
                        mapStyle = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.night_map_style);
                    }
                    else
                    {
                        try
                        {
                            String style = IoUtils.readString(getResources().openRawResource(R.raw.dark_map_style));
                            JSONArray array = new JSONArray(style);
                            applyNightStyle(array, color);
                            mapStyle = new MapStyleOptions(array.toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Outside night mode, and when the tinted style fails to parse, mapStyle is null,
                // which clears any custom style. Markers get the skin colour at night and a fixed
                // grey, 0xFF888888, by day.
                googleMap.setMapStyle(mapStyle);
                markerManager.setTintColor(nm ? color : 0xFF888888);
            }
        });
    }

    /**
     * Leaving the tab re-attaches the camera to the user, which also closes any popup, and marks
     * the tab hidden.
     */
    @Override
    public void markPaused()
    {
        super.markPaused();
        centerMap(false);
        tabShown = false;
    }

    @Override
    public void markResumed()
    {
        // refreshMapPanel is what opens a radar queued by showRadar while the tab was hidden.
        super.markResumed();
        tabShown = true;
        refreshMapPanel();
        updateButtons();

        GPSTracker tracker = GPSTracker.instance;
        if (tracker != null)
            tracker.resumeGps();
    }

    @Override
    public void onProUpgradeMessage()
    {
        super.onProUpgradeMessage();
        // Pro status changed, so updateButtons hides or shows the pro button.
        refreshButtons();
    }

    public static void setTrafficStatic(boolean on)
    {
        if (instance != null)
            instance.setTrafficLayer(on);
    }

    /**
     * Requires setupPopup's fields. In landscape the popup sits in the start half, between the
     * parent start and guide_hcenter with horizontalBias 0, and is centred vertically. The mask is
     * tied to barrier_end and spans the map container's height. In portrait the popup is centred
     * horizontally below radar_info_layout and above guide_vcenter. The mask spans the map
     * container's width, tied to barrier_bottom.
     */
    private void layoutForOrientation(int orientation)
    {
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape)
        {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) popupContainer.getLayoutParams();
            layoutParams.bottomToBottom = R.id.guide_vcenter;
            layoutParams.endToEnd = R.id.guide_hcenter;
            layoutParams.horizontalBias = 0;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            // -1 clears that constraint, so the top is tied only to the parent.
            layoutParams.topToBottom = -1;

            // This replaces the guide_vcenter value set above. With top and bottom both on the
            // parent and a 0.5 bias, the popup is centred vertically.
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.verticalBias = 0.5f;
            popupContainer.setLayoutParams(layoutParams);

            ConstraintLayout.LayoutParams maskParams = (ConstraintLayout.LayoutParams) maskView.getLayoutParams();
            maskParams.bottomToBottom = R.id.mapFragmentContainer;
            maskParams.endToEnd = R.id.barrier_end;
            maskParams.startToStart = R.id.barrier_end;
            maskParams.topToTop = R.id.mapFragmentContainer;
            maskView.setLayoutParams(maskParams);
        }
        else
        {
            ConstraintLayout.LayoutParams containerParams = (ConstraintLayout.LayoutParams) popupContainer.getLayoutParams();
            containerParams.bottomToBottom = R.id.guide_vcenter;
            containerParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            containerParams.horizontalBias = 0.5f;
            containerParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            // Clears topToTop so the popup hangs below radar_info_layout, with verticalBias 0
            // keeping it at the top of its space.
            containerParams.topToTop = -1;
            containerParams.topToBottom = R.id.radar_info_layout;
            containerParams.verticalBias = 0;
            popupContainer.setLayoutParams(containerParams);

            ConstraintLayout.LayoutParams maskParams = (ConstraintLayout.LayoutParams) maskView.getLayoutParams();
            maskParams.bottomToBottom = R.id.barrier_bottom;
            maskParams.endToEnd = R.id.mapFragmentContainer;
            maskParams.startToStart = R.id.mapFragmentContainer;
            maskParams.topToTop = R.id.barrier_bottom;
            maskView.setLayoutParams(maskParams);
        }

        // Re-pans the map for the new mask area when a popup is open.
        animateToPopup();
    }

    /**
     * The old views are removed and the old panel detached before the new one attaches, so the
     * container holds only one popup. applyOrientation then lays it out, and the mask's layout
     * change re-pans the map to the marker.
     */
    private void showPopup(ViewPanel newPopup)
    {
        popupContainer.removeAllViews();
        if (currentPopup != null)
            currentPopup.detach();

        newPopup.attachTo(popupContainer);
        currentPopup = newPopup;

        popupGroup.setVisibility(View.VISIBLE);
        applyOrientation();
    }

    private void drawZones(GoogleMap map)
    {
        // With cameras unavailable, the setting off or no country, the cache is dropped, so
        // turning the option back on reloads the camera list.
        if (ThemeUtils.hasCameras && AppSettings.getInstance().showTrafficCameras && ThemeUtils.country != null)
        {
            if (cachedZones == null || !cachedZones.first.equals(ThemeUtils.country))
                cachedZones = new Pair<>(ThemeUtils.country, CameraDatabase.getAllCameras());

            if (cachedZones.second != null)
            {
                for (Camera camera : cachedZones.second)
                {
                    // A camera is skipped when either coordinate is exactly 0.0. For example lat
                    // 40.4 with lon 0.0 gets no marker.
                    if (camera.lat != 0.0 && camera.lon != 0.0)
                        markerManager.addMarker( new CameraMarker(camera) );
                }
            }
        }
        else
            cachedZones = null;
    }

    /**
     * Matches by alertId when the requested radar has type 11 and by id otherwise, and only
     * against markers whose data is a RadarAlert. If no marker matches, for example because the
     * radar is filtered out, nothing opens, and showPendingRadar has already dropped the request.
     */
    void selectRadarOnMap(final RadarAlert radar)
    {
        RadarMarker radarMarker = markerManager.findMarker(new Criterion<RadarMarker>()
        {
            @Override
            public boolean test(RadarMarker value)
            {
                Object data = value.getData();
                if (data instanceof RadarAlert)
                {
                    if (radar.type == 11)
                        return radar.alertId == ((RadarAlert) data).alertId;
                    else
                        return radar.id == ((RadarAlert) data).id;
                }
                return false;
            }
        });

        if (radarMarker != null)
        {
            ViewPanel dialog;
            if (radar.type == 11)
                dialog = new AlertInfoView(radarMarker);
            else
                dialog = new RadarInfoDialog(radarMarker);
            showPopup(dialog);
        }
    }

    /**
     * The arrow marker is added straight to googleMap on the first fix and moved on later fixes.
     * It is rotated only when the fix carries a bearing, so it otherwise keeps its last heading. A
     * null location leaves it unchanged. Both callers run it inside map-ready callbacks, so
     * googleMap is set when the marker is first created.
     */
    private void updateUserMarker(Location location)
    {
        if (location != null)
        {
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
            if (userMarker == null)
            {
                MarkerOptions options = new MarkerOptions();
                options.flat(true);
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.flecha_navegacion_v02_3));
                options.position(pos);
                options.zIndex(1);
                options.anchor(0.5f, 0.5f);

                userMarker = googleMap.addMarker(options);
            }
            else
            {
                userMarker.setPosition(pos);
            }

            if (location.hasBearing())
                userMarker.setRotation(location.getBearing());
        }
    }

    /**
     * Draws RadarDatabase.radialPois around the user without a map, shown when the map is turned
     * off. screenMode 0 gives a top-down view with rings and a centre arrow. Any other mode gives
     * a perspective view showing only radars ahead.
     */
    private class RadarView extends View implements Skinnable
    {
        /**
         * Both are metre distances read from RemoteConfig when the view is built. maxRadius2d maps
         * to the outer ring in the top-down view, and maxRadiusAr is the cut-off in the
         * perspective view.
         */
        final public float maxRadiusAr = RemoteConfig.MapZoomConfig.getMaxRadioRaVisible();
        final public float maxRadius2d = RemoteConfig.MapZoomConfig.getMaxRadio2dVisible();
        Paint backgroundPaint;
        Paint ringPaint;
        Paint highlightPaint;
        Paint textPaint;
        Paint selectionPaint;
        Paint strokePaint;
        Paint fillPaint;
        float iconSize;
        float textSize;

        public RadarView(Context context)
        {
            super(context);
            
            // The view itself is transparent. onDraw fills the whole area with backgroundPaint.
            setBackgroundColor( 0 );

            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);

            ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.FILL);

            highlightPaint = new Paint();
            highlightPaint.setStyle(Paint.Style.FILL);

            textPaint = new Paint();
            textPaint.setTextAlign( Paint.Align.CENTER );

            selectionPaint = new Paint();
            selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            selectionPaint.setStrokeWidth(16);

            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            strokePaint.setStrokeWidth(6);
            strokePaint.setColor(Color.BLUE);

            fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);

            // Pixel sizes. textSize is scaled by each icon's intensity in the perspective view.
            iconSize = DisplayUtils.dpToPx(context, 13);
            textSize = DisplayUtils.dpToPx(context, 30 );

            SkinManager.getInstance().register(this);
        }

        /**
         * Sorts the shared radialPois list in place, farthest first, with the nearest radar forced
         * to the end. Because drawing follows list order, closer icons are painted over farther
         * ones and the nearest radar is painted last, on top.
         */
        private void sortRadars(final Location location)
        {
            RadarDatabase database = RadarDatabase.getInstance();
            Collections.sort(database.radialPois, new Comparator<RadarAlert>()
            {
                @Override
                public int compare(RadarAlert first, RadarAlert second)
                {
                    if (first == nearestRadar)
                        return 1;
                    if (second == nearestRadar)
                        return -1;

                    return Double.compare(second.distanceFrom(location), first.distanceFrom(location));
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

            // lastLocation may be null. Then only the rings, and in top-down mode the arrow, are
            // drawn.
            drawRadars(lastLocation, canvas);
        }

        @Override
        public void setSkinColor(int color)
        {
            boolean isNight = NightModeManager.getInstance().isNightMode();

            // Night uses a black background and day a dark grey. The other paints start from white
            // at different alphas, 0x20 for rings, 0x28 for the selection line and 0x40 for the
            // highlight, multiplied by the skin colour.
            backgroundPaint.setColor(isNight ? 0xFF000000 : 0xFF545454);
            ringPaint.setColor( ColorUtils.multiply(0x20FFFFFF, color) );
            highlightPaint.setColor(ColorUtils.multiply(0x40FFFFFF, color));
            textPaint.setColor(ColorUtils.multiply(0xFFFFFFFF, color));
            selectionPaint.setColor( ColorUtils.multiply(0x28FFFFFF, color) );

            invalidate();
        }

        /**
         * Degrees to radians: for example 90 gives π/2.
         */
        private double toRadians(float angle)
        {
            return Math.PI * angle / 180;
        }

        /**
         * In the top-down view the radius is half the diagonal, so the outer ring reaches the
         * corners. For a 1080×1920 view, cx is 540, cy is 960, radius is about 1101.4 and step is
         * 275, giving rings of 275, 550, 825 and 1100 around the centre. The perspective view
         * centres its rings at the bottom middle with radius sqrt(cx² + height²), about 1994.5 for
         * the same view.
         */
        private void drawRadars(Location userLocation, Canvas canvas)
        {
            int width = RadarFragment.this.radarView.getMeasuredWidth();
            int height = RadarFragment.this.radarView.getMeasuredHeight();

            RadarDatabase database = RadarDatabase.getInstance();
            int cx = width / 2;
            int cy = height / 2;
            AppSettings settings = AppSettings.getInstance();
            double radiusSq;

            double radius;
            int step;
            if (settings.screenMode == 0)
            {
                // Vuista cenital
                radius = Math.sqrt(cx * cx + cy * cy);
                radiusSq = radius * radius;

                step = (int)radius / 4;

                for (int i = 4; i > 0; i--)
                    canvas.drawCircle(cx, cy, step * i, ringPaint);
            }
            else
            {
                radius = Math.sqrt(cx * cx + height * height);
                radiusSq = radius * radius;

                step = (int)radius / 4;

                for (int i = 4; i > 0; i--)
                    canvas.drawCircle(cx, cy * 2, step * i, ringPaint);
            }

            if (userLocation != null)
            {
                float bearing = userLocation.getBearing();

                sortRadars(userLocation);

                for (RadarAlert radar : database.radialPois)
                {
                    double cos = Math.cos(toRadians(bearing));
                    double sin = Math.sin(toRadians(bearing));

                    double lon = radar.longitude - userLocation.getLongitude();
                    double lat = radar.latitude - userLocation.getLatitude();

                    // Rotates the raw degree offsets by the user's bearing so that forward points
                    // up. Only the direction is used afterwards, because the vector is normalised
                    // and then scaled by the real distance in metres.
                    double cox = cos * lon - sin * lat;
                    double coy = sin * lon + cos * lat;

                    // A radar at exactly the user's position gives mag 0, making ucox and ucoy
                    // NaN. The negated test below and the ucoy > 0 test both skip such a radar.
                    double mag = Math.sqrt(cox * cox + coy * coy);
                    double ucox = cox / mag;
                    double ucoy = coy / mag;

                    double metres = radar.distanceFrom(userLocation);
                    // The unit direction is scaled by distance. A radar maxRadius2d metres away
                    // lands exactly on the outer radius.
                    double dx = ucox * metres / maxRadius2d * radius;
                    double dy = ucoy * metres / maxRadius2d * radius;

                    if (settings.screenMode == 0)
                    {
                        double distanceSq = dx * dx + dy * dy;
                        // Written as a negated <= so that NaN distances are skipped as well as
                        // radars outside the outer ring.
                        if (!(distanceSq <= radiusSq))
                            continue;

                        Bitmap icon = AlertIcons.render('i', radar);

                        int x = (int) (cx + dx);
                        // Screen y grows downward, so a radar ahead, with positive dy, is placed
                        // above the centre.
                        int y = (int) (cy - dy);
                        int w = icon.getWidth() / 2;
                        int h = icon.getHeight() / 2;

                        // Muted, disabled or already fired radars are drawn faint at alpha 32 of
                        // 255.
                        if (!radar.muted && radar.enabled && !radar.fired)
                            textPaint.setAlpha(255);
                        else
                            textPaint.setAlpha(32);

                        // Offsetting by w and twice h puts the icon's bottom centre on the radar's
                        // point.
                        canvas.drawBitmap(icon, x - w, y - h * 2, textPaint);
                        if (radar == nearestRadar)
                        {
                            // ey is the icon's vertical centre. The selection line runs from the
                            // view centre to it, and a highlight circle twice the icon's
                            // half-width is drawn over it.
                            int ex = x;
                            int ey = y - h;

                            int x1 = cx;
                            int y1 = cy;

                            canvas.drawLine(x1, y1, ex, ey, selectionPaint);
                            canvas.drawCircle(ex, ey, w * 2, highlightPaint);
                            textPaint.setTextSize(iconSize);
                        }
                    }
                    else if (ucoy > 0 && metres < maxRadiusAr)
                    {
                        // The perspective view shows only radars ahead (ucoy > 0) and closer than
                        // maxRadiusAr. gray falls from 1 at the user to 0 at maxRadiusAr.
                        float gray = (float) (1 - metres / maxRadiusAr);

                        Bitmap highlight = AlertIcons.render('a', radar);
                        double intensity = gray * 0.6;
                        // Icon scale is gray * 0.6, but never below 0.2. At metres = maxRadiusAr /
                        // 2: gray 0.5, intensity 0.3.
                        if (intensity < 0.2)
                            intensity = 0.2;

                        Rect bounds = new Rect();

                        int w = (int) (highlight.getWidth() * intensity) / 2;
                        int h = (int) (highlight.getHeight() * intensity) / 2;
                        // Horizontal position from the direction, vertical position from the distance
                        int x = (int) (cx + ucox * (canvas.getWidth() / 3) / ucoy);
                        // Screen x is divided by ucoy, so radars off to the side spread wider. At
                        // maxRadiusAr metres the icon sits a third of the canvas height above
                        // centre.
                        int y = (int) (cy - (canvas.getHeight() / 3) * metres / maxRadiusAr);

                        float alpha = 1.0f;
                        // The nearest radar stays fully opaque. Others fade with distance but
                        // never below 0.2, e.g. gray 0.5 gives alpha 0.3, or 76 of 255.
                        if (radar != nearestRadar)
                            alpha = Math.max(0.2f, gray * 0.6f);

                        textPaint.setAlpha((int) (alpha * 255));

                        bounds.left = x - w;
                        bounds.top = y - h;
                        bounds.right = x + w;
                        bounds.bottom = y + h;

                        canvas.drawBitmap(highlight, null, bounds, textPaint);

                        // The distance label sits below the icon, scaled like the icon, so at
                        // intensity 0.3 it is 30% of textSize.
                        int textSz = (int) (textSize * intensity);
                        textPaint.setTextSize( textSz );

                        String value = database.formatDistance(metres);
                        canvas.drawText( value, x, bounds.bottom + textSz, textPaint);
                    }
                }
            }

            // The user arrow is drawn at the centre only in the top-down view.
            if (settings.screenMode == 0)
            {
                canvas.drawBitmap(arrowBitmap, cx - arrowBitmap.getWidth() / 2, cy - arrowBitmap.getHeight() / 2, null);
            }
        }
    }
}
