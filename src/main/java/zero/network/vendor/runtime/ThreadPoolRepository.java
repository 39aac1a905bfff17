/*
 * Creates named thread pools and keeps them in a map guarded by this object's lock. Each name can
 * be created only once: a second create throws ThreadPoolAlreadyKnownException. getThreadPool
 * returns null for a name never created.
 */
package zero.network.vendor.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Named thread pools shared by channels.
 */
public class ThreadPoolRepository {

    private final Map<String, ExecutorService> pools = new HashMap<String, ExecutorService>();

    public synchronized ExecutorService createThreadPool(String name, int minThreads, int maxThreads) throws ThreadPoolAlreadyKnownException {
        if (pools.containsKey(name)) {
            throw new ThreadPoolAlreadyKnownException("Thread pool already exists: " + name);
        }
        // A SynchronousQueue stores no tasks, so each task goes straight to a thread. Once
        // maxThreads threads are busy, the default policy rejects further tasks.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        // Core threads also end after 60 idle seconds, so an unused pool shrinks to zero threads.
        pool.allowCoreThreadTimeOut(true);
        pools.put(name, pool);
        return pool;
    }

    public synchronized ExecutorService getThreadPool(String name) {
        return pools.get(name);
    }
}
