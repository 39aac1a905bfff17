/*
 * Models a Zero application stored in a home directory and answers questions about it from its
 * configuration: ports, host, context root, classpaths and base URLs. All config getters read
 * through one Context that is built lazily and cached per instance. The static getApplication
 * factories choose a concrete subclass from the app's resolved dependency history, and can force a
 * config load to validate the app. getStatus asks the subclass whether the app is started and
 * in-process, and otherwise probes the subclass's status URL over HTTP. Config files under the
 * app's config directory can be listed, read and written, with each path checked to stay inside
 * that directory.
 */
package zero.management.appconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.core.config.ConfigLoader;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.utils.Utils;

public abstract class Application {
	private static final String CLASS_NAME = Application.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.management.rest.resources.messages");

	/**
	 * findZeroCore compares dependency org names to this value; an app without a match is built as
	 * an UnstartableApplicationModule.
	 */
	private static final String MANAGEMENT_PACKAGE = "zero:zero.core";

	public static final String CONFIG_DIRECTORY = "config";

	public static final String BASE_URL_INFO_KEY = "baseURL";
	public static final String APP_HOME_INFO_KEY = "apphome";
	public static final String MANAGED_INFO_KEY = "managed";
	public static final String APP_STATUS_INFO_EXTENSION = "_STATUS_INFO";

	/**
	 * Named SSL configuration handed to the Connection when the status probe uses an https URL.
	 */
	public static final String MANAGEMENT_CONN_API_SSL_CONFIG = "managementConfig";

	public enum Status {
		UNKNOWN, STOPPED, STARTED;
	}

	protected File appHome;

	// lazily created by getContext()
	private volatile Context context = null;

	/**
	 * 
	 * @param appHome
	 *            directory the application is located into.
	 */
	protected Application(File appHome) {
		this.appHome = appHome;
	}

	/**
	 * Built once and cached. The app this process runs shares the global context, while any other
	 * app gets a fresh context loaded from its canonical home. A load failure is logged and
	 * rethrown unchecked, and the next call tries the load again.
	 */
	protected Context getContext() {
		// Fast path without the lock; the volatile field makes a context published by another
		// thread visible here.
		if (context != null) {
			return context;
		}

		// Second check under the lock, so concurrent first callers load the configuration only
		// once.
		synchronized (this) {
			if (context != null) {
				return context;
			}
			try {
				if (!isThisApp()) {
					Context loaded = new Context();
					ConfigLoader.initialize(
							convertToCanconicalString(appHome), loaded);
					// The field is assigned only after initialize returns, so a half-loaded
					// context is never published and a failure leaves it null.
					context = loaded;
				}

				else
					context = GlobalContext.getContext();
			}

			catch (Throwable t) {
				LogHelper.log(logger, Level.SEVERE, "Application",
						"constructor", "ERROR_CREATING_APPLICATION",
						new Object[] { appHome, t }, t);
				throw new RuntimeException(t);
			}
		}
		return context;
	}

	public File getAppHome() {
		return appHome;
	}

	public String getName() {
		return getAppHome().getName();
	}

	/**
	 * True only when a global context exists and this app's canonical home equals the global
	 * /config/root; an IOException from canonicalisation yields false.
	 */
	public boolean isThisApp() {

		boolean thisApp = false;
		if (GlobalContext.getContext() != null) {

			File appHome = getAppHome();

			try {

				/**
				 * If we made it this far, we're inside the process. Now check
				 * to see if we're that app.
				 */
				if (appHome.getCanonicalPath().equals(
						GlobalContext.zget("/config/root"))) {
					thisApp = true;
				}

			} catch (IOException e) {

			}
		}
		return thisApp;
	}

	public abstract boolean inAppProcess();

	public abstract boolean isAppStarted();

	public int getHttpPort() {
		// The cast assumes the config stores the port as a Long; -1 marks "not configured", which
		// getBaseURL tests for.
		Long result = (Long) getContext().zget("/config/http/port");
		if (result != null) {
			return result.intValue();
		}

		return -1;
	}

	public int getHttpsPort() {
		// Same convention as getHttpPort: -1 when no https port is configured.
		Long result = (Long) getContext().zget("/config/https/port");
		if (result != null) {
			return result.intValue();
		}

		return -1;
	}

	public String getIPAddress() {
		// Defaults to the wildcard "*", which getLocalIPAddress and getHostname both treat
		// specially.
		return getContext().zget("/config/http/ipAddress", "*");
	}

	public String getLocalIPAddress() {
		String ipAddr = getIPAddress();
		// The wildcard is swapped for loopback so a local client gets a concrete address to
		// connect to.
		if (ipAddr.equals("*")) {
			ipAddr = "127.0.0.1";
		}
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getLocalIPAddress",
					"Local IP address computed to be " + ipAddr);
		}
		return ipAddr;
	}

	public String getHostname() {
		String hostName = null;
		String ipAddr = getIPAddress();
		if (ipAddr.equals("*")) {
			// For the wildcard the host name comes from the global context, not from this app's
			// context.
			hostName = (String) GlobalContext.zget("/config/system/hostName",
					null);
			if (hostName == null) {
				hostName = "localhost";
			}
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getHostName",
						"Host name for IP address * computed as " + hostName);
			}
		} else {
			InetAddress addr = null;
			try {
				// A lookup failure leaves addr null, so the host name below stays "localhost".
				addr = InetAddress.getByName(ipAddr);
			} catch (UnknownHostException e) {
			}
			hostName = "localhost";
			if (null != addr) {
				hostName = addr.getHostName();
			}
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getHostName",
					"Host name for IP address " + ipAddr + " computed as "
							+ hostName);
		}
		return hostName;
	}

	public String getContextRoot() {
		// Falls back to "/" when contextRoot is missing or an empty string.
		String ct = "/";
		String ct1 = (String) getContext().zget("/config/contextRoot");
		if (ct1 != null && !ct1.equals("")) {
			ct = ct1;
		}

		return ct;
	}

	public String getClasspath() {
		return (String) getContext().zget("/config/runtime/classpath");
	}

	public String getBootstrapClasspath() {
		return (String) getContext().zget("/config/runtime/bootstrapClasspath");
	}

	public String getNativesPath() {
		return (String) getContext().zget("/config/runtime/natives");
	}

	public URL getBaseURL() {
		return getBaseURL(null);
	}

	public URL getLocalBaseURL() {
		return getLocalBaseURL(null);
	}

	public URL getBaseURL(String protocol) {
		String http = "http";
		String https = "https";

		// Only null, "http" or "https" are accepted; anything else is an unchecked exception
		// rather than a null result.
		if (protocol != null && !(http.equals(protocol))
				&& !(https.equals(protocol))) {
			throw new RuntimeException(
					"If protocol is specified, it must be either http or https");
		}
		URL result = null;

		int port = -1;

		if (protocol == null) {
			port = getHttpsPort();
			if (port == -1) {
				port = getHttpPort();
				if (port != -1)
					protocol = http;
			} else {
				protocol = https;
			}
		} else if (protocol.equals(http))
			port = getHttpPort();
		else if (protocol.equals(https)) {
			port = getHttpsPort();
		}

		if (port != -1) {
			String contextRoot = getContextRoot();

			// The trailing slash keeps relative paths resolved against the URL under the context
			// root.
			if (!contextRoot.endsWith("/")) {
				contextRoot = contextRoot + "/";
			}

			try {
				// A MalformedURLException leaves result null, so callers must handle a null URL.
				result = new URL(protocol, getHostname(), port, contextRoot);
			} catch (MalformedURLException ex) {

			}
		}

		return result;
	}

	public URL getLocalBaseURL(String protocol) {
		String http = "http";
		String https = "https";

		if (protocol != null && !(http.equals(protocol))
				&& !(https.equals(protocol))) {
			throw new RuntimeException(
					"If protocol is specified, it must be either http or https");
		}
		URL result = null;

		int port = -1;

		if (protocol == null) {
			port = getHttpsPort();
			if (port == -1) {
				port = getHttpPort();
				if (port != -1)
					protocol = http;
			} else {
				protocol = https;
			}
		} else if (protocol.equals(http))
			port = getHttpPort();
		else if (protocol.equals(https)) {
			port = getHttpsPort();
		}

		if (port != -1) {
			String contextRoot = getContextRoot();

			if (!contextRoot.endsWith("/")) {
				contextRoot = contextRoot + "/";
			}

			try {
				result = new URL(protocol, getLocalIPAddress(), port,
						contextRoot);
			} catch (MalformedURLException ex) {

			}
		}

		return result;
	}

	public int getMaxStopTime() {
		// The default of 60 applies when maxStopTime is unset.
		return getContext().zget("/config/maxStopTime", Long.valueOf(60L)).intValue();
	}

	protected abstract URL getStatusUrl();

	/**
	 * STOPPED is returned only when isAppStarted is false. STARTED is returned when the app is
	 * in-process, or when the HTTP probe answered and the subclass accepted the response.
	 * Everything else is UNKNOWN, including an answer that fails verification.
	 */
	public Status getStatus() {

		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus",
					"Getting Status for Application[" + getName() + "]");
		}

		/*
		 * See if the applicaton is started. If it isn't, we're sure about the
		 * state it's in.
		 */
		if (!isAppStarted()) {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus",
						"Returning STOPPED for Application[" + getName() + "]");
			}

			return Status.STOPPED;
		}

		/**
		 * If the application is started and in this process, we're sure it's
		 * STARTED.
		 */
		if (inAppProcess()) {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus",
						"Returning STARTED for Application[" + getName() + "]");
			}

			return Status.STARTED;
		}

		/*
		 * See what the application does when requested via http. If there is no
		 * answer, the status is unknown.
		 */
		StatusRequestResponse statusRequestResponse = getStatusRequestResponse(getStatusUrl());

		/**
		 * Based upon that response (or lack thereof), return teh result.
		 */
		if (statusRequestResponse.didAnswer) {
			// The subclass decides whether the code and body it received mean the app is really
			// up.
			if (verifyStatusRequestResponse(statusRequestResponse)) {
				if (logger.isLoggable(Level.FINER)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus",
							"Returning STARTED for Application[" + getName()
									+ "]");
				}

				return Status.STARTED;
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			LogHelper
					.log(logger,
							Level.FINE,
							CLASS_NAME,
							"getStatus",
							"Could not determine status, returning UNKNOWN for Application["
									+ getName() + "]");
		}

		return Status.UNKNOWN;
	}

	/**
	 * Polls getStatus about every 300 ms until it matches or ms elapses. With ms at or below zero
	 * the loop never runs and false is returned. With ms=1000, the first check runs immediately
	 * and a few more follow before the deadline.
	 */
	public boolean waitForStatusToEqual(Status desiredStatus, int ms) {

		if (logger.isLoggable(Level.FINE)) {
			// The wait is logged in whole seconds, so a wait under 1000 ms is shown as 0.
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
					"waitForStatusToEqual", "Waiting [" + (ms / 1000)
							+ "] seconds for Application[" + getName()
							+ "] to chanage to status [" + desiredStatus + "]");
		}
		long currentTime = System.currentTimeMillis();
		long waitUntilTime = currentTime + ms;

		boolean success = false;
		while (!success && (currentTime < waitUntilTime)) {
			success = (getStatus() == desiredStatus);
			if (!success) {

				try {
					// An interrupt does not end the wait; polling continues until the deadline.
					Thread.sleep(300);
				} catch (InterruptedException ex) {
				}
			}
			currentTime = System.currentTimeMillis();
		}

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME,
					"waitForStatusToEqual", "Result of waiting for status to change to [" + desiredStatus + "] = " + success);
		}

		return success;
	}

	/**
	 * baseURL is included only when a base URL can be built; managed and apphome are always
	 * present.
	 */
	public Map<String, Object> getInfo() {
		Map<String, Object> jo = new HashMap<>();
		//add the information into jo
		URL baseUrl = getBaseURL();
		if(baseUrl!=null)
			jo.put(BASE_URL_INFO_KEY, getBaseURL().toString());
		// Managed10Application extends ManagedApplication, so it is also reported as managed.
		if (this instanceof ManagedApplication)
			jo.put(MANAGED_INFO_KEY, Boolean.TRUE);
		else
			jo.put(MANAGED_INFO_KEY, false);
		jo.put(APP_HOME_INFO_KEY, getAppHome().toString());
		return jo;
	}

	/**
	 * Get the value from a config value config.json. Note: It's the client's
	 * responsibility to make sure that onfig.json/config has the specified key.
	 * 
	 * @param key
	 *            must start with "/config"
	 * @return zget at context (can be null)
	 * @throws IllegalStateException
	 *             if key does not start with "/config"
	 */

	public Object zgetConfigValue(String key) {

		// Keys outside /config are refused before any context is loaded; a null key throws
		// NullPointerException here.
		if (!key.startsWith("/config")) {
			throw new IllegalStateException(
					"This API can only be used for /config values");
		}

		return getContext().zget(key);
	}

	/**
	 * Get the list of entries from a config value config.json. Note: It's the
	 * client's responsibility to make sure that onfig.json/config has the
	 * specified configuration and the value is a list.
	 * 
	 * @param key
	 *            must start with "/config"
	 * @return zlist at context (can be null)
	 * @throws IllegalStateException
	 *             if key does not start with "/config"
	 */
	public List<String> zlistConfigValue(String key) {

		if (!key.startsWith("/config")) {
			throw new IllegalStateException(
					"This API can only be used for /config values");
		}

		return getContext().zlist(key, false);
	}

	public abstract void start();

	public abstract boolean stop();

	public abstract boolean kill(boolean force);

	public abstract boolean kill();

	protected abstract boolean verifyStatusRequestResponse(
			StatusRequestResponse statusRequestResponse);

	public static Application getApplication(String appName) {
		// A bare name is resolved as a sibling of the current root directory, e.g. "other" next to
		// /srv/apps/myapp becomes /srv/apps/other.
		return getApplication(new File(getParentDir(), appName), true);
	}

	public static Application getApplication(String appName,
			boolean validateConfig) {
		return getApplication(new File(getParentDir(), appName), validateConfig);
	}

	public static Application getApplication(File appHome) {
		return getApplication(appHome, true);
	}

	/**
	 * Returns null when appHome is null, is not a Zero app, or any Exception occurs while reading
	 * its history or validating its config.
	 */
	public static Application getApplication(File appHome,
			boolean validateConfig) {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getApplication",
					"Creating Application Management Object from appHome="
							+ appHome);
		}

		if (appHome == null || !Utils.isZeroApp(appHome)) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getApplication",
						"No application found at appHome=" + appHome);
			}
			return null;
		}

		Application result = null;

		try {
			ZeroHistory history = new ZeroHistory(
					ZeroHistory.getResolvedHistory(appHome));
			List<Dependency> dependencies = history.getDependencies();

			Dependency zeroCoreDep = findZeroCore(dependencies);

			if (zeroCoreDep == null) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME,
							"getApplication",
							"UnstartableApplicationModule found at appHome="
									+ appHome);
				}
				// With no zero core dependency, the app can be inspected but not managed as a
				// running application.
				result = new UnstartableApplicationModule(appHome);
			} else {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME,
							"getApplication",
							"ManagedApplication found at appHome=" + appHome);
				}
				// Revisions matching "1.0.+" (for example 1.0.3) get the subclass with the 1.0 PID
				// directory layout; every other revision gets ManagedApplication.
				if (IvyUtils.isRevisionMatch(zeroCoreDep.getRevision(),
						"1.0.+")) {
					result = new Managed10Application(appHome);
				} else {
					result = new ManagedApplication(appHome);
				}
			}

			// now validate the config data
			if (validateConfig) {
				// Forces the config load. getContext turns any load failure into a
				// RuntimeException, which the catch below converts into a null result.
				result.getContext();
			}
		} catch (Exception ex) {
			result = null;
		}

		return result;
	}

	/**
	 * Returns the first dependency whose org name equals MANAGEMENT_PACKAGE, or null when none
	 * does.
	 */
	private static Dependency findZeroCore(List<Dependency> dependencies) {

		Dependency result = null;

		for (Dependency dep : dependencies) {
			if (dep.getOrgName().equals(MANAGEMENT_PACKAGE)) {
				result = dep;
				break;
			}
		}

		return result;
	}

	/**
	 * 
	 * returns config file list
	 * 
	 */
	public String[] getConfigFileList() {

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getConfigFileList",
					"Retrieving Config File List");
		}

		File configDir = new File(getAppHome(), CONFIG_DIRECTORY);
		// Throws a RuntimeException when the app has no config directory.
		List<File> allFiles = findAllFilesInDirectory(configDir);
		String[] result = new String[allFiles.size()];

		for (int i = 0; i < allFiles.size(); i++) {

			// Entries are relative to the config dir with '/' separators, e.g. config/sub/a.json
			// becomes "sub/a.json".
			result[i] = convertToRelative(configDir, allFiles.get(i));
		}

		return result;
	}

	public String getConfigFile(String file) throws IOException {
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getConfigFile",
					"Retrieving Config File [" + file + "]");
		}

		File configDir = new File(getAppHome(), CONFIG_DIRECTORY);
		// Names that escape the config directory are rejected with an IOException before any read.
		File configFile = resolveConfigFile(configDir, file);

		// Directories and missing paths are both reported as not found.
		if (!configFile.isFile())
			throw new IOException("File not found: " + configFile);

		return loadFile(configFile);
	}

	public void saveConfigFile(String file, String contents)
			throws IOException {

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "saveConfigFile",
					"Saving Config File [" + file + "]");
		}

		File configDir = new File(getAppHome(), CONFIG_DIRECTORY);
		File configFile = resolveConfigFile(configDir, file);

		if (configFile.isDirectory())
			throw new IOException("File exists as directory: " + configFile);

		// saveFile creates missing parent directories and overwrites any existing file.
		saveFile(configFile, contents);

	}

	/**
	 * Both paths are canonicalised, so ".." segments and symbolic links are resolved before the
	 * prefix test.
	 */
	private static File resolveConfigFile(File configDir, String file)
			throws IOException {
		File configFile = new File(configDir, file);
		String canonicalDir = configDir.getCanonicalPath();
		// The trailing separator stops a sibling from passing as a prefix: with config dir
		// /app/config, "../config2/x" becomes /app/config2/x and is rejected. The config dir
		// itself ("" or ".") is rejected too.
		if (!canonicalDir.endsWith(File.separator)) {
			canonicalDir = canonicalDir + File.separator;
		}
		if (!configFile.getCanonicalPath().startsWith(canonicalDir)) {
			throw new IOException("File is not in the config directory: "
					+ file);
		}
		return configFile;
	}

	/**
	 * Sends one GET to url. Any response status counts as an answer, and a ProtocolException
	 * counts as an answer with code "500". IOException and ConnectionException mean no answer, as
	 * does a null url.
	 */
	private StatusRequestResponse getStatusRequestResponse(URL url) {
		StatusRequestResponse result = new StatusRequestResponse();

		String responseCode = null;
		String responseBody = "";

		if (url == null) {
			result.didAnswer = false;
			return result;
		}

		String urlStr = url.toString();

		/*
		 * Check if the application answers when asked via HTTP
		 */
		try {

			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME,
						"doesUrlAnswerRequests", "Checking that Base URL ["
								+ url + "] will answer http request");
			}

			Connection conn = new Connection(urlStr, Connection.Operation.GET);
			// https probes use the named management SSL configuration instead of the connection
			// defaults.
			if (urlStr.startsWith("https")) {
				Map<String, Object> parms = new HashMap<>();
				parms.put("httpsConfig", MANAGEMENT_CONN_API_SSL_CONFIG);
				conn.setProtocolConfiguration("https", parms);
			}
			Connection.Response response = conn.getResponse();
			responseCode = response.getResponseStatus();
			responseBody = response.getResponseBodyAsString();

		}

		/*
		 * If a protocol exception happens, look deeper, otherwise if there's an
		 * IOException or other connection problem, there's no answer.
		 */
		catch (ProtocolException ex) {

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"doesUrlAnswerRequests",
						"There was an ProtocolException testing if the application will respond: "
								+ ex, ex);

				LogHelper.log(
						logger,
						Level.FINE,
						CLASS_NAME,
						"doesUrlAnswerRequests",
						"The application answered, but there was a protocol problem: response code set to 500");
			}
			responseCode = "500";

		} catch (IOException ex) {

			if (logger.isLoggable(Level.FINE)) {

				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"doesUrlAnswerRequests",
						"There was an IO exception testing if the application will respond: "
								+ ex, ex);
			}

		} catch (ConnectionException ex) {

			if (logger.isLoggable(Level.FINE)) {

				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"doesUrlAnswerRequests",
						"There was an IO exception testing if the application will respond: "
								+ ex, ex);
			}

		}

		// responseCode stays null only when no response arrived, which makes it the signal for
		// didAnswer.
		if (responseCode == null) {
			result.didAnswer = false;
		} else {
			result.didAnswer = true;
			result.httpStatusCode = responseCode;
			result.httpResponseBody = responseBody;
		}

		return result;

	}

	/**
	 * Recurses into visible subdirectories and collects regular files; hidden directories are
	 * skipped, hidden files are not.
	 */
	private List<File> findAllFilesInDirectory(File root) {
		if (!root.isDirectory())
			throw new RuntimeException("root must be a directory");

		List<File> files = new ArrayList<>();
		File[] children = root.listFiles();

		for (File afile : children) {
			if (afile.isDirectory() && !afile.isHidden())
				files.addAll(findAllFilesInDirectory(afile));
			else if (afile.isFile())
				files.add(afile);
		}

		return files;
	}

	private String convertToRelative(File root, File fileInRoot) {
		try {
			String canonicalRoot = root.getCanonicalPath();
			String canonicalFileInRoot = fileInRoot.getCanonicalPath();

			// we're going to assume Unix separators, so convert them here now

			canonicalRoot = canonicalRoot.replace('\\', '/') + '/';
			// The add is to guarantee that the root ends with a slash, makes
			// the test below easier

			canonicalFileInRoot = canonicalFileInRoot.replace('\\', '/');

			if (!canonicalFileInRoot.startsWith(canonicalRoot))
				throw new RuntimeException(
						"The fileInRoot was not actually in the root dir given");

			// Drops the root plus its trailing slash, leaving the relative path.
			return canonicalFileInRoot.substring(canonicalRoot.length());

		} catch (IOException ioex) {
			throw new RuntimeException(ioex);
		}
	}

	/**
	 * Falls back to the absolute path when canonicalisation throws.
	 */
	private static String convertToCanconicalString(File file) {

		String result = file.getAbsolutePath();

		try {
			result = file.getCanonicalPath();
		}

		catch (IOException ex) {

		}

		return result;
	}

	private String loadFile(File aFile) throws IOException {
		StringBuilder result = new StringBuilder();
		char[] buffer = new char[1024];
		Reader reader = null;
		int numRead = 0;

		try {
			// FileReader uses the platform default charset; the text is read in 1024-char chunks.
			reader = new BufferedReader(new FileReader(aFile));
			while ((numRead = reader.read(buffer)) != -1) {
				result.append(String.valueOf(buffer, 0, numRead));
			}
		} finally {
			// Closing in finally releases the file even when a read throws.
			if (reader != null)
				reader.close();
		}

		return result.toString();
	}

	private void saveFile(File aFile, String contents) throws IOException {
		File aFilesParent = aFile.getParentFile();

		if (aFilesParent != null && !aFilesParent.exists()) {
			aFilesParent.mkdirs();
		}

		Writer writer = null;

		try {
			// FileWriter truncates any existing file and writes with the platform default charset.
			writer = new FileWriter(aFile);
			writer.write(contents);
		} finally {
			if (writer != null)
				writer.close();
		}

	}

	/**
	 * Determine the directory that contains this application's root
	 * directory.
	 * 
	 */
	private static File getParentDir() {
		// Uses the global /config/root, or the working directory when unset. The path is made
		// canonical, falling back to absolute, and its parent is returned: /srv/apps/myapp gives
		// /srv/apps.
		String root = (String) GlobalContext.zget("/config/root");

		File rootDir = null;

		if (root != null) {
			rootDir = new File(root);
		}

		else {
			rootDir = new File(".");
		}

		try {
			rootDir = rootDir.getCanonicalFile();
		}

		catch (IOException e) {
			rootDir = rootDir.getAbsoluteFile();
		}

		return rootDir.getParentFile();
	}

	/**
	 * httpStatusCode and httpResponseBody keep their defaults unless didAnswer is set to true.
	 */
	protected class StatusRequestResponse {

		boolean didAnswer = false;
		String httpStatusCode = "500";
		String httpResponseBody = "";
	}

};
