package zero.core.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.utils.file.InternalFileLock;

/**
 * A multi-process lock on an existing lock file. The exclusive FileChannel lock keeps other
 * processes out; threads of this JVM wait on the shared monitor until the holder unlocks, other
 * processes are polled. Each thread uses its own instance; an instance is not reentrant but
 * {@link #lock()} tells whether it newly acquired the lock.
 */
public class MPFileLock {

    private static final String CLASS_NAME = MPFileLock.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /** How long to sleep between attempts while another process holds the file. */
    private static final long POLL_MILLIS = 50;

    private final File file;
    private final Object monitor;
    private final long waitMax;

    private RandomAccessFile raf;
    private InternalFileLock lock;

    /**
     * @param file    the lock file; it must exist when locking
     * @param monitor object shared by all threads of this JVM that lock this file
     * @param waitMax most milliseconds lock() waits for the holder; 0 or less waits without limit
     */
    public MPFileLock(File file, Object monitor, long waitMax) {
        this.file = file;
        this.monitor = monitor;
        this.waitMax = waitMax;
    }

    /**
     * Acquires the lock, waiting while another thread or process holds it.
     *
     * @return true if this call acquired it, false if this instance already held it
     * @throws FileNotFoundException if the lock file does not exist (any more)
     * @throws IllegalStateException if the lock was not obtained within waitMax
     */
    public boolean lock() throws FileNotFoundException {
        // Already held: false tells the caller this call did not take it and should not add its
        // own unlock.
        if (isValid()) {
            return false;
        }
        // lock set but invalid means its channel was closed; unlock(true) clears the record,
        // closes the file and wakes waiters before a fresh attempt.
        if (lock != null) {
            // The channel was closed under a lock that was never released.
            unlock(true);
        }
        // A waitMax of 0 or less gives no deadline.
        long deadline = waitMax > 0 ? System.currentTimeMillis() + waitMax : Long.MAX_VALUE;
        try {
            // The canonical path is the key InternalFileLock and the locking streams use, so every
            // user of the file must resolve it the same way.
            String path = file.getCanonicalPath();
            while (true) {
                // Checked on every round because the file can be deleted while waiting, and
                // opening it with "rw" would create it again.
                if (!file.exists()) {
                    closeFile();
                    throw new FileNotFoundException(file.getPath());
                }
                // While another thread of this JVM holds the path, tryLock would fail anyway, so
                // this only waits.
                if (!InternalFileLock.isResourceLockedByThisVM(path)) {
                    // The file stays open across rounds and, unless unlock(true) closes it, across
                    // later lock() calls.
                    if (raf == null) {
                        raf = new RandomAccessFile(file, "rw");
                    }
                    lock = InternalFileLock.tryLock(path, raf.getChannel(), false);
                    if (lock != null) {
                        return true;
                    }
                }
                // Reached after a failed attempt; the deadline is checked before each wait.
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    closeFile();
                    throw new IllegalStateException("Timed out waiting for lock " + file);
                }
                // Waits are capped at POLL_MILLIS because a process elsewhere sends no notify; a
                // spurious wakeup just means another attempt.
                synchronized (monitor) {
                    // Woken by unlock() of a thread of this JVM; another process is polled.
                    monitor.wait(Math.min(remaining, POLL_MILLIS));
                }
            }
        } catch (FileNotFoundException e) {
            // The file was already closed before this was thrown.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that wait() cleared, so callers still see the interrupt.
            Thread.currentThread().interrupt();
            closeFile();
            throw new IllegalStateException("Interrupted while waiting for lock " + file, e);
        } catch (IOException e) {
            closeFile();
            throw new IllegalStateException("Cannot lock " + file, e);
        }
    }

    /**
     * Releases the lock and wakes the threads waiting for it.
     *
     * @param close also close the lock file, e.g. before it is deleted; otherwise it stays open for
     *              the next lock() of this instance
     * @throws IllegalStateException if this instance does not hold the lock
     */
    public void unlock(boolean close) {
        if (lock == null) {
            throw new IllegalStateException("Lock not held: " + file);
        }
        try {
            // A failed release is only logged; the instance is still counted as unlocked.
            lock.release();
        } catch (IOException e) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "unlock", "Releasing " + file, e);
        } finally {
            // Cleared in finally so isValid() is false even when release failed.
            lock = null;
            if (close) {
                closeFile();
            }
            // Wakes threads of this JVM waiting in lock() on the same monitor; each retries, and
            // at most one gets the file.
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }

    /**
     * True while this instance holds the lock.
     */
    public boolean isValid() {
        // False once the channel is closed, even when lock is still set.
        return lock != null && lock.isValid();
    }

    private void closeFile() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                // nothing held on it
            }
            raf = null;
        }
    }

    @Override
    public String toString() {
        return "MPFileLock[" + file + (isValid() ? ", held" : "") + "]";
    }
}
