/*
 * Starts two daemon threads that copy a process's standard output and standard error into one
 * shared in-memory buffer, interleaved in the order their chunks arrive. waitFor waits for the
 * process and then for both readers to reach end of stream, so getOutput called afterwards holds
 * everything; called earlier, it returns only what has arrived so far.
 */
package zero.cli.tasks.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Collects the output (stdout and stderr) of a started process.
 */
public class LoggingProcessWrapper {

    private final Process process;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Thread outReader;
    private final Thread errReader;

    public LoggingProcessWrapper(Process process) {
        this.process = process;
        outReader = pump(process.getInputStream());
        errReader = pump(process.getErrorStream());
    }

    private Thread pump(final InputStream in) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[4096];
                int n;
                try {
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        // The lock keeps the two reader threads and getOutput from using the
                        // buffer at the same time.
                        synchronized (output) {
                            output.write(buf, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // the process closed its stream
                }
            }
        });
        // A daemon thread does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    public int waitFor() throws InterruptedException {
        int rc = process.waitFor();
        outReader.join();
        errReader.join();
        return rc;
    }

    public String getOutput() {
        synchronized (output) {
            // toString decodes the bytes with the platform default charset.
            return output.toString();
        }
    }
}
