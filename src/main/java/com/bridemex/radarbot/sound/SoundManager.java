/*
 * Singleton that runs short sound playback through audio focus, an optional Bluetooth media route
 * and, in communication mode, a Bluetooth SCO channel. acquireFocus records the selected route,
 * sets the audio mode, may switch to a Bluetooth route and requests focus. It then runs the
 * caller's action, which in communication mode waits in a queue until the SCO receiver reports a
 * connection. A static SoundPlayer listener tracks started players; with holdAudio on, the first
 * start acquires focus and the last completion calls finishPlayback. finishRunnable runs on the
 * main thread, restores the route and mode, and releases focus and SCO either at once or after a
 * delay.
 */
package com.bridemex.radarbot.sound;

import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.renroren.util.ValueCallback;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SoundManager
{
    private static final String TAG = "a";

    private static SoundManager instance;
    private final Context context;
    /**
     * originalRoute is the route taken from router.getSelectedRoute() when focus was acquired, and activeRoute
     * is the route in use. They differ only after acquireFocus switched routes; finishRunnable
     * then selects originalRoute again.
     */
    private MediaRouter.RouteInfo activeRoute;
    private MediaRouter.RouteInfo originalRoute;
    private MediaRouter router;
    private final AudioManager audioManager;
    /**
     * Set when focus is requested and cleared by finishRunnable. While it is set, acquireFocus
     * skips all setup and abandonFocusRunnable does nothing.
     */
    private boolean focusHeld;
    private int mode = AudioManager.MODE_NORMAL;
    private boolean preferBluetooth = false;
    private boolean communicationMode = false;
    /**
     * Delay in ms before focus is abandoned after the original route was selected again outside
     * communication mode.
     */
    private long retryDelayMs = 1000L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object focusLock = new Object();
    /**
     * Posts the follow-up actions of playRawResource; mainHandler carries the delayed focus
     * release and cross-thread calls.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable finishRunnable = new Runnable()
    {

        @Override public void run()
        {
            synchronized (focusLock)
            {
                // originalRoute is set only by acquireFocus, so this returns when focus was never
                // taken or the finish already ran.
                if (originalRoute == null) {
                    return;
                }

                // This is a reference comparison, true only when acquireFocus selected a Bluetooth
                // route in place of the original one.
                boolean fallBackToSpeaker = originalRoute != activeRoute;

                // Select the original route again
                if (fallBackToSpeaker)
                    originalRoute.select();

                // focusHeld is cleared before the release is scheduled so abandonFocusRunnable can
                // act. If acquireFocus runs again before a delayed release fires, focusHeld is
                // true again and that release does nothing.
                activeRoute = null;
                originalRoute = null;
                focusHeld = false;

                // Communication mode waits 2000 ms, and a route switch alone waits retryDelayMs
                // (1000 ms by default); when both hold, the 2000 ms wins. Plain playback releases
                // at once.
                if (communicationMode || fallBackToSpeaker) {
                    runDelayed(abandonFocusRunnable, communicationMode ? 2000 : retryDelayMs);
                } else {
                    abandonFocusRunnable.run();
                }

                // Return the audio mode to normal
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    };

    private Runnable abandonFocusRunnable = new Runnable()
    {
        @Override public void run() {
            // The check is repeated here because this may run after a delay; SCO is stopped
            // together with the focus release.
            if (!focusHeld) {
                audioManager.abandonAudioFocus(null);
                stopBluetoothSco();
            }
        }
    };

    private final Object playersLock = new Object();
    private boolean holdAudio = false;
    private List<SoundPlayer> activePlayers = new ArrayList<>();
    private final SoundPlayer.PlayerListener playerListener = new SoundPlayer.PlayerListener()
    {

        // Every SoundPlayer gets this manager's stream type or attributes just before it prepares,
        // because the listener is registered statically in the constructor.
        @Override void onBeforePrepare( SoundPlayer player )
        {
            applyStreamType( player );
        }

        @Override public void onBeforeStart( SoundPlayer player )
        {
            synchronized (playersLock)
            {
                // With holdAudio on, only the first player acquires focus; for example, two
                // overlapping clips acquire it once and later ones just join the list.
                if (activePlayers.isEmpty() && holdAudio)
                    startAudio();
                activePlayers.add(player);
            }
        }

        @Override public void onCompleted( SoundPlayer player )
        {
            synchronized (playersLock)
            {
                // The contains check stops a player from ending playback twice, for example a stop
                // followed by a completion event. finishPlayback runs only when the last tracked
                // player leaves the list.
                if (activePlayers.contains( player ))
                {
                    activePlayers.remove( player );
                    if (activePlayers.isEmpty() && holdAudio)
                        finishPlayback();
                }
            }
        }
    };

    private final Object scoLock = new Object();
    private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    /**
     * Actions waiting for the SCO channel in communication mode; they are drained when a
     * connection is reported, or cleared by stopPlayers.
     */
    private final Queue<Runnable> pendingScoActions = new LinkedList<>();
    private final Handler scoHandler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver scoReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            synchronized (scoLock)
            {
                // A missing extra yields -1, which matches no case, so the queue is left
                // untouched.
                scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (scoState)
                {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    // Run the pending actions only if the Bluetooth SCO channel is on
                    if (audioManager.isBluetoothScoOn())
                    {
                        // Each queued action is posted to run 1000 ms after the connection report,
                        // and the actions keep their queue order.
                        Runnable run;
                        while ((run=pendingScoActions.poll()) != null)
                            scoHandler.postDelayed(run, 1000);
                    }
                    else
                    {
                        // In this branch the queued actions stay in the queue.
                        stopBluetoothSco();
                    }
                    break;
                }
            }
        }
    };

    /**
     * The application context keeps the singleton from holding on to an activity. The SCO receiver
     * stays registered for the lifetime of the instance.
     */
    private SoundManager( Context context )
    {
        this.context = context.getApplicationContext();
        router = MediaRouter.getInstance(context);
        audioManager = (AudioManager)context.getSystemService( Context.AUDIO_SERVICE );
        SoundPlayer.addListener(playerListener);
        registerScoReceiver( );
    }

    @Override protected void finalize() throws Throwable
    {
        SoundPlayer.removeListener(playerListener);
        unregisterScoReceiver( );
        super.finalize();
    }

    public static boolean isBluetoothHeadsetConnected()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Returns 3000 ms when the channel was just started. Returns 0 when no headset is connected,
     * SCO is already on, or starting threw. Without a connected headset, an SCO-on flag that is
     * still set is turned off.
     */
    private long startBluetoothSco()
    {
        long timeMs = 0;
        if (isBluetoothHeadsetConnected())
        {
            if (!audioManager.isBluetoothScoOn())
            {
                try
                {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    timeMs = 3 * 1000;
                }
                catch (Exception e)
                {
                    Log.e(TAG, e.toString());
                }
            }
        }
        else if (audioManager.isBluetoothScoOn())
        {
            audioManager.setBluetoothScoOn(false);
        }
        return timeMs;
    }

    private void stopBluetoothSco()
    {
        if (audioManager.isBluetoothScoOn())
            audioManager.stopBluetoothSco();
    }

    /**
     * Returns null when no route in router.getRoutes() passes isBluetooth().
     */
    public MediaRouter.RouteInfo findBluetoothRoute()
    {
        // The first Bluetooth route in the router's order is returned.
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (route.isBluetooth())
                return route;
        return null;
    }

    /**
     * Communication mode always uses the voice-call stream. Otherwise voice-call is used only when
     * mode is not MODE_NORMAL and Bluetooth is preferred; for example, preferBluetooth true with
     * mode MODE_NORMAL gives STREAM_MUSIC.
     */
    public int getStreamType()
    {
        int retVal;
        if (communicationMode)
        {
            retVal = AudioManager.STREAM_VOICE_CALL;
        }
        else if (mode == AudioManager.MODE_NORMAL || !preferBluetooth)
        {
            retVal = AudioManager.STREAM_MUSIC;
        }
        else
        {
            retVal = AudioManager.STREAM_VOICE_CALL;
        }
        return retVal;
    }

    public void registerScoReceiver()
    {
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    public void unregisterScoReceiver()
    {
        context.unregisterReceiver(scoReceiver);
    }

    /**
     * Acquires the audio focus without playing any sound.
     */
    public void startAudio()
    {
        acquireFocus(null);
    }

    public void resetPlayback()
    {
        stopPlayers(true);
    }

    public AudioManager getAudioManager() { return audioManager; }

    public void setCommunicationMode(boolean communicationMode)
    {
        this.communicationMode = communicationMode;
    }

    public void setPreferBluetooth(boolean preferBluetooth)
    {
        this.preferBluetooth = preferBluetooth;
    }

    /**
     * Stops the active players and drops the pending Bluetooth actions.
     *
     * @param resetAudio if true the current audio focus is released.
     */
    public void stopPlayers(boolean resetAudio)
    {
        synchronized (playersLock)
        {
            // SoundPlayer.stop reports onCompleted, which would remove entries from activePlayers
            // while this loop iterates it. The listener is detached during the loop and added back
            // at the end.
            SoundPlayer.removeListener(playerListener);
            for (SoundPlayer player : activePlayers)
            {
                // An exception from one player is ignored so the loop still stops the others.
                try {
                    if (player.isPlaying())
                        player.stop();
                } catch (Exception e) {}
            }
            activePlayers.clear();
            synchronized (scoLock)
            {
                // Passing null removes every SCO action already posted by the receiver, including
                // ones still waiting out their 1000 ms delay.
                scoHandler.removeCallbacksAndMessages(null);
                pendingScoActions.clear();
            }
            if (resetAudio)
                finishPlayback();
            SoundPlayer.addListener(playerListener);
        }
    }

    private void runWhenAudioReady(Runnable run)
    {
        // A null action is skipped, yet acquireFocus still takes focus for it; this is how
        // startAudio gets focus without playing anything.
        if (run != null)
        {
            if (communicationMode)
            {
                synchronized (scoLock)
                {
                    // The action runs at once only when both the broadcast state and the
                    // AudioManager report SCO as up; otherwise it waits for the receiver.
                    if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && audioManager.isBluetoothScoOn())
                    {
                        run.run();
                    }
                    else
                    {
                        pendingScoActions.add(run);
                        // Start the Bluetooth SCO channel unless it is already connecting
                        if (scoState != AudioManager.SCO_AUDIO_STATE_CONNECTING)
                        {
                            startBluetoothSco();
                        }
                    }
                }
            }
            else
            {
                run.run();
            }
        }
    }

    private void runOnMainThread(Runnable run)
    {
        // On the main thread this runs inline, so finishRunnable can complete before
        // finishPlayback returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            run.run();
        else
            mainHandler.post(run);
    }

    /**
     * The first caller's context fixes the instance, and contexts passed later are ignored.
     */
    public static SoundManager getInstance(Context context)
    {
        if (instance == null)
            instance = new SoundManager(context);
        return instance;
    }

    public void acquireFocus(Runnable onAudioReady)
    {
        synchronized (focusLock)
        {
            // While focus is held, the route, mode and focus request stay as they are, and the
            // action runs or is queued right away.
            if (focusHeld)
            {
                runWhenAudioReady(onAudioReady);
                return;
            }

            // Both routes start as the selected route; activeRoute changes only if a Bluetooth
            // route is selected below.
            activeRoute = originalRoute = router.getSelectedRoute();
            if (communicationMode)
            {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            else
            {
                audioManager.setMode(AudioManager.MODE_NORMAL);

                // Switch to the selected route when Bluetooth is preferred
                if (preferBluetooth)
                {
                    MediaRouter.RouteInfo route = findBluetoothRoute();
                    if (route != null)
                    {
                        route.select();
                        // SCO is turned off because this branch plays over the selected media
                        // route, not the SCO channel.
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setBluetoothScoOn(false);
                        activeRoute = route;
                    }
                }
            }

            int durationHint;
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            boolean isDrivingMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;

            // Ducking focus is requested only for plain playback on an unchanged route, outside
            // car mode with Bluetooth preferred. Any route switch, car mode with Bluetooth
            // preferred, or communication mode requests exclusive transient focus. For example,
            // car mode with preferBluetooth and no Bluetooth route keeps activeRoute equal to
            // originalRoute, yet still asks for GAIN_TRANSIENT.
            if (activeRoute == originalRoute && !(isDrivingMode && preferBluetooth) && !communicationMode)
            {
                durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
            }
            else
            {
                durationHint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
            }

            audioManager.requestAudioFocus(null, getStreamType(), durationHint);
            focusHeld = true;
            runWhenAudioReady(onAudioReady);
        }
    }

    /**
     * Does not call acquireFocus itself; focus comes only through the player listener when
     * holdAudio is on. When prepared, the clip starts and the action runs 100 ms later. Any
     * failure to create or load the player is swallowed, and the action then never runs.
     */
    private void playRawResource( int rawId, final Runnable action )
    {
        try
        {
            SoundPlayer play = new SoundPlayer();
            play.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override public void onPrepared( MediaPlayer player )
                {
                    // This is a SoundPlayer, so its start override runs and the shared listeners
                    // hear the start.
                    player.start();
                    if( action != null ) {
                        handler.postDelayed( action, 100 );
                    }
                }
            });

            RawSoundSource data = new RawSoundSource( context, rawId );
            play.setDataSource( data );
            play.prepareAsync();
        }
        catch( Exception ex ) { }
    }

    public void playResourceAndAdjustVolume( int rawId, final int direction )
    {
        playRawResource(rawId, new Runnable()
        {
            @Override public void run()
            {
                // The stream type is read when the adjustment runs, not when the clip was
                // requested, and FLAG_SHOW_UI shows the system volume panel.
                audioManager.adjustStreamVolume( getStreamType(), direction, AudioManager.FLAG_SHOW_UI );
            }
        });
    }

    public void playResourceWithCallback( int rawId, final ValueCallback<Integer> action )
    {
        playRawResource(rawId, new Runnable()
        {
            @Override public void run()
            {
                // The callback receives the stream type that is current 100 ms after the clip
                // starts.
                if (action != null)
                    action.accept(getStreamType());
            }
        });
    }

    public void finishPlayback()
    {
        // Always run the finish on the main thread
        runOnMainThread(finishRunnable);
    }

    private void runDelayed(Runnable run, long delayMs)
    {
        mainHandler.postDelayed(run, delayMs);
    }

    /**
     * Outside communication mode with Bluetooth preferred, Lollipop and later get music content
     * attributes instead of a stream type. Every other case sets the stream from getStreamType.
     */
    public void applyStreamType(MediaPlayer player)
    {
        int streamType = getStreamType();

        if (communicationMode)
        {
            player.setAudioStreamType(streamType);
        }
        else if (preferBluetooth)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                player.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setContentType( AudioAttributes.CONTENT_TYPE_MUSIC )
                                .build());
            }
            else
            {
                player.setAudioStreamType(streamType);
            }
        }
        else
        {
            player.setAudioStreamType(streamType); // Playback over device sound system
        }
    }

    public void setHoldAudio( boolean holdAudio )
    {
        this.holdAudio = holdAudio;
    }

    /**
     * The stream is set before focus is taken. The player starts only once audio is ready, which
     * in communication mode can be after the SCO connection, so the player must already be
     * prepared.
     */
    public void play( final SoundPlayer player )
    {
        int streamType = getStreamType();
        player.setAudioStreamType( streamType );
        acquireFocus(new Runnable()
        {
            @Override public void run() { player.start(); }
        });
    }
}
