/*
 * Checks locking reader and writer streams: a writer can't lock a file while a reader in the same
 * VM holds it, and a non-append writer empties the file only once its lock is taken. Appending
 * keeps the old content.
 */
package zero.core.utils.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LockingFileStreamTest {

    @TempDir
    Path dir;

    @Test
    void writerWaitsForReaderAndTruncatesOnlyOnceLocked() throws Exception {
        File f = dir.resolve("users").toFile();
        Files.write(f.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // The in-VM lock check is queried with the canonical path.
        String path = f.getCanonicalPath();

        LockingFileInputStream in = new LockingFileInputStream(f);
        assertTrue(in.attemptFileLock());
        assertTrue(InternalFileLock.isResourceLockedByThisVM(path));

        LockingFileOutputStream out = new LockingFileOutputStream(f);
        // Locking fails while the reader holds the file, and the file keeps its three bytes.
        assertFalse(out.attemptFileLock());
        assertEquals(3, f.length(), "opening the writer must not truncate");

        // Closing the reader releases its lock; the writer can then lock, and only then is the old
        // content replaced.
        in.close();
        assertFalse(InternalFileLock.isResourceLockedByThisVM(path));
        assertTrue(out.attemptFileLock());
        out.write("new!".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("new!", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void appendingWriterKeepsContent() throws Exception {
        File f = dir.resolve("log").toFile();
        Files.write(f.toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // The append flag true keeps "a" and adds "b" after it.
        LockingFileOutputStream out = new LockingFileOutputStream(f.getPath(), true);
        assertTrue(out.attemptFileLock());
        out.write('b');
        out.close();
        assertEquals("ab", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }
}
