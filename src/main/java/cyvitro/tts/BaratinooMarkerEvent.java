/*
 * Event that adds a final marker name to the base name and timestamp.
 */
package cyvitro.tts;

public class BaratinooMarkerEvent extends BaratinooEvent {

public BaratinooMarkerEvent(String EventName, float Timestamp, String MarkerName) {
super(EventName, Timestamp);
markerName = MarkerName;
}

public final String markerName;
}
