package zero.core.cfadapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * This class parses multi-part form data.
 */
public class MultipartFormData {
	private static final String CLASS_NAME = MultipartFormData.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
	private static final String BOUNDARY_TAG = "boundary=";
	private static final int LF = '\n';
	private static final int CR = 13;
	public static final String EMPTY_NAME = "_EMPTY_";
	

	/**
	 * Field values are handed to request.addParam. File parts are written to temporary files and
	 * recorded in files under the field name, in arrival order. On failure, /request/status is
	 * set, the temporary files are deleted and an IOException is thrown.
	 */
	public static void process(ZeroHttpRequestImpl request, Map<String, String[]> params, Map<String, Map<String, String>[]> files) throws IOException {
		/*
		 * Grab the boundary string from the header. It should look like this:
		 * Content-Type: multipart/form-data; boundary=---------------------------7d414703900806
		 * We need the part after boundary=
		 */
		String contentType = request.getContentType();
		// Without a boundary the body is left unread, and the method only logs a warning.
		int boundaryBegin = contentType.indexOf(BOUNDARY_TAG);
		if (boundaryBegin == -1) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "process", "MISSING_BOUNDARY");
			return;
		}
		/* move past the boundary tag */
		boundaryBegin += BOUNDARY_TAG.length();

		/* Look for closing quote if there is one */
		int boundaryEnd = -1;
		if (contentType.charAt(boundaryBegin) == '"') {
			boundaryBegin++; // move past quote
			boundaryEnd = contentType.indexOf('"', boundaryBegin + 1);
			if (boundaryEnd == -1) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "process", "INVALID_BOUNDARY");
				return;
			}
		} else {
			// An unquoted boundary runs to the next comma or semicolon, or to the end of the header.
			boundaryEnd = contentType.indexOf(',', boundaryBegin);
			if (boundaryEnd == -1) {
				boundaryEnd = contentType.length();
			}
			int semicolon = contentType.indexOf(';', boundaryBegin);
			if (semicolon != -1 && semicolon < boundaryEnd) {
				boundaryEnd = semicolon;
			}
		}

		/*
		 * Build a boundary search string for use in searching the input stream.
		 * The correct search string should have -- prepended and -- appended.
		 */
		String boundary = "--" + contentType.substring(boundaryBegin, boundaryEnd);
		// This is the closing delimiter "--boundary--". Its first length-2 bytes form the
		// separator. For a boundary "abc", the closing delimiter is "--abc--" (7 bytes) and the
		// separator is "--abc" (5 bytes).
		byte[] byteBoundary = (boundary + "--").getBytes("ISO-8859-1");

		InputStream in = request.getInputStream();

		/* Skip to the first part */
		if (!findBoundary(in, byteBoundary, byteBoundary.length - 2)) {
			GlobalContext.zput("/request/status", 400);

			throw new IOException("Missing initial multi-part boundary");
		}

		String tmpdir = (String) GlobalContext.zget("/config/tmpDir");

		/* Read the data segments and save them as needed */
		int emptyNames = 0;
		// The loop runs until the closing delimiter has been matched.
		for (boolean lastPart = false; !lastPart;) {
			/* Read the part header */
			String content_type = null;
			String content_disposition = null;

			// Part headers end at the first blank line; readLine returns null for a blank line and
			// also at end of stream.
			while (true) {
				byte[] bytes = readLine(in);
				if (bytes == null) {
					break;
				}

				String line = new String(bytes, "UTF-8");
				int c = line.indexOf(':', 0);
				if (c > 0) {
					String key = line.substring(0, c).trim().toLowerCase();
					String value = line.substring(c + 1, line.length()).trim();

					if (key.equals("content-disposition")) {
						content_disposition = value;
					} else if (key.equals("content-type")) {
						content_type = value;
					}
				}
			}
			// This aborts the whole request and deletes any temporary files already written.
			if (content_disposition == null) {
				GlobalContext.zput("/request/status", 400);
				cleanup(files.values());
				throw new IOException("Missing content-disposition");
			}

			/*
			 * Parse parameters: name (required), filename (if type is file).
			 * Content-Disposition: form-data; name="ImageFile";
			 * filename="yxInTest.gif"
			 */
			boolean form_data = false;
			StringTokenizer tok = new StringTokenizer(content_disposition, ";");
			String name = null;
			String filename = null;
			while (tok.hasMoreTokens()) {
				String t = tok.nextToken().trim();
				String tl = t.toLowerCase();
				if (tl.startsWith("form-data")) {
					form_data = true;
				} else if (tl.startsWith("name=")) {
					name = value(t);
				} else if (tl.startsWith("filename=")) {
					filename = value(t);
				}
			}
			// A part that is not named form data is read to its end and dropped.
			boolean skipPart = !form_data || name == null;

			/*
			 * Have name and filename. Read the body and save it to a slot
			 * matching the name.
			 */
			OutputStream out = null;
			File file = null;

			Map<String, String> curFileInfo = null;

			try {
				if (!skipPart && filename != null && filename.length() > 0) {
					try {
						// Each file part gets its own temporary file under /config/tmpDir. If it
						// cannot be created, the status is set to 500.
						file = File.createTempFile("MultiPart", "", new File(tmpdir));
					} catch (IOException e) {
						GlobalContext.zput("/request/status", 500);
						LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "INVALID_TMP_DIR", tmpdir);
						throw e;
					}

					out = new FileOutputStream(file);

					//
					// file properties (filename, content_type, etc)
					//
					Map<String, String>[] fileInfos = files.get(name);
					// The array grows by one for each file with the same field name, so earlier
					// uploads keep their positions.
					if (fileInfos == null) {
						fileInfos = new Map[1];
					} else {
						Map[] newFileInfos = new Map[fileInfos.length + 1];
						System.arraycopy(fileInfos, 0, newFileInfos, 0, fileInfos.length);
						fileInfos = newFileInfos;
					}
					files.put(name, fileInfos);

					curFileInfo = new HashMap<String, String>(3);
					curFileInfo.put("filename", filename);
					// cleanup deletes files by this "path" entry.
					curFileInfo.put("path", file.getCanonicalPath());
					curFileInfo.put("Content-Type", content_type);

					fileInfos[fileInfos.length - 1] = curFileInfo;
				} else {
					out = new java.io.ByteArrayOutputStream();
				}

				boolean cr = false;
				boolean lf = false;
				while (true) {
					int b = 0; /* read byte */
					int c = 0; /* read byte */

					// b counts how many leading bytes of this line match the delimiter.
					while ((c = in.read()) != -1 && b >= 0 && b < byteBoundary.length && c == byteBoundary[b]) {
						++b;
					}

					boolean nextcr = false; /* Was the next byte a carriage return? */

					/*
					 * We have matched the boundary string up to but not with
					 * the final byte.
					 */
					if (b == byteBoundary.length - 2 || b == byteBoundary.length) {
						// A match counts only after the separator (length-2) or the full closing
						// delimiter, followed by an optional CR and then LF. For "--abc", b is 5
						// for the separator and 7 for the closing delimiter.
						if (c == CR) {
							nextcr = true;
							c = in.read();
						}

						// The closing delimiter may also end the body without a line break.
						if (c == LF || (c == -1 && b == byteBoundary.length)) {
							/*
							 * We have found the boundary string! Since we have
							 * matched the boundary string length, b can now be
							 * used to check if this is the last part.
							 */
							lastPart = b == byteBoundary.length;
							break;
						}
					}

					/*
					 * Write out stuff from the boundary string which do not
					 * match the real boundary.
					 */

					if (cr) {
						/* There was a carriage return in the prior match */
						out.write(CR);
					}
					// The CR/LF that ended the previous line is held back until this line proves
					// not to be a boundary. That keeps the line break before a delimiter out of
					// the data.
					if (lf) {
						/* There was a line feed in the prior match */
						out.write(LF);
					}
					lf = false;
					cr = false;

					// The partly matched delimiter bytes were ordinary data, so they are written
					// back out.
					out.write(byteBoundary, 0, b);

					if (nextcr) {
						/*
						 * The byte following the most recently scanned byte
						 * (which matched the boundary string) was a carriage
						 * return.
						 */
						out.write(CR);
					}

					/*
					 * The carriage return should not count as data unless it is
					 * followed by a line feed of end of stream. If there is
					 * another carriage return, we must forget about the prior
					 * return.
					 */
					while (c != LF && c != -1) {

						if (cr) {
							out.write(CR);
							cr = false;
						}

						if (c == CR) {
							/*
							 * Set a flag. We only append this carriage return
							 * if and when another char is written. Here's why:
							 * -There may be a CR LF combo followed by the
							 * boundary string -The LF of this combo must not be
							 * written as data -To be meaningful at all, the
							 * carriage return must be followed by a line feed
							 */
							cr = true;
						} else {
							out.write(c);
						}
						c = in.read();
					}

					// At end of stream the part ends without error and lastPart stays false. The
					// next header read then finds no content-disposition, and the request fails
					// with 400.
					if (c == -1) {
						/*
						 * Premature end: client should have send more data by
						 * now.
						 */
						break;
					}
					lf = true;
				}
			} catch (IOException ioe) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "MULTIPART_ERROR", ioe);
				GlobalContext.zput("/request/status", 500);
				// Deletes the files on disk; the entries in files stay.
				cleanup(files.values());
				throw ioe;
			} finally {
				if (out != null) {
					out.close();
				}
			}

			// Only parts with no filename attribute become parameters. A part with an empty
			// filename is read into memory and then dropped.
			if (filename == null && !skipPart) {
				String value = ((java.io.ByteArrayOutputStream) out).toString("UTF-8");
				if (name.length() == 0) {
					// Fields without a name are stored as _EMPTY_0, _EMPTY_1 and so on, in order
					// of appearance.
					name = EMPTY_NAME + emptyNames++;
					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "process", "Form data has no name for value: " + value);
					}
				}
				request.addParam(name, value);
			}
		}
	}

	/**
	 * Moves reading forward in the stream to a record of the specified length
	 * which matches the specified byte array
	 */
	private static boolean findBoundary(InputStream in, byte[] byteBoundary, int length) throws IOException {
		byte[] line;
		// Only lines of exactly the given length are compared. Because readLine returns null for a
		// blank line, a blank line before the boundary ends the search with false.
		while ((line = readLine(in)) != null) {
			if (line.length == length && compare(byteBoundary, line, length)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compare byte arrays up to length.
	 */
	private static boolean compare(byte[] src, byte[] target, int length) {
		// Both arrays must hold at least length bytes.
		for (int i = 0; i < length; ++i) {
			if (src[i] != target[i])
				return false;
		}
		return true;
	}

	/**
	 * Releases the resources associated with these temporary files.
	 */
	public static void cleanup(Map<String, Map<String, String>[]> files) throws IOException {
		if (files != null) {
			cleanup(files.values());
		}
	}
	
	
	private static void cleanup(Collection<Map<String, String>[]> allFileInfos) {
		for (Iterator<Map<String, String>[]> it = allFileInfos.iterator(); it.hasNext();) {
			Map<String, String>[] fileInfos = it.next();
			for (int i = 0; i < fileInfos.length; ++i) {
				Map<String, String> fileInfo = fileInfos[i];
				File upFile = new File(fileInfo.get("path"));
				// The result of delete is ignored, so a missing file does not stop the loop.
				upFile.delete();
			}
		}
	}

	/**
	 * Grabs the value of a name=value pair. The returned string will not
	 * contain the enclosing quotation marks if present.
	 */
	private static String value(String nameEqualsValue) {
		// Takes the text after the first '=' and cuts it at ';'. A quoted value runs to its
		// closing quote; an unquoted value runs to the first space. For example, filename="a
		// b.gif" gives a b.gif.
		String value = nameEqualsValue.substring(nameEqualsValue.indexOf('=') + 1).trim();
		int i = value.indexOf(';');
		if (i > 0) {
			value = value.substring(0, i);
		}
		if (value.startsWith("\"")) {
			value = value.substring(1, value.indexOf('"', 1));
		} else {
			i = value.indexOf(' ');
			if (i > 0) {
				value = value.substring(0, i);
			}
		}
		return value;
	}

	/**
	 * Read a line from the input stream. The line should terminate with LF.
	 * Return null if no more data is available or the line is empty. Do not
	 * include LF or CRLF in the returned byte array.
	 */
	public static byte[] readLine(InputStream in) throws IOException {
		// The buffer starts at 256 bytes and grows by 256 each time it fills.
		byte[] buf = new byte[256];
		int i = 0;
		int ch = 0;
		while (true) {
			ch = in.read();
			if (ch < 0 || ch == LF)
				break;
			if (i >= buf.length) {
				byte[] old_buf = buf;
				buf = new byte[old_buf.length + 256];
				System.arraycopy(old_buf, 0, buf, 0, old_buf.length);
			}

			buf[i++] = (byte) ch;
		}
		// A trailing CR is stripped only when LF ended the line.
		if (ch == LF && i > 0 && buf[i - 1] == CR) {
			i--;
		}
		// An empty line and end of stream both return null, so callers cannot tell them apart.
		if (i == 0)
			return null;
		byte[] old_buf = buf;
		buf = new byte[i];
		System.arraycopy(old_buf, 0, buf, 0, i);
		return buf;
	}

}
