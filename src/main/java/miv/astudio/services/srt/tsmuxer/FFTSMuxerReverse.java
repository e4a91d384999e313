/*
 * Debug helpers that check the app's TS muxer against a reference stream. saveFFMpegData listens
 * as an SRT server and writes everything one caller sends into a .ts file. compareData reads up to
 * 1000 packets of such a dump and muxes a recorded stream with FFTSMuxer. It then groups both sets
 * by PID and reports how many leading packets of one PID match byte for byte. playData sends the
 * muxer's output to an SRT peer, paced by buffer timestamps. The methods share no state and need
 * no call order, but compareData expects the named dump file to exist.
 */
package miv.astudio.services.srt.tsmuxer;

import android.util.Pair;

import com.github.thibaultbee.srtdroid.enums.SockOpt;
import com.github.thibaultbee.srtdroid.enums.Transtype;
import com.github.thibaultbee.srtdroid.models.MsgCtrl;
import com.github.thibaultbee.srtdroid.models.Socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import miv.astudio.common.Bytes;
import miv.astudio.common.L;
import miv.astudio.common.Utils;
import miv.astudio.common.files.FileLogger;
import miv.astudio.core.streams.data.DataByteBuffer;
import miv.astudio.core.streams.data.DataByteBufferAudio;
import miv.astudio.debug.VideoStreamFile;
import miv.astudio.services.srt.SRTSocket;

public class FFTSMuxerReverse {
    private static final String TAG = "FFTSMuxerReverse";

    public static void saveFFMpegData()
    {
        Socket skt = new Socket();
        Socket cskt = null;
        FileOutputStream fos = null;
        try {
            // The millisecond suffix gives each capture its own file name, so repeated runs do not
            // overwrite each other.
            fos = new FileOutputStream(FileLogger.getFolder() + "ffmpeg" + "_" + System.currentTimeMillis() + ".ts");

            // Options are set before bind and listen so the accepted socket runs in live mode,
            // with blocking receives and 1316-byte payloads, which is seven 188-byte TS packets.
            skt.setSockFlag(SockOpt.TRANSTYPE,      Transtype.LIVE);
            skt.setSockFlag(SockOpt.PAYLOADSIZE,    1316);
            skt.setSockFlag(SockOpt.RCVSYN,         true);

            // Listens on every interface; only one accept is made, so only the first caller is
            // served.
            skt.bind("0.0.0.0", 5000);
            skt.listen(2);
            L.ps("Waiting on 5000 port");

            Pair<Socket, InetSocketAddress> k = skt.accept();
            cskt = k.first;
            MsgCtrl mctrl = new MsgCtrl();
            // The loop never ends on its own; a receive or write exception is the only exit, and
            // the catch closes the file and the sockets.
            while (true) {
                // recv returns a byte count and a 2048-byte buffer, and only the first msg.first
                // bytes are written.
                Pair<Integer, byte[]> msg = cskt.recv(2048, mctrl);
                fos.write(msg.second, 0, msg.first);
            }
        } catch (Exception e) {
            L.e(TAG, "saveFFMpegData", e);
            if (fos != null)
            {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (cskt != null)
                cskt.close();
            skt.close();
        }
    }

    public static void compareData() throws Exception {
        FileInputStream fis = new FileInputStream(new File(FileLogger.getFolder() + "ffmpeg_1621774469121.ts"));
        int ffmpegPacketCount = 0;
        Map<Integer, LinkedList<byte[]>> ffpktMap = new HashMap<>();
        // Reads whole 188-byte TS packets; the 1000 cap bounds memory and matches the cap on the
        // muxer side below.
        while (fis.available() > 0 && ffmpegPacketCount < 1000) {
            byte[] buf = new byte[188];
            int len = fis.read(buf);
            if (len != 188) {
                L.ps("Err 188");
            }

            int offset = 1;
            // The PID is the 13 bits after the sync byte: the low 5 bits of byte 1 and all of byte
            // 2, e.g. bytes 0x41 0x01 give 0x101.
            int pid = (buf[offset++] & 0b11111) << 8 | (buf[offset++] & 0xff);

            LinkedList<byte[]> ffpktList = ffpktMap.get(pid);
            if (ffpktList == null)
            {
                ffpktList = new LinkedList<>();
                ffpktMap.put(pid, ffpktList);
            }
            ffpktMap.get(pid).addLast(buf);
            ffmpegPacketCount++;
        }

        for (Map.Entry<Integer, LinkedList<byte[]>> e : ffpktMap.entrySet()) {
            L.ps("Pid: " + Integer.toHexString(e.getKey()) + " count: " + e.getValue().size() + " " + e.getValue().size() / 180f);
        }
        L.ps("Count: " + ffmpegPacketCount);

        fis.close();

        VideoStreamFile vsf = new VideoStreamFile();
        vsf.open(0);

        int muxerPacketCount = 0;
        Map<Integer, LinkedList<byte[]>> mpktMap = new HashMap<>();

        FFTSMuxer tsmuxer = new FFTSMuxer();
        DataByteBuffer buf = null;
        // The cap is checked only after each read, and one read can yield several packets, so the
        // muxer side may end slightly above 1000.
        while ( (buf = vsf.read()) != null && muxerPacketCount < 1000) {
            LinkedList<byte[]> q = tsmuxer.process(buf);
            // A null result means the muxer produced nothing for this buffer yet.
            if (q == null)
                continue;
            for (byte[] d : q) {
                int pid = (d[1] & 0b11111) << 8 | (d[2] & 0xff);

                LinkedList<byte[]> ffpktList = mpktMap.get(pid);
                if (ffpktList == null)
                {
                    ffpktList = new LinkedList<>();
                    mpktMap.put(pid, ffpktList);
                }
                ffpktList.add(d);
                muxerPacketCount++;
            }
        }

        vsf.close();

        for (Map.Entry<Integer, LinkedList<byte[]>> e : mpktMap.entrySet()) {
            L.ps("Pid: " + Integer.toHexString(e.getKey()) + " count: " + e.getValue().size() + " " + e.getValue().size() / 180f);
        }

        L.ps("Count: " + muxerPacketCount);

        // Dump packets on PID 0x22 are matched, in order, against muxer packets on PID 0x101.
        LinkedList<byte[]> ffpkt = ffpktMap.get(0x22);
        LinkedList<byte[]> myPkt = mpktMap.get(0x101);

        for (int i = 0; i < 10; i++)
        {
            if (i >= ffpkt.size())
                break;
            L.ps(String.format("%03d", i) + " " + Utils.bytes2hex(ffpkt.get(i)));
        }
        for (int i = 0; i < 10; i++)
        {
            if (i >= myPkt.size())
                break;
            L.ps(String.format("%03d", i) + " " + Utils.bytes2hex(myPkt.get(i)));
        }

        int eq = 0;
        // Pairs are compared from the front; the first mismatch is diffed and dumped as hex and
        // the loop stops, so eq counts the matching prefix.
        while (!myPkt.isEmpty() && !ffpkt.isEmpty())
        {
            byte[] mine = myPkt.removeFirst();
            byte[] ffmpeg = ffpkt.removeFirst();
            if (!Arrays.equals(mine, ffmpeg))
            {
                Bytes.compare(mine, ffmpeg);
                L.ps(Utils.bytes2hex(ffmpeg));
                L.ps(Utils.bytes2hex(mine));
                break;
            }
            eq++;
        }

        L.ps("EQ muxerPacketCount: " + eq);
    }

    public static void playData() throws Exception {
        SRTSocket cskt = new SRTSocket();
        cskt.connect("192.168.1.104", 5000);
        L.ps("Connected");

        FFTSMuxer tsmuxer = new FFTSMuxer();
        DataByteBuffer buf = null;
        VideoStreamFile vsf = new VideoStreamFile();
        vsf.open(0);

        try {
            // start anchors the pacing, so buffer timestamps are measured from the moment sending
            // begins.
            long  start = System.currentTimeMillis();
            while ( (buf = vsf.read()) != null)
            {
                LinkedList<byte[]> q = tsmuxer.process(buf);
                if (q == null)
                    continue;

                // The delay in ms is the buffer timestamp (µs/1000) minus the elapsed time; e.g. a
                // buffer at 2,000,000 µs after 1,500 ms elapsed waits 500 ms, and a late buffer
                // gives c ≤ 0 and is sent at once. Audio buffers never wait.
                int c = (int)(buf.getTimeStampMus()/1000 - (System.currentTimeMillis() - start));
                if (c > 0 && !(buf instanceof DataByteBufferAudio))
                    Thread.sleep(c);

                // A non-null but empty list ends the stream.
                if (q.size() == 0)
                {
                    break;
                }

                for (byte[] d : q) {
                    cskt.send(d);
                }
                // Each buffer's packets are flushed together before the next read.
                cskt.flush();
            }
        } finally {
            // The finally block closes the file and the socket even when a read, sleep or send
            // throws.
            vsf.close();

            cskt.close();
        }

        L.ps("End");
    }

    public static void process() throws Exception
    {

    }

}
