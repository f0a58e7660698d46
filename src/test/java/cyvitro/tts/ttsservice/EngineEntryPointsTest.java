/*
 * Checks two entry points other apps reach through the manifest. The sample-text activity must
 * resolve from the framework's intent, answer LANG_AVAILABLE with the app's sample string and
 * finish. The activation-key content provider must report its item MIME type yet refuse every
 * query from this app and every write.
 */
package cyvitro.tts.ttsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineEntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sampleTextIsReturnedAsAvailable() {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT).setPackage(app.getPackageName());
        assertEquals(GetSampleText.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        GetSampleText activity = Robolectric.buildActivity(GetSampleText.class, intent).setup().get();
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(activity).getResultCode());
        assertEquals(app.getString(ResourceIds.StringIds.sampletext), shadowOf(activity).getResultIntent().getStringExtra("sampleText"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keyProviderRefusesEveryCallerAndOperationThatItDoesNotServe() {
        ContentResolver resolver = app.getContentResolver();
        String base = "content://cyvitro.tts.witch.activation/key/";
        Uri key = Uri.parse(base + "ABCDEFGHIJ0123456789");
        assertEquals("vnd.android.cursor.item/vnd.cyvitro.tts.activation", resolver.getType(key));

        // A path other than key is rejected as a bad argument rather than as a permission failure.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse("content://cyvitro.tts.witch.activation/other/ABCDEFGHIJ0123456789"), null, null, null, null));
        // Even a well-formed twenty-character key asked for by the app itself is refused, as is a
        // short one, and neither refused query leaves a saved coupon.
        SecurityException unauthorized = assertThrows(SecurityException.class, () -> resolver.query(key, null, null, null, null));
        assertEquals("App not authorized", unauthorized.getMessage());
        assertThrows(SecurityException.class, () -> resolver.query(Uri.parse(base + "short"), null, null, null, null));
        assertEquals("", TtsHelper.getSavedCoupon(app));

        // Insert, update and delete each throw SecurityException.
        assertThrows(SecurityException.class, () -> resolver.insert(key, new ContentValues()));
        assertThrows(SecurityException.class, () -> resolver.update(key, new ContentValues(), null, null));
        assertThrows(SecurityException.class, () -> resolver.delete(key, null, null));
    }
}
