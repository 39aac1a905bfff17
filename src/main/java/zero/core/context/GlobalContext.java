/*
 * Keeps one Context in a static field and forwards every static z* call to it. The Context is
 * created on first use unless setContext supplied one; getContext returns the field directly and
 * can therefore be null before then.
 */
package zero.core.context;

import java.util.List;

/**
 * The process-wide global context, for Java code and scripts.
 */
public class GlobalContext {

    /**
     * volatile so the lazily built Context is fully visible to other threads reading it without
     * the lock.
     */
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Later calls go to the new Context, and Context.zget checks against this instance to decide
     * whether gcMiss may fire.
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    private static Context ctx() {
        Context c = context;
        if (c == null) {
            synchronized (GlobalContext.class) {
                // Checked again under the lock, so two threads racing here never build two
                // Contexts.
                if (context == null) {
                    context = new Context();
                }
                c = context;
            }
        }
        return c;
    }

    public static <T> T zget(String uri) {
        return ctx().zget(uri);
    }

    public static <T> T zget(String uri, T dflt) {
        return ctx().zget(uri, dflt);
    }

    public static void zput(String uri, Object value) {
        ctx().zput(uri, value);
    }

    public static void zpost(String uri, Object value) {
        ctx().zpost(uri, value);
    }

    public static boolean zcontains(String uri) {
        return ctx().zcontains(uri);
    }

    public static void zdelete(String uri) {
        ctx().zdelete(uri);
    }

    public static void zdelete(String uri, boolean recursive) {
        ctx().zdelete(uri, recursive);
    }

    public static List<String> zlist(String uri) {
        return ctx().zlist(uri);
    }

    public static List<String> zlist(String uri, boolean recursive) {
        return ctx().zlist(uri, recursive);
    }

    /**
     * Same as zlist with recursive true: paths of all descendants relative to uri.
     */
    public static List<String> zlistAll(String uri) {
        return ctx().zlist(uri, true);
    }

    public static String zdump(String uri) {
        return ctx().zdump(uri);
    }
}
