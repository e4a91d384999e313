/*
 * Decides frame by frame whether to drop a frame so that accepted timestamps stay close to a
 * target rate. setLimit sizes a ring buffer to hold about one second of timestamps and derives a
 * per-frame step; skipFrame checks each new timestamp against a running allowance that grows by
 * that step for every accepted frame. Both methods lock on the instance, so the limit can change
 * from another thread, and each setLimit restarts tracking from the next frame. Until setLimit has
 * run, no frame is skipped.
 */
package miv.astudio.core.encoders;

public class FpsLimiter {
    public FpsLimiter() {
    }

    public FpsLimiter(double targetFps) {
        setLimit(targetFps);
    }

    // 返回 true 跳过帧处理
    public boolean skipFrame(long timeStamp) {
        synchronized (this) {
            if (timeStampsNs == null)
                return false;

            if (timeStamp == 0)
                return false;

            // Equal timestamps are dropped as well as older ones, so the stored history only moves
            // forward.
            if (timeStamp <= prevTimeStampNs) {
                // 时间戳回退，跳帧
                return true;
            }

            if (prevTimeStampNs != 0) // 第一帧忽略
            {
                long tmp = prevTimeStampNs - timeStampsNs[tailPos];
                // The allowance is enforced only while the buffered history spans less than the
                // interval plus one step; sumCountNs is the earliest time at which the next frame
                // may pass.
                if (tmp < timeIntervalNs + stepCountNs) {
                    if (sumCountNs >= timeStamp) {
                        // 帧超速了，跳帧
                        return true;
                    }
                }
            }

            timeStampsNs[headPos] = timeStamp;
            if (prevTimeStampNs == 0) {
                // 第一帧也计算在内
                sumCountNs = timeStamp;
            }
            sumCountNs += stepCountNs;

            prevTimeStampNs = timeStamp;

            headPos++;
            if (headPos >= timeStampsNs.length) headPos = 0;

            if (headPos == tailPos) {
                // 超出缓存数，删除最旧的时间戳
                tailPos++;
                if (tailPos >= timeStampsNs.length) tailPos = 0;
            }

            return false;
        }
    }

    public void setLimit(double targetFps) {
        synchronized (this) {
            // Zero is taken as 1e6 fps, which allocates a buffer of 1,000,002 slots.
            if (targetFps == 0) {
                targetFps = 1e6;
            }

            long[] tmp = new long[(int) (2 + targetFps)];//足够存储一秒的数据
            timeStampsNs = tmp;
            prevTimeStampNs = 0;
            headPos = 0;
            tailPos = 0;
            sumCountNs = 0;

            // The interval is in nanoseconds, so timestamps must be too. At 30 fps there are 32
            // slots, the interval is 32e9/30 = 1,066,666,666 ns and the step is 1,066,666,666/31 =
            // 34,408,602 ns, so about one frame per 34.4 ms passes.
            long interval = (long) ((timeStampsNs.length * 1e9) / targetFps);
            if (interval != timeIntervalNs) {
                timeIntervalNs = interval;
                stepCountNs = timeIntervalNs / (timeStampsNs.length - 1);
            }
        }
    }

    private long[] timeStampsNs;// 存储时间戳的环形缓冲区
    private int headPos;//指向缓冲区里下一个存放对象的位置
    private int tailPos;//指向缓冲区里最旧的时间戳

    private long timeIntervalNs;//目前的时间间隔  timeStampsNs.length * 1e9 / fps
    private long stepCountNs;//累加步进步长单位 timeIntervalNs / (timeStamps.length - 1)

    private long sumCountNs;
    private long prevTimeStampNs;
}
