package miv.astudio.services;

import android.media.MediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import miv.astudio.core.streams.data.Data;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideoHCodecH264;
import miv.astudio.core.streams.data.DataByteBufferVideo;

/**
 * Stands in for the encoders in the services' tests: 2 s of H.264 and AAC that ffmpeg makes at test time, as the
 * encoders give them (configs with Annex-B SPS and PPS, Annex-B frames, raw AAC frames), fed in real time.
 */
public class TestMedia {
    public static final List<DataByteBuffer> frames = new ArrayList<>();
    public static final DataByteBufferConfigVideoHCodecH264 videoCfg = new DataByteBufferConfigVideoHCodecH264();
    public static final DataByteBufferConfigAudio audioCfg = new DataByteBufferConfigAudio("audio/mp4a-latm", 128000, 44100, 2);
    private long startUs = -1;
    private int index;

    public static synchronized void make() throws Exception {
        if (!frames.isEmpty()) return;
        File v = File.createTempFile("media", ".h264"), a = File.createTempFile("media", ".aac");
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "2", "-c:v", "libx264", "-g", "25", "-bf", "0", "-f", "h264", v.getPath());
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-ac", "2", "-t", "2", "-c:a", "aac", "-f", "adts", a.getPath());
        // Annex-B: SPS and PPS make the config, each slice one frame (with the SEI before it)
        byte[] b = Files.readAllBytes(v.toPath());
        ByteArrayOutputStream sps = new ByteArrayOutputStream(), pps = new ByteArrayOutputStream(), au = new ByteArrayOutputStream();
        int n = 0;
        for (int s = next(b, 0); s >= 0; ) {
            int e = next(b, s + 3), end = e < 0 ? b.length : b[e - 1] == 0 ? e - 1 : e, type = b[s + 3] & 0x1f;
            (type == 7 ? sps : type == 8 ? pps : au).write(b, s, end - s);
            if (type == 1 || type == 5) {
                frames.add(new DataByteBufferVideo(n++ * 40_000L, type == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, ByteBuffer.wrap(au.toByteArray())));
                au.reset();
            }
            s = e;
        }
        videoCfg.setMimeType("video/avc");
        videoCfg.setParams(ByteBuffer.wrap(sps.toByteArray()), ByteBuffer.wrap(pps.toByteArray()));
        sps.write(pps.toByteArray());
        videoCfg.set(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, ByteBuffer.wrap(sps.toByteArray()));
        audioCfg.set(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        // ADTS frames without their 7-byte headers, 1024 samples each
        b = Files.readAllBytes(a.toPath());
        n = 0;
        for (int i = 0, len; i + 7 < b.length; i += len) {
            len = ((b[i + 3] & 3) << 11) | ((b[i + 4] & 0xff) << 3) | ((b[i + 5] & 0xff) >> 5);
            frames.add(new DataByteBufferAudio(n++ * 1024 * 1_000_000L / 44100, 0, ByteBuffer.wrap(Arrays.copyOfRange(b, i + 7, i + len))));
        }
        frames.sort((x, y) -> Long.compare(x.getTimeStampMus(), y.getTimeStampMus()));
    }

    private static int next(byte[] b, int from) {
        for (int i = from; i + 2 < b.length; i++)
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) return i;
        return -1;
    }

    /** Runs a peer to its end (at most 60 s); returns its exit code and output. */
    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return p.waitFor() + " " + new String(p.getInputStream().readAllBytes());
    }

    /** An output's requestData: the configs first, then the next frame when its time has come, over and over. */
    public boolean feed(Consumer<Data> out) throws InterruptedException {
        long now = System.nanoTime() / 1000;
        if (startUs < 0) {
            startUs = now;
            out.accept(videoCfg.dup());
            out.accept(audioCfg.dup());
        }
        DataByteBuffer f = frames.get(index % frames.size());
        long ts = startUs + (index / frames.size()) * (frames.get(frames.size() - 1).getTimeStampMus() + 40_000) + f.getTimeStampMus();
        if (ts > now) {
            Thread.sleep(1);
            return false;
        }
        index++;
        DataByteBuffer d = f.dup();
        d.setTimeStampMus(ts);
        out.accept(d);
        return true;
    }
}
