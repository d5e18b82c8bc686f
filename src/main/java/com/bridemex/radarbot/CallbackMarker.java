package com.bridemex.radarbot;

/**
 * Marker interface.
 */
public interface CallbackMarker {
}
