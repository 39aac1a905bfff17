package zero.core.context.zones;

import java.util.List;

/**
 * Stores the values of one zone of the global context. Paths are relative to the zone; a missing
 * value is answered with Context.NO_VALUE.
 */
public interface ZoneHandler {

    /** What happens to a thread's zone data when the zone is deactivated. */
    public enum DataSettlement {
        /**
         * DISCARD drops the thread's data; RETURN hands it back to the caller.
         */
        DISCARD, RETURN
    }

    public <T> T get(String path);

    public <T, V> T put(String path, V value);

    public void delete(String path);

    public List<String> list(String path);

    public boolean isAvailable();
}
