/*
 * Wraps an output stream so that, while a shared bandwidth limiter is enabled, array writes are
 * split into chunks of at most the limiter's operation size. Each chunk's size is added to a
 * process-wide counter, which calc's result then replaces. setEnabled manages the single limiter
 * seen by all instances; with none set, writes go straight through.
 */
package miv.astudio.debug;

import java.io.IOException;
import java.io.OutputStream;

//OutputStream extended for support bandwidth_limit test
public class OutputStreamEx extends OutputStream {
    private OutputStream outputStream;

    private static volatile BandwidthLimit bandwidthLimit;
    private static volatile long writeCount;
    private static final Object countLock = new Object();

    private volatile boolean closeFlag = false;

    private byte[] temp = new byte[1];

    public OutputStreamEx(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public static void clear() {
        if (bandwidthLimit != null) {
            bandwidthLimit.close();
            bandwidthLimit = null;
        }
        writeCount = 0;
    }

    public static BandwidthLimit getBandwidthLimit() {
        return bandwidthLimit;
    }

    public static synchronized BandwidthLimit setEnabled(boolean enabled) {
        if (enabled) {
            if (bandwidthLimit == null) {
                bandwidthLimit = new BandwidthLimit();
            }
        } else {
            if (bandwidthLimit != null) {
                bandwidthLimit.close();
                bandwidthLimit = null;
                writeCount = 0;
            }
        }
        return bandwidthLimit;
    }

    @Override
    public void write(int b) throws IOException {
        // Goes directly to the wrapped stream, so single-byte writes are neither chunked nor
        // counted.
        temp[0] = (byte) b;
        outputStream.write(temp, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (bandwidthLimit != null) {
            BandwidthLimit bl = bandwidthLimit;
            if (bl != null) {
                int totalWriteCount = 0;
                // If close runs on another thread, the loop stops and the method returns with the
                // rest of the buffer unwritten.
                while (!closeFlag && totalWriteCount < len) {
                    int opSize = bl.getOperationSize();
                    // Clips the final chunk so the total never exceeds len, e.g. 4096, 4096, then
                    // 1808 for len 10000.
                    if ((opSize + totalWriteCount) > len) {
                        opSize = len - totalWriteCount;
                    }
                    outputStream.write(b, off + totalWriteCount, opSize);
                    synchronized (countLock) {
                        // Counts opSize because the wrapped write either writes the whole chunk or
                        // throws.
                        writeCount += opSize;
                        writeCount = bl.calc(writeCount);
                    }
                    totalWriteCount += opSize;
                }
                return;
            }
        }
        outputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        closeFlag = true;
        outputStream.close();
    }

}
