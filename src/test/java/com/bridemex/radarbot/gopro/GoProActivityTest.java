package com.bridemex.radarbot.gopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.SettingsFragment;
import com.bridemex.radarbot.ThemeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoProActivityTest {
    @After
    public void forgetPurchases() {
        // The billing stand-in's purchases are JVM-wide: the next test's device owns nothing.
        ((List<?>) ReflectionHelpers.getStaticField(BillingClient.class, "owned")).clear();
    }

    @Test
    public void opensFromTheSettingsTab() {
        Application app = RuntimeEnvironment.getApplication();
        GPSTracker tracker = Robolectric.buildService(GPSTracker.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPSTracker.class), tracker.onBind(new Intent()));
        AppSettings.setMapCountry("es");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) { } // what the main screen started by itself

        SettingsFragment settings = SettingsFragment.instance;
        settings.onPreferenceTreeClick(settings.findPreference("key_fullversion"));
        Intent goPro = shadowOf(main).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), goPro.getComponent().getClassName());
    }

    @Test
    public void staysUnpaidUntilTheStoreRecordsThePurchase() {
        final int[] upgrades = new int[1];
        GoProActivity activity = Robolectric.buildActivity(GoProActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { upgrades[0]++; }
        }, new IntentFilter("ProUpgradeMessage"));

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
        Dialog congratulation = ShadowDialog.getLatestDialog();
        assertTrue(congratulation.isShowing());
        assertEquals(activity.getString(R.string.message_buy_full),
                ((android.widget.TextView) congratulation.findViewById(android.R.id.message)).getText().toString());
    }
}
