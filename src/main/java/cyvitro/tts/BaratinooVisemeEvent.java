/*
 * Event adding an integer viseme type and a float duration, both final, to the base name and
 * timestamp.
 */
package cyvitro.tts;

public class BaratinooVisemeEvent extends BaratinooEvent {

public BaratinooVisemeEvent(String EventName, float Timestamp, int VisemeType, float VisemeDuration) {
super(EventName, Timestamp);
visemeType = VisemeType;
visemeDuration = VisemeDuration;
}

public final int			visemeType;
public final float		visemeDuration;
}
