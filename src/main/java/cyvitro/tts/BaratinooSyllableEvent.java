/*
 * Event subtype that adds no fields, carrying only the base name and timestamp.
 */
package cyvitro.tts;

public class BaratinooSyllableEvent extends BaratinooEvent {
public BaratinooSyllableEvent(String EventName, float Timestamp) {
super(EventName, Timestamp);
}
}
