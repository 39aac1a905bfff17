/*
 * Controls one application, identified by its home directory, from the management side. It starts
 * the app by running its external "start" command. It stops, restarts and reads stats either
 * directly, when the current JVM is that app, or through ops manager HTTP calls to the app's local
 * base URL. Whether the app is running is decided from pid files under the app home: one zso.pid
 * in the zso directory and any number of zero.pid files in the instance directory. Each pid is
 * checked with the native process library when it is available, otherwise with an OS-specific
 * fallback, and pid files found to be empty or naming a dead process are deleted as a side effect.
 */
package zero.management.appconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.process.ExternalZeroProcess;
import zero.cli.tasks.process.LoggingProcessWrapper;
import zero.core.DaemonManager;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.management.OpsManagerHandler;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.monitor.Monitor;

public class ManagedApplication extends Application {

    private static final String CLASS_NAME = ManagedApplication.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    /**
     * Key under which getStats stores the in-process monitor data; the remote path returns
     * whatever map the other app sends instead.
     */
    public static final String MONITORED_STATS_INFO_KEY = "monitoredStats";
    /**
     * Relative to the app home. zero.pid files sit here either directly or one level down in
     * subdirectories, as scanned by getZeroPIDFiles.
     */
    private static final String JVM_PID_FILE_LOCATION_PATH = File.separator +
            ".zero" + File.separator + "private" + File.separator + "instance";
    /**
     * Relative to the app home; holds the single zso.pid that isAppStarted and kill() check before
     * any zero.pid file.
     */
    private static final String ZSO_PID_FILE_LOCATION_PATH = File.separator +
            ".zero" + File.separator + "private" + File.separator + "zso";
    
    private static final String ZERO_PID_FILE = "zero.pid";
    private static final String ZSO_PID_FILE = "zso.pid";

	public ManagedApplication(final File appHome) {
		super(appHome);
	}

	@Override
	public void start() {
		if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
				"start", "Start requested for application [" + getName() + "]");
		}

        // Start is skipped when the status is already STARTED. Failures from the external command
        // are logged as SEVERE and not rethrown, so a caller cannot tell from start() whether it
        // worked.
        if(getStatus() != Status.STARTED) {
            Exception failureReason = null;
            try
            {
            	ExternalZeroProcess zerocmd = new ExternalZeroProcess(getAppHome());
    			executeStartCommand(zerocmd);
            }
            catch(ExternalProcessException ex)
            {
            	failureReason = ex;
            }
            catch(CliException ex)
            {
            	failureReason = ex;
            }
            catch(IOException ex)
            {
            	failureReason = ex;
            }

            if(failureReason != null)
            {
                LogHelper.log(
                    logger, Level.SEVERE, CLASS_NAME,
                    "start", "START_APP_FAILED", failureReason, failureReason);
            }
        }
	}
	

	/**
	 * Runs the app's "start" command with the app home as working directory and blocks in
	 * execute(). The exit code and output are only logged at FINE, and only
	 * ExternalProcessException ends the call with a failure.
	 */
	private void executeStartCommand(ExternalZeroProcess zerocmd) throws ExternalProcessException
	{
		zerocmd.setCommandArgs(new String[]{"start"});
		zerocmd.setWorkingDir(getAppHome());
		
		if(logger.isLoggable(Level.FINE)) {

			LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", 
						   "Staring application via " + zerocmd.getClass().toString() + ", commandArgs = " + "start");
		}
		zerocmd.execute();

		if (logger.isLoggable(Level.FINE)) {

			LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Exit Code of start = " + zerocmd.getExitcode());
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Output start = " + zerocmd.getOutput());
		}
		
	}

	@Override
	public boolean stop() {
		if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "stop", 
						  "Stop requested for application [" + getName() + "]");
		}

		// When this JVM is the application itself, the daemon is asked to stop directly and true
		// is returned without waiting or checking the status.
		if(inAppProcess()) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "stop", "Stopping directly via Main.requstStop()");
			}
			DaemonManager.requestStop();
			return true;
		}
		else if(getStatus() != Status.STOPPED)
		{
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "stop", "Stopping via URL");
			}
			// Remote stop passes the canonical app home so the ops manager can tell which app is
			// meant. Any exception, including an IOException from getCanonicalPath, gives false;
			// an app already STOPPED falls through to true with no call made.
			URL baseUrl = getLocalBaseURL();
			try {
				OpsManagerHandler.stopApplication(baseUrl, getAppHome().getCanonicalPath());
			}
			catch(Exception ex)
			{
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
									"stop", "FORCE_STOP_OTHER_APP_FAILED", new Object[] {baseUrl,ex}, ex);
				return false;
			}
		}
		return true;  //says success
	}
	
	public void recycle() {
		if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                    "recycle", "Restart requested for application [" + getName() + "]");
		}

		if(inAppProcess()) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                    "recycle", "Restarting directly via Main.requstStop()");
			}
			GlobalContext.zput("/tmp/zso/recycle/reason", 3);
			DaemonManager.requestRecycle();
		}
		else if(getStatus() == Status.STARTED) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                    "recycle", "Restarting via URL");
			}
			// The remote restart is attempted only when the status is STARTED; in any other status
			// recycle does nothing. Failures are only logged, since the method returns nothing.
			URL baseUrl = getLocalBaseURL();
			try {
				OpsManagerHandler.restartApplication(baseUrl, getAppHome().getCanonicalPath());
			}
			catch(Exception ex)
			{
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
									"recycle", "FORCE_RESTART_OTHER_APP_FAILED", new Object[] {baseUrl,ex}, ex);
			}
		}
	}

	public Map<String, Object> getStats() {
		if(logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, 
						  "getStats", "Stats requested for application [" + getName() + "]");
		}

		// Returns null rather than an empty map when the app is not STARTED, so callers must
		// handle null separately from an empty result.
		if(getStatus() != Status.STARTED)
		{
			return null;
		}

		Map<String, Object> stats = new HashMap<String, Object>();

		if(inAppProcess()) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, 
                           CLASS_NAME, "getStats", "Retrieving stats directly via getMonitorData()");
			}
			stats.put(MONITORED_STATS_INFO_KEY, Monitor.getMonitorData());
		}
		else if(getStatus() == Status.STARTED) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, 
                       CLASS_NAME, "getStats", "Retrieving Status via URL");
			}
			// The status is already known to be STARTED here, so this branch runs whenever the app
			// is not in-process. If the remote call throws, the empty map created above is
			// returned.
			URL baseUrl = getLocalBaseURL();
			try {
				// The remote map replaces the local one entirely, so no MONITORED_STATS_INFO_KEY
				// entry is added on this path.
				stats = OpsManagerHandler.getApplicationStats(baseUrl, getAppHome().getCanonicalPath());
			}
			catch(Exception ex)
			{
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
									"getStats", "GET_STATUS_OTHER_APP_FAILED", new Object[] {baseUrl,ex}, ex);
			}
		}
		return stats;
	}

	@Override
	protected URL getStatusUrl()
	{
		URL result = null;
		// The ops manager's self-application URI is resolved against the local base URL. The
		// result is null when there is no base URL, and the bare base URL when the resolution
		// throws MalformedURLException.
		URL baseUrl = getLocalBaseURL();
		if(baseUrl != null)
		{
			try {
				result = new URL(baseUrl, OpsManagerHandler.RELATIVE_SELF_APPLICATION_URI);
			} catch (MalformedURLException ex) {
				result = baseUrl;
			}
		}
		return result;
	}

	@Override
	public boolean inAppProcess()
	{
		// The check is true only when isThisApp holds, a global context exists, and /config/id
		// matches the trimmed first line of some zero.pid file. For example, a config id of "4312"
		// matches a file containing "4312\n".
		boolean inAppProcess = false;
		if(isThisApp()) {
			if(GlobalContext.getContext() != null) {
				final Object configId = GlobalContext.zget("/config/id");

				if (configId != null && !configId.equals(Context.NO_VALUE)) {
					final String thisPID = (String) configId;  //gets the pid when this app was started

					List<String> zeroPIDs = getZeroPIDFiles();		
					for ( String zeroPidPath:  zeroPIDs)
					{
						String pid = getPidFromFile(zeroPidPath);
						if ( ( pid != null) && ( pid.equals(thisPID) ))
						{
							inAppProcess = true;
							break;	
						}
					}
				}
			}
		}
		return inAppProcess;
	}

    @Override
    public boolean isAppStarted()
    {
        // zso.pid is checked first, then each zero.pid file, and the method returns true at the
        // first pid whose process is alive. Every pid file found empty, unreadable or naming a
        // dead process is deleted along the way, so calling this also clears stale state.
        boolean result = false;
        File currentPidFile = new File(this.getZSOPIDFilesDirectory(), ZSO_PID_FILE);
        String pid = getPidFromFile(currentPidFile.toString());
        if(pid == null)
        {
        	deleteAPidFile(currentPidFile);
        }
        else
        {
        	result = isProcessStarted(pid);
        	if(!result)
        	{
            	deleteAPidFile(currentPidFile);
        	}
        }
        
        if(!result)
        {
            List<String> zeroPIDs = getZeroPIDFiles();		
            for(String zeroPidPath : zeroPIDs)
            {
                pid = getPidFromFile(zeroPidPath);
                if(pid == null)
                {
                	deleteAPidFile(new File(zeroPidPath));
                	continue;
                }
                result = isProcessStarted(pid);
                if(result)
                {
                	break;
                }
                else
                {
                    deleteAPidFile(new File(zeroPidPath));
                }
            }
        }
        
        return result;
    }

    protected List<String> getZeroPIDFiles()
    {
        // Only one directory level is searched. A missing instance directory gives an empty list.
        List<String> zeroPIDFiles = new ArrayList<String>();
        File appLogsDirFile = this.getJVMPIDFilesDirectory();
        if(appLogsDirFile.exists())
        {
            for (File f:appLogsDirFile.listFiles())
            {
                if (f.isDirectory())
                {
                    File zeroPID = new File (f, ZERO_PID_FILE);
                    if (zeroPID.exists())
                    {
                        zeroPIDFiles.add(zeroPID.getAbsolutePath());
                    }
                }
                else
                {
                    // The match is on the path suffix, so a plain file named, for example,
                    // "old-zero.pid" is also collected.
                    if (f.getAbsolutePath().endsWith(ZERO_PID_FILE))
                    {
                        zeroPIDFiles.add(f.getAbsolutePath());
                    }
                }
            }
        }
        return zeroPIDFiles;
    }

    protected File getJVMPIDFilesDirectory()
    {
        return new File(this.getAppHome(), JVM_PID_FILE_LOCATION_PATH);
    }
    
    protected File getZSOPIDFilesDirectory()
    {
        return new File(this.getAppHome(), ZSO_PID_FILE_LOCATION_PATH);
    }

	/**
	 * Attempts to kill an external application.  If immediate is false, then
	 * stop is called, and the max stop time is used as a timeout value to wait
	 * for the application to shutdown cleanly.  If it does, true is returned.  If it
	 * does not, then kill() is called and the result of that call is returned.
	 * If immediate is true, then immediately kill without even trying to call stop
	 * @param immediate If false, calls stop and waits for a timeout.  If true, kills the process immediately
	 * @return true if normal or forced kill was successful, false otherwise
	 */
	@Override
	public boolean kill(boolean immediate)
	{
		if(immediate) {
			return kill();
		}

		boolean success = false;
		try {
			// The value is converted from seconds to milliseconds with 10% added: a max stop time
			// of 30 gives 30000 + 3000 = 33000 ms.
			final int maxStopTime = getMaxStopTime();
			//give a little padding to let things finish
			final int stopTime = (maxStopTime * 1000) + (maxStopTime * 100);

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", 
					"Attempting timed stop for " + stopTime + "ms");
			}

			// The boolean returned by stop() is ignored. Success depends only on the status
			// reaching STOPPED within the timeout, and any exception on this path falls through to
			// the forced kill below.
			stop();
			success = waitForStatusToEqual(Status.STOPPED, stopTime);
		} catch (Exception ex) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", 
					"Caught Exception attempting stop:  Probably invalid config" + ex, ex);
			}
		}

		if (!success) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", 
					"clean stop() with timeout failed.  Attempting kill.");
			}
			// This call is outside the try block, so the IllegalStateException that kill() throws
			// for the app's own process reaches the caller of kill(boolean).
			success = kill();
		}

		return success;
	}

	/**
	 * Forcibly terminates the external application.  If successful, true
	 * is returned.  If unsuccessful, false is returned.
	 * @return true if kill was successfully performed, false otherwise
	 */
	@Override
	public boolean kill()
	{
		if(inAppProcess())
		{
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", 
						"kill() was called when isThisApp()==true -- not allowed");
			}
			throw new IllegalStateException("kill() not allowed on self");
		}

		// The result starts as true, so a missing or empty pid file, or one naming a dead process,
		// counts as success. Only a failed killProcess makes the result false.
		boolean result = true;

        File currentPidFile = new File(this.getZSOPIDFilesDirectory(), ZSO_PID_FILE);
        String pid = getPidFromFile(currentPidFile.toString());
        if(pid == null)
        {
        	deleteAPidFile(currentPidFile);
        }
        else if(pid != null && isProcessStarted(pid) )
        {
            result = killProcess(pid);
            if (logger.isLoggable(Level.FINER))
            {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "kill", 
                  "kill of zso pid(" +pid + ") was success=" + result);
            }
            // The zso pid file is removed only after a successful kill, so after a failure it is
            // still there for later isAppStarted or kill calls.
            if(result) {
            	deleteAPidFile(currentPidFile);
            }
        }

        List<String> zeroPIDFIleList = getZeroPIDFiles();
        for(String zPIDFileString : zeroPIDFIleList)
        {
            currentPidFile = new File(zPIDFileString);
            pid = getPidFromFile(zPIDFileString);
            if(pid == null)
            {
            	deleteAPidFile(currentPidFile);
            	continue;
            }
            if(pid != null && isProcessStarted(pid) )
            {
                boolean tempResult = killProcess(pid);
                if (logger.isLoggable(Level.FINER))
                {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "kill", 
                      "kill of java pid(" +pid + ") was success=" + tempResult);
                }
                if(tempResult) {
                	deleteAPidFile(currentPidFile);
                }
                // One failed kill makes the overall result false, but the loop still tries to kill
                // the remaining pids.
                result = (result && tempResult);
            }
        }

		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", 
				"Result of kill of application processes = " + result);
		}

		return result;
	}

    private void deleteAPidFile(File aPidFile)
    {
    	// Only regular files are deleted, so a missing path is ignored. A failed delete is logged
    	// at FINER and not reported to the caller.
    	if(aPidFile.isFile())
    	{
    		boolean deleted = aPidFile.delete();
    		if(!deleted)
    		{
    			if (logger.isLoggable(Level.FINER))
    			{
    				LogHelper.log(logger, Level.FINER, CLASS_NAME, "kill", 
    						"delete of pid file (" + aPidFile + ") was unsuccessful");
    			}
    		}
    	}
    }

    public void deleteAllExistingPidFiles()
    {
        // Removes zso.pid and every zero.pid file without checking whether their processes are
        // still running.
        File currentPidFile = new File(this.getZSOPIDFilesDirectory(), ZSO_PID_FILE);
    	deleteAPidFile(currentPidFile);
        List<String> zeroPIDFIleList = getZeroPIDFiles();
        for(String zPIDFileString : zeroPIDFIleList)
        {
            currentPidFile = new File(zPIDFileString);
        	deleteAPidFile(currentPidFile);
        }
    }

    private String getPidFromFile(String filePath)
    {
        
        // Only the first line is read, and it is trimmed. The result is null for a missing file,
        // an empty file or a read error (which is logged as SEVERE); a blank first line gives an
        // empty string, not null.
        String result = null;
        File pidFile = new File(filePath);
        if(pidFile.isFile())
        {
            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(pidFile));
                String pidString = br.readLine();
                br.close();
                if(pidString != null)
                {
                    result = pidString.trim();
                }
            }
            catch(Exception ex)
            {
                if(br != null)
                {
                    try {
                        br.close();
                    }
                    catch(IOException ioex){}
                }
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                                    "isAppRunning", "IO_ERROR_CHECKING_FOR_PROCESS", 
                                    new Object[] {pidFile, ex}, ex);
            }
        }
    
        return result;
    }

    private boolean isProcessStarted(String pid)
    {
        // The result starts as false, so a ProcessOpException, or any other exception (which is
        // logged as SEVERE), makes the process count as not running.
        boolean running = false;
        try
        {

            // First attempt to see if, in fact, the native library is available.  If it is, we
            // will use the bind-to-pid-and-query-process-state method instead of the fallback method
            if (ProcessFactory.isLibraryAvailable())
            {
                try {
                    zero.management.nativ.process.Process process = 
                        ProcessFactory.bindTo(pid);
                    running = process.isAlive();
                }
                catch(ProcessHasExitedException alreadyExitedEx)
                {
                    running = false;
                }
                catch(ProcessOpException otherEx)
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "isProcessStarted", 
                          "ProcessOpException occurred -- assume process does not exist: " + otherEx, otherEx);
                    }	
    
                }
            }
            else
            {
                if (logger.isLoggable(Level.FINE))
                {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "isProcessStarted", 
                      "Native library is not available, alternative method will be used");
                }
                running = isProcessRunningFallbackMethod(pid);
            }
        }
        catch(Exception ex)
        {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                        "isAppRunning", "IO_ERROR_CHECKING_FOR_PROCESS", 
                        new Object[] {pid, ex}, ex);
        }

        return running;

    }       

   private  boolean killProcess(String pid)
     {
         // Without the native library no process can be stopped, so kill() reports failure and
         // leaves that pid file in place.
         if (!ProcessFactory.isLibraryAvailable())
         {
             return false;
         }
         
         boolean result = true;
 
         try 
         {
             zero.management.nativ.process.Process process = 
                 ProcessFactory.bindTo(pid);
             // stop() is called only on a live process. A process that has already exited counts
             // as killed, and only a ProcessOpException gives false.
             if (process.isAlive())
             {
                 process.stop();
             }
         }
         catch(ProcessHasExitedException alreadyExitedEx)
         {
             //suppress exception: no need to stop.
         }
         catch(ProcessOpException otherEx)
         {
             result = false;
             if (logger.isLoggable(Level.FINE))
             {
                 LogHelper.log(logger, Level.FINE, CLASS_NAME, "killProcess", 
                   "ProcessOpException occurred -- assume kill failed: " + otherEx, otherEx);
             }
         }
      
         return result;
     }

    private boolean isProcessRunningFallbackMethod(String pid) throws IOException
    {
        // On Linux the check is whether /proc/<pid> exists. On Windows, matched by "win" anywhere
        // in the OS name ignoring case, tasklist output is searched. On any other OS the process
        // is assumed to be running, so a non-empty pid file makes isAppStarted return true there.
        String osName = System.getProperty("os.name");
        boolean running = false;
        //Use fallback method depending on OS
        if (osName.equalsIgnoreCase("Linux"))
        {
			    
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                  "isProcessRunningFallBackMethod", 
                  "Using fallback method on Linux to determine if process exists");
            }

            File procPidFile = new File ("/proc/" + pid);
            if (procPidFile.exists())
            {
                running = true;
            }
			    
        }
        else if (osName.toLowerCase().indexOf("win") != -1)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                  "isProcessRunningFallBackMethod", 
                  "Using fallback method on Windows to determine if process exists");
            }
            
            // Search the process table for given pid, e.g. tasklist /FI "PID eq 2121"

            String filter = "\"PID eq " + pid + "\"";
            String[] cmd = {"tasklist" , "/FI" , filter };
            ProcessBuilder procB = new ProcessBuilder(cmd);
            //Add the system directories to the Path variable
            Map<String, String> envm = procB.environment();
            String path = envm.get("Path");
            String sysroot = envm.get("SystemRoot");
            if (sysroot != null)
            {
                // SystemRoot, System32 and System32\Wbem are appended to Path so that the tasklist
                // command can be found by the child process.
                path = path + ";" + sysroot + ";" + sysroot + "\\System32" + ";" + sysroot + "\\System32\\Wbem";
                envm.put("Path", path);
            }
            Process proc = procB.start();
            LoggingProcessWrapper pw = new LoggingProcessWrapper(proc);
            try {
                // The tasklist process must exit before its output is read. If the wait is
                // interrupted, running stays false.
                pw.waitFor();
                String op = pw.getOutput();
                // Now check to see if pid is in the output

                int idx = op.indexOf(" "+pid+" ");
                // The spaces around the pid keep a partial match out: pid 21 does not match inside
                // " 2121 ".
                if (idx != -1)
                {
                    // Indicates pid is running
                    running = true;
                }
            } catch (InterruptedException e){}

	    }
        else
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, 
                "isProcessRunningFallBackMethod", 
                "No fallback method available to determine if process exists, assuming true");
            }
            //Assume running is true
            running = true;
        }
        return running;
    }

	@Override
	protected boolean verifyStatusRequestResponse(final StatusRequestResponse statusRequestResponse)
	{
		// Verify that the answering app is this app by comparing the apphome it reports
		// with this app's home.

		if(statusRequestResponse.didAnswer && "200".equals(statusRequestResponse.httpStatusCode)) {
			if(logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "verifyStatusRequestResponse", 
					"Status being verified for app, response body: " + statusRequestResponse.httpResponseBody);
			}

			try {
                @SuppressWarnings("unchecked")
                final Map<String, Object> appStatus = (Map<String, Object>) Json.decode(statusRequestResponse.httpResponseBody);
                @SuppressWarnings("unchecked")
                final Map<String, Object> appInfo = (Map<String, Object>) appStatus.get(this.getName() + "_STATUS_INFO");
				if(appInfo != null) {
					final String respondingAppsHome = (String) appInfo.get("apphome");

					if(respondingAppsHome != null && 
                        this.getAppHome().getCanonicalFile().equals(new File(respondingAppsHome).getCanonicalFile())) {
						return true;
					}
					else {
						if(logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, "verifyStatusRequestResponse", 
									"apphome returned by status request not equal this app's home -- must be another app answering.  " +
									"apphome in response: " + respondingAppsHome);
						}
						return false;
					}
				}
				else {
                    // No app info in the response: accept it if the app reports itself as started.
					String appsStatusString = (String) appStatus.get(this.getName());
                    // Without an info map, the response is accepted only if the entry under the
                    // app's name equals the string form of STARTED.
                    if ( appsStatusString != null && appsStatusString.equals(Application.Status.STARTED.toString()) )
                    {
                        return true;
                    }
					if(logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "verifyStatusRequestResponse", 
							"Status returned by application did not have the correct app name");
					}
					return false;
				}
			} catch (IOException e) {
				if(logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "verifyStatusRequestResponse", 
						"Could not decode application info: " + e, e);
				}
			}
		}
		else {
			if(logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "verifyStatusRequestResponse", 
					"Status response check -- app either did not respond, or responded with http error code");
			}
		}
		return false;
	}
}
