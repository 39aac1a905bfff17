package zero.core.utils.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A FileOutputStream that takes an exclusive lock on its file (seen by other processes and by
 * {@link InternalFileLock#isResourceLockedByThisVM(String)}) before it is written. The file is
 * opened without truncation; when not appending, it is emptied only once the lock is held, so a
 * reader holding the file meanwhile still sees the whole old content. The lock is released on
 * close.
 */
public class LockingFileOutputStream extends FileOutputStream {

    private final String canonicalPath;
    private final boolean append;
    private InternalFileLock lock;

    public LockingFileOutputStream(String name, boolean append) throws IOException {
        this(new File(name), append);
    }

    public LockingFileOutputStream(File file) throws IOException {
        this(file, false);
    }

    /**
     * The public constructors reach this: by name with a chosen append, by File always
     * non-appending.
     */
    private LockingFileOutputStream(File file, boolean append) throws IOException {
        // Append mode means opening never truncates; after truncate(0) the end is position 0, so a
        // non-appending stream still writes from the start.
        super(file, true);
        this.canonicalPath = file.getCanonicalPath();
        this.append = append;
    }

    /**
     * Tries once to lock the file. Returns false, without waiting, if a reader or writer holds it.
     * On the first success of a non-appending stream the file is truncated.
     */
    public synchronized boolean attemptFileLock() throws IOException {
        if (lock == null) {
            lock = InternalFileLock.tryLock(canonicalPath, getChannel(), false);
            // Truncation happens only on the first success; later calls see lock set and leave the
            // content alone.
            if (lock != null && !append) {
                getChannel().truncate(0);
            }
        }
        return lock != null;
    }

    @Override
    public void close() throws IOException {
        // Released before the stream closes, while the channel is still open.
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
