package zero.core.cfadapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cfadapter.exception.ZeroSSLConfigException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.core.utils.FileUtils;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.network.external.channel.framework.ChainData;
import zero.network.internal.timeutils.QuickApproxTime;
import zero.network.vendor.channel.framework.ChainEventListener;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.channel.framework.exception.InvalidRuntimeStateException;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

/**
 * 
 * ZeroServer is the Channel Framework implementation for the HTTPServer.
 * It will load the configuration for listening and will is responsible
 * for shutdown/stopping of the Channel Framework when dispatch threads 
 * or active connections are no longer present.
 * 
 *
 */
public class ZeroServer {
	
	private static final String CLASS_NAME = ZeroServer.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.core.cfadapter.messages");

	private int port = 0;
	private int sslport = 0;
	private ChannelFramework cf;
	private ChainWatcher httpWatcher;
	private ChainWatcher httpsWatcher;
	private ZeroChannelWatcher zeroChannelWatcher;
	private Object lock = new Object();
	private Exception chainStartException = null; 
	private Exception zeroSSLConfigException = null;
	
	/**
	 * Constructor which configures and starts the Zero CF HTTP/HTTPS chains
	 * @param requestHandler
	 * @param httpPort
	 * @param httpsPort
	 */
	public ZeroServer(ZeroHttpRequestHandler requestHandler, int httpPort, int httpsPort){
		port = httpPort;
		sslport = httpsPort;
		zeroChannelWatcher = new ZeroChannelWatcher();
		
		ChannelLoader loader = new ChannelLoader();
		String bindAddress = null;
		Map<String,String>sslmap = null;
		
		//check SSL config first
		try{
			// SSL settings are read before any chain is configured. A bad config turns HTTPS off
			// but leaves HTTP running.
			if(sslport > 0){
				sslmap = getSSLMap();
			}
		}catch(ZeroSSLConfigException e){
			sslmap = null;
			sslport = 0; //no SSL support due to config issue; HTTP still starts
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "constructor",
					"HTTPS_CONFIGURATION_INCOMPLETE",e);
		}
		
		// CF Loader config
		loader.setHttpRequestHandler(requestHandler);
		loader.setTCPConnectionListener(zeroChannelWatcher);
		
		if(port > 0){
			httpWatcher = new ChainWatcher();
			loader.setHttpEnabled(port);
			//validate the bind address in context if so set it up
			bindAddress = getGCValue("/config/http/ipAddress");
			if(bindAddress != null){
				loader.setHttpBindAddress(bindAddress);
			}
		}
		
		// sslmap is non-null only when getSSLMap succeeded, so HTTPS is enabled only with a
		// complete key store setup.
		if(sslport > 0 && sslmap != null){
			httpsWatcher = new ChainWatcher();
			loader.setHttpsEnabled(sslport, sslmap);
			//validate the bind address in context if so set it up
			bindAddress = getGCValue("/config/https/ipAddress");
			if(bindAddress != null){
				loader.setHttpsBindAddress(bindAddress);
			}
		}
	
		if(GlobalContext.zcontains("/config/http/keepAliveTimeout")){
			Long keepAliveTimeout = (Long)GlobalContext.zget("/config/http/keepAliveTimeout");
			// The config values are stored as Long, and the loader takes int. The narrowing cast
			// keeps only the low 32 bits.
			loader.setKeepAliveTimeout((int)(long)keepAliveTimeout);
		}
		if(GlobalContext.zcontains("/config/maxThreads")){
			Long maxThreads = (Long)GlobalContext.zget("/config/maxThreads");
			loader.setMaxThreads((int)(long)maxThreads);
		}
		if(GlobalContext.zcontains("/config/minThreads")){
			Long minThreads = (Long)GlobalContext.zget("/config/minThreads");
			loader.setMinThreads((int)(long)minThreads);
		}
		if(GlobalContext.zcontains("/config/http/readTimeout")){
			Long readTimeout = (Long)GlobalContext.zget("/config/http/readTimeout");
			loader.setReadTimeOut((int)(long)readTimeout);
		}

		// Set server name into the http response header
		loader.setServerName(getServerString());
		  
		loader.setAccessLogEnabled(requestHandler.accessLoggingEnabled());

		cf = loader.getCFConfigedForInbound();
		if(port > 0){
			// start the HTTP chain
			cfChainStartup(cf,"ZeroHTTPCFChain",httpWatcher);
		}
		// sslport was reset to 0 on an SSL config error, so a failed HTTPS config never starts
		// this chain.
		if(sslport > 0){
			//start HTTPs chain
			cfChainStartup(cf,"ZeroHTTPSCFChain",httpsWatcher);
		}
	}

	/**
	 * Catches any exception so one failed chain does not stop the other from starting. Only the
	 * last failure is kept.
	 */
	private void cfChainStartup(ChannelFramework cf,String name, ChainWatcher watcher){
		try {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME,
						"cfstartup", "calling ChannelFramework startChain");
			}
    		// The listener is added only after startChain returns, so a failed start never gets a
    		// watcher. The exception is kept for run to rethrow.
    		cf.startChain(name);
    		cf.addChainEventListener(watcher, name);  		
		} catch (Exception e) {
			chainStartException = e; 
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"cfstartup", "ERROR_STARTING_CF", e.getMessage(), e);
        } 
	}

	
	/**
	 * Completes startup: writes the PID file and logs the listening ports,
	 * or throws if the chains or the SSL configuration failed to set up.
	 */
	public void run(){
		// Startup errors are deferred from the constructor to here. The chain failure is reported
		// ahead of an SSL config failure.
		if(chainStartException == null && zeroSSLConfigException == null){
			String rootPath = (String)GlobalContext.zget("/config/root");
			File privateIDDir = null;
	     	// The instance directory is root/.zero/private/instance/<n>, where n is
	     	// instanceNumber, or 0 when it is not set.
	     	if( GlobalContext.zcontains("/config/instanceNumber")){
	     		Integer id = (Integer)GlobalContext.zget("/config/instanceNumber");
	     		privateIDDir = new File(rootPath + File.separator +".zero"+File.separator+
	     				"private"+File.separator+"instance"+File.separator + id);
	     	}else{
	     		privateIDDir = new File(rootPath + File.separator +".zero"+File.separator+
	     				"private"+File.separator+"instance"+File.separator + "0");
	     	}		
			privateIDDir.mkdirs();
			File commandsDir = new File(privateIDDir,"commands");
			commandsDir.mkdir();
	     	
		    // Generate a PID if supported by platform & store it into context
		    String pid = getPid();
		    String pidFilePath = privateIDDir.getAbsolutePath()+File.separator+"zero.pid";
		    // Write out PID info
		    writePid(pidFilePath, pid);
		    // getPid never returns null, so "unknown" can also be stored as the id.
		    if(pid != null)
		    	GlobalContext.zput("/config/id",pid);
	
		    if(port > 0)
		    	LogHelper.log(logger, Level.INFO, CLASS_NAME, "run", "HTTP_RUNNING",new Object[]{rootPath,String.valueOf(port)});
		    if(sslport > 0)
		    	LogHelper.log(logger, Level.INFO, CLASS_NAME, "run", "HTTPS_RUNNING",new Object[]{rootPath,String.valueOf(sslport)});
		}else{
			if(chainStartException != null){
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"run", "ERROR_STARTING_SERVER", chainStartException);
				throw new RuntimeException(chainStartException);
			}else{
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"run", "ERROR_STARTING_SERVER", zeroSSLConfigException);
				throw new RuntimeException(zeroSSLConfigException);
			}
		}
	}
	
	 /**
     * Obtains current process id. If the native process lookup fails,
     * the name of Java's runtime MXBean is used to find it.
     * 
     * @return current pid, or "unknown" if unable to retrieve it.
     */
    private static String getPid() {
    		String result = "unknown";
		try {
			zero.management.nativ.process.Process thisProcess = ProcessFactory.createSelf();
			result = thisProcess.id();
		} catch (ProcessOpException ex) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME,
					"getPid", "UNABLE_TO_OBTAIN_PID_DIRECTLY", ex, ex);
			RuntimeMXBean rmxBean = ManagementFactory.getRuntimeMXBean();
			String id = rmxBean.getName();
			// The runtime MXBean name usually has the form pid@host. For example, "4242@box" gives
			// "4242". A name with no '@', or one that starts with it, leaves "unknown".
			int at = id == null ? 0 : id.indexOf('@');
			if (at > 0) {
				result = id.substring(0, at);
			}
		}
		
		return result;
    }
    
    /**
     * Writes a PID file, which is deleted when the JVM exits.
     *
     * @param pidFilePath
     * @param pid
     */
    private static void writePid(String pidFilePath, String pid) {
        FileOutputStream fos = null;

        try {
            File pidFile = new File(pidFilePath);
            File pidFileDir = pidFile.getParentFile();
            if (!pidFileDir.exists())
                pidFileDir.mkdirs();

            // An existing file at this path is overwritten.
            fos = new FileOutputStream(pidFile);
            fos.write(pid.getBytes());

            // The file is removed when the JVM exits normally.
            pidFile.deleteOnExit();
            if(logger.isLoggable(Level.INFO))
            LogHelper.log(logger, Level.INFO, CLASS_NAME,
    					"writePid", "PID_FILE_WRITTEN",new String[]{pidFile.getAbsolutePath(),pid});
        } catch (IOException e) {
        	LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"writePid", "PID_FILE_ERROR", e.getMessage(), e);
        	// An exit code of -1 is recorded before the failure is rethrown, so it can be read
        	// later during shutdown.
        	GlobalContext.zput("/config/exitCode",-1);
        	throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                	LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
        					"writePid", "PID_FILE_ERROR", e.getMessage(), e);
                }
            }
        }
    }
    
    /**
     * Starts the server on the inbound chain and returns with the
     * server waiting for connections. Basically shortcut for invoking run().
     */
    public void start(){
    	run();
    }
	
	/**
	 * This method will attempt to stop the running Channel Framework
	 * with a timeout of the millisecond long timeout period.
	 * If the timeout elapses, the server will shut down regardless
	 * of dispatch threads and annotates it in the log.
	 * 
	 * @param timeout
	 */
	public void stop(int timeout)  {

		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
					"stop", "Stop called with timeout:" + timeout + "ms -- starting stop");
		}
		
	  	String rootPath = (String)GlobalContext.zget("/config/root");
		
		// A negative timeout is clamped to 0, which means no grace period for draining.
		if(timeout < 0){
			timeout = 0;
			if(logger.isLoggable(Level.FINE)){
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"stop", "timeout called with <0, set to 0");
			}
		}
		
		// If startup failed, the chains may never have started, so stopping them is skipped and
		// only the framework is destroyed.
		if(chainStartException == null && zeroSSLConfigException == null){
			// stop CF
			boolean httpEnabled = port > 0;
			boolean httpsEnabled = sslport > 0;
			
			if(httpEnabled){
				// stop HTTP chain to stop accepting new requests
				stopChain("ZeroHTTPCFChain",timeout);
				LogHelper.log(logger, Level.INFO, CLASS_NAME,
						"stop", "PORT_NO_LONGER_LISTENING",new Object[]{rootPath,String.valueOf(port)});
			}
			if(httpsEnabled){
				// stop HTTPS chain to stop accepting new requests
				stopChain("ZeroHTTPSCFChain",timeout);
				LogHelper.log(logger, Level.INFO, CLASS_NAME,
						"stop", "PORT_NO_LONGER_LISTENING",new Object[]{rootPath,String.valueOf(sslport)});
			}

			// The chains were stopped with the grace timeout above, so no new connections arrive
			// while this waits for existing ones to finish.
			boolean canEndEarly = zeroChannelWatcher.waitForActiveConnectionsToDrain(timeout);

			// Once the connections have drained, a zero-delay stop makes each chain stop now
			// instead of waiting out the earlier delayed stop.
			if(canEndEarly){
				if(httpEnabled){
					// Hard stop to be safe
					stopChain("ZeroHTTPCFChain", 0);
				}
				if(httpsEnabled){
					// Hard stop to be safe
					stopChain("ZeroHTTPSCFChain",0);
				}
			} else {
				// After a timeout, no hard stop is issued, so the chains finish stopping under the
				// delay given above.
				handleErrantRequests();
			}
			
			if(logger.isLoggable(Level.FINE)){
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"stop", "Waiting for chains to stop and be destroyed");
			}
			
			// Each chain must report stopped before it is destroyed, and destroyed before the
			// shared framework is torn down below.
			if(httpEnabled){
				waitForChainToStop(httpWatcher);			
				// Destroy chain to be safe
				destroyChain("ZeroHTTPCFChain",httpWatcher);
				waitForChainToDestroy(httpWatcher);
			}
			
			if(httpsEnabled){
				waitForChainToStop(httpsWatcher);		
				// Destroy chain to be safe
				destroyChain("ZeroHTTPSCFChain",httpsWatcher);
				waitForChainToDestroy(httpsWatcher);
			}
		}

		//stop the static CF listener 
		ChannelLoader.destroyChannelFramework();
		
		//Log CF down message
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
					"stop", "Channel Framework shutdown complete");
		}
		
		// signal main thread to stop
        synchronized(lock){
        	lock.notify();
        }
	}
	
	/**
	 * This method will return the count of active non-idle connections currently.
	 * It will return 0 when there are no active connections.
	 * @return int count of active connections.
	 */
	public int getCurrentActiveConnections(){
		int result = 0;
		ZeroChannelWatcher watcher = zeroChannelWatcher;
		if(watcher != null){
			result = watcher.getCurrentActiveConnections();
		}
		return result;
	}
	
	/**
	 * stopChain will stop the chainName chain with a delay of the sent delay value.
	 * 
	 * stopChain will do its best to stop the chain regardless of other error. No
	 * errors will be thrown but will be logged at an appropriate level.
	 * 
	 * @param chainName
	 * @param timeout
	 */
	private void stopChain(String chainName,int timeout){

		try {
			cf.stopChain(chainName, timeout);
		} catch (InvalidRuntimeStateException e) {
			if(logger.isLoggable(Level.FINEST)){
				LogHelper.log(logger, Level.FINEST, CLASS_NAME,
						"stopChain", "Stop called when already stopped",e);
			}
		} catch (ChannelException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"stopChain", "ERROR_STOPPING_SERVER",e);
		} catch (ChainException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"stopChain", "ERROR_STOPPING_SERVER",e);
		}
	}
	
	private void destroyChain(String chainName, ChainWatcher chainWatcher){
		try {
			cf.destroyChain(chainName);
		} catch (ChannelException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"distroyChain", "ERROR_STOPPING_SERVER",e);
		} catch (ChainException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"distroyChain", "ERROR_STOPPING_SERVER",e);
		}
	}
	
	private void waitForChainToStop(ChainWatcher watcher){
		try{
			if(watcher != null){
				// The flag is read outside the monitor. The 1 second bound on each wait makes the
				// loop recheck it, even if the notify came before the wait began.
				while(!watcher.isStopped()){
					synchronized(watcher){
						watcher.wait(1000);
					}
				}//while
			}//if
		}catch(InterruptedException e){
			// An interrupt ends the wait with only a log entry, and stop goes on to the next step.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"waitForChainToStop", "ERROR_STOPPING_SERVER",e);
		}
	}
	
	private void waitForChainToDestroy(ChainWatcher watcher){
		try{
			if(watcher != null){
				while(!watcher.isDestroyed()){
					synchronized(watcher){
						watcher.wait(1000);
					}
				}//while
			}//if
		}catch(InterruptedException e){
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"waitForChainToDestroy", "ERROR_STOPPING_SERVER",e);
		}
	}
	
	/**
	 * handleErrantRequests will log and possibly attempt to dump the thread
	 * state when time outs occur.
	 */
	private void handleErrantRequests(){
		// When the setting is absent, the default is FALSE. A value that is not a Boolean fails at
		// this line.
		boolean dumpThreads = GlobalContext.zget(
				"/config/createDumpOnErrantRequest",Boolean.FALSE);
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
				"handleErrantRequests", "ERRANT_REQUESTS_CANCELLED");
		if(dumpThreads){
			//use reflection to invoke a Java Dump if possible
			try {
				// The dump class is looked up by reflection, so this compiles and runs on JVMs
				// without it. There the lookup throws and no dump is made.
				Class<?> dumpClass = Class.forName("com.ibm.jvm.Dump");
				if(dumpClass != null){
					Method dumpMethod = dumpClass.getMethod("JavaDump");
					if(dumpMethod != null){
						LogHelper.log(logger, Level.INFO, CLASS_NAME,
								"handleErrantRequests", "JAVA_DUMP_CREATED_FOR_ERRANT_REQUESTS");
						dumpMethod.invoke(null);
					}//if dumpMethodNotNull
				} //if dumpClassNotNull
			} catch (Exception ex) { 
				//failures to look up or invoke the dump are silently ignored
			}//try dump
		}//if dump set in context	
	}//handleErrantRequests
	
	/**
	 * This class is used as a ChainEventListener for the stop chain method
	 * to indicate the chain has indeed stopped.
	 *
	 */
	private static class ChainWatcher implements ChainEventListener {
		
		private boolean chainStopped = false;
		private boolean chainDestroyed = false;
		
		public boolean isStopped(){
			return chainStopped;
		}
		
		public boolean isDestroyed(){
			return chainDestroyed;
		}

		public void chainDestroyed(ChainData chainData) {
			// Setting the flag and notifying under the same monitor lets a thread in
			// waitForChainToDestroy wake up and see the change.
			synchronized(this){
				chainDestroyed = true;
				this.notify();
			}
		}

		public void chainInitialized(ChainData chainData) {
			//no-op
		}

		public void chainStarted(ChainData chainData) {
			//no-op
		}

		public void chainStopped(ChainData chainData) {
			// Same pattern as chainDestroyed, for waitForChainToStop.
			synchronized(this){
				chainStopped = true;
				this.notify();
			}
		}

		public void chainUpdated(ChainData chainData) {
			//no-op
		}
	}
	
	/**
	 * ZeroChannelWatcher will watch a zero channel for active connection
	 * counts. This is important so the ZeroServer can stop appropriately
	 * and give threads a chance to end before shutting down.
	 *
	 */
	private static class ZeroChannelWatcher implements TCPConnectionListener{
		
		private int activeConnections = 0;
		
		public void increaseActiveConnections(){
			synchronized(this){
				activeConnections++;
				if(logger.isLoggable(Level.FINEST)){
					LogHelper.log(logger, Level.FINEST, CLASS_NAME,
							"increaseActiveConnections", "Increased active connections to: " + activeConnections);
				}
			}
		}
		
		public void decreaseActiveConnections(){
			synchronized(this){
				activeConnections--;
					
				if(logger.isLoggable(Level.FINEST)){
					LogHelper.log(logger, Level.FINEST, CLASS_NAME,
							"decreaseActiveConnections", "Decreased active connections to: " + activeConnections);
				}
				
				// Only the transition to zero wakes waiters, because the drain wait only cares
				// about reaching zero.
				if(activeConnections == 0){
					if(logger.isLoggable(Level.FINER)){
					LogHelper.log(logger, Level.FINER, CLASS_NAME,
							"decreaseActiveConnections", "Notifying waiting threads active connections = 0");
					}
					this.notifyAll();
				} else if(activeConnections < 0) {
					// more decrements than increments
					throw new RuntimeException("active connections decreased below 0");
				}
			}
		}
		
		/**
		 * Will wait for active connections to actually drain (= 0) up to
		 * a specific time out period. If the connections drain, this method will
		 * return true. Returning false indicates the timeout was encountered and
		 * active connections have NOT been drained to their full extent.
		 * 
		 * @param timeout
		 * @return boolean indicator active connections have drained yes/no
		 */
		public boolean waitForActiveConnectionsToDrain(int timeout){
			synchronized(this){

				long startTime = QuickApproxTime.getRef().getApproxTime();
				
				// Example: start 10000 ms and timeout 5000 gives endTime 15000. The clock is
				// approximate, so the real wait can differ slightly from the timeout.
				long endTime = startTime + timeout;
				
				if(logger.isLoggable(Level.FINE)){
					LogHelper.log(logger, Level.FINE, CLASS_NAME,
							"waitForActiveConnectionsToDrain", "waiting for connections to drain, startTime=" + startTime +" EndTime="+endTime);
				}
				
				while(true){
					try{
						// Time left is recomputed on every pass, so early wakeups and interrupts
						// only shorten later waits and never push back the deadline set at entry.
						final long timeLeft = endTime - QuickApproxTime.getRef().getApproxTime();
						// The zero count is checked before the deadline, so drained connections
						// report true even when the deadline has already passed. With a timeout of
						// 0 the result is true only if nothing is active at entry.
						if(activeConnections == 0){
							if(logger.isLoggable(Level.FINE)){
								LogHelper.log(logger, Level.FINE, CLASS_NAME,
									"waitForActiveConnectionsToDrain", "active connections = 0, returning true.  timeLeft="+timeLeft);
							}
							return true;
						}
						if(timeLeft <= 0){
							if(logger.isLoggable(Level.FINE)){
								LogHelper.log(logger, Level.FINE, CLASS_NAME,
										"waitForActiveConnectionsToDrain", "connection drain timeout reached, returning false.  timeLeft"+timeLeft);
							}
							return false;
						}
						if(logger.isLoggable(Level.FINE)){
							LogHelper.log(logger, Level.FINE, CLASS_NAME,
									"waitForActiveConnectionsToDrain", "about to wait for connections to drain:" + timeLeft);
						}
						// Waiting releases this monitor, so decreaseActiveConnections can run, and
						// its notifyAll at zero ends this wait early. timeLeft is always positive
						// here, so this never becomes an unbounded wait(0).
						this.wait(timeLeft);
					}catch(InterruptedException ex){
						LogHelper.log(logger, Level.WARNING, CLASS_NAME,
								"waitForActiveConnectionsToDrain", "ACTIVE_CONNECTIONS_WAIT_ERROR",ex.getMessage(),ex);
					}
				}	
			}
		}
		
		public int getCurrentActiveConnections(){
			// Read without the monitor, so the value is a snapshot that may already be stale.
			return activeConnections;
		}
	}
	
	/**
	 * This method will obtain and structure the ZeroSSL map 
	 * use when setting up HTTPS.
	 * 
	 * @return Map<String,String> ssl configuration map with keys formatted
	 * as expected by channel framework.
	 * @throws ZeroSSLConfigException if the required properties are not found
	 * 		   in context.
	 */
	private Map<String,String> getSSLMap() throws ZeroSSLConfigException{
		
		Map<String,String>sslmap = new HashMap<String,String>();
		String tstore = null, tspassword = null, tstype = null;
		String kstore = null, kspassword = null, kstype = null;
		String clientAuthentication = Boolean.FALSE.toString();
		
		//get keystore and required values or throw exception
		if(GlobalContext.zcontains("/config/https/sslconfig#keyStore")){
			//if the keystore is not a full path, we will prepend the application root directory
			kstore = FileUtils.getStorePath((String)GlobalContext.zget("/config/https/sslconfig#keyStore"));
			
			if(GlobalContext.zcontains("/config/https/sslconfig#keyStorePassword")){
				kspassword = (String)GlobalContext.zget("/config/https/sslconfig#keyStorePassword");
				// The stored password is decoded here, and the map receives the decoded value.
				kspassword = XOREncoder.decode(kspassword);
			}else{
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"getSSLMap", "KEY_STORE_PASSWORD_MISSING");
				// We have a key store location but no password
				// Cannot setup HTTPS
				throw new ZeroSSLConfigException("KEY_STORE_PASSWORD_MISSING");
			}
			
			if(GlobalContext.zcontains("/config/https/sslconfig#keyStoreType")){
				kstype = (String)GlobalContext.zget("/config/https/sslconfig#keyStoreType");
			}else{
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"getSSLMap", "KEY_STORE_TYPE_MISSING");
				// We have a key store location and password but no store type
				// Cannot setup HTTPS
				throw new ZeroSSLConfigException("KEY_STORE_TYPE_MISSING");
			}
			
			// Optional vs required. If not present, copy the values from keyStore
			if(GlobalContext.zcontains("/config/https/sslconfig#trustStore")){
				tstore = FileUtils.getStorePath((String)GlobalContext.zget("/config/https/sslconfig#trustStore"));
			}else{
				tstore = kstore;
				LogHelper.log(logger, Level.WARNING, CLASS_NAME,
						"getSSLMap", "TRUST_STORE_LOCATION_MISSING");
			}
			
			if(GlobalContext.zcontains("/config/https/sslconfig#trustStorePassword")){
				tspassword = (String)GlobalContext.zget("/config/https/sslconfig#trustStorePassword");
				tspassword = XOREncoder.decode(tspassword);
			}else{
				tspassword = kspassword;
				LogHelper.log(logger, Level.WARNING, CLASS_NAME,
						"getSSLMap", "TRUST_STORE_PASSWORD_MISSING");
			}
			
			if(GlobalContext.zcontains("/config/https/sslconfig#trustStoreType")){
				tstype = (String)GlobalContext.zget("/config/https/sslconfig#trustStoreType");
			}else{
				tstype = kstype;
				LogHelper.log(logger, Level.WARNING, CLASS_NAME,
						"getSSLMap", "TRUST_STORE_TYPE_MISSING");
			}
			
			if(GlobalContext.zcontains("/config/https/sslconfig#clientAuthentication")){
  			    // This value must be a Boolean. A missing entry leaves the default "false".
  			    Boolean clientAuth = (Boolean)GlobalContext.zget("/config/https/sslconfig#clientAuthentication");
   				clientAuthentication = clientAuth.toString();
  			}
		}else{
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"getSSLMap", "KEY_STORE_LOCATION_MISSING");
			// We have no key store; cannot setup HTTPS
			throw new ZeroSSLConfigException("KEY_STORE_LOCATION_MISSING");
		}
		//these keys are the ones the channel framework expects
		sslmap.put("com.ibm.ssl.trustStore", tstore);
		sslmap.put("com.ibm.ssl.keyStore", kstore);
		sslmap.put("com.ibm.ssl.trustStorePassword", tspassword);
		sslmap.put("com.ibm.ssl.trustStoreType", tstype);
		sslmap.put("com.ibm.ssl.keyStorePassword", kspassword);
		sslmap.put("com.ibm.ssl.keyStoreType", kstype);
		sslmap.put("com.ibm.ssl.clientAuthentication",clientAuthentication);
  	    sslmap.put("com.ibm.ssl.securityLevel", "HIGH");
		return sslmap;
	}//getSSLMap
	
	/**
	 * getGCValue returns the context value for the sent path or null if it
	 * does not exist.
	 * @param path
	 * @return String or null
	 */
	private String getGCValue(String path){
		if(GlobalContext.zcontains(path)){
			return (String)GlobalContext.zget(path);
		}
		return null;
	}

    private String getServerString() {
        String revision = null;
        String coreRoot = (String) GlobalContext.zget("/config/dependencies/zero.core"); 
        if (coreRoot != null) {
            String name = new File(coreRoot).getName();
            String key = "zero.core-";
            // Takes the text after "zero.core-" in the directory name. For example,
            // "zero.core-1.2.3" gives "1.2.3". With no match, no revision is added to the header.
            int index = name.indexOf(key);
            if (index >= 0) {
                revision = name.substring(index + key.length());        
            }
        }

        String serverString = "IBM WebSphere sMash/";
        if (revision != null) {
            serverString += revision; 
        }

        return serverString;
    }
	
}
