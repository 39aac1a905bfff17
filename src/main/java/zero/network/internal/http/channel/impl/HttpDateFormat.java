/*
 * Formats and parses HTTP dates through one shared instance and immutable formatters. Output is
 * RFC 1123 in UTC for headers, or the NCSA access-log form in the JVM's default zone. parseTime
 * tries RFC 1123, then RFC 850, then asctime; the last two are read as UTC. It throws
 * ParseException when none of them matches.
 */
package zero.network.internal.http.channel.impl;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

/**
 * HTTP date texts: RFC 1123 for headers (RFC 850 and asctime are also parsed) and the NCSA form
 * of access logs.
 */
public class HttpDateFormat {
    private static final HttpDateFormat INSTANCE = new HttpDateFormat();

    private static final DateTimeFormatter RFC1123 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .withZone(ZoneOffset.UTC);
    /**
     * Uses a two-digit year, which the yy pattern resolves into 2000 to 2099.
     */
    private static final DateTimeFormatter RFC850 = DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
    private static final DateTimeFormatter ASCTIME = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US);
    /**
     * Z prints the offset as +hhmm or -hhmm.
     */
    private static final DateTimeFormatter NCSA = DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);

    public static HttpDateFormat getRef() {
        return INSTANCE;
    }

    public String getRFC1123Time() {
        return getRFC1123Time(new Date());
    }

    public String getRFC1123Time(Date date) {
        return RFC1123.format(date.toInstant());
    }

    public String getNCSATime() {
        return NCSA.format(ZonedDateTime.now(ZoneId.systemDefault()));
    }

    public Date parseTime(String text) throws ParseException {
        String s = text.trim();
        try {
            // The built-in RFC 1123 formatter also accepts a numeric offset in place of GMT.
            return Date.from(ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            // try the older forms
        }
        try {
            return Date.from(LocalDateTime.parse(s, RFC850).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            // try asctime
        }
        try {
            // Runs of spaces are collapsed because asctime pads one-digit days, as in "Nov  6";
            // the single d pattern then reads 6.
            return Date.from(LocalDateTime.parse(s.replaceAll("  +", " "), ASCTIME).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            throw new ParseException("Not an HTTP date: " + text, 0);
        }
    }
}
