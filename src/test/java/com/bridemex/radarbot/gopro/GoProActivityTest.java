package com.bridemex.radarbot.gopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.TwoStatePreference;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.TrackerHost;
import com.bridemex.radarbot.RadarFragment;
import com.bridemex.radarbot.SettingsFragment;
import com.bridemex.radarbot.ThemeUtils;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {
    /**
     * Runs after every test; without it a purchase recorded in one test would start the next one
     * in the paid edition.
     */
    @After
    public void forgetPurchases() {
        // The billing stand-in's purchases are JVM-wide: the next test's device owns nothing.
        ((List<?>) ReflectionHelpers.getStaticField(BillingClient.class, "owned")).clear();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss(); // e.g. the overlay permission prompt
    }

    /** The main screen on the given tab, with the GPS service bound as the host would. */
    private static ActivityController<MainActivity> openMain(int tab) {
        Application app = RuntimeEnvironment.getApplication();
        // Bound before setup, so a bind to GPSTracker from the main screen finds a binder.
        GPSTracker tracker = TrackerHost.bind().get();
        AppSettings.setMapCountry("es");
        // setup() takes the activity through create, start and resume and makes it visible; the
        // tab is then chosen and the looper idled so that tab's fragment is created.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) main.get().findViewById(R.id.view_pager)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // Draining the queue of started activities means each test's next getNextStartedActivity
        // returns only what its own click started.
        while (shadowOf(main.get()).getNextStartedActivity() != null) { } // what the main screen started by itself
        return main;
    }

    @Test
    public void opensFromTheSettingsTab() {
        // Tab 4 is the settings tab; SettingsFragment.instance is read after openMain, once the
        // fragment exists.
        MainActivity main = openMain(4).get();

        SettingsFragment settings = SettingsFragment.instance;
        // Calling onPreferenceTreeClick with the full-version preference stands in for a tap on
        // it.
        settings.onPreferenceTreeClick(settings.findPreference("key_fullversion"));
        Intent goPro = shadowOf(main).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
    }

    @Test
    public void opensFromTheRadarTab() {
        MainActivity main = openMain(0).get();

        // The pro button must be visible in the free edition before it is clicked.
        View proButton = RadarFragment.instance.getView().findViewById(R.id.proVersionBarButton);
        assertEquals(View.VISIBLE, proButton.getVisibility());
        proButton.performClick();
        Intent goPro = shadowOf(main).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
    }

    @Test
    public void staysUnpaidUntilTheStoreRecordsThePurchase() {
        // A one-element array lets the anonymous receiver count upgrade broadcasts in a variable
        // the test can read.
        final int[] upgrades = new int[1];
        ActivityController<MainActivity> main = openMain(4);
        ViewGroup banner = main.get().findViewById(R.id.bottomAdView);
        assertTrue(banner.getChildAt(0) instanceof AdView); // the free edition's banner (never filled)
        // The main screen is paused while Go Pro is in front but stays alive, so it can react to
        // the upgrade.
        main.pause();
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class).setup().get();
        // Listens for the local ProUpgradeMessage broadcast; each delivery adds one to upgrades.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { upgrades[0]++; }
        }, new IntentFilter("ProUpgradeMessage"));

        // With nothing recorded in the store, the click must leave the free edition, radar type 8
        // locked and no broadcast sent.
        activity.findViewById(R.id.updateToProButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ThemeUtils.isFreeVersion());
        assertTrue(ThemeUtils.isLockedRadar(8));
        assertEquals(0, upgrades[0]);

        BillingClient.recordTestPurchase(activity.getString(R.string.sku_pro_upgrade));
        activity.findViewById(R.id.updateToProButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ThemeUtils.isFreeVersion());
        assertFalse(ThemeUtils.isLockedRadar(8));
        assertEquals(1, upgrades[0]);
        assertEquals(0, banner.getChildCount()); // the main screen heard the upgrade behind Go Pro
        // The latest dialog is the congratulation, and its message must be the full-version
        // string.
        Dialog congratulation = ShadowDialog.getLatestDialog();
        assertTrue(congratulation.isShowing());
        assertEquals(activity.getString(R.string.message_buy_full),
                ((android.widget.TextView) congratulation.findViewById(android.R.id.message)).getText().toString());

        // Back on the main screen: no banner, and the overlay switch, locked before, changes and saves.
        congratulation.dismiss();
        // Finishing Go Pro and resuming the main screen mimics going back; idling runs what resume
        // posted before the checks.
        activity.finish();
        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The banner is still empty after resume, so resuming does not bring the ad back.
        assertEquals(0, banner.getChildCount());
        SettingsFragment settings = SettingsFragment.instance;
        // The overlay switch starts unchecked; a click checks it, and reloading the settings from
        // storage then gives showOverlay true, which shows the change was saved.
        TwoStatePreference overlay = (TwoStatePreference) settings.findPreference("key_show_overlay");
        assertFalse(overlay.isChecked());
        overlay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.isChecked());
        AppSettings.getInstance().loadSettings();
        assertTrue(AppSettings.getInstance().showOverlay);
    }
}
