/*
 * Starts child processes from CreationParams on ProcessBuilder, or binds to running ones by pid,
 * and wraps either in HandleProcess. create turns the parameters into a command line, working
 * directory, replaced environment and stream redirects, then keeps both the started
 * java.lang.Process and its ProcessHandle. Processes reached through bindTo or createSelf have
 * only a handle, so they can be stopped and waited for but give no exit code.
 */
package zero.management.nativ.process;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;

/**
 * Creates and binds to operating system processes, on the JDK's ProcessBuilder and ProcessHandle.
 */
public class ProcessFactory {

    /** How long stop() waits for a normal termination before forcing it (ms). */
    static final long STOP_WAIT_MS = 10000;

    private static final String SETSID = "/usr/bin/setsid";

    /**
     * One shared instance, handed out by getEnvUtil.
     */
    private static final EnvUtil envUtil = new EnvUtil();

    /** Always true: the JDK provides everything needed. */
    public static boolean isLibraryAvailable() {
        return true;
    }

    public static EnvUtil getEnvUtil() {
        return envUtil;
    }

    public static Process createSelf() throws ProcessOpException {
        return new HandleProcess(ProcessHandle.current(), null);
    }

    public static Process bindTo(String pid) throws ProcessOpException {
        long id;
        try {
            // Surrounding blanks are allowed, so " 4711 " gives 4711. A null or non-numeric pid
            // throws a RuntimeException that becomes a ProcessOpException.
            id = Long.parseLong(pid.trim());
        } catch (RuntimeException e) {
            throw new ProcessOpException("Not a process id: " + pid, e);
        }
        Optional<ProcessHandle> handle = ProcessHandle.of(id);
        // An empty handle means no such process is running now, reported with the narrower
        // exception.
        if (!handle.isPresent()) {
            throw new ProcessHasExitedException("No process with id " + pid);
        }
        return new HandleProcess(handle.get(), null);
    }

    public static Process create(CreationParams params) throws ProcessOpException {
        List<String> cmd = new ArrayList<String>();
        // A detached child gets its own session (no hangup from this terminal); setsid execs in
        // place when its caller is no group leader, so the pid stays the child's.
        if (params.isDetachProcess() && new File(SETSID).canExecute()) {
            cmd.add(SETSID);
        }
        cmd.add(params.getExecutable());
        for (String arg : params.getCommandLineArgs()) {
            cmd.add(arg);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (params.getWorkingDirectory() != null) {
            pb.directory(new File(params.getWorkingDirectory()));
        }
        // A non-null environment replaces the inherited one entirely. Entries split at the first
        // '=', so "A=b=c" sets A to "b=c". Entries without '=', or starting with it, are dropped,
        // and a later entry with the same name wins.
        if (params.getEnvironment() != null) {
            Map<String, String> env = pb.environment();
            env.clear();
            for (String entry : params.getEnvironment()) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    env.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        if (params.isInheritParentStreams()) {
            // Inheriting the streams ignores the three std file names.
            pb.inheritIO();
        } else {
            // Output files are appended to, not truncated. Without a file, stdin is the null
            // device, so a child reading it sees end of input at once.
            pb.redirectInput(params.getStdFileName(0) != null
                    ? Redirect.from(new File(params.getStdFileName(0))) : Redirect.from(nullFile()));
            pb.redirectOutput(params.getStdFileName(1) != null
                    ? Redirect.appendTo(new File(params.getStdFileName(1))) : Redirect.DISCARD);
            pb.redirectError(params.getStdFileName(2) != null
                    ? Redirect.appendTo(new File(params.getStdFileName(2))) : Redirect.DISCARD);
        }
        try {
            java.lang.Process p = pb.start();
            // Keeping the Process lets waitForTermination and getExitCode use it.
            return new HandleProcess(p.toHandle(), p);
        } catch (IOException e) {
            throw new ProcessOpException("Could not start " + params, e);
        }
    }

    private static File nullFile() {
        return new File(File.separatorChar == '\\' ? "NUL" : "/dev/null");
    }

    /** A process seen through its ProcessHandle (and its java.lang.Process if we started it). */
    static class HandleProcess implements Process {

        private final ProcessHandle handle;
        private final java.lang.Process process;

        HandleProcess(ProcessHandle handle, java.lang.Process process) {
            this.handle = handle;
            this.process = process;
        }

        public String id() {
            return String.valueOf(handle.pid());
        }

        public boolean isAlive() {
            return handle.isAlive();
        }

        /**
         * A process already gone throws ProcessHasExitedException, and destroy returning false
         * means the platform cannot ask it to end. After a normal request it waits up to
         * STOP_WAIT_MS; a timeout or any other failure of the wait leads to a forced kill whose
         * end is not awaited.
         */
        public void stop() throws ProcessOpException {
            if (!handle.isAlive()) {
                throw new ProcessHasExitedException("Process " + id() + " has exited");
            }
            if (!handle.destroy()) {
                throw new ProcessOpException("Process " + id() + " cannot be stopped");
            }
            try {
                handle.onExit().get(STOP_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                handle.destroyForcibly();
            }
        }

        public void waitForTermination() throws ProcessOpException {
            try {
                if (process != null) {
                    // A started process is waited for through the Process, a bound one through its
                    // handle's exit future.
                    process.waitFor();
                } else {
                    handle.onExit().get();
                }
            } catch (Exception e) {
                throw new ProcessOpException("Interrupted while waiting for " + id(), e);
            }
        }

        public int getExitCode() throws ProcessOpException {
            // Only a process started here has an exit code, and exitValue throws while it is still
            // running.
            if (process == null) {
                throw new ProcessOpException("The exit code of process " + id() + " is not known");
            }
            try {
                return process.exitValue();
            } catch (IllegalThreadStateException e) {
                throw new ProcessOpException("Process " + id() + " has not exited", e);
            }
        }
    }
}
