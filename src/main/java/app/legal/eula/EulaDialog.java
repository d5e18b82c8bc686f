/*
 * Shows a non-cancelable end-user agreement dialog that displays an HTML body in a WebView and
 * records the user's choice through EulaPrefs. The nested builder collects the context, body and
 * dismiss callback. The private constructor builds the whole dialog at once, so show always acts
 * on a finished dialog. Accepting stores acceptance and dismisses, which runs the callback.
 * Declining stores rejection, clears the callback so a later dismissal runs nothing, and finishes
 * the activity's task affinity.
 */
package app.legal.eula;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.legal.R;

import com.renroren.legal.util.DialogUtils;
import com.renroren.legal.util.LegalUiUtils;

public class EulaDialog {
    /**
     * buildHtml fills this format. The two %06X take the text and link colours as six hex RGB
     * digits, and %s takes the body as is, so any markup in the body renders.
     */
    private static String htmlTemplate = "<html><head><meta http-equiv='Content-type' content='text/html;charset=UTF-8'>"
            + "<style type='text/css'>"
            + "body { -webkit-user-select:none; -webkit-text-size-adjust:none; margin:0; color:#%06X; font-family:'Arial'; }"
            + "a { color:#%06X }"
            + "</style></head><body>%s</body></html>";

    private Context context;
    private AlertDialog dialog;
    private Runnable dismissListener;
    private WebView webView;
    private String body;

    /**
     * The context must be an Activity here, or the cast throws ClassCastException.
     */
    private void decline() {
        EulaPrefs.getInstance(context).reject();

        dismissListener = null;
        ActivityCompat.finishAffinity((Activity)context);
    }

    /**
     * Uses the style named by the context theme's eulaDialogTheme attribute when the theme defines
     * one, else the library's default dialog style.
     */
    private int getDialogTheme() {
        TypedValue attrValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.eulaDialogTheme, attrValue, true))
            return R.style.ITLegal_Eula_Dialog;

        return attrValue.resourceId;
    }

    private EulaDialog(EulaDialogBuilder builder) {
        this.context = builder.context;
        this.body = builder.body;
        this.dismissListener = builder.dismissListener;
        buildDialog();
    }

    /**
     * With resolveRefs true, the attribute is followed through references, so for a colour the
     * data field holds the ARGB int. defValue is returned when the theme lacks the attribute.
     */
    private static int resolveColorAttr(Resources.Theme theme, int attr, int defValue) {
        TypedValue attrValue = new TypedValue();
        if (theme.resolveAttribute(attr, attrValue, true))
            return attrValue.data;

        return defValue;
    }

    private void accept() {
        EulaPrefs.getInstance(context).accept();
        dialog.dismiss();
    }

    private void buildDialog() {
        int theme = getDialogTheme();
        Context themedContext = new ContextThemeWrapper(context, theme);

        View view = LayoutInflater.from(themedContext)
                .inflate(R.layout.dialog_eula, null);

        LegalUiUtils.getInstance(context).apply(view);

        webView = view.findViewById(R.id.it_eula_webview);
        // A transparent WebView lets the themed dialog background show through behind the text.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The asset base URL lets relative links or images in the body resolve against the app's
        // assets folder.
        webView.loadDataWithBaseURL("file:///android_asset/",
                buildHtml(body, themedContext.getTheme()),
                "text/html", "utf-8", null);

        view.findViewById(R.id.itlegal_eula_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        view.findViewById(R.id.itlegal_eula_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decline();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext, theme);
        builder.setView(view);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dismissListener != null)
                    dismissListener.run();
            }
        });
        // Back presses and outside taps don't close the dialog, so only the accept or decline
        // buttons end it.
        builder.setCancelable(false);

        dialog = builder.create();
    }

    private String buildHtml(String body, Resources.Theme theme) {
        Resources res = context.getResources();
        int textColor = res.getColor(R.color.consent_dialog_text_color);
        int linkColor = res.getColor(R.color.consent_dialog_link_color);

        // Theme attributes override the colour resources read above, which serve only as
        // fallbacks.
        textColor = resolveColorAttr(theme, R.attr.consentDialogTextColor, textColor);
        linkColor = resolveColorAttr(theme, R.attr.consentDialogLinkColor, linkColor);

        // The masks drop the alpha byte before formatting. For example, 0xFF336699 & 0xFFFFFF
        // gives 0x336699, which formats as "336699" after the # in the template.
        return String.format(htmlTemplate, (textColor & 0xFFFFFF), (linkColor & 0xFFFFFF), body);
    }

    /**
     * Any exception from DialogUtils.show is swallowed, so a failed show is silent and the dismiss
     * callback never runs.
     */
    public void show() {
        try {
            DialogUtils.show(dialog);
        }
        catch (Exception ignored) { }
    }



    public static class EulaDialogBuilder {
        private Context context;
        private String body;
        private Runnable dismissListener;

        public EulaDialogBuilder(Context context) {
            this.context = context;
        }

        public EulaDialogBuilder setDismissListener(Runnable dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public EulaDialogBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public EulaDialog build() {
            return new EulaDialog(this);
        }
    }
}
