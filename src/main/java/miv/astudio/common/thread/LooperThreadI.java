/*
 * Common controls that LooperThread forwards to its handler-based or wait-based backend.
 */
package miv.astudio.common.thread;

public interface LooperThreadI {
    public void request();
    public void close();
    void mandatoryRequest();
}
