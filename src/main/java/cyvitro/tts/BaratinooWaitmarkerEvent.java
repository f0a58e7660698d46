/*
 * Event that carries a final marker name and a float duration in addition to the base event
 * fields.
 */
package cyvitro.tts;

public class BaratinooWaitmarkerEvent extends BaratinooEvent {

public BaratinooWaitmarkerEvent(String EventName, float Timestamp, String MarkerName, float Duration) {
super(EventName, Timestamp);
markerName  = MarkerName;
duration = Duration;
}

public final String  markerName;
public final float duration;
}
