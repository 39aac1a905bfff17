package zero.util.http;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses HTTP header values: the charset of a Content-Type, the locales of an Accept-Language and
 * comma separated lists of (possibly quoted) values such as entity tags.
 */
public class HttpHeaderUtil {

    /**
     * Returns the charset parameter of a Content-Type value, without quotes; null when the value is
     * null or names no charset.
     */
    public static String getCharacterEncoding(String contentType) {
        if (contentType == null) {
            return null;
        }
        // parts[0] is the media type itself, so the parameter search starts at index 1.
        String[] parts = contentType.split(";");
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            int eq = param.indexOf('=');
            // eq > 0 skips a parameter with no name, such as "=utf-8". Only the first charset
            // parameter counts.
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("charset")) {
                String value = param.substring(eq + 1).trim();
                // length >= 2 guards a lone '"', which both starts and ends with a quote. For that
                // value substring(1, 0) would throw.
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                // "charset=" and charset="" give null, the same as no charset at all.
                return value.length() == 0 ? null : value;
            }
        }
        return null;
    }

    /**
     * Parses an Accept-Language value into maps with the keys "language" and, when given,
     * "country", ordered by quality (highest first; equal qualities keep header order). The
     * wildcard "*", ranges with q=0 and unparsable entries are left out. A null value gives an
     * empty list.
     */
    public static List<Map<String, String>> getLocales(String acceptLanguage) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (acceptLanguage == null) {
            return result;
        }
        List<Double> qualities = new ArrayList<Double>();
        // Example: "da, en-gb;q=0.8, en;q=0.7" gives [{language=da}, {language=en, country=GB},
        // {language=en}].
        for (String entry : acceptLanguage.split(",")) {
            String[] parts = entry.split(";");
            String range = parts[0].trim();
            if (range.length() == 0 || range.equals("*")) {
                continue;
            }
            double q = 1.0;
            for (int i = 1; i < parts.length; i++) {
                String param = parts[i].trim();
                // A later q parameter overrides an earlier one. An unparsable q becomes 0, which
                // drops the entry below.
                if (param.startsWith("q=") || param.startsWith("Q=")) {
                    try {
                        q = Double.parseDouble(param.substring(2).trim());
                    } catch (NumberFormatException e) {
                        q = 0;
                    }
                }
            }
            // Negative qualities are dropped the same way as q=0.
            if (q <= 0) {
                continue;
            }
            // en-US and en_US are read alike; subtags after the second are not used.
            String[] subtags = range.split("[-_]");
            Map<String, String> locale = new LinkedHashMap<String, String>();
            locale.put("language", subtags[0].toLowerCase(Locale.ENGLISH));
            // An empty second subtag, as in en--US, gives no country.
            if (subtags.length > 1 && subtags[1].length() > 0) {
                locale.put("country", subtags[1].toUpperCase(Locale.ENGLISH));
            }
            // Stable insertion: after every entry of a higher or equal quality.
            int pos = 0;
            while (pos < qualities.size() && qualities.get(pos) >= q) {
                pos++;
            }
            // qualities and result stay index-aligned, so both get the same pos. Example: q 1,
            // 0.5, 0.5 lands at positions 0, 1, 2.
            qualities.add(pos, q);
            result.add(pos, locale);
        }
        return result;
    }

    /**
     * Splits a comma separated header value (e.g. If-None-Match) into its entries. Quoted entries
     * are returned without their quotes and a weak "W/" prefix is dropped, so
     * <code>"a", W/"b", c</code> gives [a, b, c].
     *
     * @throws ParseException if a quoted string is not closed or is followed by anything but a comma
     */
    public static List<String> parseMultiHeaderValue(String headerValue) throws ParseException {
        List<String> result = new ArrayList<String>();
        if (headerValue == null) {
            return result;
        }
        int len = headerValue.length();
        int i = 0;
        while (i < len) {
            // Skips empty entries and spaces, so ",, a" gives [a].
            while (i < len && (headerValue.charAt(i) == ',' || Character.isWhitespace(headerValue.charAt(i)))) {
                i++;
            }
            if (i >= len) {
                break;
            }
            // W/ counts as a weak prefix only when a quote follows it. W/x stays an unquoted
            // token.
            if (headerValue.startsWith("W/\"", i)) {
                // Leaves i on the opening quote, so the quoted branch below reads the value.
                i += 2;
            }
            if (headerValue.charAt(i) == '"') {
                // The next quote ends the value; a backslash has no special meaning.
                int end = headerValue.indexOf('"', i + 1);
                if (end < 0) {
                    throw new ParseException("Unterminated quoted string in: " + headerValue, i);
                }
                result.add(headerValue.substring(i + 1, end));
                i = end + 1;
                while (i < len && Character.isWhitespace(headerValue.charAt(i))) {
                    i++;
                }
                // If i < len it points at a comma, which the outer loop then skips.
                if (i < len && headerValue.charAt(i) != ',') {
                    throw new ParseException("Expected ',' after quoted string in: " + headerValue, i);
                }
            } else {
                int end = headerValue.indexOf(',', i);
                if (end < 0) {
                    end = len;
                }
                String token = headerValue.substring(i, end).trim();
                // A quote inside an unquoted token, as in a"b, is refused.
                if (token.indexOf('"') >= 0) {
                    throw new ParseException("Unexpected quote in: " + headerValue, i);
                }
                result.add(token);
                // end is a comma or len, so the loop either skips the comma or stops.
                i = end;
            }
        }
        return result;
    }
}
