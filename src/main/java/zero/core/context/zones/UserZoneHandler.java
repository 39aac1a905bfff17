/*
 * Keeps per-user session data in a zone whose entries belong to a session id carried in the
 * zsessionid cookie. The constructor reads the timeouts from global config and hands them to the
 * session store. Unless disabled, it also starts a daemon timer that removes expired sessions.
 * get, put, list, delete and lock resolve the id through getSessionId, first from the request zone
 * and then from the incoming cookie, and forward to sessionStore. An InvalidSessionException
 * invalidates the session; put and lock then retry once on a fresh session. Command values bypass
 * the store and live in the in-memory map.
 */
package zero.core.context.zones;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.Command;
import zero.core.context.zones.support.SessionIdCreator;
import zero.core.cookie.Cookie;
import zero.core.events.EventEngine;
import zero.core.events.TrueCondition;
import zero.core.handlers.RequestEndHandler;
import zero.core.handlers.StartStopHandler;
import zero.core.logging.LogHelper;

public class UserZoneHandler extends PersistentZoneHandler implements ZoneHandler {
	
	private final static String CLASS_NAME = UserZoneHandler.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	public static final String SESSION_COOKIE_NAME = "zsessionid";

	/**
	 * Read from config in seconds and multiplied by 1000 in the constructor, so milliseconds from
	 * then on.
	 */
	protected long idleTimeout;
	protected long invalidationTimeout;
	/**
	 * Seconds, copied from invalidationTimeout before the millisecond conversion.
	 */
	protected int cookieMaxAge;
	protected String cookiePath;
	protected String routeID = null;
	
	protected SessionId _sessionId = new SessionId();
	protected SessionGCpersistence sessionStore;
    protected SessionIdCreator idCreator = new SessionIdCreator();

	protected long reaperInterval; // In ms.
	protected TimerTask reaperTask;
	/**
	 * Static, so one reference is shared by every instance of the class; stop() cancels whatever
	 * timer it currently holds.
	 */
	static protected Timer sessionTimeOutTimer;
	protected Boolean disableSessionReaper = false;
	
	public UserZoneHandler(String zone) {
		super(zone);
    	setCommand(new UserZoneCommand(this));
    	registerEvents();
		idleTimeout = (Long) GlobalContext.zget("/config/userZone/idleTimeout");
		invalidationTimeout =  (Long) GlobalContext.zget("/config/userZone/invalidationTimeout");
		// Invalidation never comes before idle expiry: idle 1800 with invalidation 600 makes
		// invalidation 1800.
		if (idleTimeout > invalidationTimeout) {
			invalidationTimeout = idleTimeout;
		}
		cookieMaxAge = (int) invalidationTimeout;
		String contextRoot = (String) GlobalContext.zget("/config/contextRoot");
		cookiePath = contextRoot.equals("") ?  "/" : contextRoot;
		routeID = (String) GlobalContext.zget("/config/apacheRouteID");
		
		if (logger.isLoggable(Level.FINE)) {
			// invalidationTimeout is still in seconds here, so dividing by 60 gives minutes: 1800
			// logs as 30 mins.
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "<init>", "idleTimeout=" + idleTimeout + " sec, "+
					"invalidationTimeout=" + (invalidationTimeout / 60) + " mins, " +
					"cookie route=" + routeID);
		}
		// configured in seconds, kept in ms from here on
		idleTimeout *= 1000;
		invalidationTimeout *= 1000;
		// sessionStore is assigned in init(), so it must already be set when this line runs, or it
		// throws NullPointerException.
		sessionStore.setTimeOuts(idleTimeout, invalidationTimeout);
		// All reads and writes in this class go through sessionStore, and the inherited store
		// field is left null.
		store = null;
		disableSessionReaper = GlobalContext.zget("/config/userZone/disableSessionReaper", false);
		
		if (! disableSessionReaper) {
			// A period of one eighth of the idle timeout, capped at 30 s. Idle 1800 s gives 225000
			// ms, capped to 30000. Idle 120 s gives 15000. An idle timeout under 8 ms yields 0,
			// which Timer.schedule rejects with IllegalArgumentException.
			reaperInterval = Math.min(idleTimeout / 8, 30 * 1000);
			reaperTask = new TimerTask() {
				public void run() {
					try {
						removeExpired();
					} catch (Throwable t) {
						LogHelper.log(logger, Level.WARNING, CLASS_NAME, "removeExpired", "Userzone - Reaper error", t);
					}
				}
			};
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "<init>", "Userzone - Reaper interval: " + (reaperInterval / 1000) + " sec");
			}
			// A daemon thread, so the timer does not keep the JVM alive.
			sessionTimeOutTimer = new Timer("UserSessionReaper", true);
			sessionTimeOutTimer.schedule(reaperTask, reaperInterval, reaperInterval);
		} else {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "<init>", "Userzone - Reaper DISABLED");
			}
		}
	}
	
	/**
	 * Each registration gets its own data map because each carries a different runnable:
	 * requestEnd events call requestEnd(), stop events call stop().
	 */
	private void registerEvents()
	{
		Map<String, Object> data = new HashMap<String, Object>(1); // event action data
		data.put("runnable", new Runnable() {
			public void run() {
				requestEnd();		
			}
		}
		);
		EventEngine.register("requestEnd", TrueCondition.INSTANCE, RequestEndHandler.HANDLER,  data);

		
		data = new HashMap<String, Object>(1); // event action data
		data.put("runnable", new Runnable() {
			public void run() {
				stop();
			}
		});
		EventEngine.register("stop", TrueCondition.INSTANCE, StartStopHandler.HANDLER,  data);
	}

	protected void init()
	{
		// The serializer's type also becomes the file suffix the session store uses for entries of
		// this zone.
		serializer = SessionGCPersistenceFactory.getSerializer(name);
		sessionStore = SessionGCPersistenceFactory.getSessionStore(getZoneStore(), name, "." + serializer.getType(), true);
	}

	@Override
	public void delete(String path) {
		// Entries in the in-memory map (Command values from put) are removed there and never reach
		// the session store.
		if (_map.containsKey(path)) {
			_map.remove(path);
		} else {
			// false: deleting never creates a session, and with no session there is nothing to
			// delete.
			String sessionid = getSessionId(false);
			if (sessionid != null) {
				try {
					sessionStore.delete(sessionid, path);
				} catch (InvalidSessionException e ) {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "delete", "Invalid access to " + e );
					}
					invalidate(sessionid);
					// Returns early so the success message is not logged for an invalidated
					// session.
					return;
				}
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME,"delete", sessionid + ": deleted " + path);
				}
			}
		}
	}

	/**
	 * Returns Context.NO_VALUE rather than null when nothing is found, and never creates a
	 * session. Asking for SESSION_COOKIE_NAME returns the session id itself instead of a stored
	 * entry.
	 */
	public <T> T get(String path)
	{
		Object ret = null;
		ret = _map.get(path);
		if (ret == null) {
			ret = Context.NO_VALUE;
			String sessionid = getSessionId(false);
			if (sessionid != null) { // This is not an error condition since 
				// it may be of interest to check of an attribute exists (by
				// calling get) without creating a new one as a side-effect.
				// Another case is at the beginning of the session.
				if (path.equals(SESSION_COOKIE_NAME)) {
					ret = sessionid;
				} else {
					try {
						byte[] ba = sessionStore.load(sessionid, path);
						if (ba != null) {
							ret = serializer.deserialize(ba);
						}
					} catch (InvalidSessionException e ) {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, "get", "Invalid access to " + e );
						}
						invalidate(sessionid);
					}
				}
			}
		}

		return (T) ret;
	}

	@SuppressWarnings("unchecked")
	public <T, V> T put(String path, V value)
	{
		T ret = null;
		
		// Commands are kept live in the in-memory map instead of being serialized into the
		// session.
		if (value instanceof Command) {
			ret = (T) _map.put(path, value);
		} else {
			// true: writing a value creates a session and its cookie if none exists yet.
			String sessionid = getSessionId(true);
			if (sessionid == null) {
				sessionid = createNewSession(); // new sessionid
			}
			byte[] ba = null;
			// Serialized once, so the same bytes can be reused for the retry.
			byte[] data = serializer.serialize(value);
			boolean error = false;
			// The inner catch retries once on a new session after an invalid id. The outer catch
			// logs at SEVERE any runtime failure, including one from that retry, and rethrows it.
			try {
				try {
					ba = sessionStore.store(sessionid, path, data);
				} catch (InvalidSessionException e ) {
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "put", "Invalid access to " + e );
					}
					invalidate(sessionid);
					sessionid = createNewSession(); // try again with new id.
					ba = sessionStore.store(sessionid, path, data);
				}
			} catch (RuntimeException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "put", "UNABLE_TO_STORE_ZONE", " session : " + sessionid + " : " + path, e);
				throw e;
			}
			// The store returns the previous bytes for the path, if any. They are deserialized as
			// the return value, or NO_VALUE when there were none.
			if (ba != null) {
				ret = (T) serializer.deserialize(ba);
			} else {
				ret = (T) Context.NO_VALUE;
			}
		}
		return ret;
	}

	public List<String> list(String path)
	{
		String sessionid = getSessionId(false);
		// With no session, the result is an empty immutable list and no session is created.
		List<String> ret = Collections.emptyList();
		if (sessionid != null) {
			try {
				ret = sessionStore.list(sessionid, path);
			} catch (InvalidSessionException e ) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "list", "Invalid access to " + e );
				}
				invalidate(sessionid);
			}
		}
		return ret;
	}

	@Override
	public void lock(String key) {
		// Locking creates a session if needed. After an invalid id it retries once, as put does.
		String sessionid = getSessionId(true);
		if (sessionid != null) {
			try {
				sessionStore.lock(sessionid, key);
			} catch (InvalidSessionException e ) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "lock", "Invalid access to " + e );
				}
				invalidate(sessionid);
				sessionid = createNewSession(); // try again with new id.
				sessionStore.lock(sessionid, key);
			}
		}
	}

	@Override
	public void unlock(String key) {
		// Unlocking never creates a session, and an InvalidSessionException here is not caught.
		String sessionid = getSessionId(false);
		if (sessionid != null) {
			sessionStore.unlock(sessionid, key);
		}
	}	
	
	/**
	 * Clears the cached id and the store's thread data, and removes the session in the store. It
	 * then drops any zsessionid cookie already queued for the response. Finally it sends each
	 * incoming session cookie back with max age 0, so the client deletes it.
	 */
	protected void invalidate(String sessionid) { // Clean session
		_sessionId.clear();
		try {
			sessionStore.invalidateSession(sessionid);
		} catch (InvalidSessionException e) { // malformed id: nothing stored under it
		}
		sessionStore.clearThreadData();
		@SuppressWarnings("unchecked")
		List<Cookie> setCookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
		if (setCookies != null) {
			// Iterates backwards so removing an element does not shift the indices still to be
			// visited.
			for (int i = setCookies.size() - 1; i >= 0; i--) {
				Cookie setCookie = setCookies.get(i);
				if (SESSION_COOKIE_NAME.equals(setCookie.getName())) {
					setCookies.remove(i);
				}
			}
		}
		// send to client
		@SuppressWarnings("unchecked")
		List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in" + "#" + SESSION_COOKIE_NAME);
		if (cookies != null) {
			for(Cookie cookie : cookies) {
				cookie.setMaxAge(0);
				// The deleting cookie needs the same path the session cookie was set with, or the
				// client keeps the original.
				cookie.setPath(cookiePath);
				GlobalContext.zpost("/request/cookies/out", Arrays.asList(new Cookie[] { cookie }));
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "invalidate", "Invalided " + sessionid);
		}
	}

	public void invalidate() {
		String sessionid = getSessionId(false);
		if (sessionid != null) {
			invalidate(sessionid);
		} else {    // no user session exists, check for expired sessions
			// With no current session there is nothing to invalidate, so the call sweeps expired
			// sessions instead.
			removeExpired();
		}
	}
	
    public void requestEnd() {
    	sessionStore.clearThreadData();
    	// With no reaper timer, each request end runs a limited sweep in its place.
    	if (disableSessionReaper) {
    		sessionStore.removeExpiredSessions(1); // keep session space clean
    	}
    }
    
    /**
     * Looks first at the id cached in the request zone, then at a single incoming cookie, whose
     * route suffix is stripped and which is then cached. With no cookie, it returns null unless
     * create is true. Two or more cookies throw, listing the values as "0 <a>1 <b>".
     */
    public String getSessionId(boolean create) {
		String sessionId = _sessionId.get();
		if (sessionId == null) {
			@SuppressWarnings("unchecked")
			List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in" + "#" + SESSION_COOKIE_NAME);
			if (cookies == null) {
				if (create) {
					sessionId = createNewSession();
				}
			} else if (cookies.size() == 1) {
				sessionId = cookies.get(0).getValue();
				sessionId = removeRoute(sessionId);
				_sessionId.set(sessionId);
			} else {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < cookies.size(); i++) {
					sb.append(i);
					sb.append(" <");
					sb.append(cookies.get(i).getValue());
					sb.append(">");
				}
				throw new RuntimeException("Multiple Cookies Found: " + sb.toString());
			}
		}
		return sessionId;
    }
    
	public void setSession(String newSessionID) {
		// Rejects null and "" with IllegalStateException.
		if (newSessionID != null && !newSessionID.equals("")) {
			String sessionId = _sessionId.get();
			Cookie currCookie = null;
			@SuppressWarnings("unchecked")
			List<Cookie> outList = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
			if (sessionId != null) {
				if (logger.isLoggable(Level.WARNING)) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setSession", "OVERRIDING_SESSION_COOKIE", new Object[]{sessionId, newSessionID} );
				}
			}
			// The outgoing cookie list exists only inside a request, so creating a session
			// anywhere else fails here.
			if (outList == null) {
				throw new IllegalStateException("Trying to establish a new User session outside a Request");
			}
			 //A session cookie already set in this request is reused.
			for (Cookie ck : outList ) {
				if (ck.getName().equals(SESSION_COOKIE_NAME)) {
					currCookie = ck;
				}
			}
			if (currCookie == null) {
				currCookie = new Cookie(SESSION_COOKIE_NAME, newSessionID);
				outList.add(currCookie);
			}
			currCookie.setPath(cookiePath);
			currCookie.setMaxAge(cookieMaxAge);
			// The cookie value carries the route suffix, while the store and the request-zone
			// cache keep the bare id.
			currCookie.setValue(addRoute(newSessionID));
			sessionStore.newSession(newSessionID); // register with GCPersistence
			_sessionId.set(newSessionID); // This will set it for the current session
		} else {
			throw new IllegalStateException("Cannot set sessionId = '" + newSessionID + "'");
		}
	}

	/**
	 * With routeID "r1", "abc" becomes "abc.r1" and "abc.r0" becomes "abc.r1". With routeID null,
	 * the id is returned unchanged.
	 */
	public String addRoute(String sessionId) {
		if (routeID != null) {
			sessionId = removeRoute(sessionId);
			sessionId = sessionId + "." + routeID;
		}
		return sessionId;
	}

	protected String removeRoute(String sessionId) {
		// Everything from the last dot is cut off: "abc.r1" becomes "abc", and "a.b.c" becomes
		// "a.b".
		int idx = sessionId.lastIndexOf(".");
		if (idx  != -1) {
			String oldRoute = sessionId.substring(idx);
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeRoute", oldRoute + " removed from " + sessionId);
			}
			sessionId = sessionId.substring(0, idx);
		}
		return sessionId;
	}
    /**
     * Create a new sessionid and set it up as a cookie.
     * 
     * @return the new sessionid
     */
    public String createNewSession() {
    	String sessionId = idCreator.getSessionID();
    	setSession(sessionId);
    	if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "createNewSession", sessionId + " Created");
		}
    	return sessionId;
    } 

	public void removeExpired() {
		// The sweep run by the timer task, and by invalidate() when there is no current session.
		int removed = sessionStore.removeExpiredSessions(-1); // This should run at regular time intervals	
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "removeExpired", removed + " sessions were removed");
		}
	}

	public void stop()
	{
		// Cancels the shared timer, which ends the reaper thread; this instance cannot reschedule
		// it.
		if (reaperTask != null) {
			reaperTask.cancel();
		}
		if (sessionTimeOutTimer != null) { 
			sessionTimeOutTimer.cancel();
		}		
    }

    /**
     * Caches the current request's session id in the request zone under
     * .zero/threadData/zsessionid, so it lasts only as long as that request's data. get returns
     * null when the request zone is missing or unavailable, set throws in that case, and clear
     * does nothing.
     */
    public static class SessionId {
    	/** base URI for cookies stored under ThreadSpecific RequestZone */
    	public final static String base = ".zero/threadData";
    	final static String COOKIE_URI = base + "/" + SESSION_COOKIE_NAME;

    	ZoneHandler req = null;
    	
    	public SessionId() {
    		// The request zone handler is looked up once, when the handler is built; if it is null
    		// then, every set throws.
    		req = GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
    	}
    	
    	public String get() {
			String sessionid = null;
			if (req != null) {
				if (req.isAvailable()) {
					Object o = req.get(COOKIE_URI);
					if (o != Context.NO_VALUE) {
						sessionid = (String) o;
					}
				}
			}
			return sessionid;
		}

		public void set(String sessionid) {
			if (req != null) {
				if (req.isAvailable()) {
					req.put(COOKIE_URI, sessionid);
					return;
				}
			}
			throw new IllegalStateException("Request Zone not available. Required for UserZone");
		}

		public void clear() {
			if (req != null) {
				if (req.isAvailable()) {
					req.delete(COOKIE_URI);
				}
			}
		}
	}
}
