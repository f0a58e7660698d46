/*
 * Event subtype that adds no fields, carrying only the base name and timestamp.
 */
package cyvitro.tts;

public class BaratinooParagraphEvent extends BaratinooEvent {
public BaratinooParagraphEvent(String EventName, float Timestamp) {
super(EventName, Timestamp);
}
}
