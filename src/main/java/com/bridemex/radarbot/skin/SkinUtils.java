/*
 * Static helpers that apply one skin color to views, drawables and view trees, several of them by
 * tinting in MULTIPLY mode so the color darkens the artwork instead of replacing it. tintView
 * either sets a background tint list or puts back a tinted copy of the background made by
 * tintDrawable. tintGroup walks a whole tree and sends each child to text coloring, tintButton or
 * itself.
 */
package com.bridemex.radarbot.skin;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.TintAwareDrawable;
import androidx.core.view.TintableBackgroundView;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.bridemex.radarbot.R;

public class SkinUtils
{
	/**
	 * The single empty state set matches every view state, so the one color given to
	 * createColorStateList applies whether pressed, focused or disabled.
	 */
	private static final int[][] stateSets = new int[][]
	{
			new int[0],   // default
	};

	public static ColorStateList createColorStateList( int color ) {
		return new ColorStateList( stateSets, new int[] { color } ); }

	public static void tintView( View view, int color ) {
		if( view != null ){
			// Views that implement TintableBackgroundView take the tint list directly. Other views
			// get their background replaced, because tintDrawable may return a wrapper rather than
			// the original drawable.
			if( view instanceof TintableBackgroundView ) {
				ViewCompat.setBackgroundTintList( view, createColorStateList( color ) );
			}else {
				Drawable drawable = view.getBackground( );
				view.setBackground( tintDrawable( drawable, color ) );
			}
		}
	}

	/**
	 * Returns the drawable that took the tint: a wrapper where the platform needs one, which the
	 * caller puts in place of the original.
	 */
	public static Drawable tintDrawable( Drawable drawable, int color )
	{
		if (drawable == null)
			return null;
		// Wrapping happens before Lollipop or for drawables that cannot tint themselves, so the
		// DrawableCompat calls take effect. A TintAwareDrawable on Lollipop or later is tinted in
		// place and returned as is.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !( drawable instanceof TintAwareDrawable ) ) {
			drawable = DrawableCompat.wrap( drawable );
		}
		DrawableCompat.setTintMode( drawable, PorterDuff.Mode.MULTIPLY );
		DrawableCompat.setTint( drawable, color );
		return drawable;
	}

	public static void tintLayer( View view, int layerId, int color ) {
		Drawable drawable = view.getBackground( );
		if( drawable instanceof LayerDrawable ) {
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			Drawable layer = layerDrawable.findDrawableByLayerId( layerId );
			// The possibly wrapped drawable is stored back under the same id; when the id is
			// missing or the background is not a LayerDrawable, nothing changes.
			if( layer != null )
				layerDrawable.setDrawableByLayerId( layerId, tintDrawable( layer, color ) );
		}
	}

	public static void tintImageView(ImageView v, int color) {
		ImageViewCompat.setImageTintMode( v, PorterDuff.Mode.MULTIPLY );
		ImageViewCompat.setImageTintList( v, createColorStateList( color ) );
	}

	public static void tintGroup( ViewGroup parent, int color )
	{
		Drawable drawable = parent.getBackground( );
		if (drawable instanceof LayerDrawable)
		{
			LayerDrawable layerDrawable = (LayerDrawable) drawable;
			// Only the layer with id skin_layer is colored, through a color filter on the existing
			// drawable, so the layer itself is not replaced.
			Drawable layer = layerDrawable.findDrawableByLayerId(R.id.skin_layer);
			if (layer != null)
				layer.setColorFilter( color, PorterDuff.Mode.MULTIPLY );
		}
		// Nested groups are handled at every depth. Each non-group child gets at most one
		// treatment: a TextView gets its text color, an ImageButton goes to tintButton, and any
		// other view is left alone.
		for( int i = parent.getChildCount()-1; i >= 0; i-- ){
			View child = parent.getChildAt( i );
			if( child instanceof ViewGroup ){
				tintGroup( (ViewGroup)child, color );
			} else if( child instanceof TextView ) {
				TextView tv = (TextView)child;
				tv.setTextColor( color );
			} else if (child instanceof ImageButton) {
				tintButton( (ImageButton) child, color);
			}
		}
	}

	public static void tintButton(ImageButton button, int color)
	{
		// The button needs a background drawable. The background and the image both get the same
		// MULTIPLY filter.
		button.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		button.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}
}
