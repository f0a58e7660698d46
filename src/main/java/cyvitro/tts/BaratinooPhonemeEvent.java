/*
 * Event adding a phoneme symbol and a float duration to the base event; the constructor stores
 * each argument unchanged in a final field.
 */
package cyvitro.tts;

public class BaratinooPhonemeEvent extends BaratinooEvent {

public BaratinooPhonemeEvent(String EventName, float Timestamp, String PhonemeSymbol, float PhonemeDuration) {
super(EventName, Timestamp);
phonemeDuration = PhonemeDuration;
phonemeSymbol = PhonemeSymbol;
}
public final float	phonemeDuration;
public final String phonemeSymbol;
}
