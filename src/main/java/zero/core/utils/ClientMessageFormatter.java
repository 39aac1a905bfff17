/*
 * Looks up messages from a resource bundle chosen to suit the locales the current request lists,
 * falling back to the server's default locale. The constructor reads /request/locales and asks
 * getResourceBundleBestMatch for a bundle; if that gives null, it loads the server locale bundle,
 * so bundle is set once the constructor has run. getMessage then reads keys from that single
 * bundle and fills in any arguments with MessageFormat.
 */
package zero.core.utils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class ClientMessageFormatter {

    private static final String                  CLASS_NAME    = ClientMessageFormatter.class.getCanonicalName();
    private static Logger                _logger        = Logger.getLogger(CLASS_NAME);
    private ResourceBundle               bundle        = null;
    /**
     * Captured once at class load, so later changes to the JVM default locale are not seen here.
     */
    private static final Locale          serverLocale  = Locale.getDefault();

    /**
     *
     * @param msgBundleName fully qualified name of the messages properties file.
     * (e.g., "zero.core.resource.messages")
     */
    public ClientMessageFormatter(String msgBundleName) {

        // Each entry is a map with optional language and country keys; an absent entry yields an
        // empty list, which skips the best-match search.
        List<Map<String,String>> locales = GlobalContext.zget("/request/locales",
                        Collections.<Map<String,String>>emptyList());
        if (locales != null && locales.size() > 0) {
            bundle = getResourceBundleBestMatch(locales, msgBundleName);
        }

        // Reached when no locales were sent or none gave a usable bundle.
        if (bundle == null) {
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "ClientMessageFormatter",
                    "Locales not sent in request. Default to server locale");
            }
            bundle = ResourceBundle.getBundle(msgBundleName, serverLocale);
        }
    }

    public String getMessage(String key) {
        // Passing null skips MessageFormat, so the stored text comes back unchanged, with quote
        // and brace characters left as they are.
        return getMessage(key, (Object[]) null);

    }

    public String getMessage(String key, Object... args) {
        String msg = null;
        try {
            // A missing key returns the key itself instead of throwing.
            msg = bundle.getString(key);
            if (args != null) {
                msg = MessageFormat.format(msg, args);
            }
        } catch (MissingResourceException e) {
            msg = key;
        }

        return msg;
    }

    /**
     * Walks the locales in request order and returns the first acceptable bundle, keeping a weaker
     * match for later; it returns null when nothing fits.
     */
    private ResourceBundle getResourceBundleBestMatch(List<Map<String, String>> locales, String messages) {
        ResourceBundle fallbackClientLanguageBundle = null;
        ResourceBundle fallbackServerBundle = null;

        for (Map<String, String> locale : locales) {
            ResourceBundle tmpBundle = null;
            Locale clientAcceptedLocale = null;
            // An entry with a country but no language is skipped.
            if (locale.get("language") != null && locale.get("country") != null) {
                clientAcceptedLocale = new Locale(locale.get("language"), locale.get("country"));
                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
                    "language:{0} country:{1}", new Object[] {locale.get("language"), locale.get("country")});
                }
            } else if (locale.get("language") != null) {
                clientAcceptedLocale = new Locale(locale.get("language"));
                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
                                "language:{0} country:null", new Object[] {locale.get("language")});
                }
            }

            if (clientAcceptedLocale != null) {
                // getBundle resolves the closest bundle it can find, and the checks below compare
                // that bundle's own locale with the one asked for. Example: asking for fr_CA when
                // only a fr bundle exists gives locale fr, which is not exact but shares the
                // language and is returned at once.
                tmpBundle = ResourceBundle.getBundle(messages, clientAcceptedLocale);

                // RETURN If exact match because we do this for every locale
                // passed in the request and partial matches are fallbacks
                if (tmpBundle.getLocale().equals(clientAcceptedLocale)) {
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
                            "returning exact match");
                    }
                    return tmpBundle;
                }

                // First fallback
                if (tmpBundle.getLocale().getLanguage().equals(clientAcceptedLocale.getLanguage())) {
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
                            "returning match based on client matching locale (but not language)");
                    }
                    return tmpBundle;
                }

                // We matched to a default resource, but not in language, let's
                // see if fits server locale and "naturally" becomes an
                // immediate return or a long term fallback
                if ("".equals(tmpBundle.getLocale().toString())) {
                    // Only a base bundle (empty locale) gets here; it is taken at once when the
                    // client locale equals the server locale exactly.
                    if (serverLocale.equals(clientAcceptedLocale)) {
                        if (_logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
                                "returning match based upon client matching server locale");
                        }
                        return tmpBundle;
                    }

                    // Otherwise a client language equal to the server's language is kept as a
                    // fallback (the first one found wins), and the loop goes on in case a later
                    // locale gives a better match.
                    if (serverLocale.getLanguage().equals(clientAcceptedLocale.getLanguage())
                        && fallbackServerBundle == null) {
                        if (_logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResourceBundleBestMatch",
                                "setting fallback match based upon client language matching server locale language");
                        }
                        fallbackServerBundle = tmpBundle;
                    }

                }
            }

        }

        // Fall back to default catalog, but keep client language
        if (fallbackClientLanguageBundle != null) {
            return fallbackClientLanguageBundle;
        }

        // Server locale language base if all else fail.
        if (fallbackServerBundle != null) {
            // Used only when no locale in the list gave an immediate return.
            return fallbackServerBundle;
        }

        // Null makes the constructor load the server locale bundle.
        return null;

    }

}
