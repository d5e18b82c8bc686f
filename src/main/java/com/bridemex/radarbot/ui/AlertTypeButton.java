/*
 * Shows one alert type as a tinted icon frame with an image, plus a check mark that follows its
 * own selected flag. Every constructor inflates the layout, then any XML attributes set the type
 * and selection through the same public setters callers use, so an XML value and a later setter
 * call take the same path.
 */
package com.bridemex.radarbot.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ThemeUtils;

public class AlertTypeButton extends FrameLayout {

    private TintedBackgroundView    iconFrame;
    private AppCompatImageView      iconImage;
    private View                    checkView;
    private boolean                 selected;
    private int                     alertType;


    public AlertTypeButton(Context context) {
        super(context);
        init(context, null);
    }

    public AlertTypeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AlertTypeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public AlertTypeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating must come before the lookups below, and setAlertType needs iconFrame and
        // iconImage, so the attribute block can only run after them.
        LayoutInflater.from(context).inflate(R.layout.alert_type_button, this);

        iconFrame = findViewById(R.id.icon_frame);
        iconImage = findViewById(R.id.icon_image);
        checkView = findViewById(R.id.check);

        if(attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AlertTypeButton);
            if(typedArray != null) {
                // Absent attributes give type 0 and not selected.
                setAlertType(typedArray.getInt(R.styleable.AlertTypeButton_alertType, 0));
                setSelected(typedArray.getBoolean(R.styleable.AlertTypeButton_alertSelected, false));
                typedArray.recycle();
            }
        }

    }

    public int getAlertType() {
        return alertType;
    }

    /**
     * Stores the type, then gets the frame tint and the icon resource for it from ThemeUtils. A
     * resource id of 0 means no icon, and the image is then cleared so an icon from an earlier
     * type does not stay visible.
     */
    public void setAlertType(int alertType) {
        this.alertType = alertType;
        iconFrame.setBackgroundTint( ThemeUtils.getIconTint(alertType) );

        int iconRes = ThemeUtils.getIconResource(getContext(), alertType);
        if(iconRes != 0) {
            iconImage.setImageResource(iconRes);
        }
        else {
            iconImage.setImageDrawable(null);
        }
    }

    /**
     * Keeps the state in this class's own field instead of calling super, so isSelected reports
     * this flag and the check view is shown or removed from layout along with it.
     */
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        checkView.setVisibility(selected ? VISIBLE : GONE);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

}
