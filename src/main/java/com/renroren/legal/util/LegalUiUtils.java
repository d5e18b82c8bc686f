package com.renroren.legal.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * Texts and layout direction of the legal screens, in the app's current language.
 */
public class LegalUiUtils {
    private static LegalUiUtils instance;
    private final Context context;

    private LegalUiUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LegalUiUtils getInstance(Context context) {
        if (instance == null)
            instance = new LegalUiUtils(context);
        return instance;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    /**
     * Lays the view out in the direction of the current language (right to left for Arabic, Hebrew, ...).
     */
    public void apply(View view) {
        view.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(
                context.getResources().getConfiguration().getLocales().get(0)));
    }
}
