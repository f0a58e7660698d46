/*
 * Drives the voice-data check activity through its outcomes: no data with an unlicensed store, a
 * store that delivers the expansion file with pause, resume and cellular consent, fresh data that
 * waits for an activation code, rejected data, and an alarm that restarts the download. Each test
 * starts from TestSupport.resetProcessState. AsyncTask work is held on a paused executor, and the
 * one download service built in setUp answers the activity's bind. Helpers find views by resource
 * name, read the activity's result and newest broadcast, and compare the delivered file with the
 * shipped voice data resource.
 */
package cyvitro.tts.ttsservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import cyvitro.tts.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CheckTtsDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Background installation steps queue here and run only when a test calls runAll, so the
     * screen can be checked between queuing and completion.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private XAPKDownloaderService service;

    @Before
    public void setUp() {
        TestSupport.resetProcessState();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // the host binds the data check to the download service that the manifest declares
        service = Robolectric.buildService(XAPKDownloaderService.class).create().get();
        // Any bindService to this component gets the binder of the service built above, so the
        // activity and the test work on the same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XAPKDownloaderService.class),
                service.onBind(null));
    }

    private CheckTtsData startCheck() {
        Intent check = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).setPackage(app.getPackageName());
        // setup takes the activity through create, start and resume; the idle afterwards runs what
        // those steps posted to the main looper, such as the service connection and dialogs.
        CheckTtsData activity = Robolectric.buildActivity(CheckTtsData.class, check).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ids are looked up by name at run time; the view type comes from the caller's assignment, so
     * a mismatch surfaces as a ClassCastException there.
     */
    private static <T extends View> T view(CheckTtsData activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static String progressText(CheckTtsData activity) {
        return ((TextView) view(activity, "progressText")).getText().toString();
    }

    private static String button(CheckTtsData activity) {
        return ((Button) view(activity, "cancelButton")).getText().toString();
    }

    private static void enterActivationCode(CheckTtsData activity, String code) {
        // Works on the most recent dialog, which must be the activation prompt; the idle after the
        // click lets the activity handle the code before the test reads the saved coupon.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(activity.getResources().getIdentifier("code", "id", activity.getPackageName()))).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private int lastDataInstalledValue() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws when nothing has been broadcast yet; only the newest broadcast is checked, and -1
        // marks a missing extra.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED, last.getAction());
        return last.getIntExtra("android.speech.tts.engine.TTS_DATA_INSTALLED", -1);
    }

    private static void assertFail(CheckTtsData activity) {
        // A failed check must name exactly one unavailable voice, eng-USA.
        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, shadowOf(activity).getResultCode());
        assertEquals(List.of("eng-USA"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES));
    }

    /** The store delivers, over an active network of the given type. */
    private void deliveringStoreOn(int networkType) {
        DownloaderService.setLicensed(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is connected and available; only its type differs between the cellular test
        // and the alarm test.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                networkType, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void assertShippedVoiceDataAt(File obb) throws Exception {
        // Byte-for-byte comparison with the voicedata.obb test resource, which is what the
        // delivering store hands out in these tests.
        try (InputStream shipped = CheckTtsDataTest.class.getResourceAsStream("/voicedata.obb")) {
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(obb.toPath()));
        }
    }

    @Test
    public void withoutVoiceDataAnUnlicensedStoreGivesFailAtEachCheck() {
        // as Android does, the start command reaches the service right after the activity's onCreate
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                // Peeking leaves the start intent queued, so the assertion inside the loop can
                // still consume it after the service has handled it.
                service.onStartCommand(shadowOf(app).peekNextStartedService(), 0, 1);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        // Two rounds show a repeated check behaves like the first: a fail result, exactly one more
        // data-installed broadcast carrying 0, a finishing activity and one more released service
        // connection each time.
        for (int check = 0; check < 2; check++) {
            int broadcasts = shadowOf(app).getBroadcastIntents().size();
            CheckTtsData activity = startCheck();
            assertEquals(XAPKDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // FLAG_NO_CREATE yields null unless a matching PendingIntent already exists, so a
            // non-null result shows the check created one, which must also be immutable.
            PendingIntent notification = PendingIntent.getActivity(app, 0, new Intent(app, CheckTtsData.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            assertTrue("the download notification opens the data check", notification != null && notification.isImmutable());
            assertFail(activity);
            assertEquals(0, lastDataInstalledValue());
            assertEquals(broadcasts + 1, shadowOf(app).getBroadcastIntents().size());
            assertTrue(activity.isFinishing());
            assertEquals(check + 1, shadowOf(app).getUnboundServiceConnections().size());
            // Tells the service its client has gone before the next round binds again.
            service.onUnbind(null);
        }
    }

    @Test
    public void aDeliveringStoreDownloadsWithPauseResumeAndCellularPermissionThenInstalls() throws Exception {
        // On a mobile network the download waits paused behind the cellular checkbox until the
        // user allows it and resumes.
        deliveringStoreOn(ConnectivityManager.TYPE_MOBILE);
        CheckTtsData activity = startCheck();

        CheckBox cellular = view(activity, "cellularOK");
        assertEquals(View.VISIBLE, cellular.getVisibility());
        assertEquals("Download paused", progressText(activity));
        assertEquals("Resume", button(activity));

        // After consent the first click resumes, shown by the button turning to Pause; the second
        // pauses again before any bytes reach the file.
        cellular.setChecked(true);
        view(activity, "cancelButton").performClick();
        assertEquals("Pause", button(activity));
        view(activity, "cancelButton").performClick();
        idle();
        assertEquals("Download paused", progressText(activity));
        File obb = TestSupport.expansionFile(app);
        assertFalse(obb.exists());

        // The third click resumes and the idle lets the whole download finish; the bar then stands
        // at 50 and installation has begun.
        view(activity, "cancelButton").performClick();
        idle();
        assertShippedVoiceDataAt(obb);
        assertEquals("the download fills half the bar", 50, ((ProgressBar) view(activity, "progressBar")).getProgress());
        assertEquals("Installing voice data, please wait", progressText(activity));
    }

    @Test
    public void freshVoiceDataNeedsAnActivationThatIsRefusedHere() throws Exception {
        // Shipped data sends the check straight to installing and to the activation prompt.
        TestSupport.installShippedVoiceData(app);
        CheckTtsData activity = startCheck();
        assertEquals("Installing voice data, please wait", progressText(activity));
        // A nine-character entry is not saved, so the coupon stays empty.
        enterActivationCode(activity, "too short");
        assertEquals("", TtsHelper.getSavedCoupon(app));

        // Running the queued install task without a saved activation ends in an error and offers
        // Retry.
        executor.runAll();
        idle();
        assertEquals("Installation error : no activation", progressText(activity));
        assertEquals("Retry", button(activity));

        // Retry reopens the prompt, and a twenty-character code is saved at once.
        view(activity, "cancelButton").performClick();
        enterActivationCode(activity, "ABCDEFGHIJ0123456789");
        assertEquals("ABCDEFGHIJ0123456789", TtsHelper.getSavedCoupon(app));

        // Even with a saved code the install fails here, and no result is set, so the check has
        // not answered the framework.
        executor.runAll();
        idle();
        assertEquals("no licence server answers, so the code is refused", "Installation error : no activation",
                progressText(activity));
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void installedVoiceDataWithoutItsUidEntryIsDeleted() throws Exception {
        // Data written by installVoiceData rather than the shipped file fails the check: a toast
        // tells the user, the file is removed and the fail result is returned.
        File obb = TestSupport.installVoiceData(app, "Witch\ten-US\teng\tUSA\t\tfemale");
        CheckTtsData activity = startCheck();
        assertEquals("Incorrect voice data. Please reinstall application.", ShadowToast.getTextOfLatestToast());
        assertFalse(obb.exists());
        assertFail(activity);
    }

    @Test
    public void theAlarmRestartsTheDownloadServiceWhichDeliversTheMissingData() throws Exception {
        deliveringStoreOn(ConnectivityManager.TYPE_WIFI);
        // While data is missing the alarm receiver starts the download service; its start intent
        // is then run on a fresh service instance and idled until the file is complete.
        new XAPKAlarmReceiver().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XAPKDownloaderService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(XAPKDownloaderService.class, started).create().startCommand(0, 1);
        idle();
        assertShippedVoiceDataAt(TestSupport.expansionFile(app));

        // With the file in place a second alarm starts no service.
        new XAPKAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
