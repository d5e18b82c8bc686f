package com.bridemex.radarbot.skin;

import android.graphics.Color;
import android.view.View;

import com.renroren.util.WeakRefList;

/**
 * Keeps the registered {@link Skinnable} targets and applies the skin color to them.
 * Views that want to use the skin color need to call register and unregister.
 */
public class SkinManager
{
    /**
     * One listener shared by every registered View: it adds the view back to the targets when the
     * view is attached again, and drops it when the view is detached.
     */
    private View.OnAttachStateChangeListener attachListener;
    private final Object lock = new Object();
    /**
     * Holds targets weakly, so a target that is never unregistered can still be collected. Its
     * slot then reads back as null.
     */
    private WeakRefList<Skinnable> skinTargets = new WeakRefList<>();
	private static SkinManager instance;
	private int color;

	private SkinManager()
    {
        attachListener = new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                synchronized (lock)
                {
                    if (!skinTargets.contains((Skinnable) v))
                    {
                        skinTargets.add((Skinnable) v);
                        ((Skinnable) v).setSkinColor(color);
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                synchronized (lock)
                {
                    skinTargets.remove((Skinnable) v);
                }
            }
        };
		color = Color.WHITE;
	}

    /**
     * Null slots are only purged after the loop, and the loop runs from the end, so a target that
     * unregisters itself while it is colored shifts no target that is still to come.
     */
    private void applyColorToAll()
    {
        synchronized (lock)
        {
            boolean cleared = false;
            for (int k = skinTargets.size() - 1; k >= 0; k--)
            {
                Skinnable s = skinTargets.get(k);
                if (s != null)
                    s.setSkinColor(color);
                else
                    cleared = true;
            }
            // Drop the targets that were garbage collected
            if (cleared)
                skinTargets.expunge();
        }
    }

    public static SkinManager getInstance()
	{
		if (instance == null)
			instance = new SkinManager();
		return instance;
	}

	/**
	 * Duplicate registrations are ignored. A new target gets the current color at once, so it
	 * never shows a stale one.
	 */
	public void register( Skinnable s )
    {
        synchronized (lock)
        {
            if (!skinTargets.contains(s))
            {
                skinTargets.add(s);
                if (s instanceof View)
                    ((View)s).addOnAttachStateChangeListener(attachListener);
                s.setSkinColor(color);
            }
        }
	}

	public void unregister( Skinnable s )
    {
        synchronized (lock)
        {
            skinTargets.remove(s);
            if (s instanceof View)
                ((View)s).removeOnAttachStateChangeListener(attachListener);
        }
	}

	public int getColor() { return color; }

	/**
	 * Without force, setting the color it already has does nothing.
	 */
	public void setColor( int c, boolean force ) {
		if( c != color || force ) {
			color = c;
            applyColorToAll();
		}
	}
}
