/*
 * Boots the app in Robolectric from the entry points its manifest declares. The first test follows
 * the launcher intent into MainActivity, checks that the text box and play button are on screen,
 * then opens the pane with Home and reads the drawer's visible row labels. The second resolves the
 * engine service and the voice-data check activity from the standard TextToSpeech intents and
 * starts each one, so a manifest entry that stops matching those intents fails here.
 */
package cyvitro.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cyvitro.tts.bestofvox.ui.MainActivity;
import cyvitro.tts.ttsservice.CheckTtsData;
import cyvitro.tts.ttsservice.TtsService;
import cyvitro.tts.witch.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Walks the view tree depth first and keeps the text of each TextView that is shown, so rows
     * inside a hidden parent are left out.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void launcherIntentShowsTextBoxPlayButtonAndDrawerRows() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.editText).isShown());
        assertTrue(activity.findViewById(R.id.btnPlay).isShown());
        // the drawer rows show once Home opens the pane
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // One second of main-looper time lets the pane open and the list lay out its rows before
        // they are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.setting_list), texts);
        // containsAll ignores order and extra rows, so only these three labels must be present.
        assertTrue(texts.containsAll(List.of("Voice", "TTS settings", "Export")));
    }

    @Test
    public void engineServiceAndDataCheckStartFromTheirManifestIntents() {
        PackageManager pm = app.getPackageManager();
        Intent engine = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage(app.getPackageName());
        ResolveInfo service = pm.resolveService(engine, 0);
        assertEquals(TtsService.class.getName(), service.serviceInfo.name);
        // Creating and then destroying the service runs its start-up and tear-down once; any
        // exception in either fails the test.
        Robolectric.buildService(TtsService.class, engine).create().destroy();

        Intent check = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).setPackage(app.getPackageName());
        assertEquals(CheckTtsData.class.getName(), pm.resolveActivity(check, 0).activityInfo.name);
        // setup takes the check activity through create, start and resume with the engine's check
        // intent.
        Robolectric.buildActivity(CheckTtsData.class, check).setup();
    }
}
