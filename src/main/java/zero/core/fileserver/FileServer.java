package zero.core.fileserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.etags.Etag;
import zero.core.etags.PreconditionValidator;
import zero.core.logging.LogHelper;
import zero.core.views.ErrorPage;
import zero.network.internal.http.channel.impl.HttpDateFormat;

public class FileServer {
	private final static String CLASS_NAME = FileServer.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.fileserver.messages");

	// Can override onGET to implement custom handling
	public void onGET() {
		String path = (String) GlobalContext.zget("/event/path");
		File f = new File(path);
		String etag = Long.toString(f.lastModified());
		// On failure the status is already set by the validator, so nothing is written here.
		boolean valid = PreconditionValidator.validate(etag, new Date(f.lastModified()));

		if (valid) {
			try {
				String extension = (String)GlobalContext.zget("/event/extension");
				if(extension == null) {
					extension = FileUtils.getFileExtension(f.getName());
				}
				Number seconds = null;
				// A Cache-Control set earlier in the request wins over the configured expiry.
				if (!GlobalContext.zcontains("/request/headers/out/Cache-Control")) {
					//@config:fileserver:expires - The max-age to send back when fetching static content. This is represented in seconds. Supports per _file type_ mapping and a default "catch-all" value.
					//@config:fileserver:expires/{ext} - The max-age to send when fetching static content with the given file extension.

					if(extension != null)
						seconds = (Number) GlobalContext.zget("/config/fileserver/expires/"+extension, null);
					if(seconds == null)
						seconds = (Number) GlobalContext.zget("/config/fileserver/expires", null);

					if (seconds != null) {
						GlobalContext.zput("/request/headers/out/Cache-Control", "max-age="+seconds.toString());
					}
				}

				//@config:fileserver:setEtag - Controls whether the ETag header is set for static content.
				Boolean setEtag = (Boolean) GlobalContext.zget("/config/fileserver/setEtag");
				// Both null and false leave the ETag header off, though the etag is still used for
				// validation above.
				if (setEtag != null && setEtag) {
					//Generate ETag Header
					Etag.setEtagHeader(etag);
				}

				returnFile(f, extension);

			} catch (IOException e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onGET", 
						"UNABLE_OUTPUT_FILE", new Object[]{path, e.getMessage()}, e);
				// Rethrown unchecked so the failure reaches the caller of the handler instead of
				// sending a truncated file silently.
				throw new RuntimeException(e);
			}
		}
	}

	//Can override onRender to implement custom handling
	public void onRender() {
		String path = (String) GlobalContext.zget("/event/path");
		File f = new File(path);
		try {
			String extension = (String)GlobalContext.zget("/event/extension");
			if(extension == null) {
				extension = FileUtils.getFileExtension(f.getName());
			}
			returnFile(f, extension);
		} catch (IOException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRender", 
				"UNABLE_OUTPUT_FILE", path, e);
			throw new RuntimeException(e);
		}
	}

	// Can override onPOST to implement custom handling
	public void onPOST() {
		//Level: FINE
		//Description: An HTTP POST attempted to access static content. It is not possible to directly post to static content.
		//Cause: An HTTP POST method accessed a static resource.
		//Action: Only GET or HEAD HTTP methods are allowed to be called. 
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "onPOST", "HTTP method not allowed");
		}
		Map headers = new HashMap();
		headers.put("Allow", "GET, HEAD");
		// 405 must carry an Allow header naming the permitted methods.
		ErrorPage.send(405, headers, null);
	}

	//Can override onPUT to implement custom handling
	public void onPUT() {
		//Level: FINE
		//Description: An HTTP PUT attempted to access static content. It is not possible to directly put against static content.
		//Cause: The HTTP PUT method accessed a static resource.
		//Action: Only GET or HEAD HTTP methods are allowed to be called. 
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "onPUT", "HTTP method not allowed");
		}
		Map headers = new HashMap();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);
	}

	//Can override onDELETE to implement custom handling
	public void onDELETE() {
		//Level: FINE
		//Description: An HTTP DELETE attempted to access static content. It is not possible to directly delete against static content.
		//Cause: The HTTP DELETE method accessed a static resource.
		//Action: Only GET or HEAD HTTP methods are allowed to be called. 
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "onDELETE", "HTTP method not allowedD");
		}
		Map headers = new HashMap();
		headers.put("Allow", "GET, HEAD");
		ErrorPage.send(405, headers, null);
	}

	/**
	 * Headers must all be put before the output stream is written, since writing can commit them.
	 */
	public static void returnFile(File f, String extension) throws IOException {
		GlobalContext.zput("/request/headers/out/Last-Modified", HttpDateFormat.getRef().getRFC1123Time(new Date(f.lastModified())));
		GlobalContext.zput("/request/headers/out/Content-Length", String.valueOf(f.length()));

		//Take user HTTP response headers
		Map<String, String> map = GlobalContext.zget("/event/headersOut", Collections.<String, String>emptyMap());
		for(Map.Entry<String, String> entry : map.entrySet()){
			GlobalContext.zput("/request/headers/out/"+entry.getKey(), entry.getValue());
		}

		// The negotiated Content-Type from headersOut is kept; the extension-based type is only a
		// default.
		if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
			GlobalContext.zput("/request/headers/out/Content-Type", MimeUtils.getContentTypeForFileExtension(extension));
		}
		OutputStream os = (OutputStream)GlobalContext.zget("/request/outputStream");
		FileInputStream fis = new FileInputStream(f);
		FileChannel channel = fis.getChannel();
		// The 1024-byte buffer is reused for every read.
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		try {
			int  readSize = channel.read(buffer);
			while(readSize != -1){
				os.write(buffer.array(),0,readSize);
				readSize = channel.read(buffer);
				buffer.flip();
			}
		} finally {
			// Closes only the file stream; the response stream belongs to the request.
			fis.close();
		}
	}
}
