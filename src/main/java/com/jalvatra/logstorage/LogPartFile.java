/*
 * Wraps one log part file, whose name must be a decimal long that the constructor parses once as
 * its timestamp. write() fills the file with formatted entries, and getInputStream() opens it for
 * reading. Part files sort by timestamp through compareTo, while equals and hashCode compare only
 * absolute paths. Failures surface as LogException, except in the helpers that only log them.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class LogPartFile implements Comparable<LogPartFile> {

    private File mFile;
    /**
     * Parsed once in the constructor and never updated; only compareTo reads it.
     */
    private long mTimestamp;

    /**
     * Throws LogException when the file name is not a whole number; for example "12345" parses,
     * while "12345.log" throws.
     */
    public LogPartFile(File file) throws LogException {
        mFile = file;
        mTimestamp = getTimestampFromFileName(file);
    }

    public void write(LogEntriesCollection entries, ILogFormatter formatter) throws LogException {
        Log.v("Writing log entries to file: " + mFile);
        FileWriter writer = null;
        try {
            // FileWriter(File) truncates an existing file, so each write replaces the previous
            // contents rather than appending.
            writer = new FileWriter(mFile);
            for (int i = 0, size = entries.size(); i < size; ++i) {
                LogEntry entry = entries.get(i);
                writer.append(formatter.format(entry.timestamp, entry.level, entry.tag, entry.msg));
                // One newline per entry, so N entries give N lines and an empty collection leaves
                // an empty file.
                writer.append("\n");
            }
            // Closing inside the try means a failed flush reaches the catch and removes the file;
            // the second close in finally then has no effect.
            writer.close();
        } catch (Exception e) {
            Log.e("Writing log entries to file exception: " + e);
            // Removes the partial file so no truncated part is left behind; a failed delete is
            // only logged before the exception is rethrown.
            deleteSafely();
            throw new LogException("Could not write log entries to file: " + mFile, e);
        } finally {
            // The collection is recycled whether the write succeeded or failed.
            entries.recycle();
            closeWriter(writer);
        }
    }

    public boolean exists() {
        return mFile.exists();
    }

    public long size() {
        return mFile.length();
    }

    public boolean delete() throws LogException {
        try {
            // Returns false when File.delete reports failure; only exceptions it throws are
            // wrapped in LogException.
            return mFile.delete();
        } catch (Exception e) {
            throw new LogException("Could not delete file: " + mFile, e);
        }
    }

    private boolean deleteSafely() {
        try {
            return delete();
        } catch (LogException e) {
            Log.w("Could not delete log part file: " + mFile);
            return false;
        }
    }

    public InputStream getInputStream() throws LogException {

        try {
            return new FileInputStream(mFile);
        } catch (Exception e) {
            throw new LogException("Could not get file input stream: " + mFile, e);
        }

    }

    private void closeWriter(Writer writer) {

        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w("Error while closing file: " + mFile);
            }
        }

    }

    /**
     * True only for an existing regular file with a numeric name; any exception on the way yields
     * false.
     */
    public static boolean isLogPartFile(File file) {
        try {
            if (!file.exists()) return false;
            if (!file.isFile()) return false;

            getTimestampFromFileName(file);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static long getTimestampFromFileName(File file) throws LogException {
        try {
            return Long.parseLong(file.getName());
        } catch (Exception ex) {
            throw new LogException("Log part file name need to be a timestamp: " + file.getAbsolutePath());
        }
    }

    @Override
    public int compareTo(LogPartFile another) {
        // Long.compare avoids the overflow a subtraction could hit, so smaller timestamps sort
        // first.
        return Long.compare(this.getTimestamp(), another.getTimestamp());
    }

    private long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public int hashCode() {
        return mFile.getAbsolutePath().hashCode();
    }

    @Override
    public boolean equals(Object o) {

        // instanceof is false for null, so a null argument returns false here.
        if (!(o instanceof LogPartFile)) return false;
        if (o == this) return true;

        LogPartFile file = (LogPartFile)o;
        return mFile.getAbsolutePath().equals(file.mFile.getAbsolutePath());
    }

    @Override
    public String toString() {
        return mFile.getAbsolutePath();
    }
}
