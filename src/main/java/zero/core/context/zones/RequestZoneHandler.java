package zero.core.context.zones;

import java.util.ArrayList;
import java.util.List;

import zero.core.context.GlobalContextURIs;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

public class RequestZoneHandler extends ThreadLocalZoneHandlerImpl
{
    private static final String HEADERS_OUT = GlobalContextURIs.getRelativeUri("/request","/request/headers/out");

    public RequestZoneHandler(String zoneName)
    {
        super(zoneName);
    }

    /**
     * Values put under the outgoing headers path are always
     * stored as a List.
     * 
     * @see ThreadLocalZoneHandlerImpl#put(java.lang.String, java.lang.Object)
     * @param path
     * @param value
     * @return T the previous value
     */
    @SuppressWarnings("unchecked")
    public <T, V> T put(String path, V value)
    {
        // A null path skips the list wrapping and goes straight to the superclass.
        if (path != null && path.startsWith(HEADERS_OUT))
        {
            // A fresh list is built on every call, so the caller's list is never stored itself; a
            // single value becomes a one-element list.
            List<Object> headerList = new ArrayList<Object>(10);
            if(value instanceof List) headerList.addAll((List<Object>) value);
            else headerList.add(value);
            return super.put(path, (V) headerList);
        }
        else
        {
            return super.put(path, value);
        }
    }
}
