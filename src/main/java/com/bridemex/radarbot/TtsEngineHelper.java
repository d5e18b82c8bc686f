/*
 * Probes Android text-to-speech engines for a locale: it ranks the installed engines by how well
 * each supports the locale, checks whether one engine can speak it, and turns that outcome into a
 * user-facing message with an intent that opens the TTS settings or the Google TTS store listing.
 * Both probes create throwaway TextToSpeech instances and continue inside their OnInitListener, so
 * results reach callers later through ResultCallback. A lazily created shared engine serves engine
 * listing and default-engine lookups. checkAvailability is serialized by a one-permit semaphore
 * that is released at the end of its init handler, after the callback.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class TtsEngineHelper {
    /**
     * One permit: while a check is in flight, further checkAvailability calls return at once and
     * their callbacks are never called.
     */
    private final static Semaphore checkLock = new Semaphore(1);

    public static List<TextToSpeech.EngineInfo> listEngines(Context context) {
        // Goes through the shared engine, so the first call creates it with this context.
        return getEngine(context).getEngines();
    }

    private static Intent buildInstallIntent(Context context) {
        // Prefers the market: scheme; if no activity resolves it, the web URL of the same store
        // listing is used instead.
        Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"));
        if (installIntent.resolveActivity(context.getPackageManager()) == null) {
            installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
        }
        // NEW_TASK lets the intent be started from a context that is not an activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return installIntent;
    }

    private static Intent buildTtsSettingsIntent(Context context) {
        // Unlike the install intent, this one is not checked with resolveActivity.
        Intent settingsIntent = new Intent("com.android.settings.TTS_SETTINGS");
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return settingsIntent;
    }

    /**
     * Created once and never shut down or replaced; its empty init listener means queries on it do
     * not wait for initialization.
     */
    private static TextToSpeech engine;

    private static TextToSpeech getEngine(Context context) {
        if (engine == null)
            engine = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                }
            });

        return engine;
    }

    public interface ResultCallback<E> {
        public void onResult(E result);
    }

    /**
     * Walks the engine list one engine at a time, each step starting from the previous engine's
     * init callback, and keeps the best engine name with its availability code. The fields carry
     * state across these async steps, so one instance serves one search at a time.
     */
    private static class EngineSearch {
        private Context context;
        private List<TextToSpeech.EngineInfo> engines;
        private int engineIndex;
        private TextToSpeech candidate;
        private String bestEngine;
        private int bestAvailability;
        private Locale locale;
        private ResultCallback<EngineSearch> callback;

        public EngineSearch(Context context, Locale locale) {
            this.context = context;
            this.locale = locale;
            this.engines = listEngines(context);
        }

        public void search(ResultCallback<EngineSearch> callback) {
            engineIndex = 0;
            this.callback = callback;
            bestEngine = null;
            // -1 is below every non-negative availability code, so the first engine that supports
            // the locale at all wins the first comparison.
            bestAvailability = -1;
            Log.d("TTS", "Searching engine for " + locale);
            searchNext();
        }

        /**
         * Returns 0 when the voice chosen for the locale is flagged notInstalled, 2 when a voice
         * lacks that flag, and 1 when it cannot tell (before Lollipop, setLanguage negative, no
         * voice, or an exception). Only 0 excludes an engine in searchNext. Needs candidate set
         * and initialized.
         */
        private int getInstallStatus(Locale locale) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (candidate.setLanguage(locale) >= 0) {
                        Voice voice = candidate.getVoice();
                        if (voice != null) {
                            return voice.getFeatures().contains("notInstalled") ? 0 : 2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 1;
        }

        private void searchNext() {
            // End of the list: the callback may receive a null bestEngine when no engine
            // qualified.
            if (engineIndex >= engines.size()) {
                Log.d("TTS", String.format("Best engine for %s: %s (%d)", locale.toString(), bestEngine, bestAvailability));
                callback.onResult(this);
                return;
            }
            // The index advances before the engine is built, so the call to searchNext from onInit
            // moves on to the next entry.
            final String engineName = engines.get(engineIndex++).name;
            candidate = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    try {
                        if (status == TextToSpeech.SUCCESS && candidate != null) {
                            LanguageCheck check = checkLanguage(candidate, locale);
                            Log.d("TTS", engineName + ": availability=" + check.availability);
                            // Negative codes mean missing or unsupported; larger non-negative
                            // codes mean a closer match (language, then language plus country,
                            // then plus variant).
                            if (check.availability >= 0) {
                                int installedStatus = getInstallStatus(locale);
                                Log.d("TTS", engineName + ": installedStatus=" + installedStatus);
                                if (installedStatus > 0) {
                                    if (check.availability > bestAvailability) {
                                        bestEngine = engineName;
                                        bestAvailability = check.availability;
                                    } else if (check.availability == bestAvailability) {
                                        if (!bestEngine.equals(candidate.getDefaultEngine())) {
                                            if (engineName.equals(candidate.getDefaultEngine())) {
                                                bestEngine = engineName;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        // Each candidate is shut down and cleared whatever happened, so only one
                        // probe engine is alive at a time.
                        if (candidate != null) try {
                            candidate.shutdown();
                        } catch (Exception ignored) {
                        }
                        candidate = null;
                    }
                    // Runs after cleanup and outside the try, so an engine that throws is skipped
                    // and the walk continues.
                    searchNext();
                }
            }, engineName);
        }
    }

    // Reports the name of the best engine for a language/country to the callback
    public static void findBestEngine(Context context, final Locale locale, final ResultCallback<String> callback) {
        new EngineSearch(context, locale).search(new ResultCallback<EngineSearch>() {
            @Override
            public void onResult(EngineSearch search) {
                // Only the name is passed on; it is null when no engine supports the locale.
                callback.onResult(search.bestEngine);
            }
        });
    }

    public static String getDefaultEngine(Context context) {
        // Uses the shared engine, which may still be initializing.
        return getEngine(context).getDefaultEngine();
    }

    /**
     * On Lollipop and later the current voice's locale wins; any failure there, such as getVoice
     * returning null, falls through to getLanguage. Returns null for a null engine or when both
     * lookups fail.
     */
    public static Locale getEngineLocale(TextToSpeech engine) {
        Locale locale = null;
        if (engine != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    return engine.getVoice().getLocale();
                } catch (Exception ignored) {
                }
            }

            try {
                locale = engine.getLanguage();
            } catch (Exception ignored) {
            }
        }

        return locale;
    }

    /**
     * Records the locale that was actually tested, so after a fallback it holds the language-only
     * locale rather than the requested one.
     */
    public static class LanguageCheck {
        public final Locale locale;
        public final int availability;

        public LanguageCheck(Locale locale, int availability) {
            this.locale = locale;
            this.availability = availability;
        }

        @Override
        public String toString() {
            return locale + ", " + availability;
        }
    }

    /**
     * Check if the language is available in the target engine. If not try a fallback
     * language in the same family.
     */
    public static LanguageCheck checkLanguage(TextToSpeech engine, Locale locale) {
        LanguageCheck check;
        if (engine == null || locale == null) {
            check = new LanguageCheck(locale, TextToSpeech.LANG_NOT_SUPPORTED);
        } else {
            check = new LanguageCheck(locale, engine.isLanguageAvailable(locale));
            // Example: en with an unsupported country returns a negative code, so new Locale("en")
            // is tried; if that gives 0, the result is (en, 0). If the fallback is also negative,
            // the original locale and its first code are kept.
            if (check.availability < 0 && locale.getLanguage() != null) {
                locale = new Locale(locale.getLanguage());
                int availability = engine.isLanguageAvailable(locale);
                if (availability >= 0) {
                    // Fallback to language only success
                    check = new LanguageCheck(locale, availability);
                }
            }
        }

        return check;
    }

    /**
     * Same fallback as checkLanguage but actually sets the language, returning the last
     * setLanguage code. Any exception, including one from a null engine, yields
     * LANG_NOT_SUPPORTED.
     */
    public static int applyLanguage(TextToSpeech engine, Locale locale) {
        try {
            int availability = engine.setLanguage(locale);
            if (availability < 0) {
                availability = engine.setLanguage(new Locale(locale.getLanguage()));
            }
            return availability;
        } catch (Exception ex) {

        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * errorCode is SUCCESS, ERROR, LANG_NOT_SUPPORTED or -1000; solutionIntent is null for success
     * and for the unknown code.
     */
    public static class TtsResult {
        public final int errorCode;
        public final String message;
        public final Intent solutionIntent;

        public TtsResult(int errorCode, String message, Intent solutionIntent) {
            this.errorCode = errorCode;
            this.message = message;
            this.solutionIntent = solutionIntent;
        }
    }

    /**
     * Only the two error cases log an analytics event. A null locale puts the device default
     * locale's display name in the message.
     */
    private static TtsResult buildResult(Context context, Locale locale, int error) {
        TtsResult result;
        switch (error) {
            case TextToSpeech.LANG_NOT_SUPPORTED:
                AnalyticsEvents.logFirebaseEvent(context, "tts_err_language");
                result = new TtsResult(TextToSpeech.LANG_NOT_SUPPORTED,
                        context.getString(R.string.tts_language_error_message, (locale != null) ? locale.getDisplayName() : Locale.getDefault().getDisplayName()),
                        buildTtsSettingsIntent(context));
                break;

            case TextToSpeech.ERROR:
                AnalyticsEvents.logFirebaseEvent(context, "tts_err_engine");
                result = new TtsResult(TextToSpeech.ERROR,
                        context.getString(R.string.tts_engine_error_message),
                        buildInstallIntent(context));
                break;

            case TextToSpeech.SUCCESS:
                result = new TtsResult(TextToSpeech.SUCCESS, context.getString(R.string.tts_ok_message), null);
                break;

            default:
                result = new TtsResult(-1000, context.getString(R.string.tts_unknown_error_message), null);
        }

        return result;
    }

    /**
     * Static so the init listener can reach the instance being built; it is cleared after every
     * check.
     */
    private static TextToSpeech checkEngine = null;

    public static void checkAvailability(final Context context, final Locale locale, final String engine, final ResultCallback<TtsResult> callback) {
        if (!checkLock.tryAcquire()) return;

        // The last argument selects the engine to probe; the listener reads checkEngine, which is
        // assigned once this constructor returns.
        checkEngine = new TextToSpeech(context,

                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // A failed init or an early exception is reported as an engine error with
                        // the install intent.
                        int error = TextToSpeech.ERROR;

                        try {
                            if (checkEngine != null && status == TextToSpeech.SUCCESS) {
                                // An engine reporting no installed engines counts as an engine
                                // error, leading to the install intent.
                                if (checkEngine.getEngines().isEmpty()) {
                                    error = TextToSpeech.ERROR;
                                } else {

                                    CrashLog.CrashlyticsLog.log("TTS", "Check language support: " + locale);
                                    LanguageCheck locCheck = checkLanguage(checkEngine, locale);
                                    CrashLog.CrashlyticsLog.log("TTS", "Language checked: " + locCheck);
                                    if (locCheck.availability < 0) {
                                        error = TextToSpeech.LANG_NOT_SUPPORTED;
                                        CrashLog.CrashlyticsLog.log("TTS", "Language not supported: " + locCheck);

                                    } else {
                                        error = TextToSpeech.SUCCESS;
                                        // On Lollipop and later the language is actually set and
                                        // the chosen voice inspected, so a voice flagged
                                        // notInstalled is reported as unsupported even when
                                        // availability was non-negative.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            try {
                                                int newResult = checkEngine.setLanguage(locCheck.locale);
                                                if (newResult < 0) {
                                                    CrashLog.CrashlyticsLog.log("TTS", "Language not supported? " + locCheck.locale + ", " + newResult);
                                                    error = TextToSpeech.LANG_NOT_SUPPORTED;
                                                } else {
                                                    Voice voice = checkEngine.getVoice();
                                                    if (voice != null) {
                                                        if (voice.getFeatures().contains("notInstalled")) {
                                                            error = TextToSpeech.LANG_NOT_SUPPORTED;
                                                            CrashLog.CrashlyticsLog.log("TTS", "Language not installed: " + locCheck.locale);
                                                        } else {
                                                            error = TextToSpeech.SUCCESS;
                                                        }
                                                    } else {
                                                        // A null voice after a successful setLanguage is
                                                        // treated as unsupported.
                                                        error = TextToSpeech.LANG_NOT_SUPPORTED;
                                                        CrashLog.CrashlyticsLog.log("TTS", "getVoice() = null");
                                                    }
                                                }
                                            } catch (Exception e) {
                                                error = TextToSpeech.LANG_NOT_SUPPORTED;
                                                CrashLog.CrashlyticsLog.log("TTS", "Exception checking availability: " + locCheck);
                                                CrashLog.logException(e);
                                            }
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            // error keeps the value reached before the failure
                        } finally {
                            // Cleanup order: shut down the probe, log failures, build and deliver
                            // the result, then release the permit so a new check cannot start
                            // while the callback runs.
                            if (checkEngine != null) {
                                try {
                                    checkEngine.shutdown();
                                } catch (Exception ignored) {
                                }
                                checkEngine = null;
                            }
                            // Every non-success outcome is recorded as a non-fatal exception
                            // carrying the locale and code.
                            if (error != TextToSpeech.SUCCESS) {
                                CrashLog.logException(new RuntimeException("TTS availability error: locale=" + locale + ", error=" + error));
                            }

                            TtsResult result = buildResult(context, locale, error);
                            if (callback != null) callback.onResult(result);

                            checkLock.release();
                        }
                    }
                }
                , engine);

    }


}
