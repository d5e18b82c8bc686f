/*
 * Lists radar alerts from RadarDatabase under two tabs, valid points of interest or alert points,
 * with swipe-to-refresh that asks GPSTracker to fetch nearby alerts. The fetch result comes back
 * as a local broadcast, which updates the load status and re-reads both lists. Selecting a tab
 * restyles the buttons and does the same re-read. Lifecycle order matters: onCreate allocates the
 * arrays, onViewCreated builds the adapter and restores the tab, and onResume registers the
 * receiver and refreshes. Tapping an alert hands it to RadarFragment.instance to show on the
 * radar.
 */
package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renroren.util.ColorUtils;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.data.RadarDatabase;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.ui.TintedBackgroundView;

import common.web.api.ApiError;

import java.util.Collections;
import java.util.List;

public class AlertsFragment extends ProAwareFragment implements AdapterView.OnItemClickListener {

    /**
     * Built in onViewCreated; refreshAlerts dereferences it, so every refresh must come after the
     * view exists, as the onViewCreated, onResume and receiver call sites do.
     */
    private AlertsAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Index into both arrays, 0 or 1; saved in onSaveInstanceState and read back in onViewCreated,
     * defaulting to 0.
     */
    private int selectedTab;
    /**
     * onViewCreated writes into tabButtons directly, so onCreate must have allocated both
     * arrays first.
     */
    private List<RadarAlert> alertsPerTab[]; // 0 = Todas las alertas, 1 = Mis alertas
    /**
     * True when the error is null or its code is 4. True selects the ordinary empty text; false
     * selects error_getting_alerts.
     */
    private boolean loadSucceeded;
    /**
     * Each button's tag holds its own index, so the shared click code can map a tap back to its
     * tab.
     */
    private Button[] tabButtons;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The result arrives through alertsUpdatedReceiver, which stops the spinner; without
            // a tracker nothing arrives, so the spinner is stopped here.
            if (GPSTracker.instance != null) GPSTracker.instance.fetchNearbyAlerts();
            else refreshLayout.setRefreshing(false);
        }
    };

    private BroadcastReceiver alertsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no extra the error is null, which counts as success.
            ApiError error = intent.getParcelableExtra("error");
            loadSucceeded = error == null || error.code == 4;
            refreshAlerts();
            // The receiver is registered in onResume and removed in onPause, so refreshLayout is set by then.
            refreshLayout.setRefreshing(false);
        }
    };

    /**
     * One alert row: inflates user_alert_cell into itself and keeps its child views, so bind can
     * refill a recycled row without looking them up again.
     */
    private class AlertCellView extends FrameLayout {
        private ImageView frameImage;
        private TextView distanceLabel;
        private TextView timeLabel;
        private TextView typeLabel;
        private ImageView userIcon;
        private TintedBackgroundView iconBackground;
        private ImageView alertIcon;
        private TextView addressLabel;
        private TextView textLabel;

        public AlertCellView(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.user_alert_cell, this, true);

            frameImage = findViewById(R.id.frame_top);
            distanceLabel = findViewById(R.id.alertDistanceLabel);
            timeLabel = findViewById(R.id.alertTimeLabel);
            typeLabel = findViewById(R.id.typeTextLabel);
            userIcon = findViewById(R.id.userIcon);
            iconBackground = findViewById(R.id.alertIconBackground);
            alertIcon = findViewById(R.id.alertIconView);
            addressLabel = findViewById(R.id.alertAddressLabel);
            textLabel = findViewById(R.id.alertTextLabel);
        }

        public void bind(RadarAlert alert){
            // Frame colour follows the reliability of alert.slot, with brightness scaled by 0.75
            // before tinting.
            int slotColor = ThemeUtils.getReliabilityColor(alert.slot);
            SkinUtils.tintView(frameImage, ColorUtils.scaleBrightness(slotColor, 0.75f));

            iconBackground.setBackgroundTint(ThemeUtils.getIconTint(alert.nameIndex));
            alertIcon.setImageResource(ThemeUtils.getIconResource(getContext(), alert.nameIndex));
            typeLabel.setText(alert.getDisplayText());
            userIcon.setVisibility(RadarDatabase.getInstance().isFinalAlert(alert) ? View.VISIBLE : View.GONE);
            addressLabel.setText(alert.label);
            timeLabel.setText(ThemeUtils.formatTime(alert));
            textLabel.setText(alert.customMessage);
            // TextUtils.isEmpty is true for null or empty text, and GONE also removes the label's
            // space from the row.
            textLabel.setVisibility(TextUtils.isEmpty(alert.customMessage) ? GONE : VISIBLE);
            distanceLabel.setText(ThemeUtils.formatDistance(alert));
        }
    }

    /**
     * Its initializers call getContext() and getString(...), so it is built in onViewCreated once the view
     * exists.
     */
    private class AlertsAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater.from(getContext());
        /**
         * Starts empty, so before setAlerts is called the list shows one message row.
         */
        private List<RadarAlert> alerts = Collections.emptyList();
        private String emptyMessage = getString(R.string.no_alerts_message);

        public void setAlerts(List<RadarAlert> newAlerts){
            // Null becomes an empty list so the isEmpty checks below never see null.
            alerts = newAlerts != null ? newAlerts : Collections.<RadarAlert>emptyList();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: no alerts gives 1 row for the message, three alerts give 3 rows.
            return alerts.isEmpty() ? 1 : alerts.size();
        }

        @Override
        public Object getItem(int position) {
            // The message row has no item; onItemClick relies on this null to ignore taps on it.
            return alerts.isEmpty() ? null : alerts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is the message row and type 1 an alert row, so ListView passes back recycled
            // views of the matching type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position has the same type, since the list holds either the message alone or
            // only alerts.
            return alerts.isEmpty() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result;
            // Message row: reuses or inflates no_user_alerts_cell and writes the current empty
            // message into it.
            if (getItemViewType(position) == 0){
                if (convertView == null){
                    convertView = inflater.inflate(R.layout.no_user_alerts_cell, parent, false);
                }
                TextView emptyMessageLabel = convertView.findViewById(R.id.text);
                emptyMessageLabel.setText(emptyMessage);
                result = convertView;
            } else {
                if (convertView == null){
                    convertView = new AlertCellView(getContext());
                }

                // If a recycled view is not an AlertCellView the cast fails; the exception is
                // logged and a fresh cell is built and bound instead.
                try {
                    AlertCellView alertCellView = (AlertCellView) convertView;
                    alertCellView.bind(alerts.get(position));
                    result = alertCellView;
                } catch (ClassCastException ex){
                    CrashLog.logException(ex);
                    AlertCellView alertCellView = new AlertCellView(getContext());
                    alertCellView.bind(alerts.get(position));
                    convertView = alertCellView;
                    result = convertView;
                }
            }
            return result;
        }

        /**
         * Does not notify the list itself; refreshAlerts calls setAlerts next, whose
         * notifyDataSetChanged redraws the row with this text.
         */
        public void setEmptyMessage(String message){
            emptyMessage = message;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must hold tabButtonAll, tabButtonMyAlerts, swipeLayout and list, which
        // onViewCreated looks up and uses directly.
        return inflater.inflate(R.layout.user_alerts, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated so a recreated fragment reopens on the same tab.
        outState.putInt("selectedTab", selectedTab);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bundle.EMPTY lets getInt fall back to tab 0 on a fresh start.
        if (savedInstanceState == null) savedInstanceState = Bundle.EMPTY;

        selectedTab = savedInstanceState.getInt("selectedTab", 0);

        tabButtons[0] = view.findViewById(R.id.tabButtonAll);
        tabButtons[1] = view.findViewById(R.id.tabButtonMyAlerts);
        for(int index = 0; index < tabButtons.length; index++){
            tabButtons[index].setTag(index);
            tabButtons[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag was set to the loop index, so the first button yields 0 and the
                    // second 1.
                    int tabIndex = (Integer)v.getTag();
                    selectTab(tabIndex);
                }
            });
        }

        refreshLayout = view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(refreshListener);

        listView = view.findViewById(R.id.list);
        listView.setAdapter(adapter = new AlertsAdapter());
        listView.setOnItemClickListener(this);

        // Initial status comes from the tracker's last alert error; with no tracker it counts as
        // success, so the normal empty text shows.
        ApiError error = GPSTracker.instance != null ? GPSTracker.instance.getAlertsError() : null;
        loadSucceeded = isSuccessResult(error);
        // Styles the buttons and loads the list; the adapter must already be set above, since
        // refreshAlerts uses it.
        selectTab(selectedTab);
    }

    /**
     * The selected tab is tinted with the header colour, the other black.
     */
    private void styleTabButton(Button button, boolean selected){
        if (selected){
            SkinUtils.tintView(button, getResources().getColor(R.color.header));
        } else {
            SkinUtils.tintView(button, Color.BLACK);
        }
    }

    /**
     * Same rule the broadcast receiver applies inline, so the first load and later updates choose
     * the empty text alike.
     */
    private boolean isSuccessResult(ApiError error){
        if (error == null || error.code == 4){
            return true;
        }
        return false;
    }

    private void refreshAlerts(){
        // Both lists are re-read on every call, though only the selected tab's list reaches the
        // adapter.
        alertsPerTab[0] = RadarDatabase.getInstance().getValidPois();
        alertsPerTab[1] = RadarDatabase.getInstance().getAlertPois();

        // Example: loadSucceeded true on tab 1 gives no_published_alerts_mesage; loadSucceeded false
        // gives error_getting_alerts on either tab.
        String message = loadSucceeded ? getString( selectedTab == 0 ? R.string.no_alerts_message : R.string.no_published_alerts_mesage) : getString(R.string.error_getting_alerts);
        // Set before setAlerts so the redraw that setAlerts triggers already uses the new text.
        adapter.setEmptyMessage(message);
        adapter.setAlerts(alertsPerTab[selectedTab]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two slots for the two tabs; selectedTab must stay 0 or 1 to index these arrays.
        tabButtons = new Button[2];
        // Raw List array, since Java cannot create an array of a generic type.
        alertsPerTab = new List[2];
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no update broadcast reaches the fragment
        // while it is paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(alertsUpdatedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(alertsUpdatedReceiver, new IntentFilter("GPSUserAlertsUpdatedMessage"));
        // Reloads on resume because updates sent while paused were not received.
        refreshAlerts();
    }

    private void selectTab(int index){
        // Stored first, because refreshAlerts reads selectedTab to pick the list and the empty
        // text.
        selectedTab = index;
        for(int i = 0; i < tabButtons.length; i++){
            styleTabButton(tabButtons[i], i == index);
        }
        refreshAlerts();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Null for the message row, so only real alerts go further.
        RadarAlert alert = (RadarAlert)adapter.getItem(position);
        if (alert != null) {
            // With no radar fragment instance the tap does nothing.
            RadarFragment fragment = RadarFragment.instance;
            if (fragment != null){
                fragment.showRadar(alert);
            }
        }
    }
}
