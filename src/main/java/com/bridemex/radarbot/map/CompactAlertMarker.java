/*
 * Works the same as the alert marker but shows no callout, and anchors the icon's bottom edge on
 * the alert's coordinates instead of its centre.
 */
package com.bridemex.radarbot.map;

import com.bridemex.radarbot.data.RadarAlert;

public class CompactAlertMarker extends AlertMarker {

    public CompactAlertMarker(RadarAlert alert) {
        super(alert);
    }

    @Override
    public boolean hasInfoWindow() {
        return false;
    }

    @Override
    public float[] getAnchor() {
        return RadarMarker.ANCHOR_BOTTOM;
    }
}
