/*
 * Wraps a native speech engine. The static block loads its libraries, the constructor initialises
 * it, and speak or the synthesize methods run synthesis. During speak, an AudioSpeaker is started,
 * registered as a listener, and fed PCM buffers through writeSignalCallBack while
 * baratinooSynthesizeToCallback runs. It is then unregistered and released. The speaker field is
 * shared with stop, pause and play, which do not take the object lock, so they can act on playback
 * while speak holds it.
 */
package cyvitro.tts;

import java.util.ArrayList;
import java.util.Iterator;

public class SynthProxy
{
	public final static int SUCCESS = 0;
	public final static int ERROR = -1;
	public final static int INVALID_PARAMETER = -2;
	public final static int TTS_ERROR = -3;
	public final static int STOPPED = -4;
	public final static int CLAMPED_PARAMETER = -5;

	/**
	 * Throws EngineException with the native result when initialisation returns anything but
	 * SUCCESS. mContext is stored only after success, and speak later passes it to
	 * AudioSpeaker.start.
	 */
	public SynthProxy(String configFile, String logFile, Object context) throws EngineException
	{
		trace(LogLevel.INIT, LOG_TAG + " Config file : " + configFile);
		if(logFile != null)
		{
			trace(LogLevel.INFO, LOG_TAG + " Log file : " + logFile);
		}

		int result = baratinooInit(configFile, logFile, context);
		if(result != SUCCESS)
		{
			throw new EngineException(result, "SynthProxy failure : no valid configuration.");
		}
		trace(LogLevel.INIT, LOG_TAG + " SynthProxy loaded.");
		mContext = context;
	}

	/**
	 * Playback is stopped and the speaker freed before the engine is terminated. mContext is
	 * cleared, so AudioSpeaker.start would then fail its Context check with INVALID_PARAMETER.
	 */
	public void shutdown()
	{
		stopSpeaker();
		deleteSpeaker();
		baratinooTerminate();
		mContext = null;
	}

	private static void trace(LogLevel level, String trace) {
		TtsLogger.log(level);
	}

	private static void traceCallBack(String module, String level, String mess, String fun) {

		LogLevel ll;
		// A null level becomes "(null)" before the switch, because switching on a null String
		// throws NullPointerException. Unknown names such as "WARN" fall back to ERROR.
		switch (level == null ? "(null)" : level) {
			case "ERROR":
			ll = LogLevel.ERROR;
				break;
			case "DEBUG":
			ll = LogLevel.DEBUG;
				break;
			case "INFO":
			ll = LogLevel.INFO;
				break;
			case "WARNING":
			ll = LogLevel.WARNING;
				break;
			case "INIT":
			ll = LogLevel.INIT;
				break;
			default:
			ll = LogLevel.ERROR;
				break;
		}

		// For example, traceCallBack("tts", null, "x", null) builds "tts : (null) - x : (null)".
		if (module == null)
			module = "(null)";
		if (level == null)
			level = "(null)";
		if (mess == null)
			mess = "(null)";
		if (fun == null)
			fun = "(null)";
		trace(ll, module + " : " + level + " - " + mess + " : " + fun);
	}

	/**
	 * This method locks this object, as add/removeCallbackListener do, so another thread cannot
	 * change the list mid-iteration.
	 */
	private synchronized void writeEventCallBack(BaratinooEvent event) {
		Iterator<ICallbackListener> iter = listeners.iterator();

		while (iter.hasNext()) {
			ICallbackListener il = iter.next();
			il.onEvent(event);
		}
	}

	/**
	 * One BaratinooSignalCallback is built per buffer, and that same object goes to each listener
	 * in registration order.
	 */
	private synchronized void writeSignalCallBack(byte[] data, int nb) {
		BaratinooSignalCallback c = new BaratinooSignalCallback(data, nb);

		Iterator<ICallbackListener> iter = listeners.iterator();

		while (iter.hasNext()) {
			ICallbackListener il = iter.next();

			il.onSignal(c);
		}
	}

	/**
	 * Duplicates are kept. ArrayList.remove drops only the first match, so a listener added twice
	 * needs two removals.
	 */
	public synchronized void addCallbackListener(ICallbackListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeCallbackListener(ICallbackListener listener) {
		listeners.remove(listener);
	}

	public native String[] baratinooGetVoices();

	public native int baratinooCanSpeak(int OldErrorCode, String Text, String InputAudio, String MIMEAudio);

	public static native String baratinooGetUIDString(Object Context);

	public static native String baratinooPercentEncodeData(String Data);

	public static native String baratinooGetTodayString();

	/**
	*
	* @return The engine version
	*/
	public static native String baratinooGetVersion();

	/**
	 * speak reads property 6 as AudioSpeaker's sample mode and property 7 as its sample rate.
	 */
	public native int baratinooGetProperty(int id);

	public native int baratinooSetProperty(int id, int value);

	/**
	 * Synthesize text
	 */
	public synchronized native int baratinooSynthesizeToCallback(int nUpdateId, String SText);

	/**
	 * This call does not take the object lock, so stop can call it while speak is blocked in
	 * synthesis.
	 */
	public native void baratinooStop();

	public synchronized native int baratinooSynthesizeToFile(int OldErrorCode, String Text, String InputAudio, int Mode);


	private native int baratinooInit(String ConfigFile, String LogFile, Object Context);

	private native void baratinooTerminate();

	protected enum LogLevel {DEBUG, INIT, INFO, WARNING, ERROR}

	protected final static String LOG_TAG = SynthProxy.class.getSimpleName();
	private final ArrayList<ICallbackListener> listeners = new ArrayList<>();
	private Object mContext = null;

	static {
		// If the first library name fails with UnsatisfiedLinkError, the second name is tried. A
		// failure of that retry or of baratinoojni is an Error, not an Exception, so the outer
		// catch misses it and class initialisation fails.
		try {
			trace(LogLevel.INIT, "Loading baratinoo dynamic library ");
			try {
				System.loadLibrary("baratinoo");
			} catch (UnsatisfiedLinkError e) {
				System.loadLibrary("libbaratinoo");
			}
			trace(LogLevel.INIT, "Loading baratinoojni dynamic library");
			System.loadLibrary("baratinoojni");
		}
		catch (Exception e)
		{
			trace(LogLevel.ERROR, "loadLibrary failed : " + e.toString());
		}
	}

	/**
	 * The field is non-null only from the start of speak until its release, or until deleteSpeaker
	 * clears it; isSpeaking reports exactly this.
	 */
	protected TtsLogger.AudioSpeaker speaker = null;
	/**
	 * Because it is synchronized, this waits for any running speak to return, and by then speak
	 * has already released and cleared the speaker.
	 */
	private synchronized void deleteSpeaker()
	{
		if(speaker != null)
		{
			speaker.release();
			speaker = null;
		}
	}

	public void pauseSpeaker() {
		if(speaker != null) {
			speaker.pause();
		}
	}

	public void playSpeaker() {
		if(speaker != null) {
			speaker.resume();
		}
	}

	public void stopSpeaker() {
		// Read once: speak may clear the field from another thread.
		TtsLogger.AudioSpeaker current = speaker;
		if(current != null)
		{
			current.stop();
		}
	}

	public boolean isSpeaking() {
		return speaker != null;
	}

	/** Synthesizes the text and plays it through an AudioSpeaker.
	*/
	public synchronized int speak(int nUpdateId, String SText)
	{
		int errorCode;
		speaker = new TtsLogger.AudioSpeaker();

		// start rejects any mode other than 0, and on failure its code (INVALID_PARAMETER or
		// ERROR) is returned unchanged.
		errorCode = speaker.start(baratinooGetProperty(6), baratinooGetProperty(7), mContext);

		if(errorCode != SUCCESS)
		{
			speaker = null;
			return errorCode;
		}

		// The speaker is registered only after start succeeds, so onSignal receives buffers only
		// once a track exists.
		addCallbackListener(speaker);

		try
		{
			errorCode = baratinooSynthesizeToCallback(nUpdateId, SText);
		}
		catch(Exception e)
		{
			trace(LogLevel.ERROR, "Speak error : " + e);
			// A thrown Exception becomes ERROR, so the unregister and release below still run.
			errorCode = ERROR;
		}

		// The speaker is unregistered before release, so no further buffers reach a track that
		// release is stopping and freeing.
		removeCallbackListener(speaker);
		speaker.release();
		speaker = null;

		return errorCode;
	}
	
	/**
	 * The engine is halted first, then playback. Neither call takes this object's lock, so stop
	 * can run while speak waits inside synthesis.
	 */
	public void stop()
	{
		baratinooStop();
		stopSpeaker();
	}
}
