package zero.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * The monitored statistics of this application: request counts and times
 * (RequestStatsHandler) and resource use (ResourceStatsHandler). The two handlers supply
 * themselves as the values of their keys on gcMiss (see the core config).
 */
public class Monitor {

    public static final String REQUEST_STATS_URI = "/tmp/zero.monitor/requestStats";
    public static final String RESOURCE_STATS_URI = "/tmp/zero.monitor/resourceStats";

    /**
     * LinkedHashMap keeps requestStats before resourceStats in the result.
     */
    public static Object getMonitorData() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("requestStats", GlobalContext.zget(REQUEST_STATS_URI));
        result.put("resourceStats", GlobalContext.zget(RESOURCE_STATS_URI));
        return result;
    }
}
