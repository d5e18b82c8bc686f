/*
 * Empty marker interface; both fragment base classes below implement it.
 */
package com.bridemex.radarbot;

public interface ProAware {

}
