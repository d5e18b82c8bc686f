package lib.app.legal.consent;

import android.content.Context;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * The user's consent to ads: asks it with a ConsentForm where it is needed and unknown.
 */
public class ConsentManager {
    private static ConsentManager instance;
    private final ConsentInformation information;
    private boolean proRequired;

    private ConsentManager(Context context) {
        information = ConsentInformation.getInstance(context);
    }

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null)
            instance = new ConsentManager(context);
        return instance;
    }

    public ConsentStatus getStatus() {
        return information.getConsentStatus();
    }

    public void setConsentStatus(ConsentStatus status) {
        information.setConsentStatus(status);
    }

    /**
     * True when the user's last answer to the form was to go without ads (the Pro version).
     */
    public boolean isProRequired() {
        return proRequired;
    }

    void setProRequired(boolean proRequired) {
        this.proRequired = proRequired;
    }

    /**
     * Shows the form if the consent is unknown and needed; otherwise runs the form's callback at once.
     */
    public void requestConsent(final ConsentForm form) {
        information.requestConsentInfoUpdate(new String[0], new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus status) {
                if (status == ConsentStatus.UNKNOWN && information.isRequestLocationInEeaOrUnknown()) {
                    form.show();
                } else {
                    proRequired = false;
                    form.finish();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                proRequired = false;
                form.finish();
            }
        });
    }
}
