package zero.core.fileserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

/**
 * This component resolves the handler for a request against the files of the
 * public directory. If nothing matches, the file-not-found handler is used.
 */
public class FileServerResolver {
	private final static String CLASS_NAME = FileServerResolver.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.fileserver.messages");

	public static final String FILE_SERVER_HANDLER = "zero.core.fileserver.FileServer.class";
	public static final String DIRECTORY_BROWSING_HANDLER = "zero.core.fileserver.DirectoryBrowser.class";
	public static final String REDIRECT_HANDLER = "zero.core.fileserver.Redirector.class";
	private static final String PATH_INFO = GlobalContextURIs.getRelativeUri("/event", "/event/pathInfo");
	private static final String MATCHED_PATH  = GlobalContextURIs.getRelativeUri("/event", "/event/matchedPath");
	private static final String MATCHED_URI  = GlobalContextURIs.getRelativeUri("/event", "/event/matchedURI");
	private static final String PARENT_PATH  = GlobalContextURIs.getRelativeUri("/event", "/event/parentPath");

	private final static String PUBLIC_DIR = "public";
	
	public FileServerResolver() {
	}

	/**
	 * Resolution order: the exact file or directory, then a language variant, then directory
	 * browsing, then a script found further up the path, and last the not-found handler.
	 */
	public void onResolveHandlers() {
		String originalPath = (String) GlobalContext.zget("/request/path");
		// strip trailing slashes for resolving the resource
		String path = FileServerResolver.stripTrailingSlash(originalPath);
		try {

			HandlerData handlerData = null;

			File currentFile = VDirectory.getVFile(PUBLIC_DIR + path);
			if (currentFile != null && currentFile.exists()) {
				handlerData = createHandlerData(PUBLIC_DIR, currentFile, originalPath, path);
				// Negotiation is tried only when the exact resource gave no handler, such as a
				// directory with no index.
				if (handlerData == null && isContentNegotiationEnabled()) {
					handlerData = findBestGlobalizedMatch(PUBLIC_DIR, currentFile, originalPath);
				}
				if (handlerData == null && currentFile.isDirectory()) {
					//@config:fileserver:directoryBrowsing - Whether or not to allow directory browsing support for your application
					boolean dirBrowsingAllowed = GlobalContext.zget("/config/fileserver/directoryBrowsing", Boolean.FALSE);
					if (dirBrowsingAllowed) {
						HandlerInfo info = getDirectoryHandlerInfo(PUBLIC_DIR + originalPath);
						handlerData = new HandlerData(info, null);
					}
				}
			} else if (isContentNegotiationEnabled()) {
				handlerData = findBestGlobalizedMatch(PUBLIC_DIR, currentFile, originalPath);

			}
			if (handlerData == null) {
				handlerData = findBestMatch(PUBLIC_DIR, originalPath);
			}
			if (handlerData == null) {
				//Nothing matched, so fall back to the file not found handler.
				HandlerInfo info = new HandlerInfo();
				info.handler = FileNotFoundHandler.class.getName() + ".class";
				handlerData = new HandlerData(info, null);
			}
			GlobalContext.zpost("/event/resolvedHandlers", handlerData);

		} catch (IOException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getResolveHandler", 
				"UNABLE_TO_RESOLVE_HANDLERS", new Object[]{path, e.getMessage()}, e);
		}
	}

	public static HandlerData getFileHandlerInfo(File currentFile, String requestedPath) throws IOException {

		String currentFileStr = currentFile.getCanonicalPath();

		// The folder of the file serves as the root directory, so a script's matched path is
		// "/<name>" and its parent path "/".
		String rootDirectory = currentFileStr.substring(0, currentFileStr.lastIndexOf(File.separatorChar));

		return createHandlerData(rootDirectory, currentFile, requestedPath, requestedPath);
	}

	public static HandlerData getResolveHandler(String appSubdir, String path) {
		HandlerData handlerData = null;
		try {
			// The path is joined directly to appSubdir, so it needs a leading slash.
			if (!path.startsWith("/")) {
				path = "/" + path;
			}

			File currentFile = VDirectory.getVFile(appSubdir + path);
			if (currentFile != null && currentFile.exists()) {
				handlerData = createHandlerData(appSubdir, currentFile, path, path);
			}
			if (handlerData == null) {
				handlerData = findBestMatch(appSubdir, path);
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getResolveHandler", 
					"Path {0} not resolved in subdirectory {1}", new Object[]{path, appSubdir});
			}
		}
		return handlerData;
	}

	/**
	 * Looks for a language-specific variant of the requested path, using the
	 * request locales followed by the configured default language
	 * @param rootDirectory - The subdirectory the handler is resolved against
	 * @param currentFile - The resource matched for the path, or null if none
	 * exists
	 * @param path - The requested path
	 * @return The HandlerData that is found, if any. Null if nothing was found.
	 * @throws IOException
	 */
	private static HandlerData findBestGlobalizedMatch(String rootDirectory, File currentFile, String path) throws IOException {
		Map<String, String> languageToLocaleMapping = new HashMap<String, String>();
		List<String> acceptedLanguages = new ArrayList<String>();
		// A null locales list would throw here; the caller must supply one.
		List<Map<String, String>> locales = (List) GlobalContext.zget("/request/locales");
		for (Map<String, String> locale : locales) {
			String country = locale.get("country");
			String language = locale.get("language");

			if (language != null) {
				if (country != null) {
					acceptedLanguages.add(language + "_" + country.toUpperCase(Locale.ENGLISH));
					languageToLocaleMapping.put(language + "_" + country.toUpperCase(Locale.ENGLISH), language + "-" + country);
				}
				acceptedLanguages.add(language);
				languageToLocaleMapping.put(language, language);
			}
		}
		//@config:fileserver:defaultLanguage - The default language handler to use if no other language handlers are found and content negotiation is enabled
		String defaultLocale = GlobalContext.zget("/config/fileserver/defaultLanguage", Locale.getDefault().getLanguage());
		acceptedLanguages.add(defaultLocale);
		// With no matching resource, "/page" looks for "/page.en_US", "/page.en" and so on, but
		// only for names without a script interpreter.
		if (currentFile == null) {

			if (path.endsWith("/")) {
				return null;
			}
			Interpreter interpreter = InterpreterFactory.create(path);

			if (interpreter == null) {

				for (String language : acceptedLanguages) {
					currentFile = VDirectory.getVFile(PUBLIC_DIR  + path + "." + language);
					if (currentFile != null && currentFile.isFile()) {
						HandlerData handlerData = createHandlerData(rootDirectory, currentFile, currentFile.getName(), currentFile.getName());
						Map<String, Object> instanceData = handlerData.handlerInfo.instanceData;
						instanceData.put("extension", FileUtils.getFileExtension(path));
						// A null mapping means the default language matched, which sends Vary "*".
						setContentNegotiationHeaders(instanceData, languageToLocaleMapping.get(language), language, currentFile.getName());
						return handlerData;
					}
				}
			}
		} else if (currentFile.isDirectory()) {
			//@config:fileserver:defaultExtensions - The default file extensions to look for when a directory is requested. Search order goes from top to bottom.
			List<String> extensions = (List<String>) GlobalContext.zget("/config/fileserver/defaultExtensions");
			for (String extension : extensions) {
				for (String language : acceptedLanguages) {
					// Extensions are searched outermost, so an earlier extension in any language
					// beats a later one in the preferred language.
					currentFile = VDirectory.getVFile(PUBLIC_DIR  + path + "index" + extension + "." + language);
					if (currentFile != null && currentFile.isFile()) {
						Interpreter interpreter = InterpreterFactory.create("index" + extension);
						if (interpreter == null) {
							HandlerData handlerData = createHandlerData(rootDirectory, currentFile, currentFile.getName(), currentFile.getName());
							Map<String, Object> instanceData = handlerData.handlerInfo.instanceData;
							instanceData.put("extension", extension);
							setContentNegotiationHeaders(instanceData, languageToLocaleMapping.get(language), language, currentFile.getName());
							return handlerData;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Iterates over each path component, from the bottom up, looking for a
	 * matching script file
	 *
	 * @param rootDirectory - The base directory to resolve against.
	 * @param path - The path to resolve.
	 * @return The resolved handler info instance, or null if nothing was
	 * resolved.
	 * @throws IOException
	 */
	private static HandlerData findBestMatch(String rootDirectory, String path) throws IOException {

		char[] pathChars = path.toCharArray();

		for (int i = pathChars.length - 1; i >= 0; i--) {

			char currentChar = pathChars[i];

			switch (currentChar) {
				case ';':
				case '/':
					// Only the text before a '/' or ';' is tried, so the full path itself is never
					// tested here.
					String precedingString = new String(pathChars, 0, i);

					File currentFile = VDirectory.getVFile(rootDirectory + precedingString);

					if (currentFile != null && currentFile.isFile()) {

						Interpreter interpreter = InterpreterFactory.create(precedingString);
						if (interpreter != null) {

							HandlerInfo info = getScriptHandlerInfo(interpreter, currentFile, new String(pathChars, i, pathChars.length - i), rootDirectory);
							return new HandlerData(info, null);
						}
					}
					break;
			}
		}
		return null;
	}

	/**
	 * Determines how to handle the passed resource (i.e. - is this a file,
	 * directory, or what) and returns the HandlerInfo instance. This is
	 * generally only called for resources that exist.
	 *
	 * @param rootDirectory - The app sub directory that path will be resolved
	 * against. If null, no matched path is set for scripts
	 * @param resource - The resource that was matched. It is expected that this
	 * resource exists.
	 * @param originalPath - The path that the end-user actually used. If null,
	 * no path information is appended to the script.
	 * @param trimmedPath The trimmed path (i.e. - trailing slashes removed).
	 * This is used to determine the PATH_INFO value. If null, no PATH_INFO
	 * attribute is added to the script.
	 * @return The resolved HandlerInfo instance
	 * @throws IOException If the process fails
	 */
	private static HandlerData createHandlerData(String rootDirectory, File resource, String originalPath, String trimmedPath) throws IOException {

		HandlerInfo info = null;

		if (resource.isFile()) {

			Interpreter interpreter = InterpreterFactory.create(resource.getName());

			if (interpreter == null) {
				//If it is a file, but not a supported script type, we stream it back
				// We don't allow directly accessing files with a trailing slash
				if (originalPath == null || !originalPath.endsWith("/")) {
					info = getStaticFileHandlerInfo(resource.getCanonicalPath());
				}
			} else {
				
				if (originalPath != null && trimmedPath != null) {

					// Path info is the slash tail stripped earlier, for example "/" for
					// "/run.groovy/".
					info = getScriptHandlerInfo(interpreter, resource, originalPath.substring(trimmedPath.length()), rootDirectory);

				} else {
					info = getScriptHandlerInfo(interpreter, resource, null, rootDirectory);
				}
			}
		} else if (resource.isDirectory()) {

			//If the user explicitly typed a trailing slash, we want to check for an index
			if (originalPath != null && originalPath.endsWith("/")) {

				// The index lookup always uses the public directory, whatever rootDirectory is.
				File currentFile = VDirectory.getVFile(PUBLIC_DIR + originalPath + "index", (List) GlobalContext.zget("/config/fileserver/defaultExtensions"));
				if (currentFile != null && currentFile.isFile()) {
					return createHandlerData(rootDirectory, currentFile, currentFile.getName(), currentFile.getName());
				}
			} else {

				// A directory without a trailing slash is sent to the redirect handler.
				info = getRedirectorHandlerInfo();
			}
		}
		if (info != null) {

			return new HandlerData(info, null);

		}
		return null;
	}

	private static HandlerInfo getStaticFileHandlerInfo(String path) {
		HandlerInfo info = new HandlerInfo();
		info.handler = FILE_SERVER_HANDLER;
		info.instanceData = new HashMap();
		info.instanceData.put("path", path);

		return info;
	}

	private static HandlerInfo getDirectoryHandlerInfo(String path) {

		HandlerInfo info = new HandlerInfo();
		info.handler = DIRECTORY_BROWSING_HANDLER;
		info.instanceData = new HashMap();
		info.instanceData.put("path", path);

		return info;
	}

	private static HandlerInfo getScriptHandlerInfo(Interpreter interpreter, File scriptFile, String pathInfo, String rootDir) throws IOException {

		HandlerInfo info = new HandlerInfo();
		info.handler = scriptFile.getCanonicalPath();

		info.interpreter = interpreter;

		if (pathInfo != null || rootDir != null) {

			info.instanceData = new HashMap(3);
			if (pathInfo != null) {
				info.instanceData.put(PATH_INFO, pathInfo);
			}

			if (rootDir != null) {	

				String scriptPath = scriptFile.getCanonicalPath();
				// Assumes rootDir occurs in the canonical path; the first occurrence is used.
				int rootDirToken = scriptPath.indexOf(rootDir);
				String matchedPath = scriptPath.substring(rootDirToken + rootDir.length());
				matchedPath = matchedPath.replace(File.separatorChar, '/');

				info.instanceData.put(MATCHED_PATH, matchedPath);
				info.instanceData.put(MATCHED_URI, matchedPath);
				
				int lastSlash = matchedPath.lastIndexOf('/');
				// Keeps the trailing slash: "/a/b.groovy" gives "/a/", and a name with no slash
				// gives "".
				String parentPath = matchedPath.substring(0, lastSlash + 1);

				info.instanceData.put(PARENT_PATH, parentPath);

			}
		}

		return info;
	}

	private static HandlerInfo getRedirectorHandlerInfo() {
		HandlerInfo info = new HandlerInfo();
		info.handler = REDIRECT_HANDLER;
		return info;
	}

	private static String stripTrailingSlash(String uri) {
		//Strip off trailing slashes and semicolons from the ending
		String retUri = uri;
		if (null != uri && uri.length() > 0) {
			int ix = uri.length() - 1;
			// Removes every trailing '/' and ';'; "/" becomes the empty string.
			while (ix >= 0 && (uri.charAt(ix) == '/' || uri.charAt(ix) == ';')) {
				ix--;
			}
			retUri = uri.substring(0, ix + 1);
		}
		return retUri;
	}

	private static boolean isContentNegotiationEnabled() {
		// Unboxing: this key must be set, or a NullPointerException follows.
		return (Boolean) GlobalContext.zget("/config/fileserver/contentNegotiation");
	}

	private static void setContentNegotiationHeaders(Map<String, Object> instanceData, String acceptLanguage, String matchedLanguage, String location) {
		Map<String, String> map = new HashMap<String, String>();
		// A null acceptLanguage means the default language matched rather than one the client
		// sent.
		if (acceptLanguage == null) {
			map.put("Vary", "*");
			map.put("Content-Language", matchedLanguage);
		} else {
			map.put("Vary", "Accept-Language");
			map.put("Content-Language", acceptLanguage);
		}
		map.put("Content-Location", location);
		map.put("Content-Type", MimeUtils.getContentTypeForFileExtension((String)instanceData.get("extension")));
			
		instanceData.put("headersOut", map);
	}
}
