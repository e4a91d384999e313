/*
 * Robolectric test of the feedback loop between OutputBuffer and EncoderControls. Queuing more
 * than 1.2 s of video lowers the bitrate and framerate the controls report. Draining the buffer
 * with requestData raises the bitrate again. Audio that is older than the video queued before it
 * still leaves the byte count when it is sent.
 */
package miv.astudio.core.output;

import android.app.ActivityManager;
import android.os.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

import miv.astudio.core.encoders.EncoderControls;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.buffer.OutputBuffer;
import miv.astudio.core.output.buffer.OutputBufferSizeControl;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceCfg;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreStreamsTest {

    /** The host's part: Robolectric has no process memory figures, which the buffer limit needs. */
    @Implements(ActivityManager.class)
    public static class MemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Gives the single requested pid one MemoryInfo entry, so the buffer limit has a value
            // to read.
            return new Debug.MemoryInfo[]{new Debug.MemoryInfo()};
        }
    }

    private static void queue(OutputBuffer out, DataByteBuffer data) {
        // Matches what a caller does: the data is appended only when addData accepts it.
        if (out.addData(data)) out.buffer.add(data);
    }

    /**
     * Controls change on another thread, so this polls up to 200 x 50 ms = 10 s and returns the
     * first value strictly past the limit.
     */
    private static int waitBitrate(EncoderControls controls, boolean below, int limit) throws Exception {
        for (int i = 0; i < 200; i++) {
            int b = controls.getBitrate();
            if (below ? b < limit : b > limit) return b;
            Thread.sleep(50);
        }
        throw new AssertionError("bitrate stayed at " + controls.getBitrate());
    }

    @Test
    @Config(shadows = MemoryActivityManager.class)
    public void outputBufferLowersEncoderControlsAndRestoresThem() throws Exception {
        Service service = new Service();
        service.init(null, new ServiceCfg("t", new VideoEncoderCfg("video/avc"), null), null, ServicesParams.getList().get(0));
        OutputBuffer out = new OutputBuffer(service);
        EncoderControls controls = new EncoderControls();
        queue(out, new DataByteBufferConfigVideo("video/avc", 1000000, 1280, 720, 1, controls));
        // 31 frames 40 ms apart span 0 to 1,200,000 us.
        for (int i = 0; i <= 30; i++) // 1.2 s queued, over the 250 ms start-reduce delay
            queue(out, new DataByteBufferVideo(i * 40000L, 0, ByteBuffer.allocate(100)));
        int lowered = waitBitrate(controls, true, 100);
        // The framerate falls too, and no encoder reset is requested.
        assertTrue(controls.getFramerate() < 100 && !controls.isReset());
        while (out.requestData()) ;
        assertTrue(waitBitrate(controls, false, lowered) > lowered);
        // Audio older than the video before it still leaves the byte count when it is sent.
        queue(out, new DataByteBufferVideo(2000000L, 0, ByteBuffer.allocate(100)));
        queue(out, new DataByteBufferAudio(1990000L, 0, ByteBuffer.allocate(10)));
        while (out.requestData()) ;
        // A zero size means both the 100-byte video and the 10-byte audio were subtracted when
        // sent.
        assertEquals(0, ((OutputBufferSizeControl) ReflectionHelpers.getField(out, "outputBufferSizeControl")).getBufferSize());
        out.close();
    }

}
