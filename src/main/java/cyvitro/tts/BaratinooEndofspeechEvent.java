/*
 * Event subtype that adds no fields, carrying only the base name and timestamp.
 */
package cyvitro.tts;

public class BaratinooEndofspeechEvent extends BaratinooEvent {
public BaratinooEndofspeechEvent(String EventName, float Timestamp) {
super(EventName, Timestamp);
}
}
