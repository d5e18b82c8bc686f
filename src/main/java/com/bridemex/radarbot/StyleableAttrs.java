package com.bridemex.radarbot;

/**
 * The attribute sets of the app's custom views.
 */
public class StyleableAttrs {
    public static final int[] AlertTypeButton = R.styleable.AlertTypeButton;
    public static final int[] ClipImageView = R.styleable.ClipImageView;
    public static final int[] Skinnable = R.styleable.Skinnable;
    public static final int[] TintedBackgroundView = R.styleable.TintedBackgroundView;
}
