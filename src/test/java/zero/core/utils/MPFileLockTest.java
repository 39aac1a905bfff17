/*
 * Checks that file locks sharing one monitor make a second holder wait until the first unlocks,
 * make a holder with a short wait give up, and report a missing lock file.
 */
package zero.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MPFileLockTest {

    @TempDir
    Path dir;

    @Test
    void secondHolderWaitsUntilUnlock() throws Exception {
        File f = dir.resolve("s.lck").toFile();
        assertTrue(f.createNewFile());
        Object monitor = new Object();
        // The last argument bounds how long lock waits: with 100, the impatient lock gives up with
        // IllegalStateException while first still holds the file.
        MPFileLock first = new MPFileLock(f, monitor, 5000);
        assertTrue(first.lock());
        // Locking again on the instance that already holds the lock returns false instead of
        // blocking.
        assertFalse(first.lock(), "already held by this instance");

        MPFileLock impatient = new MPFileLock(f, monitor, 100);
        assertThrows(IllegalStateException.class, impatient::lock);
        assertFalse(impatient.isValid());

        MPFileLock second = new MPFileLock(f, monitor, 5000);
        CompletableFuture<Boolean> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return second.lock();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        });
        // Gives second time to reach its wait; it must still be pending until first unlocks.
        Thread.sleep(200);
        assertFalse(waiting.isDone());
        first.unlock(false);
        assertTrue(waiting.get(5, TimeUnit.SECONDS));
        assertTrue(second.isValid());
        second.unlock(true);
        // Unlocking an instance that is no longer locked throws.
        assertThrows(IllegalStateException.class, () -> second.unlock(false));
    }

    @Test
    void missingLockFileIsReported() {
        MPFileLock lock = new MPFileLock(dir.resolve("gone.lck").toFile(), new Object(), 100);
        assertThrows(FileNotFoundException.class, lock::lock);
    }
}
