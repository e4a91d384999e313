/*
 * Receiver called on the handler's thread for each delivered message.
 */
package miv.astudio.common.thread;

public interface MessagesInterface {
    void messages(MessagesHandler handler, String threadName, Messages messages, Object... data) throws Exception;
}
