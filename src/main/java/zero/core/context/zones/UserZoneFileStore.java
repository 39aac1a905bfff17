package zero.core.context.zones;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.core.utils.MPFileLock;

/**
 * This is the store for the user zone
 * 
 * Format for session directory structure is:
 * 
 * <pre>
 * metaDir=$zoneStore/zsessionid
 * SDD=$zoneStore/{session}
 * lockFile (SL)=$metaDir/{session}{fileSuffix}.lck
 * lockTable key="SESSIONLOCK"
 * </pre>
 * 
 */
public class UserZoneFileStore extends GCFileStore implements SessionGCpersistence
{

    public static final String CLASS_NAME = UserZoneFileStore.class.getCanonicalName();

    private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    protected File metaDir;

    public static final String KEY_SESSIONLOCK = "SESSIONLOCK";
    public static final String KEY_ACCESSED = "ACCESSED";

    /**
     * Sixteen shared monitors; sessions are striped across them by hash, so unrelated sessions may
     * share one.
     */
    protected Object[] sessionLockObject = new Object[16];
    /**
     * Session timeouts in milliseconds.
     */
    protected long	idleTimeout	= 0, invalidationTimeout = 0;
    
    /**
     * This holds (id,status) if the session
     * has been accessed. This prevents unnecessary
     * calls to validateSession. (id,INVALID)
     * is also set to ensure that the session should be
     * revalidated.
     */
    protected ThreadData<String> accessed = new ThreadData<String>("accessed" + zonePrefix);

    /**
     * One day after the epoch. Invalidated files get this timestamp, which removeExpiredSessions
     * recognises as explicit invalidation, and which is old enough to fail any realistic timeout.
     */
    protected final static int INVALID_TIME		= 24*60*60*1000;
    protected final static String INVALID_MARKER= "INV_";
    protected final static String INVALID_SESSION= "INVALID_SESSION";
    protected final static String VALID_SESSION= "VALID_SESSION";

    /**
     * Use {@link UserZoneFileStore#setTimeOuts(long, long)} to set the timeouts.
     * 
     * @param zonestore
     * @param zoneprefix
     * @param filesuffix
     */
    public UserZoneFileStore(File zonestore, String zoneprefix, String filesuffix)
    {
        super(zonestore, zoneprefix, filesuffix);
        metaDir = new File(zoneStore, "zsessionid");
        metaDir.mkdir();
        if (metaDir.isDirectory() == false || metaDir.exists() == false)
        {
            throw new RuntimeException(metaDir + " not a directory or could not be created");
        }
        for (int i = 0; i < sessionLockObject.length; i++)
        {
            sessionLockObject[i] = new Object();
        }
    }

    public void setTimeOuts(long idle, long invalidation)
    {
		idleTimeout = idle;
		invalidationTimeout = invalidation;
    }

    /**
     * Finds lock object
     * 
     * @param session
     * @return Object
     */
    private Object getLockObject(String session)
    {
        // The low four bits of the hash pick the stripe, giving an index in 0..15 even for
        // negative hash codes.
        return sessionLockObject[session.hashCode() & 0xF];
    }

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
    public void lock(String session, String key) throws InvalidSessionException
    {
        MPFileLock lock = getSessionLock(session, true);
        try
        {
            lock.lock();
        }
        catch (FileNotFoundException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "load", "Could not lock " + session, e);
            }
            // The cached lock is dropped so the next call builds a new one instead of reusing a
            // lock on a missing file.
            lockTable.remove(KEY_SESSIONLOCK);
            throw new InvalidSessionException(e, session);
        }
        try
        {
            validateSessionInReq(session);
        }
        catch (InvalidSessionException e)
        {
            // On a failed validation the lock just taken is released and uncached, so the caller
            // never holds a lock on a dead session.
            lockTable.remove(KEY_SESSIONLOCK);
            lock.unlock(false);
            throw e;
        }
    }

    /**
     * Unlocks the session.
     * 
     * @param session
     * @param key
     * @throws IllegalStateException
     */
    public void unlock(String session, String key) throws IllegalStateException
    {
        getSessionLock(session, true).unlock(false);
    }

    /**
     * Loads item.
     * 
     * @param session
     * @param key
     *            The root may convert key into a file on the file system
     * @return byte array or null if doesn't exist.
     */
    public byte[] load(String session, String key) throws InvalidSessionException
    {
        // The key is checked before locking so a path escaping the session directory fails without
        // touching the lock.
        checkInside(getSessionDataDir(session), key);
        MPFileLock lock = getSessionLock(session, true);
        boolean newLock = false;
        byte[] value = null;
        try
        {
            try
            {
                // lock() reports whether this call newly acquired the lock; only then is it
                // released here, leaving a lock held by an earlier lock() call in place.
                newLock = lock.lock();
            }
            catch (FileNotFoundException e)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "load", "SESSIONLOCK does not exist " + session);
                }
                lockTable.remove(KEY_SESSIONLOCK);
                throw new InvalidSessionException(e, session);
            }
            validateSessionInReq(session);
            // The item is read as session/key relative to the zone store.
            value = (byte[]) read(session + '/' + key);
        }
        finally
        {
            if (newLock == true && lock.isValid() == true)
            {
                lock.unlock(false);
            }
        }
        return value;
    }

    /**
     * Stores item.
     * 
     * @param session
     * @param key
     *            The root may convert key into a file on the file system
     * @param value
     * @return the previous value or null if it did not exist
     */
    public byte[] store(String session, String key, byte[] value) throws IllegalStateException, InvalidSessionException
    {
        checkInside(getSessionDataDir(session), key);
        MPFileLock lock = getSessionLock(session, true);
        boolean newLock = false;
        byte[] previousValue = null;
        try
        {
            try
            {
                newLock = lock.lock();
            }
            catch (FileNotFoundException e)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "store", "SESSIONLOCK does not exist. " + session);
                }
                lockTable.remove(KEY_SESSIONLOCK);
                throw new InvalidSessionException(e, session);
            }
            validateSessionInReq(session);
            // The previous value is read before the write so it can be returned.
            previousValue = (byte[]) read(session + '/' + key);
            write(session + '/' + key, value);
        }
        finally
        {
            if (newLock == true && lock.isValid() == true)
            {
                lock.unlock(false);
            }
        }
        return previousValue;
    }

    /**
     * List. Validates the session first.
     * 
     * @param session
     * @param path
     * @return List of files,
     */
    public List<String> list(String session, String path)
    {
        File listRoot = getSessionDataDir(session);
        // Null, empty or "/" list the session directory itself; any other path must stay inside
        // it.
        if(path != null && !path.equals("") && !path.equals("/"))
        {
            checkInside(listRoot, path);
            listRoot = new File(listRoot,path);
        }
        validateSessionInReq(session);
        return super.list(listRoot, path);
    }

    /**
     * Clears the "folder" structure. This "file" labelled key
     * will also be removed if it exists.
     * 
     * @param session
     * @param root
     */
    public void clear(String session, String root)
    {
        checkInside(getSessionDataDir(session), root);
        File delDir = new File(getSessionDataDir(session), root);
        MPFileLock lock = getSessionLock(session, true);
        // Deletion happens before validation, and a failed validation is only logged, so clear
        // never throws for an expired session.
        super.clear(delDir, lock);
        try
        {
            validateSessionInReq(session);
        }
        catch (InvalidSessionException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "clear", "SESSIONLOCK does not exist. " + session);
            }
        }
    }

    /**
     * Deletes the "file" labeled key.
     * 
     * @param session
     * @param key
     */
    public void delete(String session, String key)
    {
        // The suffix is appended before the containment check so the file actually deleted is the
        // one checked.
        checkInside(getSessionDataDir(session), key + fileSuffix);
        File f = new File(getSessionDataDir(session), key + fileSuffix);
        MPFileLock lock = getSessionLock(session, true);
        super.delete(f, lock);
        try
        {
            validateSessionInReq(session);
        }
        catch (InvalidSessionException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "delete", "SESSIONLOCK does not exist. " + session);
            }
        }
    }

    /**
     * This checks to see if the session is valid. The
     * <ul><li>lastModifiedDate of the SL (lockfile) must not be older than now - invalidationTimeout
     *      <li> lastModifiedDate of the SessionDataDir must not be older than now - idleTimeout
     *      
     * @param session
     * @throws InvalidSessionException
     */
    public void validateSession(String session) throws InvalidSessionException
    {
        long ctime = getSessionLockFile(session).lastModified();
        long atime = getSessionDataDir(session).lastModified();
        long now = System.currentTimeMillis();
        // Both comparisons are strict: a session idle for exactly idleTimeout milliseconds is
        // still valid. With the default timeouts of 0, any session older than the current
        // millisecond is invalid, so setTimeOuts must be called first.
        boolean idled = (idleTimeout < (now - atime));
        boolean timedout = (invalidationTimeout < (now - ctime));
        if (logger.isLoggable(Level.FINEST))
        {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateSession", session + " invalid="
                    + (idled || timedout) + " idled=" + idled + ", timedout=" + timedout
                    + ", now=" + new Date(now) + ", ctime=" + new Date(ctime) + ", atime=" + new Date(atime));
        }

        if (idled == true || timedout == true)
        {
            // The cached lock is uncached so later calls in this thread do not reuse it for a dead
            // session.
            lockTable.remove(KEY_SESSIONLOCK);
            throw new InvalidSessionException(session, ctime, atime, idled, timedout);
        }
    }

    /**
     * This checks to see if the session is valid. The 
     * {@link #accessed} thread data is used to temporarily store
     * a flag (string) that caches that the session
     * is/is-not valid.
     * @throws an InvalidSessionException if invalid
     */
    public void validateSessionInReq(String session)
    {
        String ac = accessed.get(session);
        // The reference comparison works because only the INVALID_SESSION constant is stored.
        // INVALID is stored before validating so a thrown exception leaves the session marked for
        // revalidation.
        if (ac == null || ac == INVALID_SESSION)
        {
            accessed.put(session, INVALID_SESSION);
            validateSession(session);           
            accessed.put(session, VALID_SESSION);
            // The access time is refreshed only on a first or repeated validation, not on cached
            // hits.
            updateAccessTime(session);
        }
        else if (logger.isLoggable(Level.FINEST))
        {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "validateSessionInReq", session + " is validated (cached)");
        }

    }

    /**
     * Invalidates the session. The lock file (SL) and the session data
     * directory (SDD) are renamed with an invalid marker and given an
     * old timestamp so no other process or threads can use them.
     * 
     * @param session
     */
    public void invalidateSession(String session)
    {
        File lockFile = getSessionLockFile(session);
        if (lockFile.exists())
        {
            File invLockFile = new File(lockFile.getParentFile(), INVALID_MARKER + lockFile.getName());
            // The results of rename and setLastModified are not checked, so a failed rename leaves
            // the original files in place.
            lockFile.renameTo(invLockFile);
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "invalidateSession", lockFile + " --> "
                        + invLockFile);
            }
            invLockFile.setLastModified(INVALID_TIME);
        }
        File sessionDirFile = getSessionDataDir(session);
        if (sessionDirFile.exists())
        {
            File invSessionDirFile = new File(sessionDirFile.getParentFile(), INVALID_MARKER + sessionDirFile.getName());
            sessionDirFile.renameTo(invSessionDirFile);
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "invalidateSession", sessionDirFile + " --> "
                        + invSessionDirFile);
            }
            invSessionDirFile.setLastModified(INVALID_TIME);
        }
    }

    /**
     * Removes the session.    
     *
     * @param session
     * @param validate, if false, all files are removed.
     */
    protected void removeSession(String session, boolean validate)
    {
        try
        {
            MPFileLock sessionlock = getSessionLock(session, true);
            boolean removed = !validate;
            try
            {                
                // A missing lock file throws FileNotFoundException here and is only logged by the
                // outer catch.
                sessionlock.lock();
                if(validate) validateSession(session);
                else FileUtils.deleteDir(getSessionDataDir(session));
            }
            catch (InvalidSessionException e)
            {
                // An invalid session has its data directory deleted; a valid one, such as one a
                // request refreshed since the caller's check, keeps its data and its lock file.
                removed = true;
                FileUtils.deleteDir(getSessionDataDir(session));
            }
            finally
            {
                if (sessionlock.isValid())
                {
                    sessionlock.unlock(true);
                }                
                if (removed)
                {
                    File lockFile = getSessionLockFile(session);
                    // The timestamp is aged before deletion so, if the delete fails, the file still
                    // reads as invalidated.
                    lockFile.setLastModified(INVALID_TIME);
                    lockFile.delete();
                }
                lockTable.remove(KEY_SESSIONLOCK);
            }
        }
        catch (FileNotFoundException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "invalidateSession", "SESSIONLOCK does not exist "
                        + session);
            }
        }
    }

    /**
     * Creates a new session. Timestamps for the session, create lockFile
     * (SL) and create SessionDataDir(SDD). Failure can result from:
     * <ul>
     * <li>an empty session id
     * <li>SL or SDD could not be created.
     * </ul>
     * 
     * @param session
     */
    public void newSession(String session)
    {
        if (session == null || session.equals(""))
        {
            throw new IllegalStateException("Cannot set sessionId = '" + session + "'");
        }
        try
        {
            long now = System.currentTimeMillis();
            boolean newFile = false;
            File lockFile = getSessionLockFile(session);
            // An existing lock file is reused and its creation time refreshed, so a repeated call
            // restarts the invalidation clock.
            newFile = lockFile.createNewFile();
            if(newFile == false)
            {
                // Lock file already exists, refresh its timestamp
                lockFile.setLastModified(now);
            }               
            
            File sessionDataDir = getSessionDataDir(session);
            boolean newDir = sessionDataDir.mkdir();
            // newFile is true only when both the lock file and the directory were newly created;
            // it is used only for logging.
            newFile = newDir && newFile;
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "newSession", "SESSIONLOCK created: " + session + " new="
                        + newFile);
            }
            // Any lock cached for a previous session is dropped so the next lock targets this
            // session's file.
            lockTable.remove(KEY_SESSIONLOCK);
            if(sessionDataDir.exists() == false) throw new RuntimeException("Unable to create " + sessionDataDir);
        }
        catch (IOException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "newSession", "SESSIONLOCK not created: " + session, e);
            }
            throw new RuntimeException("Unable to create session: " + session, e);
        }
    }

    public void updateAccessTime(String session)
    {
        // Only the last session touched in this thread is remembered, so repeated calls for it
        // skip the filesystem write.
        String ac = accessed.get(KEY_ACCESSED);
        if (ac == null || ac.equals(session) == false)
        {
            File sessionDataDir = getSessionDataDir(session);
            long now = System.currentTimeMillis();
            sessionDataDir.setLastModified(now);
            accessed.put(KEY_ACCESSED, session);
        }
    }

    /**
     * Gets the SessionLockFile (SL)
     * 
     * @param session
     * @return the Session Lock file
     */
    private File getSessionLockFile(String session)
    {
        // Session ids with separators, "." or ".." are rejected so the file stays directly inside
        // metaDir.
        checkSessionId(session);
        return new File(metaDir, session + fileSuffix + ".lck");
    }

    /**
     * Ensures the session id names a single entry of the zone store.
     * 
     * @param session
     * @throws InvalidSessionException
     */
    private void checkSessionId(String session) throws InvalidSessionException
    {
        if (session != null
                && (session.indexOf('/') >= 0 || session.indexOf('\\') >= 0
                        || session.indexOf(File.separatorChar) >= 0 || session.equals(".") || session.equals("..")
                        || session.length() == 0 || session.equals(metaDir.getName())
                        // Ids from SessionIdCreator have at most 25 characters; a forged long one would
                        // overflow a file name.
                        || session.length() > 64))
        {
            throw new InvalidSessionException(session, 0, 0, false, false);
        }
    }

    /**
     * Ensures that path, resolved against base, stays within base.
     * 
     * @param base
     * @param path
     */
    private void checkInside(File base, String path)
    {
        if (path == null)
        {
            return;
        }
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = new File(base, path).getCanonicalPath();
            // Canonical paths resolve ".." and links; the separator is added so a sibling such as
            // "abc2" does not pass for base "abc".
            if (filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
            {
                return;
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Cannot resolve " + path, e);
        }
        throw new IllegalArgumentException("Path " + path + " is outside " + base);
    }

    /**
     * Gets SessionDataDir (SDD)
     * 
     * @param session
     * @return the Session Data Dir
     */
    private File getSessionDataDir(String session)
    {
        checkSessionId(session);
        return new File(zoneStore, session);
    }

    /**
     * Gets or creates lock.
     * 
     * @param session
     * @param create
     * @return the lock
     */
    protected MPFileLock getSessionLock(String session, boolean create)
    {
        // One lock is cached per thread under a fixed key, not per session; a thread must work
        // with one session at a time or a stale lock is returned.
        MPFileLock lock = (MPFileLock) lockTable.get(KEY_SESSIONLOCK);
        if (lock == null && create == true)
        {
            lock = new MPFileLock(getSessionLockFile(session), getLockObject(session), waitMax);
            lockTable.put(KEY_SESSIONLOCK, lock);
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getSessionLock", "SESSIONLOCK created " + lock
                        + " for " + session);
            }
        }
        else
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getSessionLock", "SESSIONLOCK fetched " + lock
                        + " for " + session);
            }
        }
        return lock;
    }

    /**
     * Clears locks etc. for this thread.
     * This should be invoked after the request is serviced.
     */
    public void clearThreadData()
    {
        MPFileLock lock = (MPFileLock) lockTable.get(KEY_SESSIONLOCK);
        // Releases a lock left held by a request that did not unlock, before the thread is reused.
        if (lock != null && lock.isValid() == true)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "clearThreadData", lock + " " + KEY_SESSIONLOCK
                        + " Lock was left over");
            }
            lock.unlock(false);
        }
        accessed.clear();
        super.clearThreadData();
    }

    /**
     * Removes howmay sessions.
     * @param howmay
     * @return the number that were actually removed.
     */
    public int removeExpiredSessions(int howmay)
    {
        int actual = 0;
        File zs = new File(zoneStore,"zsessionid");
        String[] sessions = zs.list(new FilenameFilter()
            {
                // The filter hard-codes ".ser", so only stores built with that file suffix are
                // scanned; invalidated "INV_" files also end this way but keep the prefix in the
                // derived id.
                public boolean accept(File dir,String name){return name.endsWith(".ser.lck");};
            });
        // list() returns null if the directory cannot be read, which would throw here.
        for(String session:sessions)
        {            
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpiredSessions", "Inspecting " + session);
            }
            session = session.substring(0,session.length()-8); // remove ".ser.lck"
            // the session may have been explicitly invalidated
            try{validateSession(session);}
            catch(InvalidSessionException e)
            {

                // Explicitly invalidated sessions carry INVALID_TIME; those that only hit the
                // invalidation timeout without idling are skipped.
                if(e.atime == INVALID_TIME || e.ctime == INVALID_TIME)
                {
                    // invalidated.
                    if (logger.isLoggable(Level.FINE))
                    {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpiredSessions", session + " was explicitly invalidated");
                    }                    
                    removeSession(session,false); // remove all files.
                    actual ++;
                }
                else if(e.idled)
                {
                    removeSession(session,true); // remove files if invalid.
                    actual ++;
                }
            }
            // The count is checked only after each session, so a howmay of zero or less never
            // stops the loop early.
            if(actual == howmay)break;
        }
        
        if (logger.isLoggable(Level.FINE))
        {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpiredSessions", "Attempted to remove " + howmay + ", actual=" + actual);
        }
        return actual;
    }
}
