/*
 * Joins the input streams of several part files into one InputStream that yields their bytes in
 * array order. Every stream is opened up front in the constructor. Reading is lazy: mCurrentStream
 * starts unset, and setNextStream moves mCurrentStreamIndex forward each time the current stream
 * reports end of data. The stream ends only after the last file is drained, and close() closes
 * every underlying stream.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class LogPartFilesInputStream extends InputStream {

    /**
     * One stream per file, in the same order as the array passed in, which fixes the order of the
     * bytes.
     */
    private InputStream[] mStreams;
    private InputStream mCurrentStream;
    /**
     * -1 means no stream has been selected yet; the first setNextStream call makes it 0.
     */
    private int mCurrentStreamIndex = -1;

    public LogPartFilesInputStream(LogPartFile[] files) throws LogException {
        try {
            mStreams = new InputStream[files.length];
            for (int i = 0; i < files.length; ++i) {
                mStreams[i] = files[i].getInputStream();
            }
        } catch (LogException e) {
            // Streams opened before the failure are closed, and the slots still null are skipped
            // by closeSafely.
            for (int i = 0; i < mStreams.length; ++i) {
                closeSafely(mStreams[i]);
            }
            throw e;
        }
    }

    private void closeSafely(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w("Could not close stream: " + e);
            }
        }
    }

    @Override
    public int read() throws IOException {

        // With an empty file array no stream is ever selected, so the first read returns -1.
        if (mCurrentStream == null) {
            boolean hasNextStream = setNextStream();
            if (!hasNextStream) return -1;
        }

        int read = mCurrentStream.read();
        // Skips empty files: with sizes 0, 0 and 3, the first call advances twice and returns the
        // third file's first byte.
        while (read < 0) {
            boolean hasNextStream = setNextStream();
            if (!hasNextStream) return -1;
            read = mCurrentStream.read();
        }

        return read;
    }

    @Override
    public int available() throws IOException {
        int total = 0;
        // Sums what each stream reports, including streams that have already been passed.
        for (InputStream stream : mStreams) {
            total += stream.available();
        }
        return total;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {

        if (mCurrentStream == null) {
            boolean hasNextStream = setNextStream();
            if (!hasNextStream) return -1;
        }

        int total = 0;

        // Keeps reading across stream boundaries until count bytes are gathered; for example,
        // count 10 with 4 bytes left in A and 20 in B reads 4 from A, sees -1, switches to B,
        // reads 6 and returns 10.
        do {
            int read = mCurrentStream.read(buffer, offset + total, count - total);

            if (read < 0) {
                boolean hasNextStream = setNextStream();

                if (!hasNextStream) {
                    // end of all streams: signal EOF when nothing was read
                    return total == 0 ? -1 : total;
                }
            } else {
                total += read;
            }
        } while (total != count);

        return total;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized void reset() throws IOException {
        // Returns to the state before the first read and delegates the rewind to each underlying
        // stream.
        mCurrentStream = null;
        mCurrentStreamIndex = -1;
        for (InputStream stream : mStreams) {
            stream.reset();
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Skips one byte at a time through read(), so the returned count stops short of byteCount
        // only when every stream is exhausted.
        int total = 0;
        while (total < byteCount) {
            int b = read();
            if (b >= 0) {
                total++;
            } else {
                return total;
            }
        }
        return total;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Each stream is closed in its own try so a failure on one does not leave the rest open.
        for (InputStream stream : mStreams) {
            try {
                stream.close();
            } catch (Exception e) {
                Log.w("Closing stream error: " + e);
            }
        }
    }

    private boolean setNextStream() {
        // Past the last stream it returns false but leaves mCurrentStream on the last stream, so
        // later reads keep getting -1 from it.
        mCurrentStreamIndex++;
        if (mCurrentStreamIndex < mStreams.length) {
            mCurrentStream = mStreams[mCurrentStreamIndex];
            return true;
        } else {
            return false;
        }
    }

}
