/*
 * Offers the user two ways to run a radar update: buy the PRO upgrade or watch a rewarded video.
 * Since the Runnable cannot go in a Bundle, it is kept in the Registry under an int key stored in
 * the arguments and taken back in onCreateDialog. The video path shows a wait dialog and loads the
 * ad. If the ad loads while the app is in the foreground, it is shown, and closing it after a
 * reward runs the update. If the video fails to load, an interstitial is tried, and its close or
 * its own load failure also runs the update. A local "ProUpgradeMessage" broadcast, registered in
 * onCreate and unregistered in onDestroy, runs the update after a purchase.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.renroren.util.Registry;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ThemeUtils;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.alert.AlertDialog;

public class RadarUpdateDialog extends DialogFragment {
    private final static String TAG = RadarUpdateDialog.class.getSimpleName();

    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    private Runnable updateAction;
    private WaitDialog waitDialog;

    /**
     * Indeterminate and not cancelable by the user, so it stays up until an ad callback dismisses
     * it.
     */
    private class WaitDialog extends ProgressDialog {
        public WaitDialog(Context ctx) {
            super(ctx);

            setIndeterminate(true);
            setMessageText(ctx.getString(R.string.wait));
            setCancelable(false);
        }
    }

    /**
     * Captured in onCreate and used by loadInterstitial, which runs from an ad callback instead of
     * a lifecycle method.
     */
    private Context context;

    /**
     * Reached only after the rewarded video fails to load. The wait dialog stays visible until the
     * interstitial listener dismisses it.
     */
    private void loadInterstitial() {
        Log.d(TAG, "Loading interstitial...");

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(ThemeUtils.getAdUnitId("DTpZt9afsjFQyLi3xyYLRDSO+1s5q4aKubaDC4+uAPmAHna2apy+jwqYpgT8gRN1umidvQ=="));
        interstitialAd.setAdListener(interstitialListener);
        interstitialAd.loadAd(ThemeUtils.newAdRequestBuilder().build());
    }

    private void loadRewardedVideo() {
        Log.d(TAG, "Loading rewarded video...");

        waitDialog = new WaitDialog(getContext());
        waitDialog.show();

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getContext());
        rewardedVideoAd.setRewardedVideoAdListener(rewardListener);
        rewardedVideoAd.loadAd(ThemeUtils.getAdUnitId("Dg9s/55FaHYXxrbvn7qXOUkvWp/9d1rE9/rP7943znRH8deIAR6oQ/3KwDrOck//3YoBGas="), ThemeUtils.newAdRequestBuilder().build());
    }

    /**
     * The action runs 100 ms later on a Handler bound to the calling thread's looper. Nothing
     * happens when no action was stored.
     */
    private void runUpdateAction() {
        if (updateAction != null) {
            new Handler().postDelayed(updateAction, 100);
        }
    }

    /**
     * The update runs whether the interstitial fails to load or is closed after being shown.
     * Exceptions from dismissing the wait dialog are ignored.
     */
    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(TAG, "Error loading interstitial");
            super.onAdFailedToLoad(errorCode);
            try {
                waitDialog.dismiss();
            }
            catch (Exception _e) {
            }
            runUpdateAction();
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "Interstitial loaded");
            super.onAdLoaded();
            try {
                waitDialog.dismiss();
            }
            catch (Exception _e) {
            }
            interstitialAd.show();
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, "Interstitial closed");
            super.onAdClosed();
            runUpdateAction();
        }
    };

    /**
     * rewarded is set by onRewarded and read on close, so closing the video before a reward does
     * not run the update.
     */
    RewardedVideoAdListener rewardListener = new RewardedVideoAdListener() {
        public boolean rewarded = false;

        @Override
        public void onRewardedVideoAdLoaded() {
            Log.d(TAG, "Rewarded video loaded");
            // While the app is in the background the loaded ad is not shown, and the wait dialog
            // stays open.
            if (!RadarApp.isInBackground()) {
                waitDialog.dismiss();
                rewardedVideoAd.show();
                AnalyticsEvents.logAdWatched(RadarApp.getAppContext(), rewardedVideoAd.getMediationAdapterClassName());
            }
        }

        @Override
        public void onRewarded(RewardItem reward) {
            this.rewarded = true;
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (this.rewarded) {
                Log.d(TAG, "Reward ok");
                runUpdateAction();
            }
            else {
                Log.d(TAG, "Rewarded video canceled");
            }
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Log.d(TAG, "Error loading rewarded video");
            // Falls back to an interstitial. The wait dialog is still showing at this point.
            loadInterstitial();
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }
    };

    // BroadcastReceiver para recibir información cuando el usuario actualiza a PRO
    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runUpdateAction();
        }
    };

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(proUpgradeReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The key is dropped from the arguments after the Runnable is taken, so a later call reads
        // getInt's default of 0 instead.
        updateAction = (Runnable) Registry.getDefault().take(args.getInt(ARG_UPDATE_ACTION));
        args.remove(ARG_UPDATE_ACTION);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setImageResource(R.drawable.i_actualizar_radares);
        builder.setHideImageInLandscape(true);
        builder.setTitleResource(R.string.update_options_alert_title_v2);
        builder.setMessageResource(R.string.update_options_alert_message_v2);

        // Starts the purchase from MainActivity.instance. A completed purchase comes back through
        // proUpgradeReceiver.
        builder.setNeutralButton(R.string.update_option_update_v2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ThemeUtils.launchPurchase(MainActivity.instance, getString(R.string.sku_pro_upgrade), "update_dialog", null);
            }
        });

        builder.setPositiveButton(R.string.update_option_video_v2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadRewardedVideo();
            }
        });
        builder.setPositiveButtonIcon(R.drawable.icon_watch_video, 2);

        builder.setFooterResource(R.string.reward_video_description);
        builder.setButtonLayout(2);
        return builder.build();
    }

    private static final String ARG_UPDATE_ACTION = "ARG_UPDATE_ACTION";

    /**
     * The Runnable goes into the Registry, and only the int key it returns is put in the
     * arguments.
     */
    private static RadarUpdateDialog newInstance(Runnable updateAction) {
        RadarUpdateDialog f = new RadarUpdateDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_UPDATE_ACTION, Registry.getDefault().store(updateAction));
        f.setArguments(args);
        return f;
    }

    /**
     * An IllegalStateException from show is swallowed, and then no dialog appears.
     */
    public static void present(Runnable updateAction) {
        try {
            RadarUpdateDialog f = newInstance(updateAction);
            f.show(BaseActivity.getCurrent().getSupportFragmentManager(), null);
        } catch (IllegalStateException _e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        context = getContext();

        // recibe notificación cuando compra PRO
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(proUpgradeReceiver, new IntentFilter("ProUpgradeMessage"));
    }

    BaseActivity activity;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The host activity must be a BaseActivity, or this cast throws.
        activity = (BaseActivity) getActivity();
    }
}
