package app.legal.consent;

import android.content.Context;
import android.util.TypedValue;

import app.legal.R;

/**
 * The theme of the legal dialogs: the host theme's eulaDialogTheme, or the library's own.
 */
public class ThemeProvider {
    private ThemeProvider() {
    }

    public static int getTheme(Context context) {
        TypedValue attrValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.eulaDialogTheme, attrValue, true))
            return R.style.ITLegal_Eula_Dialog;
        return attrValue.resourceId;
    }
}
