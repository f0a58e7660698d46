/*
 * Listener that SynthProxy calls with engine events through onEvent and audio buffers through
 * onSignal.
 */
package cyvitro.tts;

import java.util.EventListener;

public interface ICallbackListener extends EventListener {
public void onEvent(BaratinooEvent event);

public void onSignal(BaratinooSignalCallback signal);
}
