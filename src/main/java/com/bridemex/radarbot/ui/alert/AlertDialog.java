/*
 * Builds a themed dialog from an AlertParams record and routes every dialog shown through show()
 * into one process-wide queue, so only one of them is on screen at a time. Construction inflates
 * the layout and finds its views, then AlertParams.apply pushes the stored values back through the
 * setters. Those setters both record into the params and update whichever views the layout
 * contains. The platform show, cancel and dismiss listeners are the internal wrappers installed at
 * construction; the public listener setters only record user listeners in params, and the wrappers
 * call them inside runDispatched. When the queue's current dialog is dismissed, its dismiss
 * wrapper pops the next queued dialog and shows it.
 */
package com.bridemex.radarbot.ui.alert;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.skin.SkinUtils;
import com.bridemex.radarbot.ui.ThemedAlertDialog;

import java.util.LinkedList;

public class AlertDialog extends ThemedAlertDialog {

    /**
     * Serializes runDispatched so that the save, set and restore of dispatching by one callback
     * does not interleave with another.
     */
    private static final Object runLock = new Object();
    /**
     * Guards pendingDialogs and showingDialog; the dismiss wrapper reaches it through
     * getQueueLock.
     */
    private static final Object queueLock = new Object();
    /**
     * Dialogs waiting to be shown, in arrival order, except that those queued while a callback
     * runs are put at the head.
     */
    private static LinkedList<AlertDialog> pendingDialogs = new LinkedList<>();
    /**
     * The dialog the queue treats as on screen; null means the next show() displays at once.
     * Dialogs opened with showDialog() or Builder.create() never become this.
     */
    private static AlertDialog showingDialog;
    /**
     * True while a user callback runs through runDispatched; show() reads it to choose between the
     * head and the tail of the queue.
     */
    private static boolean dispatching = false;

    /**
     * Used as given, not copied, so it may be shared with the Builder and with other dialogs built
     * from it; the wrappers read user listeners from it when each event fires.
     */
    private final AlertParams params;
    private View contentView;
    /**
     * Indexed through toButtonIndex: 0 positive, 1 negative, 2 neutral. An entry stays null when
     * the layout has no view with that id.
     */
    private Button[] buttons = new Button[3];
    private TextView titleView;
    private TextView messageView;
    private TextView footerView;
    private ImageView iconView;
    private ImageView imageView;
    private FrameLayout contentFrame;
    private LinearLayout buttonLayout;
    /**
     * Cached configuration orientation, re-read on every layout change of the content view.
     */
    private int orientation;
    private View closeButton;

    /**
     * Reads params.showListener when the event fires, so a later setOnShowListener call still
     * takes effect.
     */
    private final OnShowListener showListener = new OnShowListener() {
        @Override
        public void onShow(final DialogInterface dialog) {
            if (params.showListener != null) {
                runDispatched(new Runnable() {
                    @Override
                    public void run() {
                        params.showListener.onShow(dialog);
                    }
                });
            }
        }
    };

    private final OnCancelListener cancelListener = new OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            if (params.cancelListener != null) {
                runDispatched(new Runnable() {
                    @Override
                    public void run() {
                        params.cancelListener.onCancel(dialog);
                    }
                });
            }
        }
    };

    private final OnDismissListener dismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {

            // The user listener runs before the queue advances. A dialog shown from inside it
            // finds showingDialog still equal to this one and dispatching true, so it goes to the
            // head of the queue and is displayed next. Example: A is showing and B is queued; A's
            // dismiss listener shows C, the queue becomes [C, B], and poll returns C.
            runDispatched(new Runnable() {
                @Override
                public void run() {
                    if (params.dismissListener != null) {
                        params.dismissListener.onDismiss(dialog);
                    }
                }
            });

            // Show the next queued dialog once the current one goes away
            synchronized (getQueueLock()) {
                // Only the queue's current dialog advances the queue; dialogs opened with create()
                // or showDialog() dismiss without touching it.
                if (AlertDialog.this == showingDialog) {
                    // poll returns null when nothing waits, which leaves no current dialog, so the
                    // next show() displays immediately.
                    showingDialog = pendingDialogs.poll();

                    if (showingDialog != null) {
                        showingDialog.showDialog();
                    }
                }
            }
        }
    };

    /**
     * Fills a single AlertParams. Each paired setter (text versus resource, resource versus
     * drawable) clears its counterpart, so the last choice is the one apply sees. show(), build()
     * and create() all hand this same params object to the new dialog, so dialogs from one builder
     * share it, and setters called on any of them change what later dialogs get.
     */
    public static class Builder {
        private final AlertParams params;

        public Builder(Context context) {
            params = new AlertParams(context);
        }

        public Builder setTitleText(String text) {

            params.titleRes = 0;
            params.titleText = text;
            return this;
        }

        public Builder setTitleResource(int res) {
            params.titleRes = res;
            params.titleText = null;
            return this;
        }

        public Builder setIconResource(int res) {
            params.iconRes = res;
            params.iconDrawable = null;
            return this;
        }

        public Builder setFooterText(String text) {
            params.footerRes = 0;
            params.footerText = text;
            return this;
        }

        public Builder setFooterResource(int res) {
            params.footerRes = res;
            params.footerText = null;
            return this;
        }

        public Builder setImageResource(int res) {
            params.imageRes = res;
            params.imageDrawable = null;
            return this;
        }

        public Builder setMessageText(String text) {
            params.messageRes = 0;
            params.messageText = text;
            return this;
        }

        public Builder setMessageResource(int res) {
            params.messageRes = res;
            params.messageText = null;
            return this;
        }

        public Builder setCustomView(View view) {
            params.customViewRes = 0;
            params.customView = view;
            return this;
        }

        /**
         * The single-int overloads set only the button's text colour, not its text or listener.
         */
        public Builder setPositiveButton(int color) {
            return setButtonTextColor(DialogInterface.BUTTON_POSITIVE, color);
        }

        public Builder setNeutralButton(int color) {
            return setButtonTextColor(DialogInterface.BUTTON_NEUTRAL, color);
        }

        public Builder setNegativeButton(int res, OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_NEGATIVE, res, listener);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        }

        public Builder setPositiveButton(int res, OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_POSITIVE, res, listener);
        }

        public Builder setNeutralButton(int res, OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_NEUTRAL, res, listener);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            return setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        }

        public Builder setPositiveButtonIcon(int resource, int side) {
            return setButtonIcon(DialogInterface.BUTTON_POSITIVE, resource, side);
        }

        public Builder setNeutralButtonIcon(int resource, int side) {
            return setButtonIcon(DialogInterface.BUTTON_NEUTRAL, resource, side);
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setCloseButtonMode(int closeMode) {
            params.closeButtonMode = closeMode;
            return this;
        }

        public Builder setButtonLayout(int mode) {
            params.buttonLayoutMode = mode;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            params.cancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            params.dismissListener = listener;
            return this;
        }

        public Builder setHideImageInLandscape(boolean hide) {
            params.hideImageInLandscape = hide;
            return this;
        }

        public Builder setOnShowListener(OnShowListener listener) {
            params.showListener = listener;
            return this;
        }

        /**
         * show() goes through the queue, create() shows immediately outside the queue, and
         * build() only constructs.
         */
        public AlertDialog show() {
            AlertDialog dialog = new AlertDialog(params);
            dialog.show();
            return dialog;
        }

        public AlertDialog build() {
            return new AlertDialog(params);
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(params);
            // Since it never becomes showingDialog, its dismissal also leaves the queue untouched.
            dialog.showDialog();
            return dialog;
        }

        /**
         * Package-private. Unlike the dialog's own setButton, it always stores the listener.
         */
        Builder setButton(int side, CharSequence text, OnClickListener listener) {
            int index = toButtonIndex(side);
            params.buttons[index].textRes = 0;
            params.buttons[index].text = text;
            params.buttons[index].listener = listener;
            return this;
        }

        public Builder setButton(int side, int res, OnClickListener listener) {
            int index = toButtonIndex(side);
            params.buttons[index].textRes = res;
            params.buttons[index].text = null;
            params.buttons[index].listener = listener;
            return this;
        }

        public Builder setButtonTextColor(int side, int color) {
            int index = toButtonIndex(side);
            params.buttons[index].textColor = color;
            return this;
        }

        /**
         * sideIcon is later used as an index into a left, top, right, bottom array; it is not
         * checked here, so a value outside 0..3 throws only when apply runs.
         */
        public Builder setButtonIcon(int side, int resource, int sideIcon) {
            int index = toButtonIndex(side);
            params.buttons[index].iconRes = resource;
            params.buttons[index].iconDrawable = null;
            params.buttons[index].iconSide = sideIcon;
            return this;
        }
    }

    /**
     * Starts from default params with only the layout chosen. Ids missing from that layout leave
     * their fields null, and the setters then skip those views.
     */
    public AlertDialog(Context context, int theLayoutRes) {
        super(context);
        params = new AlertParams(context);
        params.layoutRes = theLayoutRes;
        attachListeners();
    }

    public AlertDialog(AlertParams params) {
        super(params.context);
        this.params = params;
        attachListeners();
    }

    /**
     * Returns null when the layout has no such button. A side other than the three DialogInterface
     * button constants gives an index outside 0..2 and throws.
     */
    public Button getButton(int side) {
        return buttons[toButtonIndex(side)];
    }

    /**
     * The text is always recorded in params, but the listener, the view's text, visibility and
     * layout are updated only when the layout has this button. Empty text hides the button unless
     * it has an icon, and that can change the close button in AUTO mode and the button
     * orientation.
     */
    public void setButton(int side, CharSequence text, OnClickListener listener) {
        int index = toButtonIndex(side);
        params.buttons[index].textRes = 0;
        params.buttons[index].text = text;
        if (buttons[index] != null) {
            buttons[index].setText(text);
            params.buttons[index].listener = listener;
            updateButtonVisibility(buttons[index]);
            refreshLayout();
        }
    }

    public void setButton(int side, int res, OnClickListener listener) {
        int index = toButtonIndex(side);
        params.buttons[index].textRes = res;
        params.buttons[index].text = null;
        if (buttons[index] != null) {
            buttons[index].setText(res);
            params.buttons[index].listener = listener;
            updateButtonVisibility(buttons[index]);
            refreshLayout();
        }
    }

    /**
     * The colour is kept in params and applied to the live button through SkinUtils.
     */
    public void setButtonTextColor(int side, int color) {
        int index = toButtonIndex(side);
        params.buttons[index].textColor = color;
        if (buttons[index] != null) {
            SkinUtils.tintView(buttons[index], color);
        }
    }

    public void setButtonIcon(int side, int res, int sideIcon) {
        int index = toButtonIndex(side);
        params.buttons[index].iconRes = res;
        params.buttons[index].iconDrawable = null;
        params.buttons[index].iconSide = sideIcon;

        if (buttons[index] != null){
            // Example: res R with sideIcon 2 gives {0, 0, R, 0}, putting R to the right of the
            // text and clearing the other three sides.
            int[] resources = toCompoundArray(res,sideIcon);
            buttons[index].setCompoundDrawablesWithIntrinsicBounds(resources[0], resources[1], resources[2], resources[3]);
        }
    }

    public void setButtonIcon(int side, Drawable icon, int sideIcon) {
        int index = toButtonIndex(side);
        params.buttons[index].iconRes = 0;
        params.buttons[index].iconDrawable = icon;
        params.buttons[index].iconSide = sideIcon;

        if (buttons[index] != null) {
            Drawable[] drawables = toDrawableArray(icon, sideIcon);
            buttons[index].setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when sideIcon is outside 0..3.
     */
    private static int[] toCompoundArray(int res, int sideIcon) {
        int[] resources = new int[]{0,0,0,0};
        resources[sideIcon] = res;
        return resources;
    }

    public void setButtonLayout(int mode) {
        params.buttonLayoutMode = mode;
        updateButtonOrientation();
    }

    /**
     * The wrappers go through super so that the overridden setters, which only write params, are
     * bypassed. initViews must come after, because params.apply calls those overridden setters.
     */
    private void attachListeners() {

        super.setOnShowListener(showListener);
        super.setOnCancelListener(cancelListener);
        super.setOnDismissListener(dismissListener);

        initViews();
    }

    // Maps BUTTON_POSITIVE/NEGATIVE/NEUTRAL (-1, -2, -3) to array indexes (0, 1, 2)
    static int toButtonIndex(int side) {
        return -side - 1;
    }

    /**
     * Inverse of toButtonIndex using the same formula, since -x - 1 undoes itself: index 1 gives
     * -2, BUTTON_NEGATIVE.
     */
    static int toButtonSlot(int index) {
        return -index - 1;
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Inflates the layout, finds optional views, wires clicks, applies params, then computes
     * visibility and layout. Every view lookup may return null with a custom layout, and each
     * later step checks for that.
     */
    private void initViews() {

        int layoutRes = params.layoutRes;
        // A layoutRes of 0 means unset and selects the default alert layout.
        if (layoutRes == 0) {
            layoutRes = R.layout.dialog_alert;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        contentView = inflater.inflate(layoutRes, null);

        closeButton = contentView.findViewById(R.id.dialog_close_button);
        titleView = contentView.findViewById(R.id.dialog_title);
        messageView = contentView.findViewById(R.id.dialog_message);
        footerView = contentView.findViewById(R.id.dialog_footer);
        iconView = contentView.findViewById(R.id.dialog_icon);
        imageView = contentView.findViewById(R.id.dialog_image);
        contentFrame = contentView.findViewById(R.id.dialog_frame_content);
        buttonLayout = contentView.findViewById(R.id.dialog_layout_buttons);
        buttons[0] = contentView.findViewById(R.id.dialog_positive_button);
        buttons[1] = contentView.findViewById(R.id.dialog_negative_button);
        buttons[2] = contentView.findViewById(R.id.dialog_neutral_button);

        // Passes which 0 to the close listener, then cancel() fires the cancel wrapper and
        // dismisses the dialog.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchClick(params.closeListener, 0);
                    cancel();
                }
            });
        }

        if (buttons[0] != null) {
            buttons[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Listeners are read from params at click time, so later setButton calls
                    // change what runs without rewiring the view.
                    dispatchClick(params.buttons[0].listener, BUTTON_POSITIVE);
                    dismiss();
                }
            });
        }

        if (buttons[1] != null) {
            buttons[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The negative button uses cancel(), so the cancel listener runs too; the
                    // positive and neutral buttons only dismiss.
                    dispatchClick(params.buttons[1].listener, BUTTON_NEGATIVE);
                    cancel();
                }
            });
        }

        if (buttons[2] != null) {
            buttons[2].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchClick(params.buttons[2].listener, BUTTON_NEUTRAL);
                    dismiss();
                }
            });
        }

        orientation = params.context.getResources().getConfiguration().orientation;

        // Runs the setters before setContentView; each one updates only the views found above.
        params.apply(this);

        // This visibility pass also covers fields that apply left alone, hiding any view whose
        // text or drawable is still empty.
        setContentView(contentView);
        updateTextVisibility(titleView);
        updateTextVisibility(messageView);
        updateTextVisibility(footerView);
        updateIconVisibility(iconView);
        updateImageVisibility();
        for (Button button : buttons) {
            updateButtonVisibility(button);
        }
        refreshLayout();
        // The post defers the visibility and orientation changes until after the current layout
        // pass, so they lead to a new layout instead of altering views in the middle of one.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                orientation = params.context.getResources().getConfiguration().orientation;
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateImageVisibility();
                        updateButtonOrientation();
                    }
                });
            }
        });
    }

    private boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void refreshLayout() {
        updateCloseButton();
        updateButtonOrientation();
    }

    /**
     * Landscape always lays buttons out horizontally. In portrait, AUTO goes vertical only when
     * all three buttons are visible (two visible stays horizontal), HORIZONTAL stays horizontal,
     * and any other mode goes vertical.
     */
    private void updateButtonOrientation() {

        if (buttonLayout == null) {
            return;
        }

        int buttonOrientation = LinearLayout.HORIZONTAL;
        if (!isLandscape()) {

            if (params.buttonLayoutMode == AlertParams.BUTTON_LAYOUT_AUTO) {
                int activeButtons = 0;
                for (Button button : buttons) {
                    if (isViewVisible(button)) {
                        activeButtons++;
                    }
                }
                buttonOrientation = activeButtons >= 3 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
            } else if (params.buttonLayoutMode != AlertParams.BUTTON_LAYOUT_HORIZONTAL) {
                buttonOrientation = LinearLayout.VERTICAL;
            }
        }
        buttonLayout.setOrientation(buttonOrientation);
    }

    /**
     * AUTO shows the close button only when params.cancelable is set and no negative button is
     * visible, so it stands in for a missing negative button. HIDDEN and unknown modes hide it.
     */
    private void updateCloseButton() {

        if (closeButton != null) {
            boolean visibility = false;
            switch (params.closeButtonMode) {
                case AlertParams.CLOSE_MODE_AUTO:
                    visibility = params.cancelable && !isViewVisible(getButton(BUTTON_NEGATIVE));
                    break;
                case AlertParams.CLOSE_MODE_ALWAYS:
                    visibility = true;
                    break;
            }
            closeButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null or empty text gives GONE.
     */
    private void updateTextVisibility(TextView textView) {
        if (textView != null) {
            textView.setVisibility(TextUtils.isEmpty(textView.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateIconVisibility(ImageView icon) {
        if (icon != null) {
            icon.setVisibility(icon.getDrawable() == null ? View.GONE : View.VISIBLE);
        }
    }

    private void updateImageVisibility() {
        if (imageView != null) {
            boolean isEmpty = imageView.getDrawable() == null;
            boolean isHiddenLandscape = params.hideImageInLandscape && isLandscape();
            imageView.setVisibility(isEmpty || isHiddenLandscape ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A button counts as empty only when it has no text and all four compound drawables are null.
     */
    private void updateButtonVisibility(Button button) {

        if (button == null) {
            return;
        }

        boolean isEmpty = TextUtils.isEmpty(button.getText());
        if (isEmpty) {
            Drawable[] drawables = button.getCompoundDrawables();
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    isEmpty = false;
                    break;
                }
            }
        }

        button.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Items fill the neutral, negative and positive buttons, in that order, and the listener
     * receives the item index 0 to 2 instead of a button constant. A null or empty array changes
     * nothing; more than three throws before any button changes.
     */
    public void setItems(CharSequence[] items, final OnClickListener itemsListener) {

        if (items != null) {

            if (items.length > 3) {
                throw new IllegalArgumentException("Too many items");
            }

            if (items.length >= 1) {
                setNeutralButton(items[0], new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (itemsListener != null) {
                            itemsListener.onClick(dialog, 0);
                        }
                    }
                });
            }

            if (items.length >= 2) {
                setNegativeButton(items[1], new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (itemsListener != null) {
                            itemsListener.onClick(dialog, 1);
                        }
                    }
                });
            }

            if (items.length >= 3) {
                setPositiveButton(items[2], new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (itemsListener != null) {
                            itemsListener.onClick(dialog, 2);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only recorded; the wrapper installed in attachListeners calls it when the event fires, so it
     * is never handed to the platform dialog.
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        params.cancelListener = listener;
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        params.dismissListener = listener;
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        params.showListener = listener;
    }

    public void setCloseButtonMode(int mode) {
        params.closeButtonMode = mode;
        updateCloseButton();
    }

    public void setCloseListener(OnClickListener listener) {
        params.closeListener = listener;
    }

    /**
     * Replaces whatever the content frame held before.
     */
    public void setCustomView(View view) {
        params.customViewRes = 0;
        params.customView = view;
        if (contentFrame != null) {
            contentFrame.removeAllViews();
            contentFrame.addView(view);
        }
    }

    /**
     * Inflates straight into the frame, attaching the result as its child.
     */
    public void setCustomView(int customViewRes) {
        params.customViewRes = customViewRes;
        params.customView = null;
        if (contentFrame != null) {
            contentFrame.removeAllViews();
            LayoutInflater.from(params.context).inflate(customViewRes, contentFrame);
        }
    }

    public void setIcon(Drawable icon) {
        params.iconRes = 0;
        params.iconDrawable = icon;
        if (iconView != null) {
            iconView.setImageDrawable(icon);
            updateIconVisibility(iconView);
        }
    }

    /**
     * A resource of 0 clears the drawable, which hides the icon view.
     */
    public void setIconResource(int res) {
        params.iconRes = res;
        params.iconDrawable = null;
        if (iconView != null) {
            if (res != 0) {
                iconView.setImageResource(res);
            } else {
                iconView.setImageDrawable(null);
            }

            updateIconVisibility(iconView);
        }
    }

    public void setImage(Drawable drawable) {
        params.imageRes = 0;
        params.imageDrawable = drawable;
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
            updateImageVisibility();
        }
    }

    public void setImageResource(int res) {
        params.imageRes = res;
        params.imageDrawable = null;
        if (imageView != null) {

            if (res != 0) {
                imageView.setImageResource(res);
            } else {
                imageView.setImageDrawable(null);
            }

            updateImageVisibility();
        }
    }

    public void setMessageText(String message) {
        params.messageRes = 0;
        params.messageText = message;
        if (messageView != null) {
            messageView.setText(message);
            updateTextVisibility(messageView);
        }
    }

    public void setMessageResource(int res) {
        params.messageRes = res;
        params.messageText = null;
        if (messageView != null) {
            if (res != 0) {
                messageView.setText(res);
            } else {
                messageView.setText(null);
            }
            updateTextVisibility(messageView);
        }
    }

    public void setFooterText(String footer) {
        params.footerRes = 0;
        params.footerText = footer;
        if (footerView != null) {
            footerView.setText(footer);
            updateTextVisibility(footerView);
        }
    }

    public void setFooterResource(int res) {
        params.footerRes = res;
        params.footerText = null;
        if (footerView != null) {
            if (res != 0) {
                footerView.setText(res);
            } else {
                footerView.setText(null);
            }
            updateTextVisibility(footerView);
        }
    }

    /**
     * Only recorded; visibility is recomputed on the next layout change or image change.
     */
    public void setHideImageInLandscape(boolean hide) {
        params.hideImageInLandscape = hide;
    }

    public void setTitleText(String message) {
        params.titleRes = 0;
        params.titleText = message;
        if (titleView != null) {
            titleView.setText(message);
            updateTextVisibility(titleView);
        }
    }

    /**
     * Renders into titleView instead of the platform dialog title.
     */
    @Override
    public void setTitle(int res) {
        params.titleRes = res;
        params.titleText = null;
        if (titleView != null) {
            if (res != 0) {
                titleView.setText(res);
            } else {
                titleView.setText(null);
            }
            updateTextVisibility(titleView);
        }
    }

    @Override
    public void show() {

        // Clearing destroyed state first stops a dialog left behind by a destroyed screen from
        // blocking the queue. If this dialog is already the current one, it is shown again instead
        // of queued.
        synchronized (queueLock) {

            clearDestroyedQueue();

            if (showingDialog == null || showingDialog == this) {
                showingDialog = this;
                showDialog();
            } else {
                // Dialogs shown from inside a listener callback go to the front of the queue
                if (dispatching) {
                    pendingDialogs.addFirst(this);
                } else {
                    pendingDialogs.addLast(this);
                }
            }
        }
    }

    /**
     * Gives the dismiss wrapper access to the private queue lock.
     */
    static Object getQueueLock() {
        return queueLock;
    }

    /**
     * Bypasses the queue entirely. Any exception from super.show() is swallowed, so the caller
     * cannot tell that nothing appeared, and showingDialog may still point at this dialog.
     */
    public void showDialog() {
        try {
            super.show();
        } catch (Exception e) {
            // Failures to show are ignored.
        }
    }

    /**
     * Only the current dialog's context is checked. The ContextWrapper chain is unwrapped until a
     * LifecycleOwner turns up; if its lifecycle is DESTROYED, the current dialog, every pending
     * dialog and the dispatching flag are all reset.
     */
    private static void clearDestroyedQueue() {

        if (showingDialog == null) {
            return;
        }

        Context context = showingDialog.getContext();
        while (!(context instanceof LifecycleOwner) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        if (context instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) context).getLifecycle();
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                showingDialog = null;
                dispatching = false;
                pendingDialogs.clear();
            }
        } else {
            // Without a LifecycleOwner the queue is left as it is and only an error is logged.
            Log.e("ALERT", "Dialog without lifecycle!");
        }
    }

    /**
     * The which value is passed unchanged to the listener.
     */
    private void dispatchClick(final OnClickListener listener, final int which) {
        if (listener != null) {
            runDispatched(new Runnable() {
                @Override
                public void run() {
                    listener.onClick(AlertDialog.this, which);
                }
            });
        }
    }

    /**
     * Restoring the previous value keeps dispatching true until the outermost of nested dispatches
     * returns.
     */
    private void runDispatched(Runnable runnable) {
        if (runnable != null) {
            synchronized (runLock) {
                boolean previousDispatching = dispatching;
                dispatching = true;
                runnable.run();
                dispatching = previousDispatching;
            }
        }
    }

    /**
     * A missing view counts as hidden.
     */
    private boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Same left, top, right, bottom placement as toCompoundArray, for drawables.
     */
    private static Drawable[] toDrawableArray(Drawable res, int sideIcon) {
        Drawable[] resources = new Drawable[]{null,null,null,null};
        resources[sideIcon] = res;
        return resources;
    }

}
