/*
 * Event pairing an input string with a tts string, both final, beside the base fields.
 */
package cyvitro.tts;

public class BaratinooPunctuationEvent extends BaratinooEvent {

public BaratinooPunctuationEvent(String EventName, float Timestamp, String Input, String Tts) {
super(EventName, Timestamp);
input = Input;
tts = Tts;
}

public final String input;
public final String tts;
}
