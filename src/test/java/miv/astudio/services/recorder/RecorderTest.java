package miv.astudio.services.recorder;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import miv.astudio.RunApp;
import miv.astudio.base.Modules;
import miv.astudio.common.thread.Messages;
import miv.astudio.common.thread.MessagesHandler;
import miv.astudio.core.output.OutputBase;
import miv.astudio.core.output.buffer.OutputBufferCfg;
import miv.astudio.core.service.Service;
import miv.astudio.core.service.ServiceParams;
import miv.astudio.core.service.ServicesParams;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigAudio;
import miv.astudio.core.streams.data.DataByteBufferConfigVideo;
import miv.astudio.core.streams.data.DataByteBufferVideo;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private Service service;
    private RecorderCfg cfg;
    private File storage;
    private String id;

    /** Adds a recorder as "add service" does: its params build the config, the task's manager the service. */
    @Before
    public void addRecorder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RunApp.start();
        ServiceParams params = ServicesParams.findServiceCfgCustomClass(RecorderCfg.class);
        params.getServiceCfg(c -> service = Modules.getModule(Core.class).getTasksManager().getShowTask()
                .getServicesManager().create(params, "Cam rec: *1*", c));
        RunApp.run(300);
        cfg = service.getServiceCustomCfg();
        storage = RecorderTools.getStorageDirs().get(cfg.getStorage());
        id = service.getTask().getId() + "_" + service.getServiceCfg().getId();
    }

    /** A recording of this service made long ago, 1 GB long (sparse). */
    private File oldRecording(String day) throws Exception {
        File f = new File(storage, day + "/120000_" + id + "_Cam_rec_1_15_min.mp4");
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(1L << 30);
        }
        f.setLastModified(System.currentTimeMillis() - 86400000L);
        return f;
    }

    private static class Output extends OutputBase {
        Output(Service service) {
            super(service);
        }

        void put(DataByteBuffer data) {
            buffer.add(data);
        }
    }

    @Test
    public void recordsSplitsAndDeletesOldestToKeepSpaceFree() throws Exception {
        assertEquals(5000, ((OutputBufferCfg) service.getServiceCfg().getOutputCfg()).getStartReduceDelayMs());
        File older = oldRecording("200101"), old = oldRecording("200102");
        synchronized (Config.apply()) {
            cfg.setSplitInterval(0); // each key frame starts a new file
            cfg.setLeaveFree((int) (storage.getFreeSpace() >> 20) + 512); // more than the disk has left
        }

        // The stream as ServiceOutput makes and starts it, fed through an output as on CONNECTION_OPEN.
        LinkedBlockingQueue<Messages> events = new LinkedBlockingQueue<>();
        MessagesHandler handler = new MessagesHandler("rec", (h, tag, m, data) -> {
            if (m != Messages.START) events.add(m);
        }, true);
        RecorderOutputStream stream = new RecorderOutputStream(service, handler);
        stream.start();
        assertEquals(Messages.CONNECTION_OPEN, events.poll(10, TimeUnit.SECONDS));
        Output output = new Output(service);
        stream.setStreamBuffer(output);
        output.put(new DataByteBufferConfigVideo("video/avc", 1000000, 320, 240, 1, null));
        output.put(new DataByteBufferConfigAudio("audio/mp4a-latm", 128000, 44100, 2));
        for (int file = 0; file < 3; file++) {
            for (int i = 0; i < 10; i++) { // 1.8 s of video and audio, the first frame a key frame
                long us = 1000 + (file * 10 + i) * 200000L;
                output.put(new DataByteBufferVideo(us, i == 0 ? 1 : 0, ByteBuffer.allocate(100)));
                output.put(new DataByteBufferAudio(us, 0, ByteBuffer.allocate(50)));
            }
            if (file == 0) {
                for (int i = 0; i < 50 && older.exists(); i++) Thread.sleep(100);
                assertFalse(older.exists()); // freeing 1 GB was enough: the newer one stays
                assertTrue(old.exists());
                synchronized (Config.apply()) {
                    cfg.setLeaveFree(0);
                }
            }
            Thread.sleep(1100); // the names hold the second a file starts
        }
        stream.close();
        assertTrue(events.isEmpty());

        // <storage>/<yyMMdd>/<HHmmss>_<task>_<service>_<name without reserved characters>_<duration>.mp4
        File day = new File(storage, new SimpleDateFormat("yyMMdd").format(new Date()));
        List<String> files = new ArrayList<>();
        for (File f : day.listFiles()) {
            assertEquals(1500, f.length());
            files.add(f.getName().substring(6));
        }
        String name = "_" + id + "_Cam_rec_1_1_sec.mp4";
        assertEquals(List.of(name, name, name), files);
        assertEquals(3 + 1, RecorderTools.getFilesForService(RecorderTools.getStorageDirs(), service).size());
    }

    @Test
    public void storageChoiceReserveAndServiceFiles() throws Exception {
        // The reserve: 1 % of an external volume (the internal one's follows the system's low-storage
        // level); the storage with most space after its reserve is chosen.
        long ext = RecorderTools.getReserveFreeSpace("Ext", storage);
        assertEquals(storage.getTotalSpace() / 100, ext);
        Map<String, File> both = new TreeMap<>(Map.of("Int", storage, "Ext", storage));
        assertEquals(RecorderTools.getReserveFreeSpace("Int", storage) < ext ? "Int" : "Ext", RecorderTools.getMaxFreeSpaceStorage(both, cfg));
        cfg.setLeaveFree((int) (storage.getFreeSpace() >> 20) + 1);
        assertNull(RecorderTools.getMaxFreeSpaceStorage(both, cfg));

        // A service's files are found by task and service id in every day folder; other services'
        // files are left out, and empty day folders removed, but today's.
        File mine = oldRecording("200101");
        new File(storage, "200101/120000_9_9_Other.mp4").createNewFile();
        File empty = new File(storage, "200102"), today = new File(storage, new SimpleDateFormat("yyMMdd").format(new Date()));
        empty.mkdirs();
        today.mkdirs();
        Map<String, File> files = RecorderTools.getFilesForService(Map.of("Int", storage), service);
        assertEquals(Map.of("200101/" + mine.getName() + "_Int", mine), files);
        assertFalse(empty.exists());
        assertTrue(today.exists());
    }
}
