/*
 * Event subtype that adds no fields, carrying only the base name and timestamp.
 */
package cyvitro.tts;

public class BaratinooSentenceEvent extends BaratinooEvent {
public BaratinooSentenceEvent(String EventName, float Timestamp) {
super(EventName, Timestamp);
}
}
