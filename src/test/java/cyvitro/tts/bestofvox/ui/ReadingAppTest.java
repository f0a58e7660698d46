/*
 * Drives the reading screen through its UI: the recent-texts dialog, the voice bars and the
 * settings menu, the sliding pane and its drawer rows, and the rows that copy the spoken WAV to a
 * ringtone, a contact, a share or a new name. Helpers open the pane by drawing frames, click
 * drawer rows by position and confirm the latest dialog. HostProvider answers for the contacts and
 * media authorities and records what the app writes to them, so each test can check those writes
 * directly.
 */
package cyvitro.tts.bestofvox.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cyvitro.tts.SynthProxy;
import cyvitro.tts.bestofvox.database.model.Note;
import cyvitro.tts.ttsservice.TtsService;
import cyvitro.tts.witch.R;

@RunWith(RobolectricTestRunner.class)
public class ReadingAppTest extends MainActivityHarness {
    /**
     * One second of main-looper time lets posted work, animations and dialogs settle after a
     * click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Rows go straight into the text table with checked set to "0", skipping the speak path, so
     * the recent-texts list fills without running the engine.
     */
    private static void store(String... texts) {
        for (String text : texts) {
            ContentValues row = new ContentValues();
            row.put("text", text);
            row.put("checked", "0");
            Note.store.dbHelper.getWritableDatabase().insert("text", null, row);
        }
    }

    /** Draws frames until the pane stops sliding: it slides as it is drawn. */
    private static void slide(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty 16 ms frames cover nearly a second; without the draws the pane would not move
        // however long the looper idled.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
        idle();
    }

    private static void openPane(MainActivity activity) {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(activity);
    }

    private static void clickDrawerRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.setting_list);
        list.performItemClick(null, position, position);
        idle();
    }

    /** A tap on the bar at a fraction of its track, as a finger would seek. */
    private static void tap(SeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings: with 10 px on each side of a 200
        // px bar, 0.5 gives x = 10 + 0.5 × 180 = 100, while 1 lands on the right end of the track
        // and 0 on the left.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // The up event 50 ms after the down ends the touch, so the bar settles on its final
        // progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** Opens the settings row's menu and picks an item, then confirms its dialog. */
    private static void settingsMenu(MainActivity activity, int position) {
        activity.findViewById(R.id.settings).performClick();
        idle();
        ViewGroup content = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the list itself or a wrapper whose first child is the
        // list; both shapes are handled.
        ListView items = content instanceof ListView ? (ListView) content : (ListView) content.getChildAt(0);
        items.performItemClick(null, position, position);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static int[] engineProperties(MainActivity activity, int... ids) {
        // The engine comes from the activity's private synth field, so these are the values it
        // will speak with.
        SynthProxy synth = ReflectionHelpers.getField(activity, "synth");
        int[] values = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Values come back in the order the ids are given, so an expected array must list them
            // in that same order.
            values[i] = synth.baratinooGetProperty(ids[i]);
        }
        return values;
    }

    private static String latestToast() {
        // The toast's view holds its text in R.id.text, which is read here rather than the toast's
        // message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The host's content: a contact to pick, and the media store; both keep what they are given. */
    public static final class HostProvider extends ContentProvider {
        final List<ContentValues> inserts = new ArrayList<>();
        final List<ContentValues> updates = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns the same single contact, "Mum & Dad", whatever the URI or selection,
         * so any picked contact resolves to that name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
            contact.addRow(new Object[] {"Mum & Dad"});
            return contact;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserts.add(values);
            // Ids follow the insert count, so the first insert returns .../1 and the second .../2;
            // the ringtone tests rely on those ids.
            return ContentUris.withAppendedId(uri, inserts.size());
        }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updates.add(values);
            // Each update reports one row changed and keeps the values it was given.
            return 1;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    private static boolean upArrowShown(MainActivity activity) {
        // The up arrow is read from the bar's display options, not from the view tree.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void recentTextsListNewestFirstPickOneAndEmptyThem() {
        MainActivity activity = startWithVoiceData();
        String longText = "The quick brown fox jumps over the lazy dog and then keeps running far away";
        store("oldest text", longText);
        // A stored preference gives the clearing action something to remove, so the later
        // empty-preferences check shows that it ran.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("volume_notification", false).commit();

        shadowOf(activity).clickMenuItem(R.id.dash_biblio);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals("The quick brown fox jumps over the lazy dog and [...] ", items.getItem(0));
        assertEquals("oldest text", items.getItem(1));

        // Picking an entry puts the full text in the box, not the shortened label.
        shadowOf(dialog).clickOnItem(0);
        assertEquals(longText, activity.inputText.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.dash_biblio);
        // The negative button empties both the stored texts and the activity's preferences.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(storedTexts().isEmpty());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void voiceSettingsBarsFeedTheNextSpeakAndTheMenuSavesOrResetsThem() {
        // The values are stored before the activity starts so the bars read them on creation; in
        // the bars' own scale the test expects volume 60 to show as 50, rate 150 as 62, pitch 80
        // as 40 and timbre 120 as 30.
        TtsService.setVolume(app, 60);
        TtsService.setArticulationRate(app, 150);
        TtsService.setPauseRate(app, 150);
        TtsService.setPitch(app, 80);
        TtsService.setTimbre(app, 120);
        MainActivity activity = startWithVoiceData();
        openPane(activity);
        SeekBar articulation = activity.findViewById(R.id.articulation_rate);
        SeekBar pause = activity.findViewById(R.id.pause_rate);
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.volume_voix)).getProgress());
        assertEquals(62, articulation.getProgress());
        assertEquals(40, ((SeekBar) activity.findViewById(R.id.pitch)).getProgress());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.timbre)).getProgress());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_link_rates)).isChecked());

        // The linked-rates box is ticked, so pushing the articulation bar to its end also drives
        // the pause bar to 100.
        tap(articulation, 1f);
        tap(activity.findViewById(R.id.volume_voix), 0f);
        assertEquals("linked rates move together", 100, pause.getProgress());
        speak(activity, "Faster");
        // The bars reach the engine only on the next speak: articulation and pause at 300 and
        // volume at 20 come from the two taps, while pitch 80 and timbre 120 stay as they were
        // stored.
        assertArrayEquals(new int[] {300, 300, 20, 80, 120}, engineProperties(activity, 1, 9, 5, 2, 4));

        // Menu item 0 saves the current values into TtsService's stored settings, with range at
        // 100.
        settingsMenu(activity, 0);
        assertEquals(300, TtsService.getArticulationRate(app));
        assertEquals(300, TtsService.getPauseRate(app));
        assertEquals(20, TtsService.getVolume(app));
        assertEquals(80, TtsService.getPitch(app));
        assertEquals(100, TtsService.getRange(app));
        assertEquals(120, TtsService.getTimbre(app));

        // Item 1 resets: the articulation bar returns to 50, and after the next speak every listed
        // engine property reads 100.
        settingsMenu(activity, 1);
        assertEquals(50, articulation.getProgress());
        speak(activity, "Back to normal");
        assertArrayEquals(new int[] {100, 100, 100, 100, 100, 100}, engineProperties(activity, 1, 9, 5, 2, 3, 4));

        // While the activity lives, it observes Settings.System so the volume bar can follow;
        // destroying the activity must unregister that observer.
        assertEquals("the volume bar follows the system settings", 1,
                shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void exportRowsRefuseUntilAWavExists() {
        MainActivity activity = startWithVoiceData();
        openPane(activity);
        // Row 4 exports to the default ringtone; with no spoken WAV yet, it only shows a toast and
        // starts nothing.
        clickDrawerRow(activity, 4);
        assertEquals(app.getString(R.string.noaudiofile), latestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void defaultRingtoneNotificationAndAlarmTakeTheWavAfterTheWriteSettingsGrant() throws Exception {
        HostProvider media = Robolectric.setupContentProvider(HostProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS starts out denied, so the ringtone row must first send the user to the
        // system's write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = startWithVoiceData();
        speak(activity, "Ring ring");
        openPane(activity);

        clickDrawerRow(activity, 4);
        Intent writeSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // The op is granted before the result returns, so the activity's recheck passes and it
        // moves on to its confirm dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(writeSettings, Activity.RESULT_OK, null);
        confirm();
        // Rows 6 and 7 do the same for the notification and the alarm; since the permission is
        // already granted, each only needs confirming.
        clickDrawerRow(activity, 6);
        confirm();
        clickDrawerRow(activity, 7);
        confirm();

        byte[] wav = Files.readAllBytes(activity.audioFile.toPath());
        String[] names = {"Witch_Ringtone", "Witch_Notification", "Witch_Alarm"};
        String[] columns = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Each export copies the WAV under its own name, inserts one media row with its flag set,
        // and makes the returned URI the default for its type; HostProvider's ids make those URIs
        // end in 1, 2 and 3.
        assertEquals(3, media.inserts.size());
        for (int i = 0; i < 3; i++) {
            File copy = new File(activity.outputDir, names[i] + ".wav");
            assertArrayEquals(wav, Files.readAllBytes(copy.toPath()));
            ContentValues values = media.inserts.get(i);
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(columns[i]));
            assertEquals(String.valueOf(i + 1), RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]).getLastPathSegment());
        }
        // The last toast names the alarm copy, with its underscore shown as a space.
        assertEquals(app.getString(R.string.succes) + " : Witch Alarm", latestToast());
    }

    @Test
    public void contactRingtoneAsksForContactsThenSetsThePickedContactsRingtone() throws Exception {
        // One HostProvider per authority keeps contact updates and media inserts in separate
        // lists.
        HostProvider contacts = Robolectric.setupContentProvider(HostProvider.class, ContactsContract.AUTHORITY);
        HostProvider media = Robolectric.setupContentProvider(HostProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = startWithVoiceData();
        speak(activity, "Call me");
        openPane(activity);

        // Row 5 first requests two permissions with request code 4; the result is delivered by
        // hand with both granted.
        clickDrawerRow(activity, 5);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // Contact id 7 is arbitrary, since the provider answers any query with the same name.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        confirm();

        // The space, the ampersand and the second space in "Mum & Dad" each become an underscore
        // in the file name.
        File copy = new File(activity.outputDir, "Mum___Dad.wav");
        assertTrue(copy.exists());
        assertEquals(1, contacts.updates.size());
        String ringtone = contacts.updates.get(0).getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
        assertEquals(MediaStore.Audio.Media.IS_RINGTONE + " set", true, media.inserts.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // The contact's custom ringtone is the media URI returned by the first insert, so it ends
        // in /1.
        assertTrue(ringtone.startsWith("content://media/") && ringtone.endsWith("/1"));
    }

    @Test
    public void sendRowSharesTheWavThroughTheFileProvider() {
        MainActivity activity = startWithVoiceData();
        speak(activity, "Attached");
        openPane(activity);
        clickDrawerRow(activity, 8);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The WAV at output/Witch/Witch.wav is shared through its FileProvider content URI, not by
        // file path.
        assertEquals("content://cyvitro.tts.witch.fileprovider/output/Witch/Witch.wav", stream.toString());
    }

    @Test
    public void saveAsCopiesTheWavAsksBeforeOverwritingAndIgnoresAnEmptyName() throws Exception {
        MainActivity activity = startWithVoiceData();
        speak(activity, "Keep this");
        openPane(activity);
        File copy = new File(activity.outputDir, "kept.wav");

        // An empty name saves nothing, so outputDir still holds just one file.
        saveAs(activity, "");
        assertEquals(1, new File(activity.outputDir).list().length);

        saveAs(activity, "kept");
        assertArrayEquals(Files.readAllBytes(activity.audioFile.toPath()), Files.readAllBytes(copy.toPath()));

        // A one-byte file at the target triggers the overwrite question, and until it is confirmed
        // the copy keeps its single byte.
        Files.write(copy.toPath(), new byte[] {1});
        saveAs(activity, "kept");
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) overwrite.findViewById(R.id.dialog_txt)).getText().toString().startsWith("kept.wav"));
        assertEquals(1, copy.length());
        confirm();
        assertEquals(activity.audioFile.length(), copy.length());

        byte[] spoken = Files.readAllBytes(activity.audioFile.toPath());
        // Saving under the spoken file's own name copies it onto itself, and its bytes must come
        // through unchanged.
        saveAs(activity, "Witch");
        confirm();
        assertArrayEquals(spoken, Files.readAllBytes(activity.audioFile.toPath()));
        assertEquals(activity.getString(R.string.succes), latestToast());
    }

    private static void saveAs(MainActivity activity, String name) {
        // Row 9 is save-as; its dialog takes the name without the .wav extension.
        clickDrawerRow(activity, 9);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        confirm();
    }

    @Test
    public void drawerTtsSettingsRowOpensTheSystemTtsSettings() {
        MainActivity activity = startWithVoiceData();
        openPane(activity);
        clickDrawerRow(activity, 1);
        // Row 1 starts the system TTS settings by their action string.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void homeTogglesThePaneBackClosesItAndTheUpArrowFollows() {
        MainActivity activity = startWithVoiceData();
        // The up arrow shows while the pane is closed and is hidden while it is open.
        assertTrue(upArrowShown(activity));
        openPane(activity);
        assertTrue(activity.slidingPane.isOpen());
        assertFalse(upArrowShown(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        slide(activity);
        assertFalse(activity.slidingPane.isOpen());
        assertTrue(upArrowShown(activity));

        openPane(activity);
        // With the pane open, Back is consumed and closes the pane.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        slide(activity);
        assertFalse(activity.slidingPane.isOpen());
        assertTrue(upArrowShown(activity));
    }

    @Test
    public void theSoftKeyboardHidesTheCentreImageAndWidensTheTextBox() {
        MainActivity activity = startWithVoiceData();
        View layout = activity.findViewById(R.id.custom_layout);
        View image = activity.findViewById(R.id.center_image);
        int width = View.MeasureSpec.makeMeasureSpec(layout.getWidth(), View.MeasureSpec.EXACTLY);
        int height = layout.getHeight();

        // Measuring the layout at half its height acts like a soft keyboard covering the rest: the
        // layout then hides the centre image and gives the text box weight 3.
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(height / 2, View.MeasureSpec.EXACTLY));
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(3f, ((android.widget.LinearLayout.LayoutParams) activity.inputText.getLayoutParams()).weight, 0);

        // At full height the image comes back and the weight returns to 2.
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(2f, ((android.widget.LinearLayout.LayoutParams) activity.inputText.getLayoutParams()).weight, 0);
    }
}
