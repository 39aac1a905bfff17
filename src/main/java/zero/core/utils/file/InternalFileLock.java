package zero.core.utils.file;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

/**
 * A lock on a whole file held by this JVM, keyed by the file's canonical path. It wraps a
 * FileChannel lock (which other processes see) and records the path so that code of this JVM can
 * ask whether a file is locked here; FileChannel itself refuses a second lock of the same file in
 * one JVM, so at most one holder per path exists.
 */
public class InternalFileLock {

    /**
     * Guarded by synchronizing on itself; every read and write of it happens inside that block.
     */
    private static final Map<String, InternalFileLock> LOCKED = new HashMap<String, InternalFileLock>();

    private final String canonicalPath;
    private final FileLock fileLock;

    /**
     * Only tryLock creates instances, and it records each one in LOCKED right away.
     */
    private InternalFileLock(String canonicalPath, FileLock fileLock) {
        this.canonicalPath = canonicalPath;
        this.fileLock = fileLock;
    }

    /**
     * True while a stream or lock of this JVM holds the file at canonicalPath.
     */
    public static boolean isResourceLockedByThisVM(String canonicalPath) {
        synchronized (LOCKED) {
            return LOCKED.containsKey(canonicalPath);
        }
    }

    /**
     * Tries once to lock the whole file through channel. Returns null, without waiting, when this
     * JVM or another process holds a conflicting lock.
     */
    public static InternalFileLock tryLock(String canonicalPath, FileChannel channel, boolean shared) throws IOException {
        synchronized (LOCKED) {
            // One holder per path in this JVM, shared or not: a second shared reader gets null
            // while the first holds the path.
            if (LOCKED.containsKey(canonicalPath)) {
                return null;
            }
            FileLock lock;
            try {
                // From 0 to Long.MAX_VALUE covers the whole file, including any growth.
                lock = channel.tryLock(0L, Long.MAX_VALUE, shared);
            } catch (OverlappingFileLockException e) {
                // Thrown when another channel of this JVM holds a lock on the file outside this
                // map; treated as held.
                return null;
            }
            if (lock == null) {
                // Null when another process holds a conflicting lock.
                return null;
            }
            InternalFileLock internal = new InternalFileLock(canonicalPath, lock);
            LOCKED.put(canonicalPath, internal);
            return internal;
        }
    }

    /**
     * Releases the lock. The channel stays open.
     */
    public void release() throws IOException {
        synchronized (LOCKED) {
            // Removes the entry only if it is this lock's, so a later holder of the path keeps its
            // record.
            if (LOCKED.get(canonicalPath) == this) {
                LOCKED.remove(canonicalPath);
            }
            // Skipped on a closed channel, where release() would throw and the lock is already
            // gone.
            if (fileLock.isValid()) {
                fileLock.release();
            }
        }
    }

    /**
     * False after release or once the channel is closed.
     */
    public boolean isValid() {
        return fileLock.isValid();
    }
}
