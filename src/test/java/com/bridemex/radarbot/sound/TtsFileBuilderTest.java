/*
 * Tests TtsFileBuilder against Robolectric's TextToSpeech shadow, checking the callbacks its
 * buildFile requests receive. In one test, two requests are queued before the engine's onInit
 * fires and both must get a file. In the other, a synthesis fails after init and a later request
 * is added, and each request must be answered with null.
 */
package com.bridemex.radarbot.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Speech files built by the engine: every request hears back once. */
@RunWith(RobolectricTestRunner.class)
public class TtsFileBuilderTest {
    /**
     * Holds whatever each callback delivers, in call order; a null entry is a request answered
     * without a file.
     */
    private final List<File> ready = new ArrayList<>();

    @After
    public void tearDown() {
        // The builder comes from getInstance, so it is released here before the next test fetches
        // one.
        TtsFileBuilder.release();
    }

    private TtsFileBuilder builder() {
        // Marks the default locale as available in the shadow engine before setLocale asks for it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        return TtsFileBuilder.getInstance(RuntimeEnvironment.getApplication()).setLocale(Locale.getDefault());
    }

    private static ShadowTextToSpeech engine() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void aRequestMadeWhileTheEngineStartsGetsItsFile() {
        TtsFileBuilder builder = builder();
        builder.buildFile("radar", ready::add);
        builder.buildFile("fijo", ready::add);
        // The success result is set before onInit, so the synthesis run when init completes
        // reports SUCCESS for both queued requests.
        engine().simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(2, ready.size());
        assertNotNull(ready.get(0));
        assertNotNull(ready.get(1));
    }

    @Test
    public void aFailedSynthesisAnswersEveryPendingRequest() {
        TtsFileBuilder builder = builder();
        builder.buildFile("radar", ready::add);
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The error is set after init, so the synthesis for radar fails; fijo, requested only
        // afterwards, must still be answered, and also with null.
        engine().simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        builder.buildFile("fijo", ready::add);
        assertEquals(2, ready.size());
        assertNull(ready.get(0));
        assertNull(ready.get(1));
    }
}
