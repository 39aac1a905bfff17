/*
 * Gives each thread its own HashMap, created empty on first access, so entries put by one thread
 * are invisible to the others; name is used only in toString.
 */
package zero.core.context.zones;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of values that belongs to the current thread.
 */
public class ThreadData<T> {

    private final String name;
    /**
     * clear empties the current thread's map but leaves it bound to the thread.
     */
    private final ThreadLocal<Map<String, T>> data = new ThreadLocal<Map<String, T>>() {
        @Override
        protected Map<String, T> initialValue() {
            return new HashMap<String, T>();
        }
    };

    public ThreadData(String name) {
        this.name = name;
    }

    public T get(Object key) {
        return data.get().get(key);
    }

    public T put(String key, T value) {
        return data.get().put(key, value);
    }

    public T remove(Object key) {
        return data.get().remove(key);
    }

    public void clear() {
        data.get().clear();
    }

    @Override
    public String toString() {
        return "ThreadData[" + name + "]" + data.get();
    }
}
