/*
 * Shared singleton whose getApproxTime returns System.currentTimeMillis directly, so the value is
 * the exact current clock reading.
 */
package zero.network.internal.timeutils;

/**
 * The current time in milliseconds.
 */
public class QuickApproxTime {
    private static final QuickApproxTime INSTANCE = new QuickApproxTime();

    public static QuickApproxTime getRef() {
        return INSTANCE;
    }

    public long getApproxTime() {
        return System.currentTimeMillis();
    }
}
