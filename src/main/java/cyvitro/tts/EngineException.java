/*
 * Checked exception with an integer error code, which stays -1 when the no-argument constructor is
 * used.
 */
package cyvitro.tts;

public class EngineException extends Exception
{

public EngineException() { super(); }

public EngineException(int error_code, String msg)
{
super(msg);
errorCode = error_code;
}

/**
* error code
*/
private int errorCode = -1;
}
