/*
 * Event subtype that adds no fields, carrying only the base name and timestamp.
 */
package cyvitro.tts;

public class BaratinooSilenceEvent extends BaratinooEvent {
public BaratinooSilenceEvent(String EventName, float Timestamp) {
super(EventName, Timestamp);
}
}
