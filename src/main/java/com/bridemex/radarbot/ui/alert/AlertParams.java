/*
 * Holds every setting for one AlertDialog: texts and resource ids, icon and image, custom view,
 * per-button settings, listeners and display modes. apply replays them onto a dialog, skipping
 * zero ids and null values as unset. When both members of a text/resource pair are set, the
 * resource is applied last and wins. A dialog built from this object writes its setter calls back
 * into the same object.
 */
package com.bridemex.radarbot.ui.alert;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

public class AlertParams {

    /**
     * AUTO shows the close button only when the dialog is cancelable and has no visible negative
     * button, HIDDEN never shows it, and ALWAYS always does.
     */
    public static final int CLOSE_MODE_AUTO = 0;
    public static final int CLOSE_MODE_HIDDEN = 1;
    public static final int CLOSE_MODE_ALWAYS = 2;

    /**
     * In portrait, any value other than these two gives vertical buttons.
     */
    public static final int BUTTON_LAYOUT_AUTO = 0;
    public static final int BUTTON_LAYOUT_HORIZONTAL = 1;

    /**
     * One entry per button: 0 positive, 1 negative, 2 neutral. iconSide selects left, top, right
     * or bottom (0 to 3), and a textColor of 0 means unset.
     */
    static class ButtonParams {
        int textRes;
        CharSequence text;
        int textColor;
        DialogInterface.OnClickListener listener;
        Drawable iconDrawable;
        int iconSide;
        int iconRes;
    }

    final Context context;

    int layoutRes;
    int titleRes;
    String titleText;
    int messageRes;
    String messageText;
    int iconRes;
    Drawable iconDrawable;
    int footerRes;
    String footerText;
    int imageRes;
    Drawable imageDrawable;
    int customViewRes;
    View customView;

    CharSequence[] items;
    DialogInterface.OnClickListener itemsListener;
    ButtonParams[] buttons;
    boolean cancelable;
    DialogInterface.OnClickListener closeListener;
    DialogInterface.OnShowListener showListener;
    DialogInterface.OnCancelListener cancelListener;
    DialogInterface.OnDismissListener dismissListener;
    int closeButtonMode;
    int buttonLayoutMode;
    boolean hideImageInLandscape;

    /**
     * Defaults: cancelable, close button hidden, automatic button layout, image kept in landscape.
     */
    public AlertParams(Context context) {
        this.context = context;
        buttons = new ButtonParams[3];
        for (int ix=0;ix<buttons.length;ix++) {
            buttons[ix] = new ButtonParams();
        }
        cancelable = true;
        closeButtonMode = CLOSE_MODE_HIDDEN;
        buttonLayoutMode = BUTTON_LAYOUT_AUTO;
        hideImageInLandscape = false;
    }

    void apply(AlertDialog dialog) {

        if (titleText != null) {
            dialog.setTitleText(titleText);
        }
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        if (messageText != null) {
            dialog.setMessageText(messageText);
        }
        if (messageRes != 0) {
            dialog.setMessageResource(messageRes);
        }

        if (footerText != null) {
            dialog.setFooterText(footerText);
        }
        if (footerRes != 0) {
            dialog.setFooterResource(footerRes);
        }
        if (iconDrawable != null) {
            dialog.setIcon(iconDrawable);
        }
        if (iconRes != 0) {
            dialog.setIconResource(iconRes);
        }
        if (imageDrawable != null) {
            dialog.setImage(imageDrawable);
        }
        if (imageRes != 0) {
            dialog.setImageResource(imageRes);
        }

        dialog.setHideImageInLandscape(hideImageInLandscape);

        if (customView != null) {
            dialog.setCustomView(customView);
        }
        if (customViewRes != 0) {
            dialog.setCustomView(customViewRes);
        }

        // Converts the array index to a DialogInterface button constant; for example, ix 2 gives
        // -3, BUTTON_NEUTRAL.
        for (int ix=0;ix<buttons.length;ix++) {

            ButtonParams button = buttons[ix];
            int dialogSlot = AlertDialog.toButtonSlot(ix);

            if (button.text != null) {
                dialog.setButton(dialogSlot, button.text, button.listener);
            }
            if (button.textRes != 0) {
                dialog.setButton(dialogSlot, button.textRes, button.listener);
            }
            if (button.textColor != 0) {
                dialog.setButtonTextColor(dialogSlot, button.textColor);
            }
            if (button.iconDrawable != null) {
                dialog.setButtonIcon(dialogSlot, button.iconDrawable, button.iconSide);
            }
            if (button.iconRes != 0) {
                dialog.setButtonIcon(dialogSlot, button.iconRes, button.iconSide);
            }
        }

        // Runs after the button loop, so item labels override button text for the same slots.
        if (items != null) {
            dialog.setItems(items, itemsListener);
        }
        if (closeListener != null) {
            dialog.setCloseListener(closeListener);
        }
        // AUTO (0) is skipped; updateCloseButton reads the mode from this object during initViews
        // anyway.
        if (closeButtonMode != 0){
            dialog.setCloseButtonMode(closeButtonMode);
        }
        if (buttonLayoutMode != 0) {
            dialog.setButtonLayout(buttonLayoutMode);
        }
        if (showListener != null) {
            dialog.setOnShowListener(showListener);
        }
        // Always applied, so the dialog takes this object's cancelable value, true by default.
        dialog.setCancelable(cancelable);
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
    }
}
