/*
 * Builds a privacy policy dialog with a description, a link to the policy URL, an accept button
 * and an optional personalized-ads checkbox bound to ConsentManager. The builder collects the
 * settings, and the constructor fills in default text and builds the dialog immediately. Whether
 * the policy was already accepted, read from PrivacyPrefs, decides both whether the accept button
 * appears and whether the dialog can be cancelled. Toggling the checkbox writes the consent status
 * and logs a matching analytics event to Firebase and AppsFlyer.
 */
package app.legal.privacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.legal.R;
import lib.app.legal.consent.ConsentManager;
import app.legal.consent.ThemeProvider;

import com.appsflyer.AppsFlyerLib;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renroren.legal.util.DialogUtils;
import com.renroren.legal.util.LegalUiUtils;

public class PrivacyDialog {
    private AlertDialog dialog;
    private Context context;
    private String privacyUrl;
    private Runnable dismissListener;
    private boolean skipConsent;
    private Button acceptButton;
    private TextView descriptionView;
    private ViewGroup configView;
    private CheckBox customAdsCheck;
    private String privacyText;

    /**
     * Stores acceptance before dismissing, so the dismiss callback already sees the policy as
     * accepted.
     */
    private View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PrivacyPrefs.getInstance(context).setAccepted(true);
            dialog.dismiss();
        }
    };

    /**
     * Opens privacyUrl, as given to the builder, with an ACTION_VIEW intent.
     */
    private View.OnClickListener linkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(privacyUrl));

            context.startActivity(viewIntent);
        }
    };

    private PrivacyDialog(PrivacyDialogBuilder builder) {
        this.context = builder.context;
        this.privacyText = builder.privacyText;
        // When the builder got no text, the library's consent_privacy_text string is used.
        if (this.privacyText == null)
            this.privacyText = LegalUiUtils.getInstance(context).getString(R.string.consent_privacy_text);

        this.privacyUrl = builder.privacyUrl;
        this.skipConsent = builder.skipConsent;
        this.dismissListener = builder.dismissListener;
        buildDialog();
    }

    private void buildDialog() {
        // Read once at build time, so this dialog's button visibility and cancelability don't
        // follow later changes.
        boolean accepted = PrivacyPrefs.getInstance(context).isAccepted();
        int theme = ThemeProvider.getTheme(context);
        Context themedContext = new ContextThemeWrapper(context, theme);

        View view = LayoutInflater.from(themedContext)
                .inflate(R.layout.dialog_privacy, null);

        descriptionView = view.findViewById(R.id.privacy_description);
        view.findViewById(R.id.privacy_link).setOnClickListener(linkClickListener);
        acceptButton = view.findViewById(R.id.privacy_button_accept);
        acceptButton.setOnClickListener(acceptClickListener);
        customAdsCheck = view.findViewById(R.id.privacy_check_custom_ads);


        descriptionView.setText(privacyText);
        // Users who already accepted see no accept button and close the dialog by cancelling,
        // which the cancelable setting below allows for them.
        acceptButton.setVisibility(accepted ? View.GONE : View.VISIBLE);

        // The consent section shows only when it isn't skipped and a consent status is known. For
        // example, skipConsent false with status PERSONALIZED shows it, while status UNKNOWN hides
        // it whatever skipConsent is.
        boolean showConfig = !skipConsent &&
                ConsentManager.getInstance(context).getStatus() != ConsentStatus.UNKNOWN;
        configView = view.findViewById(R.id.consent_privacy_config);
        configView.setVisibility(showConfig ? View.VISIBLE : View.GONE);

        // The initial state is set before the listener is attached, so it neither rewrites the
        // consent status nor logs an event.
        customAdsCheck.setChecked(ConsentManager.getInstance(context).getStatus() == ConsentStatus.PERSONALIZED);
        customAdsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConsentManager.getInstance(context).setConsentStatus(isChecked ? ConsentStatus.PERSONALIZED
                        : ConsentStatus.NON_PERSONALIZED);
                // Checked logs "privacy_set_consent_ap" after setting PERSONALIZED. Unchecked logs
                // "privacy_set_consent_anp" after setting NON_PERSONALIZED.
                trackEvent(isChecked ? "privacy_set_consent_ap" : "privacy_set_consent_anp");
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext, theme);
        builder.setTitle(R.string.consent_privacy_dialog_title);
        builder.setView(view);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dismissListener != null)
                    dismissListener.run();
            }
        });
        // First-time users can't cancel, so they must press accept to close the dialog.
        builder.setCancelable(accepted);

        dialog = builder.create();
    }

    public void show() {
        try {
            DialogUtils.show(dialog);
        }
        catch (Exception ignored) { }
    }

    /**
     * A null event is ignored. Otherwise the same event name goes to both analytics libraries with
     * no parameters.
     */
    @SuppressLint("MissingPermission")
    private void trackEvent(String event) {
        if (event == null)
            return;

        FirebaseAnalytics.getInstance(context).logEvent(event, null);
        AppsFlyerLib.getInstance().trackEvent(context, event, null);
    }

    public static class PrivacyDialogBuilder {
        private Context context;
        private String privacyUrl;
        private Runnable dismissListener;
        private boolean skipConsent;
        private String privacyText;

        public PrivacyDialogBuilder(Context context) {
            this.context = context;
        }

        public PrivacyDialogBuilder setUrl(String privacyUrl) {
            this.privacyUrl = privacyUrl;
            return this;
        }

        public PrivacyDialogBuilder setSkipConsent(boolean skipConsent) {
            this.skipConsent = skipConsent;
            return this;
        }

        public PrivacyDialogBuilder setDismissListener(Runnable dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public PrivacyDialogBuilder setPrivacyText(String privacyText) {
            this.privacyText = privacyText;
            return this;
        }

        public PrivacyDialog build() {
            return new PrivacyDialog(this);
        }
    }
}
