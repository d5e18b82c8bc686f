package com.renroren.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;

/**
 * Plays a video from res/raw, optionally looping.
 */
public class VideoView extends android.widget.VideoView implements MediaPlayer.OnPreparedListener {
    private int source;
    private boolean looping;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(this);
    }

    /**
     * Sets the raw resource to play; prepare() opens it.
     */
    public void setSource(int rawRes) {
        source = rawRes;
    }

    public void prepare() {
        setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + source));
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(looping);
    }

    public void play() {
        start();
    }

    /**
     * Goes back to the first frame, pausing there if pause is set.
     */
    public void seekToStart(boolean pause) {
        seekTo(0);
        if (pause)
            pause();
    }
}
