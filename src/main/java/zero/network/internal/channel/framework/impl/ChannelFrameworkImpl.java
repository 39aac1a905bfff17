/*
 * Runs the channel framework on JDK sockets. addChannel and addChain only record definitions.
 * startChain builds an InboundChain from a chain's channels in order, starts it and tells that
 * chain's listeners, creating a default thread pool first if none was set. stopChain and
 * destroyChain close a running chain, and destroy tears down chains, services, access logs and the
 * pool. Map state is guarded by this object's monitor, while listeners are called outside it on a
 * copied list.
 */
package zero.network.internal.channel.framework.impl;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import zero.network.external.channel.framework.FlowType;
import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.http.logging.HTTPLoggingService;
import zero.network.internal.http.logging.impl.NCSAAccessLog;
import zero.network.vendor.channel.framework.ChainEventListener;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.ChannelFrameworkService;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChannelException;

/**
 * The channel framework on JDK sockets: channels and chains are recorded when added; starting an
 * inbound chain opens its port and serves each connection on a thread of the pool.
 */
public class ChannelFrameworkImpl implements ChannelFramework {

    /**
     * Channels by name; adding one under a name already used replaces it.
     */
    private final Map<String, ChannelDataImpl> channels = new HashMap<String, ChannelDataImpl>();
    /**
     * Inbound chain name to its channel names, in order.
     */
    private final Map<String, String[]> chains = new HashMap<String, String[]>();
    /**
     * Started chains. A stopped chain stays here until destroyChain removes it, so it cannot be
     * started again before that.
     */
    private final Map<String, InboundChain> running = new HashMap<String, InboundChain>();
    private final Map<String, List<ChainEventListener>> listeners = new HashMap<String, List<ChainEventListener>>();
    private final Map<Class, Object> services = new HashMap<Class, Object>();
    /**
     * NCSA access logs by file name, shared by channels naming the same file.
     */
    private final Map<String, AccessLog> accessLogs = new HashMap<String, AccessLog>();
    private ThreadPoolExecutor pool;

    public ChannelFrameworkImpl(Config config) {
    }

    public synchronized void setDefaultThreadPool(int minThreads, final int maxThreads, final Runnable threadDisposer) {
        // Bounds are clamped to 1 <= max and 0 <= min <= max. For example, (10, 5) gives min 5 and
        // max 5, and (3, 0) gives min 1 and max 1.
        int max = Math.max(1, maxThreads);
        int min = Math.max(0, Math.min(minThreads, max));
        if (pool == null) {
            final AtomicInteger count = new AtomicInteger();
            // Created once. With a SynchronousQueue nothing waits in a queue, so a task runs on an
            // idle or new thread up to max, and past that execute throws
            // RejectedExecutionException. Threads above min end after 60 idle seconds.
            pool = new ThreadPoolExecutor(min, max, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
                Thread t = new Thread(() -> {
                    try {
                        r.run();
                    } finally {
                        // threadDisposer runs on each pool thread as it ends, even when the worker
                        // fails.
                        threadDisposer.run();
                    }
                }, "zero-http-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        } else if (max >= pool.getCorePoolSize()) {
            pool.setMaximumPoolSize(max);
            pool.setCorePoolSize(min);
        } else {
            pool.setCorePoolSize(min);
            pool.setMaximumPoolSize(max);
        }
    }

    void execute(Runnable r) {
        // Needs the pool to exist, which startChain ensures; with every thread busy, the
        // executor's RejectedExecutionException reaches the caller.
        pool.execute(r);
    }

    public void updateAllChannelFactoryProperties(Class factory, Map<String, Object> properties) {
        // The factories need no settings here; the connection listener is left to the
        // application channel, which counts the requests.
    }

    public synchronized void addChannel(String name, Class factory, Map<String, ?> properties, int weight)
            throws ChannelException {
        if (name == null || factory == null) {
            throw new ChannelException("Channel name and factory are required");
        }
        Map<String, Object> props = new HashMap<String, Object>();
        if (properties != null) {
            props.putAll(properties);
        }
        // Chains hold only names, so a replaced channel is picked up at the next startChain.
        channels.put(name, new ChannelDataImpl(name, factory, props, weight));
    }

    public synchronized void addChain(String name, FlowType flow, String[] channelNames) throws ChannelException, ChainException {
        if (flow == FlowType.OUTBOUND) { // HTTP client chains are kept by OutboundChainRegistry
            OutboundChainRegistry.get(this).addChain(name, channelNames);
            return;
        }
        // An inbound chain needs at least two channels, each added before, so addChannel calls
        // must come first.
        if (channelNames == null || channelNames.length < 2) {
            throw new ChainException("Chain " + name + " needs at least two channels");
        }
        for (String c : channelNames) {
            if (!channels.containsKey(c)) {
                throw new ChainException("Chain " + name + " names unknown channel " + c);
            }
        }
        // Cloned so the caller's later changes to the array do not alter the chain.
        chains.put(name, channelNames.clone());
    }

    public synchronized void registerService(Class serviceKey, Object service) {
        services.put(serviceKey, service);
    }

    public synchronized Object getService(Class serviceKey) {
        return services.get(serviceKey);
    }

    public void startChain(String name) throws ChannelException, ChainException {
        InboundChain chain;
        synchronized (this) {
            String[] names = chains.get(name);
            if (names == null) {
                throw new ChainException("Unknown chain " + name);
            }
            if (running.containsKey(name)) {
                throw new ChainException("Chain " + name + " is already started");
            }
            // Without an earlier setDefaultThreadPool, the pool gets 1 to 50 threads and a
            // disposer that does nothing.
            if (pool == null) {
                setDefaultThreadPool(1, 50, () -> { });
            }
            List<ChannelDataImpl> datas = new ArrayList<ChannelDataImpl>();
            for (String n : names) {
                datas.add(channels.get(n));
            }
            chain = new InboundChain(this, name, datas);
            chain.start();
            running.put(name, chain);
        }
        // Listeners are told after the monitor is released, on a copy, so a listener may add
        // listeners without disturbing this loop.
        for (ChainEventListener l : listeners(name)) {
            l.chainStarted(chain);
        }
    }

    public synchronized void addChainEventListener(ChainEventListener listener, String chainName) {
        listeners.computeIfAbsent(chainName, k -> new ArrayList<ChainEventListener>()).add(listener);
    }

    private synchronized List<ChainEventListener> listeners(String chainName) {
        List<ChainEventListener> l = listeners.get(chainName);
        return l == null ? new ArrayList<ChainEventListener>() : new ArrayList<ChainEventListener>(l);
    }

    /**
     * Stops listening at once and closes the idle connections; connections busy with a request end
     * after it. With millis 0 every connection is closed.
     */
    public void stopChain(String name, long millis) throws ChannelException, ChainException {
        InboundChain chain;
        boolean first;
        synchronized (this) {
            chain = running.get(name);
            if (chain == null) {
                throw new ChainException("Chain " + name + " is not started");
            }
            // Read before stopping so chainStopped fires only for the first stop. A later call
            // still applies its own millis, so a second call with 0 closes every connection.
            first = !chain.stopped;
            chain.stop(millis == 0);
        }
        if (first) {
            for (ChainEventListener l : listeners(name)) {
                l.chainStopped(chain);
            }
        }
    }

    public void destroyChain(String name) throws ChannelException, ChainException {
        InboundChain chain;
        synchronized (this) {
            // Removed under the lock so no other call sees the chain after this point; stopping
            // and notifying happen outside it.
            chain = running.remove(name);
            chains.remove(name);
        }
        if (chain == null) {
            throw new ChainException("Chain " + name + " is not started");
        }
        chain.stop(true);
        for (ChainEventListener l : listeners(name)) {
            l.chainDestroyed(chain);
        }
        synchronized (this) {
            // The chain's listeners are dropped only after they have been told.
            listeners.remove(name);
        }
    }

    public synchronized void destroy() {
        for (InboundChain chain : running.values()) {
            chain.stop(true);
        }
        running.clear();
        for (Object service : services.values()) {
            // Only services that are ChannelFrameworkService are destroyed; all others are just
            // forgotten.
            if (service instanceof ChannelFrameworkService) {
                ((ChannelFrameworkService) service).destroy();
            }
        }
        services.clear();
        for (AccessLog log : accessLogs.values()) {
            log.stop();
        }
        accessLogs.clear();
        if (pool != null) {
            // shutdown accepts no new tasks but lets running connections finish.
            pool.shutdown();
        }
    }

    /**
     * The access log of an HTTP channel: the registered logging service's, else the channel's own
     * NCSA log in accessLogFileName (size in MB, backup count), shared by the chains using it.
     */
    synchronized AccessLog getAccessLog(ChannelDataImpl http) throws FileNotFoundException {
        // A registered HTTPLoggingService takes precedence over any file settings of the channel.
        Object service = services.get(HTTPLoggingService.class);
        if (service != null) {
            return ((HTTPLoggingService) service).getAccessLog();
        }
        String file = http.get("accessLogFileName");
        if (file == null) {
            return null;
        }
        AccessLog log = accessLogs.get(file);
        // The first channel naming a file creates and starts its log. Later ones share it, and
        // their size and backup settings are ignored.
        if (log == null) {
            NCSAAccessLog ncsa = new NCSAAccessLog(file);
            String size = http.get("accessLogMaximumSize");
            String backups = http.get("MaximumAccessBackupFiles");
            if (size != null) {
                // The size is given in MB: "10" gives 10 * 1024 * 1024 = 10485760 bytes, and a
                // non-numeric value throws NumberFormatException.
                ncsa.setMaximumSize(Long.parseLong(size) * 1024 * 1024);
            }
            if (backups != null) {
                ncsa.setMaximumBackupFiles(Integer.parseInt(backups));
            }
            ncsa.start();
            log = ncsa;
            accessLogs.put(file, log);
        }
        return log;
    }
}
