/*
 * Holds the settings ProcessFactory.create reads to build and start a child process. It only
 * stores values and checks nothing, so a missing executable or a bad directory shows up only when
 * the process is started.
 */
package zero.management.nativ.process;

import java.util.Arrays;

/**
 * What ProcessFactory.create starts: executable, arguments, working directory, environment,
 * whether to detach, and where the standard streams go.
 */
public class CreationParams {

    private String executable;
    private String workingDirectory;
    /**
     * Starts empty rather than null so create can loop over the arguments without a check.
     */
    private String[] commandLineArgs = new String[0];
    private String[] environment;
    private boolean detachProcess;
    private boolean inheritParentStreams;
    /**
     * One slot per standard stream, indexed by descriptor. A null slot makes create read stdin
     * from the null device and discard stdout or stderr.
     */
    private final String[] stdFileNames = new String[3];

    public String getExecutable() {
        return executable;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String[] getCommandLineArgs() {
        return commandLineArgs;
    }

    public void setCommandLineArgs(String[] commandLineArgs) {
        // Null becomes an empty array, keeping the field free of null.
        this.commandLineArgs = commandLineArgs == null ? new String[0] : commandLineArgs;
    }

    /** "NAME=value" strings; null keeps this process's environment. */
    public String[] getEnvironment() {
        return environment;
    }

    public void setEnvironment(String[] environment) {
        this.environment = environment;
    }

    public boolean isDetachProcess() {
        return detachProcess;
    }

    public void setDetachProcess(boolean detachProcess) {
        this.detachProcess = detachProcess;
    }

    public boolean isInheritParentStreams() {
        return inheritParentStreams;
    }

    public void setInheritParentStreams(boolean inheritParentStreams) {
        this.inheritParentStreams = inheritParentStreams;
    }

    /** @param fd 0 (stdin), 1 (stdout) or 2 (stderr) */
    public String getStdFileName(int fd) {
        // An fd outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return stdFileNames[fd];
    }

    public void setStdFileName(int fd, String fileName) {
        stdFileNames[fd] = fileName;
    }

    @Override
    public String toString() {
        // The environment is left out; this text goes into the message when a start fails.
        return "CreationParams[executable=" + executable + ", args=" + Arrays.toString(commandLineArgs)
                + ", workingDirectory=" + workingDirectory + ", detach=" + detachProcess
                + ", inheritStreams=" + inheritParentStreams + ", stdFiles=" + Arrays.toString(stdFileNames) + "]";
    }
}
