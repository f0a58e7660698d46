/*
 * Follows the speech path from the play button to the written WAV: what is played, stored and
 * shared; pause, resume and stop pressed from inside the engine's signal callback; destroying the
 * activity mid-speech; and the rules of the recent-texts list. One test runs the paused executor
 * on a worker thread and uses latches, so the main thread can act while a task is still speaking.
 * The rest cover the low-volume dialog, text shared in by ACTION_SEND, and a failed data check.
 */
package cyvitro.tts.bestofvox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cyvitro.tts.BaratinooEvent;
import cyvitro.tts.BaratinooSignalCallback;
import cyvitro.tts.ICallbackListener;
import cyvitro.tts.SynthProxy;
import cyvitro.tts.bestofvox.database.model.Note;
import cyvitro.tts.witch.R;

@RunWith(RobolectricTestRunner.class)
public class SpeakTest extends MainActivityHarness {
    /**
     * ShareActionProvider keeps its intent in the support library's chooser model, which is
     * reached by reflection using the provider's default history file name.
     */
    private Intent sharedIntent(MainActivity activity) throws Exception {
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        return ReflectionHelpers.callInstanceMethod(model, "getIntent");
    }

    @Test
    public void playSpeaksTheTextStoresItWritesTheWavAndSharesIt() throws Exception {
        MainActivity activity = startWithVoiceData();
        final int[] played = {0};
        // Adds up every byte written to any AudioTrack, so played counts all the audio from the
        // speak.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played[0] += audio.length);
        ImageView play = activity.findViewById(R.id.btnPlay);
        String text = "Hello  there,\n\n world";
        activity.inputText.setText(text);

        play.performClick();
        // The play button's tag is 2 while speaking and 1 when idle, and the stop button is
        // visible only while speaking.
        assertEquals(2, play.getTag());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnStop).getVisibility());
        runTasks();

        // The test expects 960 × 2 bytes per character of the raw text: its 21 characters give
        // 40,320 bytes.
        int speechBytes = text.length() * 960 * 2;
        assertEquals(speechBytes, played[0]);
        assertEquals(1, play.getTag());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnStop).getVisibility());
        // The stored text has each run of whitespace, line breaks included, collapsed to a single
        // space.
        assertEquals(List.of("Hello there, world"), storedTexts());

        byte[] wav = Files.readAllBytes(activity.audioFile.toPath());
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        // In a standard 44-byte WAV header, bytes 40 to 43 hold the little-endian data length,
        // which must equal the bytes played.
        assertEquals(speechBytes, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertEquals(44 + speechBytes, wav.length);

        Intent share = sharedIntent(activity);
        assertEquals("audio/wav", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cyvitro.tts.witch.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Witch.wav"));
    }

    @Test
    public void pauseResumeAndStopActOnTheSpeaker() {
        MainActivity activity = startWithVoiceData();
        SynthProxy synth = ReflectionHelpers.getField(activity, "synth");
        ImageView play = activity.findViewById(R.id.btnPlay);
        List<Integer> trackStates = new ArrayList<>();
        synth.addCallbackListener(new ICallbackListener() {
            @Override
            public void onEvent(BaratinooEvent event) {
            }

            @Override
            public void onSignal(BaratinooSignalCallback signal) {
                // trackStates is empty only on the first signal, so the clicks happen once.
                if (trackStates.isEmpty()) {
                    AudioTrack track = ReflectionHelpers.getField(ReflectionHelpers.getField(synth, "speaker"), "audioTrack");
                    // The first click during speech pauses the track and the second resumes it;
                    // stop then ends the speech.
                    play.performClick();
                    trackStates.add(track.getPlayState());
                    play.performClick();
                    trackStates.add(track.getPlayState());
                    activity.findViewById(R.id.btnStop).performClick();
                }
            }
        });

        speak(activity, "A text long enough to be stopped halfway through.");

        assertEquals(List.of(AudioTrack.PLAYSTATE_PAUSED, AudioTrack.PLAYSTATE_PLAYING), trackStates);
        // A stopped speech writes no WAV, and the play button goes back to idle.
        assertFalse("a stopped speech writes no file", activity.audioFile.exists());
        assertEquals(1, play.getTag());
        assertFalse(synth.isSpeaking());
    }

    @Test
    public void destroyWhileSpeakingStopsTheSpeechAndTheTaskShutsTheEngineAndFreesTheWakeLock() throws Exception {
        MainActivity activity = startWithVoiceData();
        SynthProxy synth = ReflectionHelpers.getField(activity, "synth");
        PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(activity, "wakeLock");
        // speaking is released by the task's first signal; destroyed holds that signal until the
        // activity is gone, so the task is still running when destroy happens.
        CountDownLatch speaking = new CountDownLatch(1);
        CountDownLatch destroyed = new CountDownLatch(1);
        boolean[] engineUpAfterDestroy = {false};
        synth.addCallbackListener(new ICallbackListener() {
            @Override
            public void onEvent(BaratinooEvent event) {
            }

            @Override
            public void onSignal(BaratinooSignalCallback signal) {
                if (speaking.getCount() > 0) {
                    speaking.countDown();
                    // Waits at most two seconds; the flag ends true only if destroy finished in
                    // time and the engine still lists voices.
                    engineUpAfterDestroy[0] = Uninterruptibles.awaitUninterruptibly(destroyed, 2, TimeUnit.SECONDS)
                            && synth.baratinooGetVoices().length > 0;
                }
            }
        });
        activity.inputText.setText("A text long enough to be cut short when the activity ends.");
        activity.findViewById(R.id.btnPlay).performClick();
        // The wake lock is taken as soon as play is clicked, before any task has run.
        assertTrue(wakeLock.isHeld());

        // The executor runs on its own thread, so the main thread can destroy the activity while
        // the task is blocked in the callback.
        Thread worker = new Thread(executor::runAll);
        worker.start();
        assertTrue(speaking.await(5, TimeUnit.SECONDS));
        controller.pause().stop().destroy();
        destroyed.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("destroy neither waits for the task nor ends the engine under it", engineUpAfterDestroy[0]);
        // Once the task ends, the engine lists no voices and the wake lock is released.
        assertEquals("the task shuts the engine down when it ends", 0, synth.baratinooGetVoices().length);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void emptyTextDoesNothing() {
        MainActivity activity = startWithVoiceData();
        // Empty text starts no speech and stores nothing.
        speak(activity, "");
        assertEquals(1, activity.findViewById(R.id.btnPlay).getTag());
        assertTrue(storedTexts().isEmpty());
    }

    @Test
    public void recentTextsKeepOneCopyOfATextAndAtMostAHundred() {
        MainActivity activity = startWithVoiceData();
        speak(activity, "first");
        speak(activity, "second");
        // Speaking "first" again keeps a single copy and moves it ahead of "second".
        speak(activity, "first");
        assertEquals(List.of("first", "second"), storedTexts());

        // The 98 fillers bring the total to 100 texts; the next speak makes 101, so the oldest,
        // "second", is dropped.
        for (int i = 0; i < 98; i++) {
            ContentValues row = new ContentValues();
            row.put("text", "filler " + i);
            row.put("checked", "0");
            Note.store.dbHelper.getWritableDatabase().insert("text", null, row);
        }
        speak(activity, "newest");
        List<String> texts = storedTexts();
        assertEquals(100, texts.size());
        assertEquals("newest", texts.get(0));
        assertFalse("the oldest text goes", texts.contains("second"));
    }

    @Test
    public void lowVolumeDialogShowsUntilItsCheckboxStopsIt() {
        MainActivity activity = startWithVoiceData();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With music volume at zero, a speak shows the low-volume dialog.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        speak(activity, "Can you hear me?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((CheckBox) dialog.findViewById(R.id.notificationRepetition_txt)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        speak(activity, "Can you hear me now?");
        // The latest dialog is still the old one, so the second speak showed no new dialog.
        assertSame("no new dialog", dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sharedTextIsSpokenOnceTheDataCheckReturns() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared words")
                .setPackage(app.getPackageName());
        // Plain-text ACTION_SEND must resolve to MainActivity through the manifest.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

        MainActivity activity = start(send, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        // The text is placed and speech starts as soon as the check result arrives; runTasks then
        // finishes the speech.
        assertEquals("Shared words", activity.inputText.getText().toString());
        assertEquals(2, activity.findViewById(R.id.btnPlay).getTag());
        runTasks();
        assertEquals(List.of("Shared words"), storedTexts());
        assertTrue(activity.audioFile.exists());
    }

    @Test
    public void failedDataCheckLeavesNoEngineAndIsNotRelaunchedInALoop() {
        MainActivity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
                TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        // A failed check leaves synth null and does not launch the check again.
        assertNull(ReflectionHelpers.getField(activity, "synth"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
