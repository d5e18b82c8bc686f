/*
 * Plain Dialog that always uses the AppTheme_Dialog_Alert style.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.Context;

import com.bridemex.radarbot.R;

public class ThemedAlertDialog extends Dialog {
    public ThemedAlertDialog(Context context) {
        super(context, R.style.AppTheme_Dialog_Alert);
    }
}
