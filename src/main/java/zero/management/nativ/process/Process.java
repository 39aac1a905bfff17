package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessOpException;

/**
 * An operating system process, started by us or bound to by its pid.
 */
public interface Process {

    /** The pid as a string. */
    String id();

    /**
     * Works for processes bound by pid as well as ones started here.
     */
    boolean isAlive() throws ProcessOpException;

    /** Ends the process: a normal termination request, then a forced one if it does not end. */
    void stop() throws ProcessOpException;

    /** Waits until the process ends (only for processes started by us). */
    void waitForTermination() throws ProcessOpException;

    /** The exit code (only for processes started by us, after they ended). */
    int getExitCode() throws ProcessOpException;
}
