package com.bridemex.radarbot;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renroren.itstore.StoreClient;

public class GoProActivity extends BaseActivity {

    private static final String TAG = "GoProActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pro_version);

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
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(RadarApp.getAppContext());
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.a("click_buy_pro", null);
                }
                startProPurchase();
            }
        });

        // GIFT: Ocultamos los iconos si tiene alguno de los regalos
        if (GiftChecker.hasGift(this, "gift_bt_auto_connect"))      findViewById(R.id.btAutoConnectLayout).setVisibility(View.GONE);
        if (GiftChecker.hasGift(this, "gift_background_alerts"))    findViewById(R.id.backgroundAlertsLayout).setVisibility(View.GONE);
        if (GiftChecker.hasGift(this, "gift_night_themes"))         findViewById(R.id.nightThemesLayout).setVisibility(View.GONE);
        if (GiftChecker.hasGift(this, "gift_free_updates"))         findViewById(R.id.freeUpdatesLayout).setVisibility(View.GONE);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (firebaseAnalytics != null) {
            firebaseAnalytics.a("showGoProActivity", null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        restorePurchases();
    }

    private void startProPurchase() {
        StoreClient.purchase(this, getString(R.string.sku_pro_upgrade), new StoreClient.PurchaseListener() {
            @Override
            public void onResult(StoreClient storeClient, int code) {
                switch (code) {
                    case 0:
                    case 7:
                        ProStatus.setPro(true);
                        new AlertDialog.Builder(GoProActivity.this)
                                .a(R.string.congratulation)
                                .b(R.string.message_buy_full)
                                .a(R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) { finish(); }
                                })
                                .c();
                        break;
                }
            }
        });
    }

    private void restorePurchases() {
        StoreClient.restore(new StoreClient.PurchaseListener() {
            @Override
            public void onResult(StoreClient storeClient, int code) {
                if (code != 0) {
                    return;
                }

                if (storeClient.isPurchased(getString(R.string.sku_pro_upgrade))) {
                    ProStatus.setPro(true);
                }
            }
        });
    }
}
