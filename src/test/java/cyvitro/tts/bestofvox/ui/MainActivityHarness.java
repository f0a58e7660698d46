/*
 * Base for the MainActivity tests: each test begins with reset process state, a paused AsyncTask
 * executor, storage granted and the shipped voice data installed. start() answers the activity's
 * voice-data check as the host would, and runTasks() then drains the queued background work and
 * the main looper, so each test chooses when speech and file writing happen.
 */
package cyvitro.tts.bestofvox.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cyvitro.tts.TestSupport;
import cyvitro.tts.bestofvox.database.model.Note;
import cyvitro.tts.witch.R;

/** Starts MainActivity with voice data in place and storage granted, and runs its tasks. */
abstract class MainActivityHarness {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTasks queue here and run only when runAll is called, so a test can inspect state while
     * a task is still pending.
     */
    final PausedExecutorService executor = new PausedExecutorService();
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Static flags and caches outlive a single test in the same process, so they are cleared
        // before anything else starts.
        TestSupport.resetProcessState();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.installShippedVoiceData(app);
    }

    /** Starts the activity; the host answers its voice-data check with the given result. */
    MainActivity start(Intent intent, int checkResult) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // setup must already have launched the check for a result; if it did not, this returns
        // null and the line throws.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // Pausing before delivering the result follows the real lifecycle, where the activity is
        // paused while the check runs and receives the result just before it resumes.
        controller.pause();
        shadowOf(activity).receiveResult(check, checkResult, new Intent());
        controller.resume();
        // lets the action bar build its menu, share action included
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    MainActivity startWithVoiceData() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
    }

    void runTasks() {
        executor.runAll();
        // Tasks that finish on the executor post their results to the main looper, so the looper
        // is idled after the executor drains.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void speak(MainActivity activity, String text) {
        activity.inputText.setText(text);
        activity.findViewById(R.id.btnPlay).performClick();
        runTasks();
    }

    /**
     * Keeps the order Note.loadAll returns, which the tests expect to be newest first.
     */
    static List<String> storedTexts() {
        List<String> texts = new ArrayList<>();
        for (Note note : Note.loadAll()) {
            texts.add(note.text);
        }
        return texts;
    }
}
