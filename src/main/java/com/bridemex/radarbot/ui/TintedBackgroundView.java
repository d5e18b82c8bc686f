/*
 * A View whose background tint can be set from the tintColor XML attribute or at runtime.
 * setBackgroundTint stores the color and passes it, with the tint_layer id, to
 * SkinUtils.tintLayer. All four constructors run initAttributes after the View constructor.
 */
package com.bridemex.radarbot.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.skin.SkinUtils;

public class TintedBackgroundView extends View {
    private int backgroundTint;

    private void initAttributes(Context context, AttributeSet attrs) {
        // White is the stored default. tintLayer runs only when tintColor is present or
        // setBackgroundTint is called later, so this default by itself is never applied to the
        // background.
        backgroundTint = Color.WHITE;

        if (attrs != null) {
            // The TypedArray must be recycled after reading.
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TintedBackgroundView);
            if (attributes != null) {
                if (attributes.hasValue(R.styleable.TintedBackgroundView_tintColor)) {
                    setBackgroundTint(attributes.getColor(R.styleable.TintedBackgroundView_tintColor, Color.WHITE));
                }
                attributes.recycle();
            }
        }
    }

    public void setBackgroundTint(int backgroundTint) {
        this.backgroundTint = backgroundTint;
        SkinUtils.tintLayer(this, R.id.tint_layer, this.backgroundTint);
    }

    public TintedBackgroundView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public TintedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public TintedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * The four-argument View constructor exists only from API 21, hence the annotation.
     */
    @TargetApi(21)
    public TintedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }
}
