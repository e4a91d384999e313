/*
 * Unchecked recorder failure that run reports without logging its stack trace.
 */
package miv.astudio.services.recorder;

public class RecorderException extends RuntimeException{
    public RecorderException(String message) {
        super(message);
    }
}
