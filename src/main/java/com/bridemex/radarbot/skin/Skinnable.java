/*
 * Contract for objects that repaint themselves in a given skin color.
 */
package com.bridemex.radarbot.skin;

public interface Skinnable
{
	void setSkinColor( int color );
}
