/*
 * Event whose constructor stores its Name argument in the final field called input.
 */
package cyvitro.tts;

public class BaratinooSeparatorEvent extends BaratinooEvent {
public BaratinooSeparatorEvent(String EventName, float Timestamp, String Name) {
super(EventName, Timestamp);
input = Name;
}
public final String input;
}
