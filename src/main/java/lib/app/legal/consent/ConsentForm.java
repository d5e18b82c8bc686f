/*
 * show opens a dialog that cannot be cancelled, with one button for each choice. Every button
 * leads to answer, which stores the choice in ConsentManager and then runs the callback through
 * finish. The two ad choices set the consent status and clear the pro requirement. The ad-free
 * choice leaves the status as it was and sets the pro requirement.
 */
package lib.app.legal.consent;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentStatus;

import app.legal.R;

/**
 * Asks the user for personalised ads, non-personalised ads or no ads (the Pro version); the
 * callback runs after the answer.
 */
public class ConsentForm {
    private final Activity activity;
    /**
     * May be null, in which case finish does nothing.
     */
    private Runnable callback;

    public ConsentForm(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Package-private, so only code in this package can show the form.
     */
    void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.consent_privacy_dialog_title)
                .setMessage(R.string.consent_privacy_text)
                .setPositiveButton(R.string.consent_privacy_custom_ads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(ConsentStatus.PERSONALIZED);
                    }
                })
                .setNegativeButton(R.string.consent_form_non_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(ConsentStatus.NON_PERSONALIZED);
                    }
                })
                .setNeutralButton(R.string.consent_form_ad_free, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The consent stays unknown: without the purchase the form is asked again.
                        answer(null);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void answer(ConsentStatus status) {
        ConsentManager manager = ConsentManager.getInstance(activity);
        if (status != null)
            manager.setConsentStatus(status);
        // Example: NON_PERSONALIZED gives false, and the ad-free choice (null) gives true.
        manager.setProRequired(status == null);
        // Runs after both values are stored, so the callback sees the new state.
        finish();
    }

    void finish() {
        // Runs the callback on every call if one is set, and does nothing if none is.
        if (callback != null)
            callback.run();
    }
}
