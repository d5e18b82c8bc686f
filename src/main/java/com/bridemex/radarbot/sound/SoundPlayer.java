/*
 * MediaPlayer subclass that lets a SoundHook data source take over prepare and start. It reports
 * each player's prepare, start and completion to a static set of listeners shared by all players.
 * The caller's completion and error listeners are stored and called from internal listeners
 * installed once in the constructor. By default a player releases itself after completion, error
 * or stop, so an instance is not reused once it has finished.
 */
package com.bridemex.radarbot.sound;

import android.media.MediaPlayer;

import com.bridemex.radarbot.CrashLog;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SoundPlayer extends MediaPlayer
{
    private SoundHook dataSource;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private boolean autoRelease = true;

    private final OnCompletionListener internalCompletionListener = new OnCompletionListener()
    {
        @Override public void onCompletion( MediaPlayer mp )
        {
            // The shared listeners hear the completion before the caller's listener does, so
            // SoundManager drops the player from its active list first.
            for (PlayerListener listener : listeners)
                listener.onCompleted((SoundPlayer) mp);

            if( completionListener != null )
                completionListener.onCompletion( mp );

            // The isPlaying check leaves the player alive if the caller's listener started it
            // again.
            if( autoRelease && !mp.isPlaying() )
                mp.release();
        }
    };

    private final OnErrorListener internalErrorListener = new OnErrorListener()
    {
        @Override public boolean onError( MediaPlayer mp, int what, int extra )
        {
            String errorMsg = "SoundPlayer error (" + what + "," + extra + ")";

            if (dataSource != null)
                errorMsg += ": playable=" + dataSource;

            // Every error is logged with the data source's description before the caller's
            // listener sees it.
            CrashLog.logException(new RuntimeException(errorMsg));
            AnalyticsEvents.logFirebaseEvent(RadarApp.getAppContext(), "error_sound_player");

            boolean handled = false;
            if( errorListener != null )
                handled = errorListener.onError( mp, what, extra );

            // An exception from release is ignored so the handled flag is still returned.
            if( autoRelease && !mp.isPlaying() )
            {
                try
                {
                    mp.release();
                }
                catch (Exception ex)
                {
                }
            }
            // When no caller listener handled the error, returning false lets MediaPlayer go on to
            // call the completion listener.
            return handled;
        }
    };

    public SoundPlayer()
    {
        super();
        installListeners( );
    }

    private void installListeners(  )
    {
        // The super setters are used because the overrides below only store the caller's listener
        // and never reach the platform.
        super.setOnCompletionListener( internalCompletionListener );
        super.setOnErrorListener( internalErrorListener );
    }

    /**
     * With a data source, the hook decides how to prepare; its default calls prepareInternal,
     * which notifies the listeners first.
     */
    @Override public void prepare() throws IOException
    {
        if( dataSource != null ) {
            dataSource.beforePrepare(this);
        } else {
            prepareInternal();
        }
    }

    /**
     * Same routing for asynchronous preparation, through the hook's beforeStart.
     */
    @Override public void prepareAsync()
    {
        if( dataSource != null ) {
            dataSource.beforeStart(this);
        } else {
            prepareAsyncInternal();
        }
    }

    /**
     * A copy-on-write set lets a listener add or remove listeners from inside a callback without
     * disturbing the loop that is calling it.
     */
    private static Set<PlayerListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Empty defaults let each listener override only what it needs; the methods are
     * package-private, so only classes in this package can override them.
     */
    public static class PlayerListener
    {
        void onBeforePrepare( SoundPlayer player ){ }
        void onBeforeStart( SoundPlayer player ) { }
        void onCompleted( SoundPlayer player ) { }
    }

    public static void addListener( PlayerListener listener ) {
        listeners.add( listener );
    }

    public static void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    @Override public void setOnCompletionListener( OnCompletionListener listener )
    {
        completionListener = listener;
    }

    @Override public void setOnErrorListener( OnErrorListener listener )
    {
        errorListener = listener;
    }

    @Override public void start()
    {
        if( dataSource != null ) {
            dataSource.start(this);
        } else {
            startInternal();
        }
    }

    /**
     * Completion is reported only for a playing player, so stopping an idle one does not end
     * SoundManager's held audio; the player is then released by default.
     */
    @Override public void stop() {
        if( isPlaying() ){
            for( PlayerListener listener : listeners ) {
                listener.onCompleted( this );
            }
        }
        super.stop( );
        if( autoRelease ) release( );
    }

    /**
     * The hook loads itself right away, so it has to be set while the player is idle, before
     * prepare.
     */
    public void setDataSource(SoundHook dataSource) throws IOException {
        this.dataSource = dataSource;
        dataSource.loadSource(this);
    }

    /**
     * Listeners run before the platform call; that is where SoundManager sets its stream type, so
     * it takes effect for this prepare.
     */
    void prepareAsyncInternal()
    {
        for (PlayerListener listener : listeners)
            listener.onBeforePrepare(this);
        super.prepareAsync();
    }

    void startInternal()
    {
        for (PlayerListener listener : listeners)
            listener.onBeforeStart(this);
        super.start();
    }

    void prepareInternal() throws IOException
    {
        for (PlayerListener listener : listeners)
            listener.onBeforePrepare(this);
        super.prepare();
    }

    /**
     * Runs the full error path (logging, the caller's listener and auto-release) without any error
     * from the platform.
     */
    void dispatchError(int what, int extra)
    {
        internalErrorListener.onError(this, what, extra);
    }
}
