package com.renroren.legal.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Dialog helpers of the legal screens
 */
public class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Shows the dialog unless the activity it belongs to is finishing.
     */
    public static void show(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity && ((Activity) context).isFinishing())
            return;
        dialog.show();
    }
}
