/*
 * Static helpers for named threads and timers whose uncaught errors are logged through L.e, plus
 * blocking waits that survive interrupts. start and create name a thread and install the logging
 * handler. startDelay and startInterval run a task on a named Timer, catching and logging its
 * errors. executeUninterruptibly, awaitUninterruptibly and invokeAtFrontUninterruptibly retry
 * after InterruptedException and set the interrupt flag again when done, so the caller still sees
 * the interrupt.
 */
package miv.astudio.common.thread;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import miv.astudio.common.L;

public class ThreadEx {

    public static interface BlockingOperation {
        void run() throws InterruptedException;
    }

    public static Thread start(String name, Runnable runnable) {
        Thread thread = create(name, runnable);
        thread.start();
        return thread;
    }

    /**
     * Renames and starts the given thread; a thread that was already started throws
     * IllegalThreadStateException.
     */
    public static Thread start(String name, Thread thread) {
        create(name, thread);
        thread.start();
        return thread;
    }

    public static Thread create(String name, Runnable runnable) {
        return create(name,new Thread(runnable));
    }

    public static Thread create(String name, Thread thread) {
        thread.setName(name);
        setUncaughtException(name, thread);
        return thread;
    }

    public static void setUncaughtException(String name) {
        setUncaughtException(name, Thread.currentThread());
    }

    /**
     * The handler only logs, and the thread still terminates.
     */
    public static void setUncaughtException(String name, Thread thread) {
        thread.setUncaughtExceptionHandler((t, e) -> {
            L.e(name, "uncaughtException", e);
        });
    }

    /**
     * Runs the task once after the delay, then cancels the Timer so its thread ends. Throwable is
     * caught, so cancel is always reached, and cancelling the returned Timer earlier skips the
     * run.
     */
    public static Timer startDelay(String name, long delayMilliseconds, Runnable runnable) {
        Timer timer = new Timer(name);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                setUncaughtException(name);
                try {
                    runnable.run();
                } catch (Throwable throwable) {
                    L.e(name, "startDelay", throwable);
                }
                timer.cancel();
            }
        }, delayMilliseconds);
        return timer;
    }

    /**
     * The first run comes after one interval, then runs repeat with the interval between them
     * (Timer fixed-delay), so 1000 gives runs near 1 s, 2 s and 3 s. Errors are caught so the
     * Timer keeps going; cancel the returned Timer to stop it.
     */
    public static Timer startInterval(String name, long intervalMilliseconds, Runnable runnable) {
        Timer timer = new Timer(name);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                setUncaughtException(name);
                try {
                    runnable.run();
                } catch (Throwable throwable) {
                    L.e(name, "startInterval", throwable);
                }
            }
        }, intervalMilliseconds, intervalMilliseconds);
        return timer;
    }

    public static void sleep() {
        sleep(1);
    }

    /**
     * Sleeps Integer.MAX_VALUE ms, about 24.8 days, unless interrupted.
     */
    public static void block() {
        sleep(Integer.MAX_VALUE);
    }

    /**
     * An interrupt ends the sleep early and is swallowed, leaving the thread's interrupt status
     * cleared.
     */
    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception ss) {
        }
    }

    /**
     * Reruns the whole operation after each InterruptedException until it completes, then sets the
     * interrupt flag again if any interrupt occurred.
     */
    public static void executeUninterruptibly(BlockingOperation operation) {
        boolean interrupted = false;
        while (true) {
            try {
                operation.run();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static void awaitUninterruptibly(final CountDownLatch latch) {
        executeUninterruptibly(new BlockingOperation() {
            @Override
            public void run() throws InterruptedException {
                latch.await();
            }
        });
    }

    public static boolean awaitUninterruptibly(CountDownLatch latch, long timeout) {
        long startTime = SystemClock.elapsedRealtime();
        boolean interrupted = false;
        try {
            long remainingTimeout = timeout;
            while (true) {
                try {
                    // Returns true if the count reached zero and false on timeout. After an
                    // interrupt the wait resumes with the time left, so a timeout of 1000
                    // interrupted at 300 ms waits about 700 more.
                    return latch.await(remainingTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                    // Adjust the timeout with the time that has passed so far.
                    remainingTimeout = timeout - (SystemClock.elapsedRealtime() - startTime);
                    if (remainingTimeout <= 0) {
                        // Elapsed time is >= original timeout, so we can return.
                        return false;
                    }
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Calls callable on the handler's Looper thread and returns its result. On that thread it is
     * called directly, since waiting there for a posted task would block forever; otherwise it is
     * posted and awaited without interruption. Any failure, including an exception from callable
     * or a Handler that refuses the post, is logged and gives null, so null does not distinguish
     * failure from a null result.
     */
    public static <V> V invokeAtFrontUninterruptibly(final Handler handler, final Callable<V> callable) {
        try {
            V result = null;
            if (handler.getLooper().getThread() != Thread.currentThread()) {
                class Result {
                    public V value;
                }
                final Result result2 = new Result();

                class CaughtException {
                    Exception e;
                }
                final CaughtException caughtException = new CaughtException();
                final CountDownLatch barrier = new CountDownLatch(1);
                if (!handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result2.value = callable.call();
                        } catch (Exception e) {
                            caughtException.e = e;
                        }
                        barrier.countDown();
                    }
                })) {
                    throw new IllegalStateException("Handler could not accept the runnable");
                }
                awaitUninterruptibly(barrier);
                if (caughtException.e != null) {
                    throw new RuntimeException(caughtException.e);
                }
                result = result2.value;
            } else {
                try {
                    result = callable.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return result;
        } catch (Exception ex) {
            L.e("ThreadEx", "invokeAtFrontUninterruptibly", ex);
            return null;
        }
    }
}
