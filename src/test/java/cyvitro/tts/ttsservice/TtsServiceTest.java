/*
 * Tests the text-to-speech service as the framework drives it: language and voice queries with and
 * without voice data, voice choice, how stored settings and request parameters scale into engine
 * properties, audio delivery in buffer-sized pieces, stopping, shutdown of the synthesis thread
 * and rebuilding after the data-installed broadcast. RecordingCallback stands in for the
 * framework's SynthesisCallback and keeps what it is handed, while voicesUsed listens on the
 * service's SynthProxy for the voices it switches to. Voice data comes from TestSupport as
 * tab-separated lines, and each test begins from reset process state.
 */
package cyvitro.tts.ttsservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;

import cyvitro.tts.BaratinooEvent;
import cyvitro.tts.BaratinooNewvoiceEvent;
import cyvitro.tts.BaratinooSignalCallback;
import cyvitro.tts.ICallbackListener;
import cyvitro.tts.SynthProxy;
import cyvitro.tts.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {
    /**
     * Tab-separated voice lines: name, language tag, three-letter language, country, an empty
     * field and gender.
     */
    private static final String ARABIC = "Amira\tarb-SA\tarb\tSAU\t\tfemale";
    private static final String ENGLISH = "Witch\ten-US\teng\tUSA\t\tfemale";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The framework's side of a synthesis: records what the engine hands it. */
    static final class RecordingCallback implements SynthesisCallback {
        int sampleRate;
        int format;
        int channels;
        final List<Integer> pieces = new ArrayList<>();
        boolean done;
        boolean failed;
        /**
         * Value returned by audioAvailable; tests swap it to return STOPPED or to stop the service
         * mid-synthesis.
         */
        IntSupplier answer = () -> TextToSpeech.SUCCESS;

        /**
         * Caps each piece the engine may hand over at 1000 bytes, which the scaling test checks.
         */
        @Override public int getMaxBufferSize() { return 1000; }
        @Override public int start(int rate, int audioFormat, int channelCount) {
            sampleRate = rate;
            format = audioFormat;
            channels = channelCount;
            return TextToSpeech.SUCCESS;
        }
        @Override public int audioAvailable(byte[] buffer, int offset, int length) {
            pieces.add(length);
            return answer.getAsInt();
        }
        @Override public int done() { done = true; return TextToSpeech.SUCCESS; }
        @Override public void error() { failed = true; }
        @Override public void error(int errorCode) { failed = true; }
        /**
         * Started means start received a positive rate; finished covers both done and error.
         */
        @Override public boolean hasStarted() { return sampleRate > 0; }
        @Override public boolean hasFinished() { return done || failed; }

        int bytes() { return pieces.stream().mapToInt(Integer::intValue).sum(); }
    }

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
    }

    /** The service as Android's text-to-speech framework binds it. */
    private ServiceController<TtsService> buildService() {
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage(app.getPackageName());
        return Robolectric.buildService(TtsService.class, intent);
    }

    private TtsService startService() {
        // Only create runs; tests call the engine methods directly instead of binding.
        return buildService().create().get();
    }

    private static SynthesisRequest request(String text, String voiceName, Bundle params) {
        SynthesisRequest request = new SynthesisRequest(text, params);
        // The setters are reached by reflection; every request carries eng, USA, rate 100 and
        // pitch 100, and a null voice name leaves the choice to the language.
        ReflectionHelpers.callInstanceMethod(request, "setLanguage", ClassParameter.from(String.class, "eng"),
                ClassParameter.from(String.class, "USA"), ClassParameter.from(String.class, ""));
        ReflectionHelpers.callInstanceMethod(request, "setVoiceName", ClassParameter.from(String.class, voiceName));
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ClassParameter.from(int.class, 100));
        ReflectionHelpers.callInstanceMethod(request, "setPitch", ClassParameter.from(int.class, 100));
        return request;
    }

    /** The names of the voices the engine switches to, as it announces them. */
    private static List<String> voicesUsed(TtsService service) {
        List<String> names = new ArrayList<>();
        // Listens on the private synthProxy field, so the list fills only as later synthesis
        // announces new voices and must be set up before synthesizing.
        SynthProxy proxy = ReflectionHelpers.getField(service, "synthProxy");
        proxy.addCallbackListener(new ICallbackListener() {
            @Override public void onEvent(BaratinooEvent event) {
                if (event instanceof BaratinooNewvoiceEvent) {
                    names.add(((BaratinooNewvoiceEvent) event).voiceName);
                }
            }
            @Override public void onSignal(BaratinooSignalCallback signal) {}
        });
        return names;
    }

    @Test
    public void withoutVoiceDataLanguagesReportMissingDataAndNothingIsSpoken() {
        TtsService service = startService();
        // With no data every query reports missing or empty, and synthesis returns without
        // starting the callback.
        assertEquals(TextToSpeech.LANG_MISSING_DATA, service.onIsLanguageAvailable("eng", "USA", ""));
        assertEquals(TextToSpeech.LANG_MISSING_DATA, service.onLoadLanguage("eng", "USA", ""));
        assertTrue(service.onGetVoices().isEmpty());
        assertEquals("", service.onGetDefaultVoiceNameFor("eng", "USA", ""));
        assertEquals(TextToSpeech.ERROR, service.onIsValidVoiceName("Witch"));
        assertArrayEquals(new String[] {"", "", ""}, service.onGetLanguage());

        RecordingCallback callback = new RecordingCallback();
        service.onSynthesizeText(request("Hello", null, new Bundle()), callback);
        assertFalse(callback.hasStarted());
    }

    @Test
    public void languageAndVoiceQueriesFollowTheVoiceData() throws Exception {
        // Arabic is listed first: the reported language is ara/SAU and the voice list keeps data
        // order.
        TestSupport.installVoiceData(app, ARABIC, ENGLISH);
        TtsService service = startService();

        // A matching language and country gives COUNTRY_AVAILABLE, the language with another
        // country only AVAILABLE, and arb, the Arabic line's own code, is not supported.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
        assertEquals(TextToSpeech.LANG_AVAILABLE, service.onLoadLanguage("eng", "GBR", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("arb", "SAU", ""));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, service.onIsLanguageAvailable("fra", "FRA", ""));
        assertArrayEquals(new String[] {"ara", "SAU", ""}, service.onGetLanguage());

        List<Voice> voices = service.onGetVoices();
        assertEquals(2, voices.size());
        assertEquals("Amira", voices.get(0).getName());
        assertEquals(new Locale("ar", "SA"), voices.get(0).getLocale());
        assertEquals(Locale.US, voices.get(1).getLocale());

        // Known names load, unknown ones give ERROR, and a language without a voice has an empty
        // default name.
        assertEquals(TextToSpeech.SUCCESS, service.onIsValidVoiceName("Witch"));
        assertEquals(TextToSpeech.SUCCESS, service.onLoadVoice("Amira"));
        assertEquals(TextToSpeech.ERROR, service.onLoadVoice("Nobody"));
        assertEquals("Witch", service.onGetDefaultVoiceNameFor("eng", "USA", ""));
        assertEquals("", service.onGetDefaultVoiceNameFor("fra", "FRA", ""));
    }

    @Test
    public void synthesisScalesTheSettingsAndHandsAllTheAudioInPieces() throws Exception {
        TestSupport.installVoiceData(app, ARABIC, ENGLISH);
        TtsService.setArticulationRate(app, 200);
        TtsService.setPauseRate(app, 50);
        TtsService.setPitch(app, 120);
        TtsService.setRange(app, 120);
        TtsService.setTimbre(app, 90);
        TtsService.setVolume(app, 80);
        TtsService service = startService();
        List<String> used = voicesUsed(service);
        Bundle params = new Bundle();
        // The pitchrange key carries the package name as prefix; volume is a float fraction.
        params.putString(app.getPackageName() + ".pitchrange", "80");
        params.putFloat("volume", 0.5f);
        SynthesisRequest request = request("Good evening", null, params);
        ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ClassParameter.from(int.class, 150));
        RecordingCallback callback = new RecordingCallback();

        service.onSynthesizeText(request, callback);

        // No voice is named, so the request's English picks Witch although Amira comes first in
        // the data.
        assertEquals(List.of("Witch"), used);
        SynthProxy proxy = ReflectionHelpers.getField(service, "synthProxy");
        // Each value pairs with the id at the same index and follows from the settings: 300 = 200
        // × 150 / 100 with the request rate 150, 75 = 50 × 150 / 100, pitch 120 with request pitch
        // 100, 96 = 120 × 80 / 100 from pitchrange, timbre 90 unchanged, 40 = 80 × 0.5 from
        // volume.
        int[] expected = {300, 75, 120, 96, 90, 40};
        int[] ids = {1, 9, 2, 3, 4, 5};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("property " + ids[i], expected[i], proxy.baratinooGetProperty(ids[i]));
        }
        // Audio arrives as 16 kHz mono 16-bit PCM.
        assertEquals(16000, callback.sampleRate);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, callback.format);
        assertEquals(1, callback.channels);
        assertTrue(callback.pieces.stream().allMatch(length -> length <= 1000));
        // 12 characters × 16000 × 6 / 300 × 2 = 7680 bytes, computed left to right in integers; a
        // higher rate means fewer bytes.
        assertEquals("Good evening".length() * 16000 * 6 / 300 * 2, callback.bytes());
        assertTrue(callback.done);
        assertFalse(callback.failed);
    }

    @Test
    public void theVoiceNamedInTheRequestWinsOverTheLanguage() throws Exception {
        TestSupport.installVoiceData(app, ENGLISH, ARABIC);
        TtsService service = startService();
        List<String> used = voicesUsed(service);
        // A named voice overrides eng/USA, and an unknown name falls back to the language's voice,
        // Witch.
        service.onSynthesizeText(request("Marhaba", "Amira", new Bundle()), new RecordingCallback());
        service.onSynthesizeText(request("Hello", "Nobody", new Bundle()), new RecordingCallback());
        assertEquals(List.of("Amira", "Witch"), used);
    }

    @Test
    public void aStopEndsTheRunningSynthesisWithAnError() throws Exception {
        TestSupport.installVoiceData(app, ENGLISH);
        TtsService service = startService();
        String text = "A sentence long enough to need many pieces of audio.";

        RecordingCallback stoppedByService = new RecordingCallback();
        // The first callback stops the service from inside audioAvailable; the second returns
        // STOPPED. Both must end in error, never done, with less than the full 52 × 960 × 2 =
        // 99840 bytes, where 960 = 16000 × 6 / 100 at rate 100.
        stoppedByService.answer = () -> {
            service.onStop();
            return TextToSpeech.SUCCESS;
        };
        service.onSynthesizeText(request(text, null, new Bundle()), stoppedByService);

        RecordingCallback stoppedByFramework = new RecordingCallback();
        stoppedByFramework.answer = () -> TextToSpeech.STOPPED;
        service.onSynthesizeText(request(text, null, new Bundle()), stoppedByFramework);

        for (RecordingCallback callback : List.of(stoppedByService, stoppedByFramework)) {
            assertTrue(callback.failed);
            assertFalse(callback.done);
            assertTrue(callback.bytes() < text.length() * 960 * 2);
        }
    }

    @Test
    public void destroyEndsTheFrameworksSynthesisThread() throws Exception {
        ServiceController<TtsService> controller = buildService().create();
        // The synthesis handler is read reflectively; its looper's thread must end within five
        // seconds of destroy.
        Thread synthesisThread = ReflectionHelpers.<Handler>getField(controller.get(), "mSynthHandler").getLooper().getThread();
        controller.destroy();
        synthesisThread.join(5000);
        assertFalse(synthesisThread.isAlive());
    }

    @Test
    public void theDataInstalledBroadcastBuildsTheEngine() throws Exception {
        // The service starts without data, so the engine can only be built when the broadcast
        // arrives later.
        TtsService service = startService();
        TestSupport.installVoiceData(app, ENGLISH);
        Intent installed = new Intent(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED);

        // An extra of 0 leaves the engine unbuilt; the same intent with the extra replaced by 1
        // builds it from the data now present.
        app.sendBroadcast(installed.putExtra("android.speech.tts.engine.TTS_DATA_INSTALLED", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextToSpeech.LANG_MISSING_DATA, service.onIsLanguageAvailable("eng", "USA", ""));

        app.sendBroadcast(installed.putExtra("android.speech.tts.engine.TTS_DATA_INSTALLED", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, service.onIsLanguageAvailable("eng", "USA", ""));
    }
}
