package zero.monitor.handlers;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.monitor.helpers.ProcessStats;

/**
 * Command for tracking resource usage during the life of the application.
 * Example of the type of stats this deploy will track.
 * 1. CPU Utilization
 * 2. Memory Utilization
 * 3. Uptime
 *
 */
public class ResourceStatsHandler extends BaseCommandImpl {

    private static final String CLASS_NAME = ResourceStatsHandler.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");
    /**
     * These static fields are shared by every instance of this class loaded by the same class
     * loader.
     */
    private static boolean haveProcessStatNatives = false;
    private static Object lock = new Object();
    private static boolean haveSetFirstRequestTime = false;

    static {
        // This probes the native call once at class load. Any Throwable, including a link error,
        // leaves the natives off, and get then reports 0 for CPU and memory instead of failing.
        try {
            ProcessStats.getCpuMemUsage(new long[2]);
            haveProcessStatNatives = true;
        } catch (Throwable er) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "ResourceStatsHandler:init", "NATIVE_STATISTICS_LIBRARY_NOT_AVAILABLE", er, er);
            }
        }
    }

    /**
     * On a request, set the time of the first request across all instances.
     */
    @Override
    public void onRequestBegin() {

        //Check if the first time has been set for this instance.  
        //If so there is no need to make any other checks.
        if (haveSetFirstRequestTime) {
            return;
        }

        // After this, later requests return early without taking the lock.
        setFirstRequestTime();
    }
    
    @Override
    public void onGcMiss() {
        GlobalContext.zput("/event/result", this);
    }

    private void setFirstRequestTime() {
        // The lock serialises the check-then-put within this JVM. The contains guards never
        // overwrite an existing value, so the /app time keeps the earliest first request across
        // instances and the /tmp time keeps the earliest for this instance.
        synchronized (lock) {
            //if un-initialized then set time
            if (!GlobalContext.zcontains("/app/zero.monitor/statsStorage/firstRequestTime")) {
                GlobalContext.zput("/app/zero.monitor/statsStorage/firstRequestTime", System.currentTimeMillis());
            }
            //if un-initialized then set time
            if (!GlobalContext.zcontains("/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime")) {
                GlobalContext.zput("/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime", System.currentTimeMillis());
            }
            // The flag is set only after both puts, so a caller that sees true finds both values
            // stored.
            haveSetFirstRequestTime = true;
        }
    }

    /**
     * get also calls this, so uptime counts from the first stats query if no request has begun
     * yet.
     */
    private long getFirstRequestTime() {
        //ensure time has been set
        if (!haveSetFirstRequestTime) {
            setFirstRequestTime();
        }
        Long result = (Long) GlobalContext.zget("/app/zero.monitor/statsStorage/firstRequestTime");
        if (result == null) {
            //shouldn't be necessary since the set should have already occurred but just in case...
            setFirstRequestTime();
            result = (Long) GlobalContext.zget("/app/zero.monitor/statsStorage/firstRequestTime");
        }
        return result;
    }

    private long getFirstRequestThisInstanceTime() {
        //ensure time has been set
        if (!haveSetFirstRequestTime) {
            setFirstRequestTime();
        }
        Long result = (Long) GlobalContext.zget("/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime");
        if (result == null) {
            //shouldn't be necessary since the set should have already occurred but just in case...
            setFirstRequestTime();
            result = (Long) GlobalContext.zget("/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime");
        }
        return result;
    }

    /**
     * Get summary of current resource utilization stats.
     * @param parsedUri the parsed request URI for this request.
     * @return a map containing the resource stats.
     */
    @Override
    public <V> V get(ParsedURI parsedUri) {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Collecting Resource Stats");
        }

        Map<String, Object> result = new HashMap<String, Object>();
        long currentTime = System.currentTimeMillis();
        long totalUpTime = currentTime - getFirstRequestTime();
        long instanceUpTime = currentTime - getFirstRequestThisInstanceTime();
        // Milliseconds are truncated to whole seconds, so 90500 ms becomes 90.
        result.put("totalUpTime", totalUpTime / 1000);
        result.put("instanceUpTime", instanceUpTime / 1000);
        long[] processStats = getProcessStatNatives();
        // Index 0 is reported as CPU and index 1 as resident memory.
        result.put("cpuUtilSinceInstanceStart", processStats[0]);
        result.put("instanceResidentMemory", processStats[1]);
        result.put("pid", getPid());
        return (V) result;
    }

    private long[] getProcessStatNatives() {
        long[] processStats = new long[2];
        if ( haveProcessStatNatives ) {
            ProcessStats.getCpuMemUsage(processStats);
        }
        return processStats;
    }
    
    /**
     * Only ProcessOpException triggers the fallback to the runtime name; other exceptions
     * propagate. A name like "1234@host" yields "1234". With no '@', or '@' first, the result
     * stays "unknown".
     */
    private static String getPid() {
        String result = "unknown";
        try {
            zero.management.nativ.process.Process thisProcess = ProcessFactory.createSelf();
            result = thisProcess.id();
        }
        catch (ProcessOpException ex) {
            RuntimeMXBean rmxBean = ManagementFactory.getRuntimeMXBean();
            String id = rmxBean.getName();
            int at = (id==null) ? 0 : id.indexOf("@");
            if ( at > 0 ) {
                result = id.substring(0,at);
            }
        }
        return result;
    }
}
