/*
 * Android text-to-speech engine backed by a SynthProxy native synthesizer, which is created only
 * when the main expansion file exists. The proxy is built in onCreate and rebuilt when a
 * TTS-data-installed broadcast reports status 1. The voice list comes back flat, six strings per
 * voice, with the name at offset 0 and the language tag at offset 1. Voice and language queries
 * scan it in steps of six. For each request, onSynthesizeText picks a voice, scales stored
 * percentage preferences into engine properties, and points currentCallback at the framework
 * callback. onSignal and onEvent then feed audio into currentCallback and finish it. Most methods
 * are synchronized on the service, so releasing the proxy waits for a running synthesis.
 */
package cyvitro.tts.ttsservice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import cyvitro.tts.BaratinooEndofspeechEvent;
import cyvitro.tts.BaratinooEvent;
import cyvitro.tts.BaratinooSignalCallback;
import cyvitro.tts.ICallbackListener;
import cyvitro.tts.SynthProxy;

@SuppressLint("Registered")
public class TtsService extends TextToSpeechService implements ICallbackListener {
	private String serviceTag;
	private SynthProxy synthProxy = null;
	/**
	 * Set only while onSynthesizeText runs baratinooSynthesizeToCallback, and read by onSignal and
	 * onEvent during that call.
	 */
	private SynthesisCallback currentCallback = null;
	
	private final BroadcastReceiver dataInstalledReceiver  = new BroadcastReceiver() {
	      @Override
	      public final void onReceive(final Context context, final Intent intent) {
	         // initSynthProxy runs again only for status 1, and it first shuts down any existing
	         // proxy.
	         int status = intent.getIntExtra("android.speech.tts.engine.TTS_DATA_INSTALLED", 0);
	         if (status == 1) {
        		 initSynthProxy();
	         }
	      }
	   };
	   
	/**
	 * Every key falls back to 100, meaning 100 percent, when unset or when there are no
	 * preferences. The file is named after this class's package, so the setters below write to the
	 * same store.
	 */
	private static int getPreference(Context context, String prefKey) {
		SharedPreferences preferences = context.getSharedPreferences(TtsService.class.getPackage().getName(), Context.MODE_MULTI_PROCESS);
		if (preferences != null)
			return preferences.getInt(prefKey, 100);
		
		return 100;
	}


	@SuppressLint("ApplySharedPref")
	private static void setPreference(Context context, String prefKey, int value) {
		SharedPreferences preferences = context.getSharedPreferences(TtsService.class.getPackage().getName(), Context.MODE_MULTI_PROCESS);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt(prefKey, value);
			edit.commit();
		}
	}

	
	public static int getVolume(Context context)
	{ 
		return getPreference(context, "volume");
	}

	public static int getArticulationRate(Context context) {
		return getPreference(context, "articulationRate");
	}

	
	public static int getPauseRate(Context context) {
		return getPreference(context, "pauseRate");
	}

	public static int getPitch(Context context) {
		return getPreference(context, "pitch");
	}

	public static int getRange(Context context) {
		return getPreference(context, "pitchRange");
	}

	public static int getTimbre(Context context) {
		return getPreference(context, "timbre");
	}
	
	public static void setVolume(Context context, int percent) {
		setPreference(context, "volume", percent);
	}

	public static void setArticulationRate(Context context, int percent) {
		setPreference(context, "articulationRate", percent);
	}

	public static void setPauseRate(Context context, int percent) {
		setPreference(context, "pauseRate", percent);
	}

	public static void setPitch(Context context, int percent) {
		setPreference(context, "pitch", percent);
	}

	public static void setRange(Context context, int percent) {
		setPreference(context, "pitchRange", percent);
	}

	public static void setTimbre(Context context, int percent) {
		setPreference(context, "timbre", percent);
	}

	@Override
	public final void onSignal(BaratinooSignalCallback signal) {
		// Splits the signal into chunks of at most maxBufferSize. For example, a length of 10000
		// with a maximum of 4096 is sent as 4096, 4096 and 1808. The loop ends early as soon as
		// audioAvailable returns nonzero.
		if (currentCallback != null) {
			int maxBufferSize = currentCallback.getMaxBufferSize();
			int length = signal.length;
			for (int i = 0, ret = 0; i < length && ret == 0; ) {
				int quotaLength = Math.min(maxBufferSize, length - i);
				ret = currentCallback.audioAvailable(signal.data, i, quotaLength);				
				i += quotaLength;
				// From Lollipop, a STOPPED result also stops the engine, not just this delivery
				// loop.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && TextToSpeech.STOPPED == ret) {
					 if (synthProxy != null)
						 synthProxy.stop();
				}
			}
		}
	}
	
	private void initSynthProxy() {
		try {
			// Shuts down any previous proxy first, so a rebuild never leaves two engines running.
			releaseSynthProxy();
			
			String packageName = getPackageName();
			String appFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/";
			// Builds <external storage>/Android/obb/<package>/main.<versionCode>.<package>.obb.
			String expFilePath = new StringBuilder(appFolder)
				.append("obb/")
				.append(packageName)
				.append("/")
				.append("main.")
				.append(getPackageManager().getPackageInfo(packageName, 0).versionCode)
				.append(".")
				.append(packageName)
				.append(".obb")
				.toString();
			if (new File(expFilePath).exists()) {
				// The engine is given the expansion file path with "@baratinoo.cfg" appended as
				// its license path, and a log file under Android/data/<package>.
				String licensePath = expFilePath + "@baratinoo.cfg";
				String logPath = new StringBuilder(appFolder)
					.append("data/")
					.append(packageName)
					.append("/baratinoo.log")
					.toString();
				synthProxy = new SynthProxy(licensePath, logPath, this);
			} else
				synthProxy = null;	
		} catch (Exception e) {
			// Any failure, such as an unknown package, leaves the service without an engine. Every
			// query then reports missing data or an empty result.
			synthProxy = null;	
		}
	}

	private synchronized void releaseSynthProxy() {
		if (synthProxy != null) {
			synthProxy.shutdown();
			synthProxy = null;
		}
	}
	
	@Override
	public void onCreate() {
        serviceTag = getString(ResourceIds.StringIds.voice_name) + "." + getClass().getSimpleName();		
		
		// The receiver is registered before the first initSynthProxy, so an install broadcast that
		// arrives later still triggers a rebuild.
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.ACTION_TTS_DATA_INSTALLED);
        registerReceiver(dataInstalledReceiver, filter);

		initSynthProxy();

		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The base service stops the running synthesis and quits its synthesis thread.
		super.onDestroy();
        unregisterReceiver(dataInstalledReceiver);
        // The proxy is shut down only after the base service has stopped synthesis, so no running
        // synthesis is using it.
        releaseSynthProxy();
	}
	
	/**
	 * Returns the index of the first voice with the highest canSpeak level. If no voice can be
	 * queried, none beats LANG_NOT_SUPPORTED, or there is no engine, it returns 0. For example,
	 * levels LANG_NOT_SUPPORTED, LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE give index 2.
	 */
	private synchronized int findBestVoiceIndex(String language, String country, String variant) {
		int index = 0;
		if (synthProxy != null) {
			// Any supported level replaces LANG_NOT_SUPPORTED.
			int bestCanSpeakLevel = TextToSpeech.LANG_NOT_SUPPORTED;
			String[] voices = synthProxy.baratinooGetVoices();
			if (voices == null)
				return 0;
			// voices.length / 6 is the number of voices, because each voice occupies six
			// consecutive entries.
			for (int i = 0; i < voices.length / 6; i++) {
				try {
					int canSpeakLevel = synthProxy.baratinooCanSpeak(i, language, country, variant);
					if (canSpeakLevel > bestCanSpeakLevel) {
						bestCanSpeakLevel = canSpeakLevel;
						index = i;
					}
				} catch (Exception e) {
				}
			}
		}

		return index;
	}
	
	@Override
	public synchronized String onGetDefaultVoiceNameFor(String language, String country, String variant) {
		if (synthProxy == null)
			return "";
		String defaultVoiceName = "";
		int bestCanSpeakLevel = TextToSpeech.LANG_NOT_SUPPORTED;
		String[] voices = synthProxy.baratinooGetVoices();
		if (voices != null) {
			// i steps through whole voice records, so i / 6 is the voice index and voices[i] is
			// its name.
			for (int i = 0; i < voices.length; i += 6) {
				int canSpeakLevel = synthProxy.baratinooCanSpeak(i / 6, language, country, variant);
				if (canSpeakLevel > bestCanSpeakLevel) {
					bestCanSpeakLevel = canSpeakLevel;
					defaultVoiceName = voices[i + 0];
				}
			}
		}

		return defaultVoiceName;
	}
	
	@Override
	protected Set<String> onGetFeaturesForLanguage(String language, String country,
			String variant) {
		Set<String> set = new HashSet<String>();
		// "embeddedTts" is reported only from API 15 through API 20.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			set.add("embeddedTts");
		return set;
	}

	@Override
	protected synchronized String[] onGetLanguage() {
		String[] values = { "", "", "" };
		if (synthProxy != null) {
			String[] voices = synthProxy.baratinooGetVoices();
			if (voices != null) {
				// Language, country and variant are taken from offsets 2 to 4 of the first voice
				// only.
				values[0] = voices[2];
				values[1] = voices[3];
				values[2] = voices[4];
			}
		}
		// Any language starting with "ar" is reported as "ara".
		if (values[0].startsWith("ar"))
			values[0] = "ara";
		
		return values;
	}

	@SuppressLint("NewApi")
	@Override
	public synchronized List<Voice> onGetVoices() {
		List<Voice> voiceList = new Vector<Voice>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && synthProxy != null) {
			String[] voices = synthProxy.baratinooGetVoices();
			if (voices != null) {
				for (int i = 0; i < voices.length; i += 6) {
					String langTag = voices[i + 1];
					// Offset 1 holds a BCP 47 tag. A tag such as "arb-EG" is rewritten to "ar-EG"
					// before it is parsed.
					if (langTag.startsWith("arb-")) {
						langTag = "ar-" + langTag.substring(4);
					}

					Locale locale = Locale.forLanguageTag(langTag); 
					Voice voice = new Voice(voices[i + 0], locale, Voice.QUALITY_HIGH, Voice.LATENCY_VERY_LOW, false, new HashSet<String>());
					voiceList.add(voice);
				}
			}
		}

		return voiceList;
	}

    @Override
    protected synchronized int onIsLanguageAvailable(String language, String country, String variant) {
    	// "arb" is refused outright, even though onGetVoices lists such voices under "ar".
    	if (language.equals("arb"))
    		return TextToSpeech.LANG_NOT_SUPPORTED;

    	int result;
    	if (synthProxy != null) {
	        // Starts at LANG_NOT_SUPPORTED and keeps the highest level any voice reports. A voice
	        // whose check throws is skipped.
	        result = TextToSpeech.LANG_NOT_SUPPORTED;
	
	    	// look for voice matching requested language
	    	String[] voices = synthProxy.baratinooGetVoices();
	    	if (voices == null)
	    		return TextToSpeech.LANG_MISSING_DATA;
			if (synthProxy != null) {
				for (int i = 0; i < voices.length / 6; i++) {
					try {
						int canSpeakMatch = synthProxy.baratinooCanSpeak(i, language, country, variant);
						if (canSpeakMatch > result)
							result = canSpeakMatch;
					} catch (Exception e) {}
				}
			}
    	}else
    		result = TextToSpeech.LANG_MISSING_DATA;

    	return result;
    }

	@Override
	public synchronized int onIsValidVoiceName(String voiceName) {
		if (synthProxy != null) {
			String[] voices = synthProxy.baratinooGetVoices();
			if (voices != null) {
				for (int i = 0; i < voices.length; i += 6) {
					if (voices[i + 0].equals(voiceName))
						return TextToSpeech.SUCCESS;
				}
			}
		}

		return TextToSpeech.ERROR;
	}

	@Override
	protected int onLoadLanguage(String language, String country, String variant) {
		return onIsLanguageAvailable(language, country, variant);
	}

	@Override
	public int onLoadVoice(String voiceName) {
		return onIsValidVoiceName(voiceName);
	}

	@Override
	protected void onStop() {
		// Not synchronized, so it can reach the engine while onSynthesizeText holds the service
		// lock.
		if (synthProxy != null) {
			try {
				synthProxy.baratinooStop();
			} catch (Exception e) {}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected synchronized void onSynthesizeText(SynthesisRequest request, final SynthesisCallback callback) {
		if (synthProxy != null) {
            int bestVoiceIndex = -1;

			// An explicit voice name wins when it matches a voice exactly. Otherwise the voice is
			// chosen by locale.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getVoiceName() != null && request.getVoiceName().length() > 0) {
				String[] voices = synthProxy.baratinooGetVoices();
				if (voices != null) {
					String wantedVoiceName = request.getVoiceName();
					for (int i = 0; i < voices.length; i += 6) {
						if (voices[i + 0].equals(wantedVoiceName)) {
							bestVoiceIndex = i / 6;
							break;
						}
					}
				}
			}
			
			if (bestVoiceIndex == -1)
				bestVoiceIndex = findBestVoiceIndex(request.getLanguage(), request.getCountry(), request.getVariant());
			
			// Property 7 is read as the output sampling rate, which is passed to callback.start
			// below.
			int samplingRate = synthProxy.baratinooGetProperty(7); 
			synthProxy.baratinooSetProperty(6, 0);
			// Stored percentages scale the request values. For example, a speech rate of 100 with
			// an articulationRate of 150 gives 150. Integer division truncates.
			synthProxy.baratinooSetProperty(1, (request.getSpeechRate() * getPreference(this, "articulationRate")) / 100);
			synthProxy.baratinooSetProperty(9, (request.getSpeechRate() * getPreference(this, "pauseRate")) / 100);
			synthProxy.baratinooSetProperty(2, (request.getPitch() * getPreference(this, "pitch") / 100));
			// The extra is parsed as an integer, so a non-numeric value throws
			// NumberFormatException. An extra of 80 with a stored 120 gives 96; none counts as 100.
			synthProxy.baratinooSetProperty(3, ((Integer.parseInt(request.getParams().getString(getPackageName() + ".pitchrange", "100")) * getPreference(this, "pitchRange")) / 100));
			synthProxy.baratinooSetProperty(4, ((Integer.parseInt(request.getParams().getString(getPackageName() + ".timbre", "100")) * getPreference(this, "timbre")) / 100));
			// A missing volume parameter counts as 1, so the stored percentage is used as it
			// stands, 100 by default.
			synthProxy.baratinooSetProperty(5, (int)(request.getParams().getFloat("volume", 1) * getPreference(this, "volume")));
			
			if (callback != null) {
				// The output is 16-bit PCM in one channel, and onSignal sends its chunks to this
				// callback.
				callback.start(samplingRate, AudioFormat.ENCODING_PCM_16BIT, 1);
				currentCallback = callback;
				synthProxy.addCallbackListener(this);
				int error = synthProxy.baratinooSynthesizeToCallback(bestVoiceIndex, request.getText());
                if (error != SynthProxy.SUCCESS) {
                    callback.error();
                }
                // The listener is removed and currentCallback is cleared after the engine call
                // returns, so later signals are not delivered to a finished request.
                synthProxy.removeCallbackListener(this);
				currentCallback = null;
			} else
				synthProxy.speak(bestVoiceIndex, request.getText());
		}
	}
	
	@Override
	public final void onEvent(BaratinooEvent event) {
		// Expects the end-of-speech event only while currentCallback is set during
		// onSynthesizeText.
		if (event instanceof BaratinooEndofspeechEvent)
            currentCallback.done();
	}
}
