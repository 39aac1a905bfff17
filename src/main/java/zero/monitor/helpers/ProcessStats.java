package zero.monitor.helpers;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * CPU and memory use of this process, read from /proc (Linux only).
 */
public class ProcessStats {


    /** Clock ticks per second of /proc/self/stat; 100 on Linux. */
    private static final long CLOCK_TICKS = 100;

    /** Page size of /proc/self/statm. */
    private static final long PAGE_SIZE = 4096;

    /**
     * Fills out[0] with the CPU use since the JVM started, in percent of one CPU, and out[1]
     * with the resident memory in bytes.
     *
     * @throws UnsupportedOperationException where /proc cannot be read
     */
    public static void getCpuMemUsage(long[] out) {
        try {
            String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")), StandardCharsets.US_ASCII);
            // fields after the command name (which may hold spaces) start at field 3
            String[] f = stat.substring(stat.lastIndexOf(')') + 2).trim().split("\\s+");
            long cpuTicks = Long.parseLong(f[11]) + Long.parseLong(f[12]); // utime + stime
            // At least 1 ms, so a just-started JVM never divides by zero.
            long elapsedMs = Math.max(1, ManagementFactory.getRuntimeMXBean().getUptime());
            // Converts ticks to ms, then to percent of uptime. E.g. 250 ticks over 5000 ms gives
            // 2500 ms, times 100 over 5000, which is 50. The result exceeds 100 when several CPUs
            // are busy.
            out[0] = cpuTicks * 1000 / CLOCK_TICKS * 100 / elapsedMs;
            String statm = new String(Files.readAllBytes(Paths.get("/proc/self/statm")), StandardCharsets.US_ASCII);
            // The second statm field counts resident pages; 1000 pages make 4,096,000 bytes.
            out[1] = Long.parseLong(statm.trim().split("\\s+")[1]) * PAGE_SIZE;
        } catch (IOException e) {
            throw new UnsupportedOperationException("/proc is not available", e);
        }
    }
}
