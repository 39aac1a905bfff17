package zero.core.utils.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A FileInputStream that takes a shared lock on its file (seen by other processes and by
 * {@link InternalFileLock#isResourceLockedByThisVM(String)}) before it is read. The lock is released
 * on close.
 */
public class LockingFileInputStream extends FileInputStream {

    private final String canonicalPath;
    private InternalFileLock lock;

    public LockingFileInputStream(String name) throws IOException {
        this(new File(name));
    }

    public LockingFileInputStream(File file) throws IOException {
        super(file);
        // Canonical, so the same file reached through different paths shares one lock record.
        canonicalPath = file.getCanonicalPath();
    }

    /**
     * Tries once to lock the file. Returns false, without waiting, if a writer holds it.
     */
    public synchronized boolean attemptFileLock() throws IOException {
        // Calling again after success does nothing and returns true.
        if (lock == null) {
            // Shared, as an exclusive lock needs a writable channel and this one is read-only.
            lock = InternalFileLock.tryLock(canonicalPath, getChannel(), true);
        }
        return lock != null;
    }

    @Override
    public void close() throws IOException {
        // Released before the stream closes, while the channel is still open, so the lock and its
        // record are dropped together.
        synchronized (this) {
            if (lock != null) {
                try {
                    lock.release();
                } finally {
                    lock = null;
                }
            }
        }
        super.close();
    }
}
