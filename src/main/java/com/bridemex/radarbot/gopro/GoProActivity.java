/*
 * Screen that offers the Pro upgrade. One button opens the full-version URL, and the other logs a
 * click event and starts an in-app purchase of the Pro SKU through ThemeUtils. On creation it
 * hides the benefit rows for gifts the user already has and logs that the screen was shown. On
 * every resume it queries the Pro purchase again. A purchase result of 0 or 7 shows a
 * congratulation dialog, and dismissing that dialog closes the screen.
 */
package com.bridemex.radarbot.gopro;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bridemex.radarbot.AppFeatures;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ThemeUtils;

import common.kit.billing.BillingStore;

public class GoProActivity extends BaseActivity
{

    private static final String TAG = "GoProActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pro_version);

        // ACTION_VIEW with the URL read from resources lets the system choose the app that opens
        // the link; the Pro purchase flow is not involved here.
        findViewById(R.id.downloadProButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.url_full_version)));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.updateToProButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check guards only the logging, so startProPurchase runs whether or not
                // analytics is available.
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(RadarApp.getAppContext());
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("click_buy_pro", null);
                }
                startProPurchase();
            }
        });

        // GIFT: Ocultamos los iconos si tiene alguno de los regalos
        if (AppFeatures.isFeatureEnabled(this, "gift_bt_auto_connect"))      findViewById(R.id.btAutoConnectLayout).setVisibility(View.GONE);
        // Each gift flag hides only its own row and the flags are checked independently, so any
        // mix of rows, up to all four, can end up hidden.
        if (AppFeatures.isFeatureEnabled(this, "gift_background_alerts"))    findViewById(R.id.backgroundAlertsLayout).setVisibility(View.GONE);
        if (AppFeatures.isFeatureEnabled(this, "gift_night_themes"))         findViewById(R.id.nightThemesLayout).setVisibility(View.GONE);
        if (AppFeatures.isFeatureEnabled(this, "gift_free_updates"))         findViewById(R.id.freeUpdatesLayout).setVisibility(View.GONE);

        // This event is logged once per onCreate, so an activity that the system recreates, for
        // example on rotation, logs it again.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("showGoProActivity", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only on creation, so coming back to this screen queries
        // the Pro purchase each time; the null callback means this screen does not react to the
        // answer.
        restorePurchases();
    }

    private void startProPurchase() {
        // The SKU comes from string resources, and TAG is passed along with it; the callback
        // receives the store and an int result code.
        ThemeUtils.launchPurchase(this, getString(R.string.sku_pro_upgrade), TAG, new BillingStore.ResultCallback() {
            @Override
            public void onResult(BillingStore store, int code) {
                switch (code) {
                    // Codes 0 and 7 fall through to the same dialog; every other code is ignored
                    // and the screen stays open.
                    case 0:
                    case 7:
                        new AlertDialog.Builder(GoProActivity.this)
                                .setTitle(R.string.congratulation)
                                .setMessage(R.string.message_buy_full)
                                .setPositiveButton(R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    // finish is tied to dismissal rather than to the OK button, so
                                    // closing the dialog with back or by tapping outside also
                                    // closes the screen.
                                    @Override
                                    public void onDismiss(DialogInterface dialog) { finish(); }
                                })
                                .show();
                        break;
                }
            }
        });
    }

    private void restorePurchases() {
        // The purchase query records an owned Pro purchase itself.
        ThemeUtils.queryPurchase(getString(R.string.sku_pro_upgrade), null);
    }
}
