/*
 * Defines AudioSpeaker, a listener that plays 16-bit mono PCM through a streaming AudioTrack, and
 * the log method it reports errors to. start requests transient audio focus and opens and plays
 * the track. onSignal writes each buffer into it, and release stops and frees the track and
 * returns focus. stop, pause and resume may come from other threads, while system focus changes
 * duck, pause, resume or stop the same track.
 */
package cyvitro.tts;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;

import cyvitro.tts.SynthProxy.LogLevel;

public final class TtsLogger {

	/**
	 * Intended order: call start, then any number of onSignal calls, then release. start may run
	 * again, since it frees a previous track first.
	 */
	protected final static class AudioSpeaker implements ICallbackListener
	{
		private AudioManager audioManager = null;
		/**
		 * This flag is true only while focus granted by start is held. It guards abandonAudioFocus
		 * so that focus is returned at most once, whether by release or by a full focus loss.
		 */
		private boolean focusGranted = false;
		private OnAudioFocusChangeListener focusListener = new OnAudioFocusChangeListener() {
			
			@Override
			public final void onAudioFocusChange(int focusChange) {
	            switch (focusChange) {
	            // Regaining focus restores full volume and restarts any track in the PAUSED state,
	            // including one paused through pause().
	            case AudioManager.AUDIOFOCUS_GAIN:
	                // Resume playback 
	                if (audioTrack != null)
	                {
	                	audioTrack.setStereoVolume(1.0f, 1.0f);
		                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
		                	audioTrack.play();
	                }
	                break;

	            // Ducks both channels to 0.2 until AUDIOFOCUS_GAIN sets them back to 1.0.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	                // Lower the volume
	                if (audioTrack != null)
	                	audioTrack.setStereoVolume(0.2f, 0.2f);
	                break;
	                
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:            
	                // Pause playback
	                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
	                	audioTrack.pause();
	                }
	                break;
	                
	            // Permanent loss sets stopped, so onSignal drops the remaining buffers, and focus
	            // is abandoned here rather than waiting for release.
	            case AudioManager.AUDIOFOCUS_LOSS:            
	                // Stop playback
	                stop();
	                // Abandon audio focus (only if had been granted) 
	                if (focusGranted)
	                {
	                	focusGranted = false;
	                	audioManager.abandonAudioFocus(focusListener);
	                }
	                break;
	            }
	        }
		};


		private AudioTrack audioTrack = null;
		/**
		 * This flag is volatile because stop sets it on one thread while the unsynchronized
		 * onSignal reads it in its write loop on another. start resets it to false.
		 */
		private volatile boolean stopped = false;

		/**
		 * Returns SUCCESS with a playing track. Returns INVALID_PARAMETER for a mode other than 0
		 * or a context that is not an android Context, and ERROR otherwise.
		 */
		public final synchronized int start(int mode, int rate, Object context)
		{
			// Only sample format 0 is supported
			if (mode != 0) {
				log(LogLevel.ERROR);
				return SynthProxy.INVALID_PARAMETER;
			}
			else if (!(context instanceof Context)) {
				log(LogLevel.ERROR);
				return SynthProxy.INVALID_PARAMETER;
			}

			// Initialization phase
			audioManager = (AudioManager) ((Context)context).getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null)
			{
				log(LogLevel.ERROR);
				return SynthProxy.ERROR;
			}

			// Request audio focus for playback
			int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			// Playback goes ahead even when focus is denied; the flag only records whether focus
			// must be abandoned later.
			focusGranted = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

			stopped = false;

			// The track is sized to the minimum buffer for mono 16-bit at this rate. A zero or
			// negative result aborts, and release returns any focus just granted.
			int minBufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (minBufferSize <= 0)
			{
				log(LogLevel.ERROR);
				release();
				return SynthProxy.ERROR;
			}

			try
			{
				// A track left from an earlier start is freed before being replaced.
				if (audioTrack != null)
					audioTrack.release();
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

				audioTrack.play();
				return SynthProxy.SUCCESS;
			}
			catch (Exception e)
			{
				log(LogLevel.ERROR);
				return SynthProxy.ERROR;
			}
		}

		/**
		 * This method locks the speaker, as start, stop, pause and resume do. A second call finds
		 * audioTrack null and focusGranted false and does nothing.
		 */
		public final synchronized void release()
		{
			if (audioTrack != null)
			{
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
					audioTrack.stop();

				// Polls every 100 ms until the track reports STOPPED, ignoring interrupts, so
				// release blocks until then.
				while (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e) {}
				}

				audioTrack.release();
				audioTrack = null;
			}

			// Abandon audio focus (only if had been granted) 
			if (focusGranted)
			{
				focusGranted = false;
				audioManager.abandonAudioFocus(focusListener);
			}
		}

		@Override
		public final void onEvent(BaratinooEvent event)
		{
			// not used here
		}

		@Override
		public final void onSignal(BaratinooSignalCallback signal)
		{
			try
			{
				// Buffers arriving after stop, or when there is no track, are dropped.
				if (audioTrack != null && !stopped)
				{
					int index = 0; 
					int retry = 0;
					int nb = signal.length;

					// Writes may be partial, so index advances by each return. A zero or negative
					// return counts as a retry with a 100 ms wait, and the loop gives up after 50
					// such returns in total for this buffer. Example: length 4000 with writes of
					// 2500 then 1500 finishes in two passes.
					while (index < nb && retry < 50 && !stopped)
					{
						int nw = audioTrack.write(signal.data, index, nb - index);
                        if (nw > 0)
                            index += nw;
                        else
                        {
	                        retry++;
	                        try
	                        {
	                        	Thread.sleep(100);
	                        }
	                        catch (InterruptedException e) {}
                        }
					}
				}

				return;
			}
			catch(Exception e)
			{
				// Any exception is logged and the rest of this buffer dropped.
				log(LogLevel.ERROR);
				return;
			}
		}

		public final synchronized void pause() {
			if (audioTrack != null) {
		        audioTrack.pause();
			}
		}

		public final synchronized void resume() {
			if (audioTrack != null) {
				audioTrack.play();
			}
		}

		/**
		 * stopped is set before the track is touched, so an onSignal loop in progress exits at its
		 * next check. pause then flush discards queued audio, and the track stays allocated until
		 * release.
		 */
		public final synchronized void stop()
		{
			stopped = true;

			if (audioTrack != null)
			{
				audioTrack.pause();
				audioTrack.flush();
			}
		}
	}

	protected static void log(LogLevel level) {

		switch (level) {
			case DEBUG:
				break;
			case INIT:
				break;
			case INFO:
				break;
			case WARNING:
				break;
			case ERROR:
				break;
		}
	}
}
