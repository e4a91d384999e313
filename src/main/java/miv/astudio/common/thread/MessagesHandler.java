/*
 * Delivers messages for one MessagesInterface on one Looper thread, either a thread it starts or
 * the constructing thread. sendMessage packs each message for HandlerEx, which calls messages on
 * that thread. HandlerEx then releases an optional wait flag for sendAndWait and endAndWait, turns
 * FATAL into END, and turns END into stop. workFlag gates both sending and delivery: initThread
 * opens it, and END or FATAL close it and drop queued work. stop releases the interface and quits
 * the Looper when this object created the thread.
 */
package miv.astudio.common.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

import miv.astudio.common.L;

public class MessagesHandler {
    private static final String TAG = "Messages";
    private String tag;
    private HandlerEx handler;
    private Thread currentThread;
    /**
     * Set to null by stop, after which HandlerEx drops every message.
     */
    private volatile MessagesInterface messageInterface;
    /**
     * Opened by initThread and closed by sending END or FATAL, by a failing START or ERROR
     * handler, or by stop.
     */
    private volatile boolean workFlag = false;
    /**
     * Set once START is queued; the constructor waits for it when it starts its own thread.
     */
    private volatile boolean sendStartFlag = false;
    private boolean stopFlag;
    private final boolean createThreadFlag;

    public MessagesHandler(String threadName, MessagesInterface messageInterface, boolean createThreadFlag, Object... data) {
        this.tag = threadName;
        this.messageInterface = messageInterface;
        this.createThreadFlag = createThreadFlag;
        if (createThreadFlag) {
            // The new thread builds its Looper and Handler and queues START, then wakes the
            // constructor before looping, so the object is usable once the constructor returns.
            new Thread(() -> {
                Thread.currentThread().setName(threadName);
                Looper.prepare();
                setThread(threadName);
                initThread(data);
                synchronized (MessagesHandler.this) {
                    notify();
                }
                Looper.loop();
            }).start();
            synchronized (MessagesHandler.this) {
                try {
                    // Polls in 100 ms steps, so a notify sent before this wait began cannot hang
                    // the constructor.
                    while(!sendStartFlag){
                        wait(100);
                    }
                } catch (Exception ss) {
                    L.e(TAG, "constr", ss);
                }
            }
        } else {
            // Without a new thread the Handler binds to the calling thread's Looper, so that
            // thread needs one. Only the main thread is renamed and given the error handler.
            if (Thread.currentThread() == Looper.getMainLooper().getThread())
                setThread(threadName);
            else
                currentThread = Thread.currentThread();

            initThread(data);
        }
    }

    /**
     * Unlike post, this ignores workFlag and reports errors as ERROR messages instead of only
     * logging them.
     */
    public void run(Runnable runnable) {
        if (Thread.currentThread().equals(currentThread))
            runnable.run();
        else handler.post(() -> {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                e(tag, "run", throwable);
            }
        });
    }

    public boolean checkThread() {
        if (!Thread.currentThread().equals(currentThread)) {
            L.e(TAG, "checkThread");
            return false;
        }
        return true;
    }

    public void setThread(String threadName) {
        currentThread = Thread.currentThread();
        currentThread.setName(threadName);
        // Uncaught exceptions on this thread are reported as ERROR messages and logged.
        currentThread.setUncaughtExceptionHandler((t, throwable) -> {
            e(tag, "uncaughtException", throwable);
        });
    }

    private void initThread(Object... data) {
        handler = new HandlerEx();
        workFlag = true;
        // START is the first message queued and carries the constructor's extra data.
        sendMessage(tag, Messages.START, 1, 0, null, data);
        sendStartFlag = true;
    }

    public Handler getHandler() {
        return handler;
    }

    public void e(String tag, String message, Throwable throwable) {
        sendMessage(tag, Messages.ERROR, 1, 0, null, tag + ' ' + message, throwable);
        L.e(TAG, message, throwable);
    }

    public void e(String tag, String message) {
        e(tag, message, null);
    }

    public void f(String tag, String message) {
        f(tag, message, null);
    }

    public void f(String tag, String message, Throwable throwable) {
        sendMessage(tag, Messages.FATAL, 1, 0, null, tag + ' ' + message, throwable);
        L.f(TAG, message, throwable);
    }

    public void sendDelayed(String threadName, Messages messages, long delayed, Object... data) {
        sendMessage(threadName, messages, 0, delayed, null, data);
    }

    public void send(String threadName, Messages messages, Object... data) {
        sendMessage(threadName, messages, 0, 0, null, data);
    }

    /**
     * Returns false when closed or on any exception. END and FATAL clear workFlag and everything
     * queued, so they are delivered next and later sends fail. The packed array is sender, kind,
     * data, wait flag; action only sets msg.what.
     */
    private synchronized boolean sendMessage(String threadName, Messages messages, int action, long delayed, AtomicBoolean result, Object... data) {
        try {
            if (workFlag) {
                if (Messages.END.equals(messages) || Messages.FATAL.equals(messages)) {
                    workFlag = false;
                    handler.removeCallbacksAndMessages(null);
                }

                Message msg = handler.obtainMessage(action, new Object[]{threadName, messages, data, result});

                if (delayed > 0) {
                    handler.sendMessageDelayed(msg, delayed);
                } else {
                    handler.sendMessage(msg);
                }
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Blocks until the message is handled, workFlag closes or stateTimeout milliseconds pass,
     * checking every 10 ms; a timeout of 500 becomes 500,000,000 ns. Called on the handler's own
     * thread, it waits out the timeout and returns false, because the message cannot run
     * meanwhile.
     */
    public boolean sendAndWait(String threadName, Messages messages, int stateTimeout, Object... data) {
        try {
            if (workFlag) {
                AtomicBoolean result = new AtomicBoolean(false);
                if (!sendMessage(threadName, messages, 0, 0, result, data)) return false;

                long endTime = System.nanoTime() + stateTimeout * 1000000L;

                while (workFlag && !result.get() && System.nanoTime() < endTime) {
                    synchronized (result) {
                        result.wait(10);
                    }
                }
                return result.get();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public void end(String threadName, Object... data) {
        sendMessage(threadName, Messages.END, 1, 0, null, data);
    }

    public boolean endAndWait(String threadName, int stateTimeout) {
        try {
            if (workFlag) {
                AtomicBoolean result = new AtomicBoolean(false);

                if (!sendMessage(threadName, Messages.END, 1, 0, result))
                    return false;

                long endTime = System.nanoTime() + stateTimeout * 1000000L;

                // workFlag is not checked here because sending END has already cleared it.
                while (!result.get() && System.nanoTime() < endTime) {
                    synchronized (result) {
                        result.wait(10);
                    }
                }
                return result.get();
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Joins the non-null arguments with single spaces, so ("a", null, 3) gives "a 3"; null or
     * all-null input gives an empty string.
     */
    public static String getErrorStr(Object... obj) {
        String str = "";
        if (obj != null) {
            for (Object e : obj) {
                if (e == null) continue;

                if (str.length() > 0) {
                    str += " ";
                }
                str += e;
            }
        }
        return str;
    }

    public boolean isWork() {
        return workFlag;
    }

    public boolean post(Runnable runnable) {
        return post(runnable, "");
    }

    public boolean post(Runnable runnable, String data) {
        try {
            if (workFlag) {
                if (Thread.currentThread().equals(currentThread))
                    runnable.run();
                else
                    handler.post(() -> {
                        try {
                            if (workFlag)
                                runnable.run();
                        } catch (Exception ss) {
                            L.e(TAG, "run " + data, ss);
                        }
                    });
                return true;
            }
        } catch (Exception ss) {
            L.e(TAG, "post " + data, ss);
        }
        return false;
    }

    public boolean postDelayed(Runnable runnable, long milliseconds) {
        try {
            if (workFlag) {
                handler.postDelayed(() -> {
                    try {
                        if (workFlag)
                            runnable.run();
                    } catch (Exception ss) {
                        L.e(TAG, "delayed", ss);
                    }
                }, milliseconds);
                return true;
            }
        } catch (Exception ss) {
            L.e(TAG, "postDelayed", ss);
        }
        return workFlag;
    }

    public class HandlerEx extends Handler {
        public void handleMessage(Message msg) {
            if (messageInterface == null)
                return;

            Object[] dataObj = (Object[]) msg.obj;
            String tag = (String) dataObj[0];
            Messages messages = (Messages) dataObj[1];
            Object[] data = (Object[]) dataObj[2];

            // END and FATAL clear workFlag when sent, so they must pass this gate; every other
            // message is dropped once the handler is closed.
            if (!workFlag && !Messages.END.equals(messages) && !Messages.FATAL.equals(messages)) {
                return;
            }

            long time = 0;
            try {
                time = System.nanoTime();
                messageInterface.messages(MessagesHandler.this, tag, messages, data);
                // Logs any handling that took over 60 s, which is 60,000,000,000 ns.
                if (System.nanoTime() - time > 60000000000L) {
                    L.e(TAG, "~timeout " + getSign(dataObj) + " " + ((System.nanoTime() - time) / 1000000l) + "Ml.");
                }
            } catch (Throwable throwable) {
                // Reporting a failed START or ERROR through e would send yet another ERROR, so it
                // is rewritten as FATAL with the sign and throwable as data and delivered at once,
                // which ends the handler.
                if (Messages.ERROR.equals(messages) || Messages.START.equals(messages)) {
                    L.f(TAG, getSign(dataObj), throwable);
                    msg.obj = new Object[]{tag, Messages.FATAL, new Object[]{getSign(dataObj), throwable}};
                    workFlag = false;
                    handleMessage(msg);
                } else if (!Messages.FATAL.equals(messages)) {
                    // Other failures become ERROR messages, queued only if still working; a
                    // failing FATAL handler is only logged.
                    e(TAG, getSign(dataObj), throwable);
                } else {
                    L.f(TAG, getSign(dataObj), throwable);
                }
            }

            // The waiter is released even when handling threw. The rewritten FATAL has no wait
            // slot, so the outer call releases the original waiter.
            if (dataObj.length > 3 && dataObj[3] != null) {
                AtomicBoolean resultEx = (AtomicBoolean) dataObj[3];
                synchronized (resultEx) {
                    resultEx.set(true);
                    resultEx.notify();
                }
            }

            // FATAL is redelivered in the same message as END, so the receiver then sees END
            // before stop runs.
            if (Messages.FATAL.equals(messages)) {
                dataObj[1] = Messages.END;
                workFlag = false;
                handleMessage(msg);
            } else if (Messages.END.equals(messages)) {
                stop();
            }
        }
    }

    private String getSign(Object[] data) {
        String str = (String) data[0];
        Messages messages = (Messages) data[1];
        Object[] obj = (Object[]) data[2];
        // Gives "sender > tag KIND args", or "tag KIND args" when the sender equals this handler's
        // tag. Args over 10 characters keep 7 plus "...", so "abcdefghijkl" becomes "abcdefg...".
        // Kinds starting with an underscore are not logged.
        str = (str.equals(tag) ? tag : str + " > " + tag) + " " + messages;

        if (!messages.toString().substring(0, 1).equals("_")) {
            if (obj != null) {
                for (Object dd : obj) {
                    String es;
                    if (dd != null)
                        es = dd.toString();
                    else
                        es = "null";

                    if (es.length() > 10) es = es.substring(0, 7) + "...";
                    str += " " + es;
                }
            }
            L.i(TAG, str);
        }
        return str;
    }

    private void stop() {
        // Runs once. It drops queued work and the interface so nothing more is delivered, and
        // quits the Looper only if this object created the thread, leaving a borrowed Looper
        // running. Looper.myLooper finds the right Looper because stop runs from handleMessage on
        // the handler's thread.
        if (!stopFlag) {
            sendStartFlag = true;
            stopFlag = true;
            handler.removeCallbacksAndMessages(null);
            messageInterface = null;
            workFlag = false;

            if (createThreadFlag) {
                Looper looper = Looper.myLooper();
                if (looper != null)
                    looper.quitSafely();
            }
        }
    }
}
