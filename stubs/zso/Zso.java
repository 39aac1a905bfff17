/*
 * Stand-in for "zso", the native supervisor of the runtime (started by the start task at
 * <zero.management.zso>/lib/<arch>/<os>/zso, see zero.management.tasks.Start and
 * zero.management.zso.configbuilder.Builder). Run as a single-file Java program by the zso shell
 * scripts next to it (exec keeps the pid).
 *
 * It is started with the application directory as its argument and working directory, and
 *  - reads .zero/private/zso/zso.properties and progArgs.config (one argument per line),
 *  - refuses to start (exit 22/23) if the HTTP/HTTPS port cannot be bound,
 *  - runs the JVM command line of progArgs.config with $ISFIRSTRUN and $INSTANCE_ID filled in,
 *    its output appended to logs/console.log (or inherited with /config/zso/foreground=1),
 *  - writes its own pid to .zero/private/zso/zso.pid once the server port answers (or after 8 s, inside
 *    the 10 s the start task waits) and stays the parent of the JVM,
 *  - runs the JVM again (with $ISFIRSTRUN=false) when it exits with the recycle exit code,
 *  - when it ends (also on SIGTERM, after stopping the JVM), deletes zso.pid if it wrote it and writes
 *    "ExitStatus: <n>" to logs/zsoExit.log (0 = the JVM stopped normally, 14 = the JVM ended with
 *    an error, codes of ZsoConstants).
 * It cannot hand listen sockets to the JVM: the JVM binds its ports itself. Parallel recycle
 * (pauseTime) and immediateStart are not supported.
 */

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Zso {

    /** Exit code of the JVM asking to be run again (DaemonManager.RECYCLE_EXIT_CODE). */
    static final int RECYCLE_EXIT_CODE = 99;

    static final int EXIT_INVALID_HOME_DIR = 2;
    static final int EXIT_OPEN_FILE_ERROR = 7;
    static final int EXIT_LAUNCH_ERROR = 9;
    static final int EXIT_BAD_CHILD = 14;
    static final int EXIT_FILE_WRITE_ERROR = 17;
    static final int EXIT_HTTP_BIND_ERROR = 22;
    static final int EXIT_HTTPS_BIND_ERROR = 23;

    static File appHome;
    static volatile Process child;
    static volatile boolean ending;
    static volatile boolean pidWritten;

    public static void main(String[] args) {
        int status;
        try {
            status = run(args);
        } catch (Throwable t) {
            t.printStackTrace();
            status = EXIT_LAUNCH_ERROR;
        }
        finish(status);
    }

    static int run(String[] args) throws Exception {
        appHome = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        if (!appHome.isDirectory()) {
            return EXIT_INVALID_HOME_DIR;
        }
        File zsoDir = new File(appHome, ".zero/private/zso");
        Properties props = new Properties();
        List<String> progArgs = new ArrayList<>();
        try (InputStream in = new FileInputStream(new File(zsoDir, "zso.properties"))) {
            props.load(in);
            for (String line : Files.readAllLines(new File(zsoDir, "progArgs.config").toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    progArgs.add(line.trim());
                }
            }
        } catch (IOException e) {
            System.err.println("zso: " + e);
            return EXIT_OPEN_FILE_ERROR;
        }
        String ip = props.getProperty("/config/http/ipAddress");
        int httpPort = Integer.parseInt(props.getProperty("/config/http/port", "-1"));
        int httpsPort = Integer.parseInt(props.getProperty("/config/https/port", "-1"));
        boolean foreground = "1".equals(props.getProperty("/config/zso/foreground"));
        if (httpPort > 0 && !canBind(ip, httpPort)) {
            System.err.println("zso: cannot bind port " + httpPort);
            return EXIT_HTTP_BIND_ERROR;
        }
        if (httpsPort > 0 && !canBind(ip, httpsPort)) {
            System.err.println("zso: cannot bind port " + httpsPort);
            return EXIT_HTTPS_BIND_ERROR;
        }
        File logDir = new File(appHome, "logs");
        logDir.mkdirs();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Process p = child;
            if (!ending && p != null && p.isAlive()) {
                p.destroy();
                try {
                    report(p.waitFor() == 0 ? 0 : EXIT_BAD_CHILD);
                } catch (InterruptedException e) {
                    // ending anyway
                }
            }
        }));

        boolean firstRun = true;
        int instance = 0;
        while (true) {
            List<String> cmd = new ArrayList<>();
            for (String a : progArgs) {
                cmd.add(a.replace("$ISFIRSTRUN", String.valueOf(firstRun))
                         .replace("$INSTANCE_ID", String.valueOf(instance)));
            }
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(appHome);
            if (foreground) {
                pb.inheritIO();
            } else {
                File console = new File(logDir, "console.log");
                pb.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(console));
                pb.redirectErrorStream(true);
            }
            try {
                child = pb.start();
            } catch (IOException e) {
                System.err.println("zso: " + e);
                return EXIT_LAUNCH_ERROR;
            }
            if (!pidWritten) {
                waitForPort(ip, httpPort > 0 ? httpPort : httpsPort, 8000);
                if (!child.isAlive()) {
                    return EXIT_BAD_CHILD;
                }
                try {
                    writeFile(new File(zsoDir, "zso.pid"), ProcessHandle.current().pid() + "\n");
                } catch (IOException e) {
                    child.destroy();
                    return EXIT_FILE_WRITE_ERROR;
                }
                pidWritten = true;
            }
            int rc = child.waitFor();
            if (rc != RECYCLE_EXIT_CODE) {
                return rc == 0 ? 0 : EXIT_BAD_CHILD;
            }
            firstRun = false;
        }
    }

    static boolean canBind(String ip, int port) {
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(true);
            s.bind(ip == null ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(ip), port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits until something accepts connections on the port, or the JVM ends, or the time is up. */
    static void waitForPort(String ip, int port, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (port > 0 && child.isAlive() && System.currentTimeMillis() < end) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip == null ? "127.0.0.1" : ip, port), 500);
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
    }

    static void finish(int status) {
        report(status);
        System.exit(status);
    }

    /** Once only: deletes zso.pid if this process wrote it and writes the exit status. */
    static synchronized void report(int status) {
        if (ending) {
            return;
        }
        ending = true;
        if (appHome != null) {
            if (pidWritten) {
                new File(appHome, ".zero/private/zso/zso.pid").delete();
            }
            try {
                File logDir = new File(appHome, "logs");
                logDir.mkdirs();
                writeFile(new File(logDir, "zsoExit.log"), "ExitStatus: " + status + "\n");
            } catch (IOException e) {
                System.err.println("zso: " + e);
            }
        }
    }

    static void writeFile(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }
}
