/*
 * Turns text into speech audio files cached under the app's cache directory, using one
 * TextToSpeech engine held by a process-wide instance. buildFile starts the engine on first use
 * and queues requests that arrive before it reports init; otherwise it applies any pending locale
 * change and calls generate. generate returns a cached file at once or starts synthesis keyed by
 * the file name. The progress listener completes requests by that utterance id. When the engine or
 * a synthesis fails, the engine is shut down, GPSTracker switches to the alternate sound and
 * callbacks get a null file.
 */
package com.bridemex.radarbot.sound;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;

import com.bridemex.radarbot.CrashLog;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.TtsEngineHelper;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class TtsFileBuilder {

    public interface FileCallback {
        void onFileReady(File file);
    }

    private static TtsFileBuilder instance;

    private final Context appContext;
    private TextToSpeech tts;
    /**
     * Null while no engine exists or it is still initializing; onInit stores the status and
     * shutdown resets it to null.
     */
    private Integer initStatus = null;
    private String enginePackage;
    private Locale preferredLocale;
    /**
     * Set when the locale changes, when the last locale apply failed, or after a synthesis error;
     * applyLocale clears it before trying again.
     */
    private boolean needsLocaleCheck;

    /**
     * Keyed by utterance id, which is the cache file name, so generate can spot a request for the
     * same text while one is in progress.
     */
    private ConcurrentHashMap<String, TtsRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Requests made while the engine is still initializing; onInit serves them after its own.
     */
    private final ArrayList<TtsRequest> waitingRequests = new ArrayList<>();
    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) { }

        @Override
        public void onDone(String utteranceId) {
            // The callback runs before the entry is removed, so a callback that asks for the same
            // text again during this call gets null.
            TtsRequest req = pendingRequests.get(utteranceId);
            if (req != null) {
                req.callback.onFileReady(req.file);
                pendingRequests.remove(utteranceId);
            }
        }

        @Override
        public void onError(String utteranceId) {
            // Any synthesis error switches playback to the alternate sound and tears down the
            // engine. The engine is gone, so every pending request, the failed one first, gets a
            // null file.
            GPSTracker.setAlternateSound(true);

            TtsRequest req = pendingRequests.get(utteranceId);
            if (req != null) {
                CrashLog.logException(new RuntimeException("Error generating TTS file: \"" + req.text + "\""));
                // The partial file is deleted so that a later request does not find it through
                // file.exists and get a broken file back.
                req.file.delete();
            }
            pendingRequests.remove(utteranceId);
            needsLocaleCheck = true;
            shutdown();
            if (req != null) req.callback.onFileReady(null);
            // Removing from the concurrent map while iterating its values is allowed; each
            // remaining request loses its file and gets null, and since the engine is already
            // gone, a callback that calls buildFile starts a new engine.
            for (TtsRequest other : pendingRequests.values()) {
                pendingRequests.remove(other.file.getName());
                other.file.delete();
                other.callback.onFileReady(null);
            }
        }
    };

    private TtsFileBuilder(Context context) {
        // The application context is kept so the long-lived instance holds no Activity.
        appContext = context.getApplicationContext();
    }

    private void generate(String text, FileCallback callback) {
        // Each failing condition logs its own analytics event; then the engine is torn down and
        // the caller gets null, so the next buildFile creates a fresh engine.
        if (tts == null || TtsEngineHelper.getEngineLocale(tts) == null) {
            if (tts == null) {
                AnalyticsEvents.logFirebaseEvent(RadarApp.getAppContext(), "err_tts_null");
            }
            if (tts != null && TtsEngineHelper.getEngineLocale(tts) == null) {
                AnalyticsEvents.logFirebaseEvent(RadarApp.getAppContext(), "err_tts_lang_null");
            }
            GPSTracker.setAlternateSound(true);
            shutdown();
            callback.onFileReady(null);
            return;
        }

        File file = getFileFor(text);
        String utteranceId = file.getName();
        // Equal text, engine and locale give the same file name, so a second request made while
        // the first is running gets null at once instead of waiting.
        if (pendingRequests.containsKey(utteranceId)) {
            CrashLog.CrashlyticsLog.log("TtsFileBuilder", "File is already being generated for '" + text + "'");
            callback.onFileReady(null);
            return;
        }

        // A file already in the cache directory is returned without synthesis, including one from
        // an earlier run, until the cache is cleared.
        if (file.exists()) {
            callback.onFileReady(file);
        } else {
            // The directory is created on demand; the result is ignored, and mkdirs returns false
            // when the directory already exists.
            new File(file.getParent()).mkdirs();

            TtsRequest req = new TtsRequest(text, System.currentTimeMillis(), file, callback);
            // The request is stored before synthesis starts, so onDone can find it whenever it
            // arrives.
            pendingRequests.put(utteranceId, req);

            // API 21 and later take the File and the id directly; older versions pass the id in
            // the params map and the path as a string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.synthesizeToFile(text, null, file, utteranceId);
            } else {
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                tts.synthesizeToFile(text, params, file.getAbsolutePath());
            }
        }
    }

    private void applyLocale() {
        // Cleared first and set again below only on failure, so a locale that could not be applied
        // is retried on the next buildFile.
        needsLocaleCheck = false;

        // With no preferred locale the engine keeps its own language, and only the resulting
        // engine locale is logged.
        if (preferredLocale != null) {
            TtsEngineHelper.LanguageCheck languageCheck = TtsEngineHelper.checkLanguage(tts, preferredLocale);
            // Both the language check and applying the language must return a non-negative value
            // for the locale to count as applied.
            boolean localeOk = (languageCheck.availability >= 0) && TtsEngineHelper.applyLanguage(tts, languageCheck.locale) >= 0;

            CrashLog.logString("userLocale", String.valueOf(Locale.getDefault()));
            CrashLog.logString("preferredLocale", String.valueOf(preferredLocale));
            CrashLog.logString("TtsUtil.LanguageSupport", String.valueOf(languageCheck));

            if (!localeOk) {
                CrashLog.CrashlyticsLog.log("TtsFileBuilder", "TTS locale not supported: " + languageCheck.locale);
                needsLocaleCheck = true;
            }
        }

        CrashLog.logString("tts.getLocale", String.valueOf(TtsEngineHelper.getEngineLocale(tts)));
    }

    public static void release() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
            Log.d("TtsFileBuilder", "release");
        }
    }

    public static TtsFileBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new TtsFileBuilder(context);
        }
        return instance;
    }

    private void shutdown() {
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception ignored) {
            }
            tts = null;
        }
        initStatus = null;
    }

    public TtsFileBuilder setLocale(Locale locale) {
        // The first test catches the same reference, including both null; the second test treats
        // an equal but distinct Locale as no change. So only a real change marks the locale for
        // checking, including a change to null.
        if (locale != preferredLocale && (locale == null || !locale.equals(preferredLocale))) {
            preferredLocale = locale;
            needsLocaleCheck = true;
        }
        return this;
    }

    private String buildCacheKey(String text) {
        // File name is the base64 of "engine|locale|text"
        StringBuilder builder = new StringBuilder();
        // Falls back to the engine's default package when none was set, so files from different
        // engines or locales get different names.
        builder.append(enginePackage != null ? enginePackage : tts.getDefaultEngine());
        builder.append("|");
        builder.append(TtsEngineHelper.getEngineLocale(tts));
        builder.append("|");
        builder.append(text);
        // URL-safe, unwrapped base64 keeps '/' and line breaks out of the name, so it is one valid
        // file name; longer text gives a longer name.
        return Base64.encodeToString(builder.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public TtsFileBuilder setEngine(String engine) {
        enginePackage = engine;
        return this;
    }

    public void buildFile(String text, FileCallback callback) {
        // A failed earlier init is thrown away so a new engine is created below; an engine that
        // succeeded or is still starting is kept.
        if (initStatus != null && initStatus != TextToSpeech.SUCCESS) {
            shutdown();
        }

        if (tts == null) {
            CrashLog.logString("TtsFileBuilder.engine", enginePackage);
            final long startTime = System.currentTimeMillis();
            tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    initStatus = status;
                    // The snapshot is taken and the queue cleared before any callback runs, so the
                    // queue is empty no matter what those callbacks do.
                    final ArrayList<TtsRequest> waiting = new ArrayList<>(waitingRequests);
                    waitingRequests.clear();
                    // tts can already be null here if release or an error shut the engine down
                    // before init finished.
                    if (tts == null || status != TextToSpeech.SUCCESS) {
                        CrashLog.CrashlyticsLog.log("TtsFileBuilder", "Error initializing TTS: " + status);
                        GPSTracker.setAlternateSound(true);
                        shutdown();
                        // The request that created the engine is answered first, then every queued
                        // one, each with null.
                        callback.onFileReady(null);
                        for (TtsRequest req : waiting) req.callback.onFileReady(null);
                        return;
                    }

                    long initTime = System.currentTimeMillis() - startTime;
                    CrashLog.CrashlyticsLog.log("TtsFileBuilder", "TTS initialized in " + initTime + " ms");

                    applyLocale();
                    tts.setSpeechRate(1);
                    tts.setPitch(1);
                    tts.setOnUtteranceProgressListener(progressListener);
                    // The request that started the engine is served before the queued ones, which
                    // keeps arrival order; queued requests carry no file, so generate works one
                    // out here.
                    generate(text, callback);
                    for (TtsRequest req : waiting) generate(req.text, req.callback);
                }
            }, enginePackage);
        } else if (initStatus == null) {
            // The engine is still initializing: onInit serves this request.
            waitingRequests.add(new TtsRequest(text, System.currentTimeMillis(), null, callback));
        } else {
            // Picks up a locale set since the engine started, or retries one that failed to apply.
            if (needsLocaleCheck) {
                applyLocale();
            }
            generate(text, callback);
        }
    }

    private File getTtsDirectory() {
        return new File(appContext.getCacheDir(), "ttsfiles");
    }

    private File getFileFor(String text) {
        File dir = getTtsDirectory();
        return new File(dir, buildCacheKey(text));
    }

    private static class TtsRequest {
        String text;
        long startTime;
        File file;
        FileCallback callback;

        public TtsRequest(String text, long startTime, File file, FileCallback callback) {
            this.text = text;
            this.startTime = startTime;
            this.file = file;
            this.callback = callback;
        }
    }
}
