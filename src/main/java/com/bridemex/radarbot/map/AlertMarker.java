/*
 * Wraps a RadarAlert as a map marker whose position is fixed at construction from the alert's
 * coordinates. Its icon comes from AlertIcons, and its title and snippet come from the alert's
 * display text and label. All instances share one static callout adapter, which MarkerManager
 * calls with a Google Maps Marker. The adapter finds the alert through the marker's tag and
 * refills a single inflated layout for whichever alert is shown.
 */
package com.bridemex.radarbot.map;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.data.AlertIcons;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.ui.ReliabilityBarView;

public class AlertMarker implements RadarMarker<RadarAlert> {

    private final RadarAlert alert;
    private final LatLng position;

    public AlertMarker(RadarAlert pos) {
        this.alert = pos;
        position = new LatLng(pos.latitude, pos.longitude);
    }

    @Override
    public boolean hasInfoWindow() {
        return true;
    }

    /**
     * Shared by every alert marker and by subclasses that don't override getInfoWindowAdapter; its
     * views are inflated on first use and refilled on each call, so the same View object is
     * returned every time.
     */
    private static final RadarMarker.InfoWindowAdapter calloutAdapter = new InfoWindowAdapter() {

        private View calloutView;
        private TextView typeLabel;
        private ReliabilityBarView reliabilityBar;
        private TextView addressLabel;
        private TextView textLabel;

        // Returning null lets the map draw its default frame around the view that getInfoContents
        // returns.
        @Override
        public View getInfoWindow(Marker marker) { return null; }

        @Override
        public View getInfoContents(Marker marker) {
            Object data = MarkerManager.getData(marker);
            // A marker tagged with anything other than a RadarAlert gets no custom contents.
            if (!(data instanceof RadarAlert)) {
                return null;
            }

            if (calloutView == null) {
                final Context ctx = RadarApp.getThemedContext();
                calloutView = LayoutInflater.from(ctx).inflate(R.layout.alert_callout, null, false);
                typeLabel = (TextView) calloutView.findViewById(R.id.calloutTypeLabel);
                reliabilityBar = (ReliabilityBarView) calloutView.findViewById(R.id.calloutReliabilityBarView);
                addressLabel = (TextView) calloutView.findViewById(R.id.calloutAddressLabel);
                textLabel = (TextView)calloutView.findViewById(R.id.calloutTextLabel);
            }

            RadarAlert radarAlert = (RadarAlert) data;
            // A slot of 0 is shown as level 1; any other value is used unchanged for both the
            // colour and the bar.
            int slot = (radarAlert.slot != 0) ? radarAlert.slot : 1;
            int color = ThemeUtils.getReliabilityColor(slot);
            typeLabel.setText(radarAlert.getAlertName());
            // The reused background drawable gets its filter replaced on every call, so the tint
            // always matches the alert now shown rather than a previous one.
            typeLabel.getBackground().getCurrent().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            reliabilityBar.setReliabilityLevel(slot);
            addressLabel.setText(radarAlert.label);
            // Alerts of type 11 show their message instead of the display text.
            textLabel.setText(radarAlert.type != 11 ? radarAlert.getDisplayText() : radarAlert.getMessage());

            return calloutView;
        }
    };

    @Override
    public RadarMarker.InfoWindowAdapter getInfoWindowAdapter() {
        return calloutAdapter;
    }

    @Override
    public RadarAlert getData() {
        return alert;
    }

    @Override
    public String getTitle() {
        return alert.getDisplayText();
    }

    @Override
    public String getSnippet() {
        return alert.label;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return AlertIcons.createMarkerIcon('i', alert);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public float[] getAnchor() {
        // The centre anchor puts the middle of the icon on the alert's coordinates;
        // CompactAlertMarker overrides this.
        return RadarMarker.ANCHOR_CENTER;
    }
}
