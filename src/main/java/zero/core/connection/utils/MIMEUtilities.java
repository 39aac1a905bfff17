package zero.core.connection.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.core.security.util.Base64;

/**
 * A utility class to address MIME related issues.
 */
public class MIMEUtilities
{
	private static final String CLASS_NAME = MIMEUtilities.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME);

	/**
	 * The UTF-8 character set for MIME as defined by the header specification.
	 */
	public static final String DEFAULT_MIME_CHARSET = "UTF-8";
	/**
	 * MIME version header. 
	 */
	public static final String MIME_VERSION = "MIME-Version";
	/**
	 * MIME version value. 
	 */
	public static final String MIME_VERSION_VAL = "1.0";
	/**
	 * Content transfer encoding header. 
	 */
	public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	/**
	 * Content type header. 
	 */
	public static final String CONTENT_TYPE         = "Content-Type";
	/**
	 * Content length header. 
	 */
	public static final String CONTENT_LENGTH       = "Content-Length";

	public static final String LAST_MODIFIED        = "Last-Modified";
	public static final String BASE64               = "base64";

	private static final char[] HEX_CHARS = { '0', '1', '2', '3', 
				                              '4', '5', '6', '7', 
				                              '8', '9', 'A', 'B', 
				                              'C', 'D', 'E', 'F' };
	private static final String ENCODED_WORD_PREFIX = "=?"+DEFAULT_MIME_CHARSET+"?Q?";
	private static final String ENCODED_WORD_SUFFIX = "?=";

	/**
	 * Quoted printable encodes the line.
	 * 
	 * @param line The line to be quoted printable encoded.
	 * 
	 * @return the string that has been quoted printable encoded.
	 */
	public static String toQuotedPrintable(String line)
	{
		StringBuilder lineBuilder = new StringBuilder(line);
		MIMEUtilities.toQuotedPrintable(lineBuilder);
		return lineBuilder.toString();
	}

	/**
	 * Quoted printable encodes the line in place.
	 * 
	 * @param line The line to be quoted printable encoded.
	 */
	public static void toQuotedPrintable(StringBuilder line)
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "toQuotedPrintable", "line:{0}", line);
		}
	    doQuotedPrintableEncoding(line, false, 0);

		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "toQuotedPrintable", "result:{0}", line);
		}
	}

	/**
	 * Encodes the value as RFC 2047 encoded word using Q encoding. If more than 40 characters of
	 * the line are already consumed, the encoded word starts on a new line. Long values are
	 * split into several encoded words on separate lines.
	 * 
	 * @param value Thse value to be encoded word escaped.
	 * @param lineIndex The number of characters already consumed on the line.
	 * @return the escaped value.
	 */
	public static String toEncodedWord(String value, int lineIndex)
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "toEncodedWord", "value:{0} lineIndex:{1}", new Object[] {value, lineIndex});
		}
		StringBuilder encodedWord = new StringBuilder(value);
		doQuotedPrintableEncoding(encodedWord, true, lineIndex);
		String result = encodedWord.toString();

		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "toEncodedWord", "result:{0}", result);
		}
		return result;
	}

	/**
	 * Returns the value unchanged if all its characters are printable 7-bit ASCII and it
	 * has no leading or trailing space. Otherwise the value is encoded as encoded word.
	 * 
	 * @param value Thse value to be encoded word escaped.
	 * @param lineIndex The number of characters already consumed on the line.
	 * @return the escaped value.
	 */
	public static String toEncodedWordIfNecessary(String value, int lineIndex)
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "toEncodedWordIfNecessary", "value:{0} lineIndex:{1}", new Object[] {value, lineIndex});
		}
		
		boolean is7bitASCII = true;
		for (int i = 0; i < value.length() && is7bitASCII; ++i)
		{
			char c = value.charAt(i);
			// Only characters from space (32) through '~' (126) count as plain. Control
			// characters, DEL and non-ASCII force encoding.
			is7bitASCII = c >= ' ' && c < 127;
		}
		
		boolean hasLeadingSpace = value.length() > 0 && value.charAt(0) == ' ';
		// The length > 1 guard avoids counting a single " " twice; the leading-space check already
		// covers it.
		boolean hasTrailingSpace = value.length() > 1 && value.charAt(value.length()-1) == ' ';
		
		if (_logger.isLoggable(Level.FINEST))
		{
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "toEncodedWordIfNecessary", "is7bitASCII:{0} hasLeadingSpace:{1} hasTrailingSpace:{2}", new Object[] {is7bitASCII, hasLeadingSpace, hasTrailingSpace});
		}
		
		// A value that needs no encoding is returned unchanged, and lineIndex is then ignored.
		return (is7bitASCII && !hasLeadingSpace && !hasTrailingSpace) ? value : MIMEUtilities.toEncodedWord(value, lineIndex);
	}
	
	/**
	 * 
	 * @param buffer
	 * @param isForEncodedWord
	 * @param lineIndex the number of characters already consumed on the line, 0 means at the
	 *                  beginning of a line.
	 */
	private static void doQuotedPrintableEncoding(StringBuilder buffer, boolean isForEncodedWord, int lineIndex)
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doQuotedPrintableEncoding", "buffer:{0} isForEncodedWord:{1} lineIndex:{2}", new Object[] {buffer, isForEncodedWord, lineIndex});
		}

		int cursor = 0;
		// Buffer position that corresponds to the start of the current line.
		int segmentBase = -lineIndex;
		if (isForEncodedWord)
		{
			if (lineIndex > 40)
			{
				buffer.insert(cursor, "\r\n ");
				cursor += "\r\n ".length();
				// The inserted leading space counts as column 1 of the new line. Cursor is 3 here,
				// so segmentBase is 2.
				segmentBase = cursor - 1;
			}
			buffer.insert(cursor, MIMEUtilities.ENCODED_WORD_PREFIX);
			cursor += MIMEUtilities.ENCODED_WORD_PREFIX.length();

			if (_logger.isLoggable(Level.FINEST))
			{
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding", "Prefix added: buffer:{0} cursor:{1}", new Object[] {buffer, cursor});
			}
		}
		
		while (cursor < buffer.length())
		{
			// Start a new encoded word on a new line once the current line reaches 60 characters.
			if (isForEncodedWord && (cursor-segmentBase) >= 60)
			{
				// Closes the current word and ends the line. segmentBase then marks column 0 of
				// the new line.
				buffer.insert(cursor, MIMEUtilities.ENCODED_WORD_SUFFIX+"\r\n");
				cursor += MIMEUtilities.ENCODED_WORD_SUFFIX.length() + 2;
				segmentBase = cursor;

				// A continuation line starts with a space followed by a fresh prefix. This leaves
				// the cursor at column 11.
				buffer.insert(cursor, " "+MIMEUtilities.ENCODED_WORD_PREFIX);
				cursor += MIMEUtilities.ENCODED_WORD_PREFIX.length() + 1;

				if (_logger.isLoggable(Level.FINEST))
				{
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding", "Break added: buffer:{0} cursor:{1}", new Object[] {buffer, cursor});
				}
			}

			int codePoint = buffer.codePointAt(cursor);
			// Supplementary characters occupy two chars, so the cursor advances by 1 or 2.
			int codePointSize = Character.charCount(codePoint);
			try
			{
				byte[] utf8Representation = String.valueOf(Character.toChars(codePoint)).getBytes(MIMEUtilities.DEFAULT_MIME_CHARSET);

				// Multi-byte UTF-8 is always encoded. Bytes are signed, so the "> 126" test alone
				// only catches 127 (DEL).
				boolean requiresEncoding = (utf8Representation.length > 1);
				requiresEncoding |= (utf8Representation[0] > 126);
				requiresEncoding |= (utf8Representation[0] < 32);
				requiresEncoding |= (utf8Representation[0] == 61); // '=' sign
				// In plain mode a space is encoded only at the very start or end of the buffer.
				// Spaces elsewhere stay literal.
				requiresEncoding |= (cursor == 0 || cursor == buffer.length() - 1) && (utf8Representation[0] == 32); // ' ' sign
				if (isForEncodedWord)
				{
					// In encoded-word mode, everything except ASCII digits and letters is escaped,
					// including spaces.
					requiresEncoding |= ((utf8Representation[0] < 48 || utf8Representation[0] > 57) &&
							             (utf8Representation[0] < 65 || utf8Representation[0] > 90) &&
							             (utf8Representation[0] < 97 || utf8Representation[0] > 122));
				}
				
				if (requiresEncoding)
				{
					StringBuilder encoding = new StringBuilder();
					for (byte b : utf8Representation)
					{
						encoding.append('=');
						// "b & 0xF0" widens the signed byte to int and masks it, so the index
						// stays within 0..15 even for negative bytes. For example, 0xC3 becomes
						// "=C3".
						encoding.append(MIMEUtilities.HEX_CHARS[(b & 0xF0) >> 4]);
						encoding.append(MIMEUtilities.HEX_CHARS[b & 0x0F]);
					}
					buffer.replace(cursor, cursor + codePointSize, encoding.toString());
					// Together with the increment after the try block, this moves the cursor past
					// the whole replacement. For example, "é" becomes "=C3=A9": 6 chars replace 1,
					// so the net advance is 6.
					cursor += encoding.length() - codePointSize;

					if (_logger.isLoggable(Level.FINEST))
					{
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding", "Encoded codepoint: buffer:{0} cursor:{1}", new Object[] {buffer, cursor});
					}
				}

			}
			catch (UnsupportedEncodingException e)
			{
				// The charset is fixed to UTF-8. If it were unavailable, the code point would be
				// left unencoded and the loop would still advance.
				LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "doQuotedPrintableEncoding", e.toString(), e);
			}
			cursor += codePointSize;
		}
		
		if (isForEncodedWord)
		{
			buffer.append(MIMEUtilities.ENCODED_WORD_SUFFIX);
			// Note that cursor does not get updated because it marks the end of the
			// string and it is no longer used.
			if (_logger.isLoggable(Level.FINEST))
			{
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doQuotedPrintableEncoding", "Suffix added: buffer:{0} cursor:{1}", new Object[] {buffer, cursor});
			}
		}
	}
	
	public static String getCharacterEncoding(Map<String, List<Object>> headers, String defaultCharset)
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getCharacterEncoding", "headers:{0} defaultCharset:{1}", new Object[] {headers, defaultCharset});
		}
		
		String charset = defaultCharset;
		// The first value is used when there are multiple content types.
		Map.Entry<String, List<Object>> contentType = CollectionUtilities.getFirstIngoreCase(headers, CONTENT_TYPE);
		// A Content-Type key that has an empty value list falls back to the default charset.
		if (contentType != null && contentType.getValue().size() > 0)
		{
			charset = MIMEUtilities.getCharacterEncoding(contentType.getValue().get(0).toString(), charset);
		}
		
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getCharacterEncoding", "charset:{0}", charset);
		}
		return charset;
	}
	
	/**
	 * Returns the charset parameter of a Content-Type header value, or defaultCharset
	 * if there is none.
	 * 
	 * @param contentTypeHeaderValue
	 * @return
	 */
	public static String getCharacterEncoding(String contentTypeHeaderValue, String defaultCharset)
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getCharacterEncoding", "contentTypeHeaderValue:{0} defaultCharset:{1}", new Object[] {contentTypeHeaderValue, defaultCharset});
		}
		
		// Format is:
		// Content-Type: text/html; charset=ISO-8859-4
		if (contentTypeHeaderValue != null)
		{
			for (String contentTypeHeaderParameter : contentTypeHeaderValue.split(";"))
			{	
				// Parameters that do not split into exactly one name and one value are skipped,
				// such as "charset=a=b" or "charset". The name match ignores case after
				// trimming.
				String [] nameValuePair = contentTypeHeaderParameter.split("=");
				
				final int NAME_SEGMENT = 0;
				final int VALUE_SEGMENT = 1;
				if (nameValuePair.length == 2 && "charset".equalsIgnoreCase(nameValuePair[NAME_SEGMENT].trim()))
				{
					String charset = MIMEUtilities.stripQuotes(nameValuePair[VALUE_SEGMENT].trim());
					
					// A value that is empty after unquoting, such as charset="", is ignored, and
					// later parameters are still examined.
					if (charset.length() > 0)
					{
						if (_logger.isLoggable(Level.FINER))
						{
							LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getCharacterEncoding", "charset:{0}", charset);
						}
						return charset;
					}
				}
			}
		}
		
		
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getCharacterEncoding", "default result:{0}", defaultCharset);
		}
		
		return defaultCharset;
	}
	
	private static String stripQuotes(String value)
	{
		if (value == null)
		{
			return null;
		}
		
		// Only a matching pair of ' or " around the value is removed. A single quote character on
		// its own is returned unchanged.
		if (value.length() > 1)
		{
			char first = value.charAt(0);
			char last = value.charAt(value.length()-1);
			if (first == last && (first == '\'' || first == '\"'))
			{
				return value.substring(1, value.length()-1);
			}
		}
		return value;
	}
	
	/**
	 * Takes something like this: Content-Type: text/html; charset=ISO-8859-4.
	 * 
	 * @param contentTypeHeaderValue
	 * 
	 * @return
	 */
	public static String getContentType(String contentTypeHeaderValue)
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getContentType", "contentTypeHeaderValue:{0}", new Object[] {contentTypeHeaderValue});
		}
		
		String result = null;
		// Format is:
		// Content-Type: text/html; charset=ISO-8859-4
		if (contentTypeHeaderValue != null)
		{
			// Everything before the first ';' is returned trimmed. For input with no ';' this is
			// the whole value, and for "" or only ';'s it is "".
			String [] segments = contentTypeHeaderValue.split(";");
			result = segments.length == 0 ? "" : segments[0].trim();		
		}
				
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getContentType", "contentTypeHeaderValue:{0} result:{1}", new Object[] {contentTypeHeaderValue, result});
		}
		
		return result;
	}
	
	/**
	 * Write the body as Base64.
	 * 
	 * @param writer throws an exception if this object is null.
	 * @param body can be null.
	 * @param contentType Used to get the character encoding
	 * @throws IOException
	 */
	public static void base64EncodeToWriter(Writer writer, Object body, String contentType, String defaultCharset)
							throws IOException
	{
		if (_logger.isLoggable(Level.FINER))
		{
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "base64EncodeToWriter", "writer:{0} body:{1} contentType:{2} defaultCharset:{3}", new Object [] {writer, body, contentType, defaultCharset});
		}
		
		// A null body writes nothing and does not flush the writer.
		if (body != null)
		{
			// The contentType argument is parsed as a full header value, so its charset parameter
			// selects the encoding used to turn the body into bytes.
			String characterEncoding = MIMEUtilities.getCharacterEncoding(contentType, defaultCharset);
				   
			InputStream bodyStream = DataUtilities.convertToInputStream(body, characterEncoding);
			Base64.encode(bodyStream, writer, true);
			writer.flush();
		}
	}
}
