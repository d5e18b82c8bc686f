/*
 * Base for skin targets that hold their object only through a weak reference, so registering with
 * SkinManager does not keep the object alive. When the object is a View, attaching it registers
 * this target and detaching unregisters it. setSkinColor forwards the color to applyColor while
 * the object exists, and unregisters the target once the object has been collected.
 */
package com.bridemex.radarbot.skin;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class WeakSkinTarget<T> implements Skinnable
{
	private final WeakReference<T> ref;

    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener()
    {
        @Override
        public void onViewAttachedToWindow(View v)
        {
            SkinManager.getInstance().register(WeakSkinTarget.this);
        }

        @Override
        public void onViewDetachedFromWindow(View v)
        {
            SkinManager.getInstance().unregister(WeakSkinTarget.this);
        }
    };

    public WeakSkinTarget( T object )
	{
		super( );
		ref = new WeakReference<T>( object );
        if (object instanceof View)
            ((View)object).addOnAttachStateChangeListener(attachListener);
	}

	protected T getTarget() { return ref.get(); }

	@Override
	protected void finalize() throws Throwable
    {
        T t = getTarget();
		if (t != null)
			((View)t).removeOnAttachStateChangeListener(attachListener);
		super.finalize();
	}

	@Override
	public void setSkinColor( int c ) {
		T t = getTarget( );
		if( t != null ){
			applyColor( c, t );
		} else {
			SkinManager.getInstance().unregister( this );
		}
	}

	protected abstract void applyColor( int color, T object );
}
