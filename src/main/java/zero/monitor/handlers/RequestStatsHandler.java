/*
 * Counts handled requests and failed requests and sums their elapsed time, then reports these
 * figures as a map. onRequestBegin stores a start timestamp in request scope, and onRequestEnd
 * reads it back along with the response status. The counters are AtomicLongs kept under /tmp and
 * shared by every handler in the instance. onStop adds the instance counters into /app totals
 * while holding an app lock, and get merges those totals, the counters and an average time per
 * request.
 */
package zero.monitor.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

/**
 * Command for tracking request stats such as total time and totals.
 *
 */
public class RequestStatsHandler extends BaseCommandImpl {

    private static final String CLASS_NAME = RequestStatsHandler.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");
    
    /**
     * Statuses up to and including 399 count as success, so 200 or 302 succeed while 404 or 500
     * are counted as failed.
     */
    private static final Integer HTTP_MAX_SUCCESS_STATUS = 399;

    @Override
    public void onGcMiss() {
        // Publishes this handler as the event result, so the event can resolve to it.
        GlobalContext.zput("/event/result", this);
    }
    
    /**
     * When request begins put current system time under request context.
     */
    @Override
    public void onRequestBegin() {
        long currentTime = System.currentTimeMillis();
        // Kept in request scope so that onRequestEnd on the same request can find it and compute
        // the elapsed time.
        GlobalContext.zput("/request/statsStorage/requestStartTime", currentTime);
        
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "Marking start time for request: " + currentTime);
        }
    }
    
    /**
     * When request ends update totals
     */
    @Override
    public void onRequestEnd() {
        boolean requestSuccess = false;
        // A missing status comes back as null, and a stored value that is not an Integer would
        // throw ClassCastException here.
        Integer requestStatusInt = (Integer) GlobalContext.zget("/request/status");

        //no status found, ignore this request
        if (requestStatusInt == null) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "No status found in request; not recording stats for this request");
            }
            // A request with no status is neither counted nor timed.
            return;
        }
        
        int requestStatus = requestStatusInt;
        if (requestStatus <= HTTP_MAX_SUCCESS_STATUS) {
            requestSuccess = true;
        }
        
        //if there's no request start time, then we can't compute the request time
        Object beginTimeObject = GlobalContext.zget("/request/statsStorage/requestStartTime");;
        
        // A request with no start time still counts toward the request and failure counters but
        // adds no time, which pulls the average in get down.
        if (beginTimeObject != null) {
            long beginTime = (Long) beginTimeObject ;
            long endTime = System.currentTimeMillis();
            // For example, a start of 1000 and an end of 1250 adds 250 ms to the time total.
            long requestTime = endTime - beginTime;

            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestEnd", "Marking end time for request: " + endTime + " Total request time: " + requestTime);
            }

            //update instance time totals
            getTotalTime().getAndAdd(requestTime);
        }
        
        // This increment and the failure increment are separate atomic steps, so a concurrent get
        // may see a request counted before its failure is counted.
        getInstanceRequests().getAndIncrement();
        
        if (!requestSuccess) {
            getInstanceFailedRequests().getAndIncrement();
        }
    }
    
    /**
     * When application is stopped update total totals
     */
    @Override
    public void onStop() {
        //migrate current totals to overall app totals
        try {
            // The lock spans the read, add and write so that stops from several instances cannot
            // overwrite each other's sums; the finally block releases it even if the read or cast
            // throws.
            GlobalContext.zpost("/app#lock", "/app/zero.monitor/statsStorage/totalRequests");
            Long total = getInstanceRequests().get();
            Long appTotal = (Long) GlobalContext.zget("/app/zero.monitor/statsStorage/totalRequests");
            if (appTotal != null) {
                // The first instance to stop finds no app total and stores its own count.
                // Otherwise, an instance count of 7 added to an app total of 10 stores 17.
                total = (Long) (total + appTotal);
            }
            GlobalContext.zput("/app/zero.monitor/statsStorage/totalRequests", total);
        } finally {
            GlobalContext.zpost("/app#unlock", "/app/zero.monitor/statsStorage/totalRequests");
        }
        try {
            GlobalContext.zpost("/app#lock", "/app/zero.monitor/statsStorage/totalFailedRequests");
            Long total = getInstanceFailedRequests().get();
            Long appTotal = (Long)GlobalContext.zget("/app/zero.monitor/statsStorage/totalFailedRequests");
            if (appTotal != null) {
                total = (Long) (total + appTotal);
            }
            GlobalContext.zput("/app/zero.monitor/statsStorage/totalFailedRequests", total);
        } finally {
            GlobalContext.zpost("/app#unlock", "/app/zero.monitor/statsStorage/totalFailedRequests");
        }
    }

    /**
     * Get summary of current request stats.
     * @param parsedUri the parsed request URI for this request.
     * @return a map containing the request stats.
     */
    @Override
    public <V> V get(ParsedURI parsedUri) {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Collecting Request Stats");
        }

        Map<String, Object> results = new HashMap<String, Object>();

        // The app total grows only when an instance stops, so it excludes requests this running
        // instance has counted so far.
        results.put("totalRequests", getTotalRequests());
        results.put("instanceRequests", getInstanceRequests().get());

        results.put("totalFailedRequests", getTotalFailedRequests());
        results.put("instanceFailedRequests", getInstanceFailedRequests().get());

        long totalTime = getTotalTime().get();
        long totalRequests = getInstanceRequests().get();
        long average = 0;
        if (totalRequests != 0) {
            // Integer division truncates, so 1000 ms over 3 requests gives 333. The guard keeps
            // the average at 0 until the first request ends.
            average = totalTime / totalRequests;
        }
        results.put("averageInstanceRequestTime", average);

        // The cast is unchecked, so the caller's V must accept a Map.
        return (V) results;
    }

    /**
     * Returns 0 until some instance has stopped and written a total.
     */
    private Long getTotalRequests() {
        Long result = (Long) GlobalContext.zget("/app/zero.monitor/statsStorage/totalRequests");
        if (result == null) {
            result = 0L;
        }
        return result;
    }
    
    private Long getTotalFailedRequests() {
        Long result = (Long) GlobalContext.zget("/app/zero.monitor/statsStorage/totalFailedRequests");
        if (result == null) {
            result = 0L;
        }
        return result;
    }
    
    /**
     * Synchronized on the class, which all three counter getters share, so two first callers
     * cannot each create a counter and have one overwrite the other along with its increments.
     */
    private static synchronized AtomicLong getInstanceRequests() {
        AtomicLong result = (AtomicLong) GlobalContext.zget("/tmp/zero.monitor/statsStorage/instanceRequests");
        if (result == null) {
            result = new AtomicLong(0);
            GlobalContext.zput("/tmp/zero.monitor/statsStorage/instanceRequests", result);
        }
        return result;
    }
    
    private static synchronized AtomicLong getInstanceFailedRequests() {
        AtomicLong result = (AtomicLong) GlobalContext.zget("/tmp/zero.monitor/statsStorage/instanceFailedRequests");
        if (result == null) {
            result = new AtomicLong(0);
            GlobalContext.zput("/tmp/zero.monitor/statsStorage/instanceFailedRequests", result);
        }
        return result;
    }

    private static synchronized AtomicLong getTotalTime() {
        // Holds the summed request time in milliseconds.
        AtomicLong result = (AtomicLong) GlobalContext.zget("/tmp/zero.monitor/statsStorage/requestTotalTime");
        if (result == null) {
            result = new AtomicLong(0);
            GlobalContext.zput("/tmp/zero.monitor/statsStorage/requestTotalTime", result);
        }
        return result;
    }
}
