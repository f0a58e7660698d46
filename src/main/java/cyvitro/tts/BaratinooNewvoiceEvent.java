/*
 * Event carrying a voice name and a voice language alongside the base name and timestamp, each
 * stored unchanged in a final field.
 */
package cyvitro.tts;

public class BaratinooNewvoiceEvent extends BaratinooEvent {

public BaratinooNewvoiceEvent(String EventName, float Timestamp, String VoiceName, String VoiceLanguage) {
super(EventName, Timestamp);
voiceName = VoiceName;
voiceLanguage = VoiceLanguage;
}
public final String	voiceName;
public final String	voiceLanguage;
}
