/*
 * Builds a Toast whose view is a plain TextView made here, so callers can give it a background
 * drawable with setBackgroundResource. The two make factories differ only in taking text or a
 * string resource, and show displays the toast.
 */
package lib.common.ui;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast with its own text view, so its background can be changed
 */
public class ToastMessage {
    private final Toast toast;
    private final TextView textView;

    private ToastMessage(Context context, CharSequence text, int duration) {
        // Padding is 16 dp turned into pixels, with half of it top and bottom. At density 2.0 that
        // is 32 px at the sides and 16 px above and below.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        textView = new TextView(context);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        textView.setText(text);
        toast = new Toast(context);
        toast.setView(textView);
        toast.setDuration(duration);
    }

    public static ToastMessage make(Context context, CharSequence text, int duration) {
        return new ToastMessage(context, text, duration);
    }

    public static ToastMessage make(Context context, int resId, int duration) {
        return new ToastMessage(context, context.getText(resId), duration);
    }

    public void setBackgroundResource(int resId) {
        textView.setBackgroundResource(resId);
    }

    public void show() {
        toast.show();
    }
}
