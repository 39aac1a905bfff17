package zero.core.context.zones;

import java.util.List;

/**
 * Session based persistence for user zones.
 * 
 */
public interface SessionGCpersistence
{
    /**
     * Sets timeout in milliseconds. This must be called
     * before sessions are validated.
     * 
     * @param idleTimeout
     *            > 0, idle longer than this, throw {@link InvalidSessionException}
     * @param invalidationTimeout
     *            > 0, older than this, throw {@link InvalidSessionException}
     */
    public void setTimeOuts(long idleTimeout, long invalidationTimeout);

    /**
     * Attempts to lock session.
     * <ul>
     * <li>If the SessionLock (SL) file does not exist, then
     * {@link InvalidSessionException} is thrown.
     * <li>If the session is not valid, then
     * {@link InvalidSessionException} is thrown.
     * 
     * @param session
     * @param key
     * @throws InvalidSessionException
     */
    public void lock(String session, String key) throws InvalidSessionException;

    /**
     * Unlocks the session.
     * 
     * @param session
     * @param key
     * @throws IllegalStateException
     */
    public void unlock(String session, String key) throws IllegalStateException;

    /**
     * List files.
     * 
     * @param session
     * @param root
     * @return List of files,
     */
    public List<String> list(String session, String root);

    /**
     * Loads item.
     * 
     * @param session
     * @param key
     *            The root may convert key into a file on the file system
     * @return byte array or null if doesn't exist.
     */
    public byte[] load(String session, String key) throws InvalidSessionException;

    /**
     * Stores item.
     * 
     * @param session
     * @param key
     *            The root may convert key into a file on the file system
     * @param value
     *            byte[]
     * @return the previous value or null if it did not exist
     * @throws InvalidSessionException
     */
    public byte[] store(String session, String key, byte[] value) throws InvalidSessionException;

    /**
     * Clears the "folder" structure. This "file" labelled key
     * will also be removed if it exists.
     * 
     * @param session
     * @param root
     */
    public void clear(String session, String root);

    /**
     * Deletes the "file" labeled key.
     * 
     * @param session
     * @param key
     */
    public void delete(String session, String key);

    /**
     * Ensures that any thread data is cleared.
     */
    public void clearThreadData();

    /**
     * Creates a new session. This will create timestamps for the session,
     * create lockFile and create SessionDataDir (SDD).
     * At this time, the session lock is not created, nor does this check for file locks. It is the
     * responsibility of the caller to ensure no other JVM has a lock on the lockFile.
     * 
     * @param session
     */
    public void newSession(String session);

    /**
     * Invalidates the session.
     * The lock file (SL) and the session data directory (SDD) are marked
     * as invalid so no other process or threads can use them.
     * 
     * @param session
     */
    public void invalidateSession(String session);

    /**
     * Attempts to remove howmay expired sessions.
     * 
     * @param howmay
     * @return the actual number removed.
     */
    public int removeExpiredSessions(int howmay);
}
