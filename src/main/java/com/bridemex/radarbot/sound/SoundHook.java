/*
 * Base for a player's data source, which loads itself into the player and may take over the
 * prepare and start steps; the defaults call the player's internal steps unchanged.
 */
package com.bridemex.radarbot.sound;

import java.io.IOException;

public abstract class SoundHook
{

    /**
     * Called instead of MediaPlayer.prepare.
     */
    public void beforePrepare(SoundPlayer player) throws IOException
    {
        player.prepareInternal();
    }

    abstract void loadSource(SoundPlayer mp) throws IOException;

    /**
     * Called instead of MediaPlayer.prepareAsync.
     */
    protected void beforeStart(SoundPlayer player )
    {
        player.prepareAsyncInternal();
    }

    public void start( SoundPlayer player )
    {
        player.startInternal();
    }
}
