/*
 * Hosts the single screen of a text-to-speech app. Text that is typed, or received through a
 * plain-text ACTION_SEND, is spoken by a SynthProxy and also rendered to a working WAV file in a
 * per-voice folder on external storage. Play starts a SpeakTask, which on a worker thread records
 * the text in a capped history table through Note.store, applies the static synthesis properties,
 * speaks, and then writes the WAV. When the task finishes it resets the play and stop buttons and
 * arms the action bar share provider with a FileProvider URI. A drawer list exports that WAV as a
 * default sound, a contact ringtone, a shared attachment or a named copy, after permission checks
 * whose request codes come back through onRequestPermissionsResult or onActivityResult. The synth
 * exists only after an ACTION_CHECK_TTS_DATA round trip finds the expansion file, and onDestroy
 * and SpeakTask together shut it down only once no worker is using it.
 */
package cyvitro.tts.bestofvox.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cyvitro.tts.SynthProxy;
import cyvitro.tts.bestofvox.adapters.DrawerRowAdapter;
import cyvitro.tts.bestofvox.database.TextQueries;
import cyvitro.tts.bestofvox.database.model.Note;
import cyvitro.tts.bestofvox.drawer.RowList;
import cyvitro.tts.bestofvox.util.AudioCopier;
import cyvitro.tts.witch.R;

/**
 * Implements the soft-keyboard callbacks of CustomLinearLayout so the editor can take over the
 * center image's space while the keyboard is shown.
 */
public class MainActivity extends AppCompatActivity implements CustomLinearLayout.OnSoftKeyboardListener
{
	/**
	 * Kept so anonymous listeners and dialog builders can pass the activity as a Context.
	 */
	Context context = this; 
	
	EditText inputText = null; 
	
	private ImageView playButton = null; 
	private ImageView stopButton = null;
	
	SlidingPaneLayout slidingPane = null;
	
	private ShareActionProvider shareProvider; 
	
	/**
	 * Null until the TTS data check result in onActivityResult builds it, and set back to null
	 * when onDestroy or SpeakTask.onCancelled shuts it down.
	 */
	private SynthProxy synth = null;
	/**
	 * Set when the data check fails or the synth can't be built. onActivityResult runs before
	 * onResume, so onResume sees the flag and skips one automatic re-check, then clears it. This
	 * stops a failed check from relaunching itself on every resume.
	 */
	private boolean ttsFailed = false;
	
	/**
	 * At most one task runs at a time. startSpeaking won't start another until onPostExecute or
	 * onCancelled clears this field.
	 */
	private SpeakTask speakTask = null;
	
    String outputDir;
	/**
	 * The working WAV. ensureOutputDir creates it lazily as outputDir plus the voice name and
	 * ".wav", and every speak rewrites it.
	 */
	File audioFile = null;
    private String voiceName = null;
	private String wakeLockTag;

	/**
	 * Text shared in by another app. It waits here until the TTS data check returns, then is
	 * spoken once and cleared.
	 */
	private String pendingText = null;

	private PowerManager.WakeLock wakeLock = null;
	/**
	 * True once the output directory exists. It gates writing the WAV, arming the share provider
	 * and every drawer export.
	 */
	private boolean outputReady = false;
	
	/**
	 * Layout weights of the editor, taken once from the inflated layout. onSoftKeyboardShown and
	 * onSoftKeyboardHidden swap between them.
	 */
	private float keyboardHiddenWeight;
	private float keyboardShownWeight;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// Tag for the partial wake lock: the voice name plus the simple class name.
		wakeLockTag = getString(R.string.voice_name) + "." + getClass().getSimpleName();
		super.onCreate(savedInstanceState);
		
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        
        // Without a PowerManager the wake lock stays null, and SpeakTask skips acquiring and
        // releasing it.
        if (pm != null)
        	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        
		// Static store handle shared with Note and SpeakTask. onDestroy sets it back to null, so
		// SpeakTask tests it before each query.
		Note.store = new TextQueries(this);
        
        setContentView(R.layout.activity_main);
        
        // Dual-pane layouts have no sliding pane, so slidingPane stays null and the pane code
        // below checks for null before using it.
        boolean dualPanes = getResources().getBoolean(R.bool.use_dual_panes);
        
        if (getResources().getBoolean(R.bool.portrait_only))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        voiceName = getString(R.string.voice_name);
        
        // Ends with a slash. The working WAV, exports and saved copies all live here, e.g.
        // <external>/cyvitro/<voice>/.
        outputDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/cyvitro/"+voiceName+"/";
		
        /*
         * Notification, Alarm and Ringtone file names
         */
        
        notificationName = voiceName+"_Notification";
		ringtoneName = voiceName+"_Ringtone";
		alarmName = voiceName + "_Alarm";          
         
        /*
         *  Action bar
         */
        
        ActionBar actionBar = this.getSupportActionBar();
        
        // The up arrow shown here is what the home case of onOptionsItemSelected uses to toggle
        // the sliding pane.
        if (actionBar != null)
        {
        	actionBar.show();
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
		/* 
		 * Intercept volume keys
		 */
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        /*
         * Disable hasPermanentMenuKey through reflection
         */
		
		try 
		{ 
			// Forcing sHasPermanentMenuKey to false on this instance makes the configuration report
			// no hardware menu key. A platform without the field is ignored.
			ViewConfiguration cfg = ViewConfiguration.get(this); 
			Field mHasPermanentMenuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey"); 
			
			if (mHasPermanentMenuKeyField != null)
			{
				mHasPermanentMenuKeyField.setAccessible(true); 
				mHasPermanentMenuKeyField.setBoolean(cfg, false);
			}
		} 
		catch(NoSuchFieldException e)
		{
			// Field not present on this platform
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		} 
		
		/*
		 * Prompt for required Runtime Storage Permission
		 */
		
		checkStoragePermission(); // Creates the output directory when already granted
		
		/*
		 * Initialize SlidingPane
		 */
		
		if (!dualPanes)
		{
			// The slide listener keeps the action bar's up arrow in step with the pane state.
			slidingPane = (SlidingPaneLayout)findViewById(R.id.sliding_pane_layout);
			slidingPane.setPanelSlideListener(new PanelSlideHandler());
		}
		
        ListView settingList = (ListView) findViewById(R.id.setting_list);

        RowList rowList = new RowList(this);
        DrawerRowAdapter rowAdapter = new DrawerRowAdapter(this, rowList.rows);
        
        settingList.setAdapter(rowAdapter);
        // Row positions are handled by DrawerItemClickListener; positions it has no case for do
        // nothing.
        settingList.setOnItemClickListener(new DrawerItemClickListener());
        
        /*
         * Main
         */    
        
        inputText = (EditText) findViewById(R.id.editText);
        // The shown weight adds the center image's weight to the editor's. For example, an editor
        // weight of 2 and an image weight of 1 give 3, so the editor absorbs the image's space
        // while the image is GONE.
        keyboardHiddenWeight = ((LinearLayout.LayoutParams)inputText.getLayoutParams()).weight;
    	keyboardShownWeight = keyboardHiddenWeight + ((LinearLayout.LayoutParams)findViewById(R.id.center_image).getLayoutParams()).weight;
        
		/*
		 * Buttons onClickListeners
		 */
		
		playButton = (ImageView) findViewById(R.id.btnPlay);
		playButton.setTag(1); // 1 = idle, 2 = speaking, 3 = paused
		// Play acts as a three-state toggle driven by the tag value.
		playButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				final String text2Speak = inputText.getText().toString();
				
				// Without a synth, a tap only starts the TTS data check with request code 2.
				// Speaking then needs a second tap once onActivityResult has built the synth,
				// unless shared text is pending.
				if (synth == null)
				{
					Intent intent = new Intent();
					intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
					intent.setPackage(getPackageName());
					
					startActivityForResult(intent, 2);
				}
				else if (text2Speak.length() > 0 && ((Integer)playButton.getTag() == 1))
				{
					hideKeyboard(); 
					
					playButton.setImageResource(R.drawable.pause_button);
					playButton.setTag(2);
					
					stopButton.setVisibility(View.VISIBLE); 
					
					startSpeaking(text2Speak);
				}
				else if ((Integer)playButton.getTag() == 2)
				{
					playButton.setImageResource(R.drawable.play_button);
					
					// If the synth disappeared while speaking, fall back to idle rather than
					// paused.
					if (synth != null)
					{
						synth.pauseSpeaker();
						playButton.setTag(3);
					}
					else
					{
						playButton.setTag(1);
						stopButton.setVisibility(View.INVISIBLE);
					}
				}
				else if ((Integer)playButton.getTag() == 3)
				{
					// Resumes a paused synth. If the synth is gone, the buttons return to idle
					// instead.
					if (synth != null)
					{
						synth.playSpeaker();
						
						playButton.setImageResource(R.drawable.pause_button);
						playButton.setTag(2);
						stopButton.setVisibility(View.VISIBLE);
					}
					else
					{
						playButton.setImageResource(R.drawable.play_button);
						playButton.setTag(1);
						stopButton.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		
		stopButton = (ImageView) findViewById(R.id.btnStop);
		stopButton.setVisibility(View.INVISIBLE); 
		
		stopButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Only the synth is stopped here. The play button is reset to idle by
				// SpeakTask.onPostExecute when the task ends.
				if (synth != null)
					synth.stop();
				
				stopButton.setVisibility(View.INVISIBLE); 
			}
		});
		
        // Receive a text from another application
        
  	    ((CustomLinearLayout)findViewById(R.id.custom_layout)).setOnSoftKeyboardListener(this); // initialize watcher

		Intent mIntent = getIntent();
        String intentAction = mIntent.getAction();
        String intentType = mIntent.getType();
        
        // Only text/plain ACTION_SEND is taken. The text fills the editor now and is spoken after
        // the TTS check in onActivityResult builds the synth.
        if (Intent.ACTION_SEND.equals(intentAction) && intentType != null)
        {
            if ("text/plain".equals(intentType)) 
            {
            	pendingText = mIntent.getStringExtra(Intent.EXTRA_TEXT);
            	
            	if (pendingText != null)
            	{
                	inputText.setText(pendingText);
                	hideKeyboard();
            	}
            }
        }
        
        /*
         * Initializing Synthesis Properties
         */
        
        volume = 100;
		articulationRate = 100;
		pauseRate = 100;
		pitch = 100;
		range = 100;
		timbre = 100;
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        MenuItem item = menu.findItem(R.id.menu_item_share);
        ShareActionProvider myShareActionProvider = null;
        
        // When the item isn't a SupportMenuItem, shareProvider stays null, and updateShareIntent
        // skips setting the intent.
        if (item instanceof SupportMenuItem) 
        	myShareActionProvider = (ShareActionProvider) ((SupportMenuItem)item).getSupportActionProvider();
        
        shareProvider = myShareActionProvider;
        
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) 
        {
        case R.id.dash_biblio:
			{
				Dialog recent;
				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context);
				
				// Builds the recent-texts dialog. Each history entry is shown shortened, and
				// picking one reloads its full text from the store.
				ArrayList<Note> items = Note.loadAll();
				List<String> list = new ArrayList<String>();
				
				// With no notes loaded, no dialog is shown.
				if (items != null)
				{
					String text;
					
					for (Note item1 : items) 
					{
						text = item1.text;
						
						// Long entries are cut to 50 characters, and the trailing word fragment is
						// dropped by splitting on the last space. For example, a cut ending in
						// "over the la" becomes "over the" followed by " [...] ". If the cut ends
						// in non-word characters, the split finds nothing and keeps the whole cut.
						if (text.length() > 50)
							text = text.substring(0, Math.min(text.length(), 50)).trim().split(" \\w+$")[0] + " [...] ";
						
						list.add(text);
					}
				
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
					
					dialog_builder.setIcon(R.drawable.ic_launcher).setTitle(R.string.recent_text)

					.setCancelable(true)
					.setAdapter(adapter, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int item) 
						{
							// Most recent entries come first
							Note selected = null;
							// The tapped position is used as an offset into rows ordered by
							// descending _id. For example, item 2 gives "LIMIT 2,1", the third
							// newest row. This only matches the list if loadAll returns notes in
							// that same order.
							Cursor cursor = Note.store.query(400, null, "_id DESC LIMIT " + item + ",1");
							
							if (cursor.moveToFirst())
							{
								selected = new Note();
								selected.loadFrom(cursor);
							}
							
							cursor.close();
							
							inputText.setText(selected.text);
							
							if (slidingPane != null && slidingPane.isOpen()) 
								slidingPane.closePane();
							
							hideKeyboard();
							dialog.cancel();
						}
					})
					
					.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					})
					.setNegativeButton(R.string.empty, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							// The Empty button deletes every stored note. It also clears this
							// activity's preferences, including the volume_notification opt-out
							// read by showVolumeNotification.
							ArrayList<Note> notes = Note.loadAll();
							
							if (notes != null)
							{
								for (Note note : notes)
									note.delete();
							}
							
						    SharedPreferences.Editor prefsPrivateEditor = getPreferences(Context.MODE_PRIVATE).edit();
						    prefsPrivateEditor.clear();
						    prefsPrivateEditor.commit();
						    
						    dialog.cancel();
						}
					});
					
					recent = dialog_builder.create();
					recent.show();
				}
			}
			break;
			
        case android.R.id.home:
            // In dual-pane mode there is no pane, so home does nothing.
            if (slidingPane != null)
            {
            	if (slidingPane.isOpen()) 
            		slidingPane.closePane();
            	else 
            		slidingPane.openPane();
            }
            break;
            
        default:
        	break;
        }
        
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	boolean granted = true;

    	// granted stays true only when every returned result is PERMISSION_GRANTED, so the
    	// contacts request (code 4) needs both permissions.
    	for (int i : grantResults)
    	{
    		if (i != PackageManager.PERMISSION_GRANTED)
    			granted = false;
    	}

    	handlePermissionResult(requestCode, granted);
    }

	/**
	 * Offers to export the working WAV under ringtoneName with IS_RINGTONE set. Confirming the
	 * dialog makes the export the default ringtone.
	 */
	private void pickRingtone() 
	{
		try 
		{
			showExportDialog(getString(R.string.ringtone), ringtoneName, MediaStore.Audio.Media.IS_RINGTONE, null);
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Opens the contact picker with request code 1. onActivityResult reads the chosen contact's
	 * display name and continues in showExportDialog.
	 */
	private void pickContact() 
	{
		try 
		{
			Intent contactChooserIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);				
			startActivityForResult(contactChooserIntent, 1);
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
			showToast(R.string.nosdcard, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Same export flow as pickRingtone, but under notificationName with IS_NOTIFICATION, ending as
	 * the default notification sound.
	 */
	private void pickNotification() 
	{
        try 
        {
        	showExportDialog(getString(R.string.notification), notificationName, MediaStore.Audio.Media.IS_NOTIFICATION, null);
        }
        catch (Exception e1) 
        {
            e1.printStackTrace();
        }
	}

	/**
	 * Same export flow under alarmName with IS_ALARM, ending as the default alarm sound.
	 */
	private void pickAlarm() 
	{
        try 
        {
        	showExportDialog(getString(R.string.alarm), alarmName, MediaStore.Audio.Media.IS_ALARM, null);
        }
        catch (Exception e1) 
        {
            e1.printStackTrace();
        }
	}

	/**
	 * Returns true, and prepares the output folder, only when write access is already held.
	 * Otherwise it may show an explanation, requests the permission and returns false.
	 * handlePermissionResult then creates the folder once the user grants it.
	 */
	@SuppressLint("NewApi")
	private boolean checkStoragePermission()
	{
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			ensureOutputDir();
			return true;
		}
		else
		{
			if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				// showExplanations
				showToast(R.string.write_external_storage_explanations, Toast.LENGTH_LONG);
			
			// Request the permission
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					3);				// Reuse as argument of handlePermissionResult()
		}
		
		return false;
	}
	
	/**
	 * Returns true only when writing system settings is already allowed, so the caller can export
	 * at once. On API 23 and up it otherwise opens the system settings screen with the given code,
	 * and the result returns to onActivityResult cases 5 to 7. Below 23 it makes a runtime request
	 * with the same code, which returns through onRequestPermissionsResult. Either way,
	 * handlePermissionResult resumes the matching pick.
	 */
	private boolean ensureWriteSettings(int action)
	{
		boolean permission;
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			permission = Settings.System.canWrite(context);

			if (!permission)
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + context.getPackageName()));
				startActivityForResult(intent, action);
			}
		}
		else
		{
			permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;

			if (!permission)
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, action);
		}
		
		return permission;
	}
	
	/**
	 * Request codes: 3 storage, 4 contacts, 5 ringtone, 6 notification, 7 alarm. Each grant
	 * resumes the action that asked for it, and any denial shows one toast.
	 */
	private void handlePermissionResult(int requestCode, boolean granted)
	{
		if (granted)
		{
			switch (requestCode)
			{
				case 3:
					ensureOutputDir();
					break;

				case 5:
					pickRingtone();
					break;

				case 6:
					pickNotification();
					break;

				case 7:
					pickAlarm();
					break;

				case 4:
					pickContact();
					break;

				default:
					break;
			}
		}
		else
		{
			// permission denied
			showToast(R.string.denied, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Only the existence check after mkdirs decides outputReady, so an already present folder also
	 * counts. audioFile is assigned only the first time, keeping one File object for the
	 * activity's lifetime.
	 */
	private void ensureOutputDir()
	{
		File outDir = new File(outputDir);
		
		try
		{
			outDir.mkdirs();
			
			if (outDir.exists())
			{
				outputReady = true;
				
				if (audioFile == null)
					audioFile = new File(outputDir, voiceName+".wav");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a toast with the custom toast_layout view holding the given string resource.
	 */
	public final void showToast(int stringRsc, final int duration)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root));

		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(stringRsc);
		
		Toast toast = new Toast(this);
		
		toast.setView(layout);
		toast.setDuration(duration);
		toast.show();
	}

	/**
	 * Static nested task so it doesn't hold the activity directly. It reaches the activity's
	 * fields and the private static synthesis properties through the weak reference.
	 */
	static final class SpeakTask extends AsyncTask<String, Integer, Integer>
    {
		/**
		 * Held weakly so the task never keeps a destroyed activity alive; each callback checks it
		 * before acting.
		 */
		private WeakReference<MainActivity> activityRef;

		SpeakTask(MainActivity context)
		{
			this.activityRef = new WeakReference<MainActivity>(context);
		}

        /**
         * Runs instead of onPostExecute when the task was cancelled, so it must also release the
         * wake lock taken in onPreExecute.
         */
        @Override
        protected final void onCancelled()
		{
        	super.onCancelled();

			MainActivity context = activityRef.get();

			if (context != null)
			{
				if (context.wakeLock != null)
					context.wakeLock.release();

				// Only onDestroy cancels the task, and it leaves synth to be shut down here, once
				// the worker is done with it.
				if (context.synth != null)
				{
					context.synth.shutdown();
					context.synth = null;
				}

				context.speakTask = null;
			}
        }

		@Override
		protected final void onPreExecute() 
		{ 
			// Takes the wake lock so synthesis keeps running with the screen off.
			MainActivity thiz = activityRef.get();

			if (thiz == null)
				return;

			if (thiz.wakeLock != null)
				thiz.wakeLock.acquire();

			// The previous WAV is deleted and sharing disarmed before synthesis starts. The share
			// provider and isAudioFileReady therefore don't offer the old recording while the new
			// one is made.
			if (thiz.audioFile != null && thiz.audioFile.exists())
				thiz.audioFile.delete();

			thiz.updateShareIntent(null);
		}

		@Override
		protected final Integer doInBackground(String... texts)
		{
			MainActivity thiz = activityRef.get();

			// Returns STOPPED when the activity is already gone.
			if (thiz == null)
				return SynthProxy.STOPPED;

			final String text = texts[0];

			int result = SynthProxy.ERROR;

			// Collapses any whitespace run to one space. For example, "a \n\n b" becomes "a b".
			// Only the stored history uses this form; the synth receives the original text.
			final String reformattedText = text.trim().replaceAll("\\s+|\\n+", " "); // Compression of redundant white space

			Note note = new Note();
			note.text = reformattedText;

			// Deleting a stored duplicate and inserting again gives the text a new, highest _id.
			// This moves it to the top of the recent list, which is ordered by descending _id.
			if (note.id == 0 && Note.store != null) // True if new entry
			{
				// Delete an identical stored text, then insert the new one
				String noteText = note.text;
				Note existing;

				if (Note.store != null)
				{
					Cursor cursor = Note.store.query(440, noteText.trim(), null);

					if (cursor.moveToFirst())
					{
						existing = new Note();
						existing.loadFrom(cursor);
					}
					else
						existing = null;

					cursor.close();
				}
				else
					existing = null;

				if (existing != null)
					existing.delete();

				TextQueries queries = Note.store;
				ContentValues values = new ContentValues();
				values.put("text", note.text.trim());
				values.put("checked", note.checked.trim());

				// A non-positive row id is turned into an SQLException.
				if (queries.dbHelper.getWritableDatabase().insertOrThrow("text", null, values) <= 0L)
					throw new SQLException("Failed to insert row");
			}

			int recordCounter;

			if (Note.store == null)
				recordCounter = 0;
			else
			{
				Cursor cursor = Note.store.query(430, null, null);
				// The first column of the query result is taken as the row count, or 0 when there
				// is no row.
				recordCounter = cursor.moveToFirst() ? cursor.getInt(0) : 0;
				cursor.close();
			}

			// Only one oldest row is removed per speak. For example, a count of 101 after an
			// insert drops back to 100.
			if (recordCounter > 100)
			{
				// Delete the oldest entry
				Note noteForRemove = null;

				if (Note.store != null)
				{
					Cursor cursor = Note.store.query(400, null, "_id ASC LIMIT 1");

					if (cursor.moveToFirst())
					{
						noteForRemove = new Note();
						noteForRemove.loadFrom(cursor);
					}

					cursor.close();
				}

				if (noteForRemove != null)
					noteForRemove.delete();
			}

			// Properties are read from the static fields at each speak, so a setter call takes
			// effect on the next task. The property ids are passed through to the synth as given.
			if (thiz.synth != null && !isCancelled())
			{
				thiz.synth.baratinooSetProperty(5, volume);
				thiz.synth.baratinooSetProperty(1, articulationRate);
				thiz.synth.baratinooSetProperty(9, pauseRate);
				thiz.synth.baratinooSetProperty(2, pitch);
				thiz.synth.baratinooSetProperty(3, range);
				thiz.synth.baratinooSetProperty(4, timbre);

				result = thiz.synth.speak(0, text);
			}

			// The WAV is written only after live speech succeeded, the folder exists and the task
			// wasn't cancelled. Otherwise the speak result is returned unchanged.
			if (result == SynthProxy.SUCCESS && thiz.outputReady && thiz.audioFile != null && thiz.synth != null && !isCancelled())
				result = thiz.synth.baratinooSynthesizeToFile(0, text, thiz.audioFile.getAbsolutePath(), 1);

			return result;
		}

        @Override
		protected final void onPostExecute(Integer result)
        {
			MainActivity thiz = activityRef.get();

			if (thiz == null)
				return;

    		// Releases the lock taken in onPreExecute. onCancelled covers the cancelled path.
    		if (thiz.wakeLock != null)
    			thiz.wakeLock.release();
    		
    		// Sharing is re-armed only when the final step succeeded and the folder exists. Any
    		// other result leaves the provider cleared by onPreExecute.
    		if (result == SynthProxy.SUCCESS && thiz.outputReady)
    			thiz.updateShareIntent(thiz.buildShareIntent());

    		// Returns the controls to the idle state regardless of the result.
    		thiz.stopButton.setVisibility(View.INVISIBLE);
    		thiz.playButton.setImageResource(R.drawable.play_button);
    		thiz.playButton.setTag(1);
    		
    		thiz.speakTask = null;
        }
    }

    /**
     * Passing null disarms sharing. On API 19 and lower, it also revokes the read grants that
     * buildShareIntent gave to receiving packages.
     */
    private void updateShareIntent(Intent shareIntent)
    {
    	if (shareProvider != null)
    		shareProvider.setShareIntent(shareIntent);
    	
    	if (Build.VERSION.SDK_INT <= 19)
    	{
    		if (shareIntent == null && audioFile != null)
    		{
    			// Revoke the read grant given to receiving applications
    			Uri uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", audioFile);
    			context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    		}
    	}
    }
    
    /**
     * Returns an ACTION_SEND intent carrying a FileProvider content URI for the working WAV. It
     * returns null when the file is missing or building the URI throws.
     */
    private Intent buildShareIntent()
    {
    	try
        {
    		if (audioFile != null && audioFile.exists())
            {
    			Uri uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", audioFile);
    			
    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            
    			shareIntent.setType("audio/wav");
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.tts_send_file_subject));
	            shareIntent.putExtra(Intent.EXTRA_STREAM, uri); // URI to the audio file               

	            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         
	            // On API 19 and lower, read access is granted explicitly to every package that can
	            // handle the intent. updateShareIntent(null) later revokes it.
	            if (Build.VERSION.SDK_INT <= 19)
	            {
	                // Grant permission to all potential receiving applications
	                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
	                
	                for (ResolveInfo resolveInfo : resInfoList)
	                {
	                    String packageName = resolveInfo.activityInfo.packageName;
	                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	                }
	            } // Api <= 19
	             
	            return shareIntent;
            } // File exist
    	}
    	catch (Exception e)
    	{
    		// No share intent available
    	}
   
    	return null;
    }
    
    /**
     * Calls made while a task is already running are ignored, so the text shown and the text being
     * spoken can differ until the task ends.
     */
    protected final void startSpeaking(String text) 
    {
		if (speakTask == null) // Play & Share flows are managed by SpeakTask 
	    {
			showVolumeNotification();

	        speakTask = new SpeakTask(this);
	        speakTask.execute(text);
	    }
    }

	/**
	 * May warn about low media volume before speaking, unless the user opted out through the
	 * dialog's checkbox.
	 */
	private void showVolumeNotification()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		// The threshold uses integer division. For example, a maximum of 15 gives 3, so volumes 0
		// to 2 trigger the dialog.
		if 	(audioManager != null
			&& audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5
			&& prefs.getBoolean("volume_notification", true))
		{
			View checkboxLayout = LayoutInflater.from(context).inflate(R.layout.notification_dialog, null);
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);

    		alert.setView(checkboxLayout);
    		((TextView)checkboxLayout.findViewById(R.id.notification_txt)).setText(getString(R.string.volume_notification));
    		
    		final CheckBox cb=(CheckBox)checkboxLayout.findViewById(R.id.notificationRepetition_txt);
    		        		
    		alert.setIcon(R.drawable.ic_launcher)
    		
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    		{
    		  public void onClick(DialogInterface dialog, int whichButton)
    		  {
	  				// A checked box stores the opt-out; the Empty action in the recent-texts
	  				// dialog clears it again.
	  				if (cb.isChecked())
	  				{
						android.content.SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
						prefsPrivateEditor.putBoolean("volume_notification", false);

						prefsPrivateEditor.commit();
	  				}
            
    		        dialog.cancel();
    		   }
    		});

    		Dialog volumeDialog = alert.create();
    		volumeDialog.show();
		}
	}
	
    final void hideKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	
    	if (imm != null)
    		imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }
    
    /**
     * Returns false when the folder isn't ready, the editor is empty or no WAV exists. The
     * noaudiofile toast appears only when storage access is already held; otherwise the call to
     * checkStoragePermission requests the permission instead.
     */
    private boolean isAudioFileReady()
    {
    	if (!outputReady || inputText.getText().length() <= 0 || audioFile == null || !audioFile.exists())
    	{
    		if (checkStoragePermission())
    			showToast(R.string.noaudiofile, Toast.LENGTH_LONG);
    		
    		return false;
    	}

    	return true;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Starts the TTS data check with request code 2 whenever there is no synth, except on the
        // one resume that follows a failed check.
        if (synth == null && !ttsFailed) // Missing Data or install engine failed
        {
			Intent intent = new Intent();
			intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			intent.setPackage(getPackageName());
			
			startActivityForResult(intent, 2);
        }
        
        ttsFailed = false;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes an open sliding pane before normal back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && slidingPane != null && slidingPane.isOpen()) 
		{
			slidingPane.closePane();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() 
	{
		// The task is cancelled before the file it writes is deleted. A running task may still be
		// using synth, so synth is only stopped here and the task shuts it down when it ends.
		SpeakTask runningTask = speakTask;

		// runningTask remembers that a task existed, because speakTask is cleared before the synth
		// handling below.
		if (speakTask != null)
    	{
			speakTask.cancel(true);
    		speakTask = null;
    	}

		if (audioFile != null && audioFile.exists()) 
		{
			audioFile.delete();
			updateShareIntent(null);
		} 
		
		if (synth != null && runningTask != null)
			synth.stop();
		else if (synth != null) 
		{
			synth.shutdown();
			synth = null;
		}

		// The static store handle is dropped; SpeakTask checks it before its store queries.
		Note.store = null;

		super.onDestroy();
	}
		
	@Override
	public void onSoftKeyboardHidden() 
	{
    	((ImageView)findViewById(R.id.center_image)).setVisibility(View.VISIBLE);
		// Restores the editor's original weight when the center image reappears.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, keyboardHiddenWeight);
       	inputText.setLayoutParams(param);
    }
 
    @Override
    public void onSoftKeyboardShown() 
    {
    	((ImageView)findViewById(R.id.center_image)).setVisibility(View.GONE);
		// The editor takes the combined weight while the center image is GONE.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, keyboardShownWeight);      
       	inputText.setLayoutParams(param);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request codes: 1 contact picked, 2 TTS data check, and 5 to 7 back from the
		// write-settings screen.
		switch (requestCode)
		{
			// Write settings screen returned
			case 5:
			case 6:
			case 7:
				// Below API 23, write-settings grants arrive through onRequestPermissionsResult
				// instead, so nothing is done here.
				if (Build.VERSION.SDK_INT >= 23)
					handlePermissionResult(requestCode, Settings.System.canWrite(this));
				
				break;

			case 1:
				if (resultCode == RESULT_OK)
				{
					Uri contactData = data.getData();
					
					Cursor cursor = managedQuery(contactData, null, null, null, null);
					
					if (cursor.moveToFirst())
					{
						try
						{
							String filename;

							int nameColumnIndex = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);						

							String name = cursor.getString(nameColumnIndex);
							
							// Every non-word character becomes an underscore. For example, "A-B C"
							// becomes "A_B_C", and showExportDialog later turns it back into the
							// title "A B C".
							filename = name.replaceAll("\\W", "_");	// Remove non-alphanumeric characters

							try
							{
								showExportDialog(getString(R.string.contact_ringtone), filename, MediaStore.Audio.Media.IS_RINGTONE, contactData);
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							showToastText(getString(R.string.error));
						}
					}
				}

				break;
				
			case 2: // TTS data check
				 
				 // A failed check sets ttsFailed so the next onResume doesn't relaunch the check.
				 if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL)
					{
						ttsFailed = true; 
					}
				else
				{
					if (synth == null)
					{
						try
						{
							String appName = getPackageName();
							String android_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/";
							String obb_dir = android_dir + "obb/";
					        // Looks for the main expansion file at
					        // <external>/Android/obb/<package>/main.<versionCode>.<package>.obb,
					        // using the installed version code.
					        String obb_file = obb_dir + appName + "/main." + getPackageManager().getPackageInfo(appName, 0).versionCode + "." + appName + ".obb";
					        
							if (new File(obb_file).exists())
							{
								String scriptFile = obb_file+"@baratinoo.cfg";
								String logFile =android_dir+"data/" + appName + "/baratinoo.log";
								
								// The script path is the expansion file path followed by
								// "@baratinoo.cfg", and the log goes under
								// Android/data/<package>/.
								synth = new SynthProxy(scriptFile, logFile, this); 
							}
							else
							{
								synth = null;
								ttsFailed = true;
							}
						}
						catch (Exception e)
						{
							synth = null;
							ttsFailed = true;
						}
					}
					
					// Shared text is spoken as soon as the check completes, even when no synth
					// could be built; SpeakTask then skips speaking and returns its error result.
					if (pendingText != null) // From sharing
					{
						hideKeyboard();
						
						playButton.setImageResource(R.drawable.pause_button);
						playButton.setTag(2);
						stopButton.setVisibility(View.VISIBLE); 
						
						startSpeaking(pendingText);
						pendingText = null;
					}
				} 
				 
				 break;
				 
			  default:
				  break;
		}
	}
    
	/**
	 * Asks for confirmation, then copies the working WAV to <outputDir><filename>.wav and
	 * registers it in MediaStore with the given flag column set. It then installs the copy as a
	 * default sound or as the ringtone of the contact at uri. type only sets the dialog title.
	 */
	private void showExportDialog(String type, final String filename, final String column, final Uri uri)
	{
		View checkboxLayout = LayoutInflater.from(context).inflate(R.layout.custom_simple_dialog, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    
		alert.setView(checkboxLayout);
		((TextView)checkboxLayout.findViewById(R.id.dialog_txt)).setText(R.string.confirm_export);
        
		alert.setCancelable(true).setIcon(R.drawable.ic_launcher).setTitle(type)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				boolean isRingtone = column.equals(MediaStore.Audio.Media.IS_RINGTONE);
				boolean isNotification = column.equals(MediaStore.Audio.Media.IS_NOTIFICATION);
	            boolean isAlarm = column.equals(MediaStore.Audio.Media.IS_ALARM);
				
				// An existing file of the same name is overwritten without asking.
				File dstFile = new File(outputDir, filename + ".wav");
		
				if (audioFile != null && AudioCopier.copyFile(audioFile.getAbsolutePath(), dstFile.getAbsolutePath()))
				{
					try
					{
						// Requests a media scan of the copy, then deletes any MediaStore row
						// already recorded for this path before inserting a fresh one with the new
						// flags.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+dstFile.getAbsolutePath())));
						
						Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(dstFile.getAbsolutePath());
						
						getContentResolver().delete(baseUri, MediaStore.MediaColumns.DATA + "=\"" + dstFile.getAbsolutePath() + "\"", null);

						String title = filename.replace('_', ' ');
						long now = System.currentTimeMillis();
						
						ContentValues values = new ContentValues();
						
						values.put(MediaStore.MediaColumns.DATA, dstFile.getAbsolutePath());
						values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
						values.put(MediaStore.MediaColumns.TITLE, title);
						values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
						values.put(MediaStore.MediaColumns.SIZE, dstFile.length());
						// DATE_ADDED is stored in seconds, so the millisecond clock is divided by
						// 1000.
						values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (now / 1000));
						values.put(MediaStore.Audio.Media.ARTIST, "cyvitro");
						values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						// The column passed in (IS_RINGTONE, IS_NOTIFICATION or IS_ALARM) marks
						// the type of sound the copy is.
						values.put(column, true);

						Uri exportedUri = getContentResolver().insert(baseUri, values);
						
						if (exportedUri != null)
						{
							// The default ringtone is set only for the fixed ringtone name. A
							// contact export uses the contact's sanitized name, for example
							// "A_B_C" rather than "<voice>_Ringtone", so it falls to the next
							// branch.
							if (isRingtone && filename.equals(ringtoneName))
							{
								RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_RINGTONE, exportedUri);
								showToastText(getString(R.string.succes) + " : " + title);
							}
							else if (isRingtone && !filename.equals(ringtoneName) && uri != null)		// Contact ringtone
							{
								// The same ContentValues, now also holding CUSTOM_RINGTONE with
								// the exported URI, updates the picked contact.
								values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, exportedUri.toString());
				                getContentResolver().update(uri, values, null, null);
								showToastText(getString(R.string.succes)+" : "+title);
							}
							else if (isNotification)													// To Notification
							{
								RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_NOTIFICATION, exportedUri);
								showToastText(getString(R.string.succes) + " : " + title);
							}
			                else if (isAlarm)															// To Alarm
			                {
			                	RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_ALARM, exportedUri);
			                	showToastText(getString(R.string.succes) + " : " + title);
			                }
						}
					}
					catch (Exception e1) 
					{
						e1.printStackTrace();
						showToast(R.string.error, Toast.LENGTH_LONG);
					}
				}
				else
				{
					showToast(R.string.error, Toast.LENGTH_LONG);
				}
			}
		})

		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		
		Dialog exportDialog = alert.create();
		exportDialog.show();
	}
	
	/**
	 * Like showToast, but takes a ready string and always shows for LENGTH_LONG.
	 */
	public final void showToastText(String stringRsc)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(stringRsc);
		
		Toast toast = new Toast(this);

		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
	
	final class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{
		/**
		 * Positions with no case, and rows whose checks fail, do nothing. Export rows first
		 * require a ready WAV through isAudioFileReady.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			switch(position)
			{
			case 1:
				Intent intent = new Intent();
				// Opens the system TTS settings screen through its action string.
				intent.setAction("com.android.settings.TTS_SETTINGS");
				startActivity(intent);
				break;

			case 4:
				if (!isAudioFileReady())
					break;

				// When write-settings access is missing, ensureWriteSettings asks for it with code
				// 5, and handlePermissionResult resumes pickRingtone after a grant.
				if (ensureWriteSettings(5))
					pickRingtone();

				break;

			case 5:
				if (!isAudioFileReady())
					break;

				// Both contacts permissions are needed to read the contact's name and write its
				// ringtone. The request uses code 4, which handlePermissionResult routes to
				// pickContact.
				if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
				{
					pickContact();
				}
				else
					ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, 4);

				break;

			case 6:					// On Edit Notification Fired
				if (!isAudioFileReady())
					break;

				if (ensureWriteSettings(6))
					pickNotification();

				break;

			case 7:				// OnEditAlarms Fired
				if (!isAudioFileReady())
					break;

				if (ensureWriteSettings(7))
					pickAlarm();

				break;

			case 8:
				if (!isAudioFileReady())
					break;

				Intent shareIntent = buildShareIntent();

				if (shareIntent != null)
				{
					try
					{
						// Sends the WAV directly to a handler of the share intent; with no handler
						// installed, a toast explains instead.
						startActivity(shareIntent);
					}
					catch (ActivityNotFoundException e)
					{
						showToast(R.string.no_send_application_found, Toast.LENGTH_LONG);
					}
				}

				break;

			case 9:				// Save As File
				if (!isAudioFileReady())
					break;

				// Save-as dialog. The entered name gets ".wav" appended in outputDir, and the
				// folder path is shown as the message.
				View layout = LayoutInflater.from(context).inflate(R.layout.filename, null);
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setView(layout);

				final EditText filenameField = (EditText) layout.findViewById(R.id.filename);

				alert.setCancelable(true)

						.setIcon(R.drawable.ic_launcher).setTitle(getString(R.string.wav_file)).setMessage(outputDir)

						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								if (slidingPane != null && slidingPane.isOpen())
									slidingPane.closePane();

								hideKeyboard();

								// An empty name copies nothing and just closes the dialog.
								if (filenameField.getText().length() > 0)
								{
									try
									{
										final File srcFile = audioFile;
										final String filename = filenameField.getText().toString();
										final File dstFile = new File(outputDir, filename + ".wav");

										// An existing file is only overwritten after a second
										// confirmation. The copy's success shows a toast in both
										// paths.
										if (dstFile.exists())
										{
											View checkboxLayout = LayoutInflater.from(context).inflate(R.layout.custom_simple_dialog, null);
											AlertDialog.Builder alert = new AlertDialog.Builder(context);

											alert.setView(checkboxLayout);

											((TextView) checkboxLayout.findViewById(R.id.dialog_txt)).setText(filename + ".wav \n\n" + getString(R.string.fileexist));

											alert.setIcon(R.drawable.ic_action_warning)

													.setTitle(R.string.warning).setCancelable(false)

													.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int whichButton)
														{
															if (AudioCopier.copyFile(srcFile.getAbsolutePath(), dstFile.getAbsolutePath()))
																showToast(R.string.succes, Toast.LENGTH_LONG);
														}
													})

													.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int id)
														{
															dialog.cancel();
														}
													});

											Dialog overwriteDialog = alert.create();
											overwriteDialog.show();
										}
										else if (AudioCopier.copyFile(srcFile.getAbsolutePath(), dstFile.getAbsolutePath()))
											showToast(R.string.succes, Toast.LENGTH_LONG);
									}
									catch (Exception e)
									{
										e.printStackTrace();
										showToast(R.string.nosdcard, Toast.LENGTH_LONG);
									}
								}

								dialog.cancel();

							}
						})

						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});

				Dialog saveDialog = alert.create();

				saveDialog.show();
				break;

		}
		}
	}
	
	// Updates the action bar when the sliding panel moves
	final class PanelSlideHandler extends SlidingPaneLayout.SimplePanelSlideListener 
	{
		/**
		 * An open pane hides the up arrow and dismisses the keyboard. Closing restores the arrow
		 * that the home case uses to reopen the pane.
		 */
		@Override
		public final void onPanelOpened(View panel)
		{
			ActionBar actionBar = getSupportActionBar();
			
        	if (actionBar != null)
    		{
        		actionBar.setDisplayHomeAsUpEnabled(false);
        		actionBar.show();
        				
	    		hideKeyboard(); 
    		}
		}
		
		@Override
		public final void onPanelClosed(View panel) 
		{
			ActionBar actionBar = getSupportActionBar();
			
			if (actionBar != null)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.show();
			}
		}
	}

	/* Synthesis properties passed to the TTS library */
	
	public static void setVolume(int volume)
	{
		// Writes shared static state that the next SpeakTask reads when it applies the properties
		// to the synth.
		MainActivity.volume = volume;
	}

	public static void setArticulationRate(int articulationRate)
	{
		MainActivity.articulationRate = articulationRate;
	}

	public static void setPauseRate(int pauseRate)
	{
		MainActivity.pauseRate = pauseRate;
	}
	
	public static void setPitch(int pitch)
	{
		MainActivity.pitch = pitch;
	}
	
	public static void setRange(int range)
	{
		MainActivity.range = range;
	}
	
	public static void setTimbre(int timbre)
	{
		MainActivity.timbre = timbre;
	}
	
	/**
	 * Static fields, so they are shared across activity instances and read from SpeakTask's worker
	 * thread.
	 */
	private static int volume; 
	private static int articulationRate;
	private static int pauseRate;
	private static int pitch; 
	private static int range;
	private static int timbre;
	
	/**
	 * Compared in showExportDialog to tell a default ringtone export from a contact ringtone
	 * export.
	 */
	String ringtoneName;
	private String alarmName;
	private String notificationName;
}
