/*
 * Appends byte lines to one file and rotates it into numbered backups when a write would pass the
 * size limit. The constructor opens the file in append mode at once, but log drops every line
 * until start sets the started flag. stop clears the flag and closes the stream. log and stop
 * share the instance lock, and rotate runs inside log, so lines from several threads do not
 * interleave and no write can overlap a rotation.
 */
package zero.network.internal.http.logging.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import zero.network.util.ffdc.FFDCFilter;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;

/**
 * Appends log lines to a file, renaming it to name.1 .. name.N when it grows past the maximum
 * size. Lines are written as they come, under a lock.
 */
public abstract class LoggerOffThread {
    private final File file;
    private FileOutputStream out;
    /**
     * The default limit is 10 * 1024 * 1024 = 10485760 bytes; a limit of zero or less turns
     * rotation off in log.
     */
    private long maximumSize = 10L * 1024 * 1024;
    /**
     * Number of numbered backups kept; with zero, rotation deletes the live file instead of
     * renaming it.
     */
    private int maximumBackupFiles = 1;
    private volatile boolean started;

    protected LoggerOffThread(String fileName) throws FileNotFoundException {
        file = new File(fileName);
        // Creates missing parent directories first; if the directory still cannot be made, opening
        // the stream throws FileNotFoundException.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        out = new FileOutputStream(file, true);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
        try {
            out.close();
        } catch (IOException e) {
            FFDCFilter.processException(e, getClass().getName() + ".stop", "1", this);
        }
    }

    public void setMaximumSize(long bytes) {
        maximumSize = bytes;
    }

    public void setMaximumBackupFiles(int count) {
        maximumBackupFiles = count;
    }

    public synchronized void log(ZeroByteBuffer data) {
        if (!started) {
            return;
        }
        try {
            // Copies the buffer's remaining bytes; get advances the buffer's position, so the
            // caller's buffer is consumed.
            ByteBuffer bb = data.getWrappedByteBuffer();
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            // Rotates before writing when this line would push the file past the limit. With a
            // limit of 100 and a 95-byte file, a 10-byte line rotates first and starts the new
            // file. A line longer than the limit is still written whole.
            if (maximumSize > 0 && file.length() + bytes.length > maximumSize) {
                rotate();
            }
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            FFDCFilter.processException(e, getClass().getName() + ".log", "2", this);
        }
    }

    /**
     * Shifts backups up by one, starting from the oldest. With 3 backups, name.3 is deleted,
     * name.2 becomes name.3 and name.1 becomes name.2. Then the live file becomes name.1 and a new
     * empty file is opened. The stream is closed before any rename.
     */
    private void rotate() throws IOException {
        out.close();
        String name = file.getPath();
        new File(name + "." + maximumBackupFiles).delete();
        for (int i = maximumBackupFiles - 1; i >= 1; i--) {
            new File(name + "." + i).renameTo(new File(name + "." + (i + 1)));
        }
        if (maximumBackupFiles > 0) {
            file.renameTo(new File(name + ".1"));
        } else {
            file.delete();
        }
        // Reopens the same path, which is now empty or new, so later lines go to the fresh file.
        out = new FileOutputStream(file, true);
    }
}
