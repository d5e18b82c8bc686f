/*
 * Sound source that plays a raw resource. loadSource hands the player the resource's file
 * descriptor with its start offset and length, then closes the descriptor. toString gives the
 * resource name that SoundPlayer puts in its error reports.
 */
package com.bridemex.radarbot.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public class RawSoundSource extends SoundHook
{

    private final Context context;
    private final int resId;

    public RawSoundSource( Context context, int resId )
    {
        this.context = context;
        this.resId = resId;
    }

    @Override public void loadSource(SoundPlayer mp) throws IOException
    {
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
        mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
    }

    @Override public String toString()
    {
        return "RawSound: "+context.getResources().getResourceName( resId );
    }
}
