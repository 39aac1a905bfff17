/*
 * Builds a command that starts the running Java runtime with this process's classpath and
 * zero.core.Main, passing the application directory and the task arguments, then runs it and
 * waits. The constructors set appHome and workingDir to the same canonical directory, and
 * setWorkingDir later moves both together. execute gathers the combined output through
 * LoggingProcessWrapper, keeps the exit code and output for the getters, and turns a failed start,
 * an interruption or a non-zero exit into ExternalProcessException.
 */
package zero.cli.tasks.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zero.cli.tasks.CliException;

/**
 * Runs a command line task in a new JVM: java -cp &lt;this classpath&gt; zero.core.Main
 * -apphome=&lt;working dir&gt; &lt;args&gt;.
 */
public class ExternalZeroProcess {

    private File appHome;
    private File workingDir;
    private String[] commandArgs = new String[0];
    /**
     * Stays -1 until execute has waited for the process, including when the start fails.
     */
    private int exitcode = -1;
    private String output = "";

    public ExternalZeroProcess() throws CliException, IOException {
        // "." is resolved against the current directory by the canonical lookup in the other
        // constructor.
        this(new File("."));
    }

    public ExternalZeroProcess(File appHome) throws CliException, IOException {
        if (appHome == null) {
            throw new CliException("No application directory given");
        }
        // getCanonicalFile can throw IOException, which reaches the caller.
        this.appHome = appHome.getCanonicalFile();
        this.workingDir = this.appHome;
    }

    public void setCommandArgs(String[] args) {
        commandArgs = args == null ? new String[0] : args;
    }

    public void setWorkingDir(File dir) {
        // Sets both fields, so the -apphome argument follows the new directory; unlike the
        // constructor, it is not made canonical.
        workingDir = dir;
        appHome = dir;
    }

    /** Runs the command and waits for it; a non-zero exit code is an ExternalProcessException. */
    public void execute() throws ExternalProcessException {
        List<String> cmd = new ArrayList<String>();
        // Uses the same JVM installation as the running process.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        // absolute entries, as the command runs in the application directory
        StringBuilder cp = new StringBuilder();
        // For example, on Unix "lib/a.jar:b.jar" becomes "/cur/lib/a.jar:/cur/b.jar" when the
        // current directory is /cur.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        cmd.add(cp.toString());
        cmd.add("zero.core.Main");
        // Goes before the task arguments because Main gives every argument after the task name to
        // the task.
        cmd.add("-apphome=" + appHome.getAbsolutePath());
        cmd.addAll(Arrays.asList(commandArgs));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(workingDir);
        // The child reads standard input from the null device, so a read sees end of stream at
        // once; /dev/null is tried first, and NUL is the Windows name.
        pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null").exists()
                ? new File("/dev/null") : new File("NUL")));
        try {
            LoggingProcessWrapper wrapper = new LoggingProcessWrapper(pb.start());
            exitcode = wrapper.waitFor();
            // Read after waitFor, which has joined both reader threads, so the output is complete.
            output = wrapper.getOutput();
        } catch (IOException e) {
            throw new ExternalProcessException("Could not run " + cmd, e);
        } catch (InterruptedException e) {
            throw new ExternalProcessException("Interrupted while running " + cmd, e);
        }
        if (exitcode != 0) {
            // The message carries the collected output, so the caller sees why the child failed.
            throw new ExternalProcessException("Command " + Arrays.asList(commandArgs)
                    + " ended with exit code " + exitcode + ": " + output);
        }
    }

    public int getExitcode() {
        return exitcode;
    }

    public String getOutput() {
        return output;
    }
}
