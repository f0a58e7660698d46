/*
 * Pairs an audio byte array with a count; AudioSpeaker.onSignal plays only the first length bytes
 * of data.
 */
package cyvitro.tts;

public class BaratinooSignalCallback {

public BaratinooSignalCallback(byte[] audiodata, int length)
{
data = audiodata;
this.length = length;
}

/**
*
* 16 bits PCM buffer
*/
public final byte[] data;
public final int length;
}
