/*
 * Plays speech whose audio file TtsFileBuilder makes from the text on demand and hands to the
 * player as its data source. Preparation is deferred: beforePrepare only records that a file is
 * needed, and start or beforeStart build the file and continue the parent's steps inside the file
 * callback. Once a file callback has run, prepared stays true and later calls go straight to the
 * parent.
 */
package com.bridemex.radarbot.sound;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TtsSound extends SoundHook {
    private final Context context;
    private final String text;
    private final String engine;
    private final Locale locale;
    private boolean needsPrepare = false;
    private boolean prepared = false;

    public TtsSound(Context context, String text, Locale locale, String engine) {
        this.context = context;
        this.text = text;
        this.locale = locale;
        this.engine = engine;
    }

    @Override
    public void start(final SoundPlayer player) {
        // If beforePrepare ran, the parent's prepare and start steps are run only after the file
        // callback; otherwise the parent starts directly.
        if (needsPrepare) {
            needsPrepare = false;
            prepareSource(player, new Runnable() {
                @Override
                public void run() {
                    try {
                        TtsSound.super.beforePrepare(player);
                        TtsSound.super.start(player);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            super.start(player);
        }
    }

    @Override
    public String toString() {
        return "TtsSound: " + text;
    }

    @Override
    protected void beforeStart(final SoundPlayer player) {
        if (!prepared) {
            prepareSource(player, new Runnable() {
                @Override
                public void run() {
                    try {
                        TtsSound.super.beforeStart(player);
                    } catch (IllegalStateException ex) {
                        // An IllegalStateException from the parent is reported to the player as an
                        // unknown media error instead of escaping the callback.
                        player.dispatchError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        } else {
            super.beforeStart(player);
        }
    }

    @Override
    public void beforePrepare(SoundPlayer player) {
        needsPrepare = true;
    }

    private void prepareSource(final MediaPlayer player, final Runnable onReady) {
        if (prepared) {
            onReady.run();
            return;
        }

        TtsFileBuilder builder = TtsFileBuilder.getInstance(context);
        builder.setLocale(locale);
        builder.setEngine(engine);
        builder.buildFile(text, new TtsFileBuilder.FileCallback() {
            @Override
            public void onFileReady(File file) {
                // A null file (failed engine, or the same text already being made) leaves the
                // player without a data source, and onReady still runs; any exception from
                // setDataSource is only printed.
                if (file != null) {
                    try {
                        player.setDataSource(file.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Set even when no file came back, so this sound never asks TtsFileBuilder again.
                prepared = true;
                onReady.run();
            }
        });
    }

    /**
     * Left empty because the data source is set only through prepareSource.
     */
    @Override
    public void loadSource(SoundPlayer player) {
    }
}
