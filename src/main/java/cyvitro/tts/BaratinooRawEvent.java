/*
 * Event holding an integer raw type and a byte array kept by reference, so changes to the caller's
 * array show through.
 */
package cyvitro.tts;

public class BaratinooRawEvent extends BaratinooEvent {

public BaratinooRawEvent(String EventName, float Timestamp, int RawType, byte[] RawData) {
super(EventName, Timestamp);
rawType = RawType;
rawData = RawData;
}

public final int rawType;
public final byte[] rawData;
}
