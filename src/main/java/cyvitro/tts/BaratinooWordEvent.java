/*
 * Event pairing an input string with a tts string, built the same way as the punctuation event.
 */
package cyvitro.tts;

public class BaratinooWordEvent extends BaratinooEvent {

public BaratinooWordEvent(String EventName, float Timestamp, String Input, String Tts) {
super(EventName, Timestamp);
input = Input;
tts = Tts;
}

public final String input;
public final String tts;
}
