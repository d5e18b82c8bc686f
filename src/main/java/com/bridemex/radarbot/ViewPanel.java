/*
 * Base for a panel tied to one radar marker, whose view subclasses create and set up once, lazily.
 * attachTo must come before getView, since the inflater is taken from the container's context; the
 * built view is kept and reused if the panel is detached and attached again.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridemex.radarbot.map.RadarMarker;

public abstract class ViewPanel {
    private View view;
    private ViewGroup container;
    private final RadarMarker marker;

    public ViewPanel(RadarMarker marker) {
        this.marker = marker;
    }

    void attachTo(ViewGroup container) {
        this.container = container;
        container.addView(getView());
    }

    public Context getContext() {
        return container != null ? container.getContext() : null;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void setupView(View view);

    public RadarMarker getMarker() {
        return marker;
    }

    public final View getView() {
        // Created on first use only; createView must not add the view to the container itself,
        // because attachTo adds it.
        if (view == null) {
            view = createView(LayoutInflater.from(container.getContext()), container);
            setupView(view);
        }
        return view;
    }

    void detach() {
        if (container != null) {
            // Removes the same cached view, then drops the container so getContext returns null
            // until the next attachTo.
            container.removeView(getView());
            container = null;
        }
    }
}
