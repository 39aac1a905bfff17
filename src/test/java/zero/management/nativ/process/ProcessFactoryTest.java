/*
 * Checks native process creation and binding through /bin/sh: arguments, working directory,
 * environment, stdout and stderr redirected to files, and exit codes. It also covers a detached
 * process that is found again by pid and stopped, and the rejection of malformed or exited pids.
 */
package zero.management.nativ.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;

class ProcessFactoryTest {

    @TempDir
    Path dir;

    @Test
    void createRunsWithEnvironmentDirectoryAndRedirects() throws Exception {
        File out = dir.resolve("out.txt").toFile();
        File err = dir.resolve("err.txt").toFile();
        CreationParams params = new CreationParams();
        params.setExecutable("/bin/sh");
        // The script prints ZTEST and the working directory to stdout, writes "oops" to stderr and
        // exits with 7.
        params.setCommandLineArgs(new String[] {"-c", "echo \"$ZTEST:$(pwd)\"; echo oops >&2; exit 7"});
        params.setWorkingDirectory(dir.toString());
        // "ZTEST=a=b" must split only at the first '=', giving the value a=b.
        params.setEnvironment(new String[] {"ZTEST=a=b", "PATH=/usr/bin:/bin"});
        // Index 1 is stdout and index 2 is stderr, as with shell file descriptors.
        params.setStdFileName(1, out.getPath());
        params.setStdFileName(2, err.getPath());
        Process p = ProcessFactory.create(params);
        p.waitForTermination();
        assertEquals(7, p.getExitCode());
        assertFalse(p.isAlive());
        // Compared with toRealPath because pwd prints the resolved path, which may differ from the
        // temp path if that path passes through a symbolic link.
        assertEquals("a=b:" + dir.toRealPath(), Files.readString(out.toPath()).trim());
        assertEquals("oops", Files.readString(err.toPath()).trim());
    }

    @Test
    void detachedProcessKeepsItsPidAndStopEndsIt() throws Exception {
        CreationParams params = new CreationParams();
        params.setExecutable("/bin/sh");
        // The shell writes its own pid, and exec keeps that pid for sleep, so the file names the
        // very process that stop must end.
        params.setCommandLineArgs(new String[] {"-c", "echo $$ > " + dir.resolve("pid") + "; exec sleep 60"});
        params.setDetachProcess(true);
        Process p = ProcessFactory.create(params);
        // Polls for the pid file up to 50 times, 100 ms apart; the extra sleep gives the write
        // time to finish after the file appears.
        for (int i = 0; i < 50 && !Files.exists(dir.resolve("pid")); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        // id returns the pid as a decimal string.
        assertEquals(p.id(), Files.readString(dir.resolve("pid")).trim());
        Process bound = ProcessFactory.bindTo(p.id());
        assertTrue(bound.isAlive());
        bound.stop();
        p.waitForTermination();
        assertFalse(bound.isAlive());
        // The exit code can't be read through a handle made by bindTo.
        assertThrows(ProcessOpException.class, bound::getExitCode);
    }

    @Test
    void bindToRejectsBadAndExitedPids() throws Exception {
        // A pid that isn't a number is rejected.
        assertThrows(ProcessOpException.class, () -> ProcessFactory.bindTo("12x"));
        java.lang.Process gone = new ProcessBuilder("true").start();
        gone.waitFor();
        // The pid of a process that has already exited gives ProcessHasExitedException.
        assertThrows(ProcessHasExitedException.class, () -> ProcessFactory.bindTo(String.valueOf(gone.pid())));
        // createSelf wraps the current JVM process, so its id matches this JVM's pid.
        assertEquals(String.valueOf(ProcessHandle.current().pid()), ProcessFactory.createSelf().id());
    }
}
