/*
 * Wraps an input stream so that, while a shared bandwidth limiter is enabled, reads are split into
 * chunks no larger than the limiter's operation size, and each chunk's byte count is fed into a
 * process-wide counter through the limiter's calc. setEnabled creates or closes the one limiter
 * that every instance sees. With no limiter set, calls go straight to the wrapped stream.
 */
package miv.astudio.debug;

import java.io.IOException;
import java.io.InputStream;

//Buat support bandwidth_limit
public class InputStreamEx extends InputStream {
    private InputStream inputStream;

    private static volatile BandwidthLimit bandwidthLimit;
    /**
     * Bytes read across all instances. It is updated only under countLock, where calc's result
     * replaces it.
     */
    private static volatile long readCount;
    private static final Object countLock = new Object();

    /**
     * Set by close so that a chunked read on another thread stops at its next loop check.
     */
    private volatile boolean closeFlag = false;

    /**
     * Reused one-byte buffer, so that read() goes through the same chunked path as array reads.
     */
    private byte[] temp = new byte[1];

    public InputStreamEx(InputStream outputStream) {
        this.inputStream = outputStream;
    }

    public static void clear() {
        if (bandwidthLimit != null) {
            bandwidthLimit.close();
            bandwidthLimit = null;
        }
        readCount = 0;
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
                readCount = 0;
            }
        }
        return bandwidthLimit;
    }

    @Override
    public int read() throws IOException {
        int ret = read(temp, 0, 1);
        if(ret == 1) {
            // Masks to 0..255 so that a byte such as 0xFF returns 255 rather than -1, which would
            // look like end of stream.
            return temp[0] & 0xFF;
        }
        return ret;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (bandwidthLimit != null) {
            // Local copy, so that a concurrent setEnabled(false) clearing the field cannot null
            // the limiter in the middle of the loop.
            BandwidthLimit bl = bandwidthLimit;
            if (bl != null) {
                int totalReadCount = 0;
                while (!closeFlag && totalReadCount < len) {
                    int opSize = bl.getOperationSize();
                    // Clips the last chunk: with len 10000 and an operation size of 4096, full
                    // reads take 4096, 4096 and then 1808 bytes.
                    if ((opSize + totalReadCount) > len) {
                        opSize = len - totalReadCount;
                    }
                    int _readCount = inputStream.read(b, off + totalReadCount, opSize);
                    if (_readCount < 0) {
                        // At end of stream, bytes already read in this call are returned first; -1
                        // comes back only when this call read none.
                        return totalReadCount > 0 ? totalReadCount : _readCount;
                    }
                    synchronized (countLock) {
                        readCount += _readCount;
                        readCount = bl.calc(readCount);
                    }
                    totalReadCount += _readCount;
                    if (_readCount == 0 || _readCount < opSize || inputStream.available() <= 0) {
                        // A zero-byte or short read, or no more available data, ends the loop so
                        // it cannot spin forever or block waiting for data that has not arrived.
                        break;
                    }
                }
                return totalReadCount;
            }
        }
        return inputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        closeFlag = true;
        inputStream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }
}
