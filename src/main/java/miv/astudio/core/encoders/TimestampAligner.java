/*
 * Maps capture timestamps onto the System.nanoTime() clock. A running average of the offset
 * between the two clocks is added to each capture time, and the result is then clamped so that it
 * never exceeds the current clock and never decreases. State carries over between calls, and no
 * method locks.
 */
package miv.astudio.core.encoders;

public class TimestampAligner {
    private long frames_seen_ = 0L;
    private long offset_us_ = 0L;
    private long clip_bias_us_ = 0L;
    private long prev_translated_time_us_ = 0L;

    public TimestampAligner() {
    }

    // 入口时间戳
    public long translateTimestamp(long captured_time_us) {
        // This reading is System.nanoTime(), so the offsets and constants below are in its units:
        // 300000000 is 0.3 s and 1000 is 1 µs.
        long system_time_us = System.nanoTime();

        // 更新偏移量
        long time_us = captured_time_us;
        time_us += updateOffset(captured_time_us, system_time_us);

        // 拉齐时间戳
        time_us = clipTimestamp(time_us, system_time_us);

        return time_us;
    }

    // 更新和存储时间戳偏移量，并检查是否需要重置偏移量
    private long updateOffset(long captured_time_us, long system_time_us) {
        long offset = system_time_us - captured_time_us;
        if (Math.abs(offset - offset_us_) > 300000000) {
            // 偏差过大，重置偏移量
            frames_seen_ = 0;
            clip_bias_us_ = 0;
        }

        final long max_offset_filter_window = 100;
        if (frames_seen_ < max_offset_filter_window) {
            frames_seen_++;
        }

        // 更新偏移量
        offset_us_ += ((offset - offset_us_) / frames_seen_);

        return offset_us_;
    }

    // 确保时间戳不会晚于系统时间，并且保持递增
    private long clipTimestamp(long time_us, long system_time_us) {
        if (time_us - clip_bias_us_ > system_time_us) {
            // 调整偏移量，使用系统时间
            clip_bias_us_ += time_us - clip_bias_us_ - system_time_us;
            time_us = system_time_us;
        } else if (time_us - clip_bias_us_ < (prev_translated_time_us_ + 1000)) {
            // 最小时间戳递增1微秒
            long tmp = prev_translated_time_us_ + 1000;
            if (tmp <= system_time_us) {
                time_us = tmp;
            } else {
                time_us = system_time_us;
            }
        } else {
            // 或者使用拉齐的时间戳
            time_us = time_us - clip_bias_us_;
        }

        // 记录本次输出的时间戳
        prev_translated_time_us_ = time_us;

        // Every branch returns a value no later than the system time and no earlier than the
        // previous output, so outputs never decrease.
        return prev_translated_time_us_;
    }
}
