/*
 * Abstract base of every event type here, holding a final event name and float timestamp set once
 * by the constructor.
 */
package cyvitro.tts;

public abstract class BaratinooEvent {
public BaratinooEvent(String EventName, float Timestamp) {
eventName = EventName;
timestamp = Timestamp;
}

public final String eventName;
public final float timestamp;

private void allEventsReference() {}
}
