package zero.core.etags;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.network.internal.http.channel.impl.HttpDateFormat;
import zero.util.http.HttpHeaderUtil;

public class PreconditionValidator {
	private final static String CLASS_NAME = PreconditionValidator.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME);

	public static boolean validate(String etag) {
		return validate(etag, null);
	}

	/**
	 * Returns true when the request may proceed; on false a non-zero status (304, 400 or 412) has
	 * already been put in /request/status. A null lastModifiedDate skips the date headers.
	 */
	public static boolean validate(String etag, Date lastModifiedDate) {

		String ifMatchEtags;
		String ifNoneMatchEtags;

		boolean valid = true;
		int status = 0;

		// A missing header reads as null, which is what turns each check off below.
		ifMatchEtags = (String) GlobalContext.zget("/request/headers/in/If-Match", null);
		ifNoneMatchEtags = (String) GlobalContext.zget("/request/headers/in/If-None-Match", null);

		// A failed If-Match comparison skips all remaining checks
		validation: {
			try {

				/*
				 * If-Match comparison
				 */

				if (ifMatchEtags != null) {

					// With If-Match "*" and a null etag the comparison fails, giving 412.
					if (!matches(ifMatchEtags, etag)) {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
									"Incoming etags [{0}] did not match etag [{1}] for if-match", new Object[]{ifMatchEtags, etag});
						}
						status = 412;
						break validation;
					}

				}

				/*
				 * If-None-Match comparison
				 */

				if (ifNoneMatchEtags != null) {

					// This check only runs after If-Match passed or was absent; a match here is a
					// failure, not a success.
					if (matches(ifNoneMatchEtags, etag)) {

						String method = (String) GlobalContext.zget("/request/method");
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
									"Incoming etags [{0}] matched etag [{1}] for if-none-match", new Object[]{ifNoneMatchEtags, etag});
						}
						// A matching If-None-Match means 304 only for GET and HEAD; any other
						// method gets 412 and no body.
						if ("GET".equals(method) || "HEAD".equals(method)) {
							status = 304;
						} else {
							status = 412;
						}

					}
				}
			} catch (ParseException pe) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
							"Error while trying to parse entity tags", pe);
				}
				// A bad entity tag list gives 400, but the date checks below can still overwrite
				// it because the labelled block is not left here.
				status = 400;
			}

			/*
			 * Check last modified date -- additional checks for the
			 * If-Modified-Since and If-Unmodified-Since headers. Note -
			 * If-Modified-Since and If-Unmodified-Since are ignored if an
			 * If-Match or If-None-Match header does exist (unless the latter
			 * matched the etag).
			 */
			if (lastModifiedDate != null) {

				// Dates are consulted only with no entity tag headers, or after If-None-Match
				// already produced 304. Then If-Modified-Since can clear that 304 to 0 again.
				if (status == 304 || (ifMatchEtags == null && ifNoneMatchEtags == null)) {

					if (logger.isLoggable(Level.FINE)) {
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate", "Performing additional checks for lastModified");
					}

					String ims = (String) GlobalContext.zget("/request/headers/in/If-Modified-Since", null);

					/*
					 * HTTP dates have no milliseconds, so the milliseconds
					 * value is truncated before comparing the last modified
					 * dates
					 */
					Date floorLmDate = removeMilliseconds(lastModifiedDate);

					if (ims != null) {
						if (ifModifiedSince(ims, floorLmDate)) {
							if (logger.isLoggable(Level.FINE)) {
								LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
										"If-modified-since: Resource has been modified");
							}
							status = 0;
						} else {
							if (logger.isLoggable(Level.FINE)) {
								LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
										"If-modified-since: Resource has not been modified");
							}
							status = 304;
						}
					}

					// Evaluated after If-Modified-Since: a failing check replaces the earlier
					// status with 412, and a passing one leaves it, so a 304 from above stays.
					String iums = (String) GlobalContext.zget("/request/headers/in/If-Unmodified-Since", null);

					if (iums != null) {
						if (ifUnmodifiedSince(iums, floorLmDate)) {
							if (logger.isLoggable(Level.FINE)) {
								LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
										"If-unmodified-since: Resource has not been modified");
							}
						} else {
							if (logger.isLoggable(Level.FINE)) {
								LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
										"If-unmodified-since: Resource has been modified");
							}
							status = 412;
						}
					}

				}

			}
		}

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "validate",
					"Validation resulted in a status of " + status);
		}

		// Zero is the only value meaning success; every other status is written back to the
		// response.
		if (status != 0) {
			// A non-zero status means that validation has failed.
			// Set the status to be returned to the client
			GlobalContext.zput("/request/status", status);
			valid = false;
		}

		return valid;
	}

	/**
	 * Compares the provided Date to the If-Modified header to determine if the
	 * resource should be sent with a 200 or a 304 response code
	 *
	 * @param lastModifiedDate The Last Modified date for this resource
	 * @return - true if the resource was modified after the specified time.
	 *         <br> - false if the resource was not modified after the specifed
	 *         time <br> - true if the If-Modified-Since header cannot be
	 *         parsed. The error is logged but no exception is thrown.
	 */
	private static boolean ifModifiedSince(String ifModifiedSince, Date lastModifiedDate) {
		Date ifModifiedSinceDate;

		try {
			ifModifiedSinceDate = HttpDateFormat.getRef().parseTime(ifModifiedSince);
		} catch (ParseException e) {
			/*
			 * An unparseable header is ignored and the requested content is
			 * served.
			 */
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "ifModifiedSince",
						"Error while parsing If-Modified-Since header.  Ignoring this header", e);
			}
			return true;
		}

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "ifModifiedSince",
					"Comparing if modified since date [{0}] to last modified date [{1}]",
					new Object[]{ifModifiedSinceDate, lastModifiedDate});
		}

		// Modified only if strictly after the given date
		int result = lastModifiedDate.compareTo(ifModifiedSinceDate);
		// Equal times are not modified, so a date equal to the truncated last-modified date yields
		// 304.
		return (result > 0);
	}

	/**
	 * Compares the provided Date to the If-Unmodified header to determine if
	 * the resource should be sent with a 200 or a 412 response code
	 *
	 * @param lastModifiedDate The Last Modified date for this resource
	 * @return - true if the resource has has not been updated since the
	 *         specified time <br> - false if the resource was modified after
	 *         the specified time <br> - true if If-Unmodified-Since cannot be
	 *         parsed. The error is logged but no exception is thrown.
	 */
	private static boolean ifUnmodifiedSince(String ifUnmodifiedSince, Date lastModifiedDate) {

		Date ifUnmodifiedSinceDate;

		try {
			ifUnmodifiedSinceDate = HttpDateFormat.getRef().parseTime(ifUnmodifiedSince);
		} catch (ParseException e) {
			/*
			 * An unparseable header is ignored and the requested content is
			 * served.
			 */
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "ifUnmodifiedSince",
						"Error while parsing If-Unmodified-Since header. Ignoring this header", e);
			}
			return true;
		}

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "ifUnmodifiedSince",
					"Comparing if unmodified since date [{0}] to last modified date [{1}]",
					new Object[]{ifUnmodifiedSince, lastModifiedDate});
		}

		// Unmodified if before or equal to the given date
		int result = lastModifiedDate.compareTo(removeMilliseconds(ifUnmodifiedSinceDate));
		// Both sides are whole seconds here, so a file changed at 10:00:00.900 passes a header of
		// 10:00:00.
		return (result <= 0);
	}

	/**
	 * Truncates milli seconds value from the specified date
	 *
	 * @param toTruncate The date to truncate milliseconds from.
	 * @return A date with the milliseconds component truncated
	 */
	private static Date removeMilliseconds(Date toTruncate) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(toTruncate.getTime());
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Returns true if the header value matches the tag provided
	 *
	 * @param headerValue The header value to compare No quotes or whitespace
	 * @param etag The tag to compare. Assumed not to be quoted.
	 * @return true if any of the tags match or if the header value is equal to
	 * "*" false otherwise
	 * @throws ParseException If the header value cannot be parsed
	 */
	private static boolean matches(String headerValue, String etag) throws ParseException {
		// "*" matches any existing representation, so it is true for every non-null etag.
		if ("*".equals(headerValue)) {
			return etag != null;
		}
		// Compares the etag against each parsed entry exactly, so quoting in the header and in
		// etag must agree.
		return HttpHeaderUtil.parseMultiHeaderValue(headerValue).contains(etag);
	}
}
