// Stand-in for the ColorPreferenceCompat library's com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat:
// an androidx Preference holding a colour (persisted as an int), shown as a swatch in the widget
// frame. No colour-choice dialog: the value is set through setValue.
package com.kizitonwose.colorpreferencecompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class ColorPreferenceCompat extends Preference {
    private int value;

    /**
     * Only the base Preference attributes are read here; the library's own attributes, such as the
     * colour choices and swatch shape, are ignored by this stub, so the swatch is always a 32 dp
     * circle.
     */
    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreferenceCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        if (callChangeListener(value)) {
            this.value = value;
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        value = getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : 0);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View frame = holder.findViewById(android.R.id.widget_frame);
        if (frame instanceof ViewGroup) {
            ViewGroup widgetFrame = (ViewGroup) frame;
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getContext().getResources().getDisplayMetrics());
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(value);
            swatch.setStroke(Math.max(1, size / 16), 0x40000000);
            View view = new View(getContext());
            view.setBackground(swatch);
            widgetFrame.removeAllViews();
            widgetFrame.addView(view, new ViewGroup.LayoutParams(size, size));
            widgetFrame.setVisibility(View.VISIBLE);
        }
    }
}
