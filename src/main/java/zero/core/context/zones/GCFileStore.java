/*
 * Maps zone keys to files under zoneStore, each key "a/b" becoming the file a/b plus fileSuffix,
 * and reads, writes, lists and deletes those files. Writes go to a temporary file that is then
 * moved over the target, so a reader sees either the old bytes or the new ones. Clear and delete
 * can run under an MPFileLock and unlock it only when their own lock call returned true. lockTable
 * holds the per-thread locks that PersistentZoneHandler takes and releases.
 */
package zero.core.context.zones;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zero.core.utils.FileUtils;
import zero.core.utils.MPFileLock;

/**
 * Keeps the values of a zone as files under the zone store: the value of key "a/b" is the file
 * a/b&lt;fileSuffix&gt;.
 */
public class GCFileStore {

    protected File zoneStore;
    protected String zonePrefix;
    protected String fileSuffix;
    /**
     * Passed to each MPFileLock that PersistentZoneHandler creates for this store.
     */
    protected long waitMax = 30000;
    /** The file locks held by the current thread, by key. */
    protected ThreadData<Object> lockTable;

    public GCFileStore(File zoneStore, String zonePrefix, String fileSuffix) {
        this.zoneStore = zoneStore;
        this.zonePrefix = zonePrefix;
        this.fileSuffix = fileSuffix;
        this.lockTable = new ThreadData<Object>("locks" + zonePrefix);
        zoneStore.mkdirs();
    }

    /**
     * Returns the raw bytes typed as Object, or null when the file is missing or cannot be read;
     * callers cast back to byte[] and treat null as no value.
     */
    public Object read(String key) {
        File file = new File(zoneStore, key + fileSuffix);
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public void write(String key, byte[] value) {
        File file = new File(zoneStore, key + fileSuffix);
        file.getParentFile().mkdirs();
        try {
            // The temporary file is made in the target folder so the move stays on one file
            // system, which ATOMIC_MOVE needs.
            File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            Files.write(tmp.toPath(), value);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to store " + file, e);
        }
    }

    /**
     * Lists the keys in dir: stored values without their suffix, and sub-folders.
     */
    public List<String> list(File dir, String path) {
        List<String> result = new ArrayList<String>();
        // dir.list() returns null for a missing folder, which gives an empty list. Sorting fixes
        // the order; a folder "a" and a value file "a" plus suffix both yield "a".
        String[] names = dir.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(fileSuffix)) {
                    result.add(name.substring(0, name.length() - fileSuffix.length()));
                } else if (new File(dir, name).isDirectory()) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    /**
     * Removes the folder dir and the value stored under its name, holding lock meanwhile.
     */
    public void clear(File dir, MPFileLock lock) {
        boolean newLock = lock(lock);
        try {
            FileUtils.deleteDir(dir);
            // A folder key can also have a value of its own in the sibling file named like the
            // folder plus the suffix, so that file goes too.
            new File(dir.getPath() + fileSuffix).delete();
        } finally {
            if (newLock) {
                lock.unlock(false);
            }
        }
    }

    public void delete(File file, MPFileLock lock) {
        boolean newLock = lock(lock);
        try {
            file.delete();
        } finally {
            if (newLock) {
                lock.unlock(false);
            }
        }
    }

    public void clearThreadData() {
        lockTable.clear();
    }

    /**
     * A null lock, or a lock file that cannot be opened, means no lock was taken and the caller
     * must not unlock.
     */
    private static boolean lock(MPFileLock lock) {
        if (lock == null) {
            return false;
        }
        try {
            return lock.lock();
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
