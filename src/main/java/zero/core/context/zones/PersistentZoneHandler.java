/*
 * Keeps a zone's values on disk through a GCFileStore, serialized by a ZoneSerializer, in a folder
 * under the app root read from /config/root. Command values stay only in the in-memory _map and
 * shadow any file at the same path. Every other read goes to disk, so a value written by another
 * process is seen on the next get. Key locks are file locks recorded per thread in the store's
 * lockTable, so lock and unlock must come from the same thread.
 */
package zero.core.context.zones;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.Command;
import zero.core.utils.MPFileLock;

/**
 * A zone whose values are kept on disk under &lt;app&gt;/.zero/private/zones/&lt;zone&gt;, so all
 * the processes of the app share them and they outlive a restart. Commands stay in memory.
 */
public class PersistentZoneHandler implements ZoneHandler {

    /**
     * One monitor per canonical lock file path, shared by all handlers in this JVM, so every
     * MPFileLock for the same file gets the same object.
     */
    private static final Map<String, Object> monitors = new ConcurrentHashMap<String, Object>();

    protected String name;
    protected ZoneSerializer serializer;
    protected GCFileStore store;
    protected Map<String, Object> _map = new ConcurrentHashMap<String, Object>();
    private Command command;

    public PersistentZoneHandler(String zone) {
        name = zone;
        // init runs before the command is created and is overridable; get, put and list need both
        // serializer and store to be set by it.
        init();
        command = new PersistentZoneCommandImpl(this);
    }

    protected void init() {
        serializer = GCPersistenceFactory.getSerializer(name);
        store = new GCFileStore(getZoneStore(), name, "." + serializer.getType());
    }

    public File getZoneStore() {
        return new File((String) GlobalContext.zget("/config/root"), ".zero/private/zones/" + name);
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }

    public boolean isAvailable() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String path) {
        Object value = _map.get(path);
        // A command in _map wins over a file at the same path; without either, the missing file
        // gives Context.NO_VALUE.
        if (value == null) {
            byte[] data = (byte[]) store.read(path);
            value = data == null ? Context.NO_VALUE : serializer.deserialize(data);
        }
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T, V> T put(String path, V value) {
        // Commands are never serialized, so they do not survive a restart and other processes do
        // not see them.
        if (value instanceof Command) {
            Object previous = _map.put(path, value);
            return (T) (previous == null ? Context.NO_VALUE : previous);
        }
        // The old value is read and deserialized before the write so put can return it; the first
        // put at a path returns NO_VALUE.
        byte[] previous = (byte[]) store.read(path);
        store.write(path, serializer.serialize(value));
        return (T) (previous == null ? Context.NO_VALUE : serializer.deserialize(previous));
    }

    public void delete(String path) {
        // The file is deleted only when no command was removed, so a path holding both a command
        // and a stored value needs two deletes.
        if (_map.remove(path) == null) {
            store.delete(new File(getZoneStore(), path + store.fileSuffix), null);
        }
    }

    public List<String> list(String path) {
        return store.list(new File(getZoneStore(), path), path);
    }

    /**
     * Holds a lock on key, for this thread, against all threads and processes of the app, until
     * unlock.
     */
    public void lock(String key) {
        // If this thread already holds the lock for key, lock returns at once without counting, so
        // a single unlock releases it however many times lock was called.
        MPFileLock lock = (MPFileLock) store.lockTable.get(key);
        if (lock == null) {
            // Slashes become underscores so every lock file sits directly in .locks; as a result
            // "a/b" and "a_b" share one lock file.
            File lockFile = new File(getZoneStore(), ".locks/" + key.replace('/', '_') + ".lck");
            lockFile.getParentFile().mkdirs();
            try {
                lockFile.createNewFile();
                String path = lockFile.getCanonicalPath();
                monitors.putIfAbsent(path, new Object());
                lock = new MPFileLock(lockFile, monitors.get(path), store.waitMax);
                lock.lock();
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Unable to lock " + key, e);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to lock " + key, e);
            }
            store.lockTable.put(key, lock);
        }
    }

    public void unlock(String key) {
        MPFileLock lock = (MPFileLock) store.lockTable.remove(key);
        if (lock != null) {
            lock.unlock(false);
        }
    }

    /** Removes every value of the zone. */
    public void invalidate() {
        // Commands are dropped too; the zone folder is deleted and then created again empty so
        // later writes and lists still find it.
        _map.clear();
        store.clear(getZoneStore(), null);
        getZoneStore().mkdirs();
    }
}
