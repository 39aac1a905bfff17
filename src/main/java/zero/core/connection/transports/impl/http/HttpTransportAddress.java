package zero.core.connection.transports.impl.http;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;
import zero.network.vendor.http.channel.outbound.HttpAddress;

/**
 * Implementation of the HttpAddress class for the API Transport layer.
 * 
 */
public class HttpTransportAddress implements HttpAddress 
{

	private static final String CLASS_NAME = HttpTransportAddress.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Target URL associated with this HttpTransportAddress
	 */
	private URL targetUrl;
	
	/**
	 * Connection timeout associated with this HttpTransportAddress
	 */
	private int connectTimeout;
	
	/**
	 * Proxy address associated with this HttpTransportAddress
	 */
	private URL proxyURL;
	
	private static final String IPV4 = "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+";
	
	private static final String HEXDIGITS = "[0-9a-fA-F]+";

	/**
	 * Constructor
	 *
	 * @param resource  Target URL to connect to
	 * @param connectTimeout  Timeout for establishing connection
	 * @param proxyHost       Proxy host name, may be null
	 * @param proxyPort       Proxy port number
	 * @throws  MalformedURLException
	 */
	public HttpTransportAddress(String resource,  int connectTimeout,  String proxyHost,  int proxyPort) throws MalformedURLException {
		if (_logger.isLoggable(Level.FINER)) {
			// Fields are still unset here, so this logs "null{null}" for this.
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportAddress", "ENTRY this:{0} resource:{1} connectTimeout:{2} proxyHost:{3} proxyPort:{4}", new Object[] { this, resource, connectTimeout, proxyHost, proxyPort });
		}
		
		this.targetUrl = new URL(resource);
		this.connectTimeout = connectTimeout;

		if (proxyHost != null) {
			// The proxy URL always uses the http scheme and an explicit port, whatever the target
			// scheme. A null proxyHost means a direct connection.
			proxyURL = new URL("http://" + proxyHost + ":" + proxyPort);
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportAddress", "EXIT this:{0} proxyURL:{1}", new Object[] { this, proxyURL});
		}
	}

	

	@Override
	public String toString() {
		return targetUrl + "{" + proxyURL + "}";
	}
	
	public String getHostname() {
		
		String result = targetUrl.getHost();
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHostname", "this:{0} result:{1}", new Object[] { this, result });
		}
		
		return result;
	}

	public boolean isForwardProxy() {
		
		boolean result = proxyURL != null;

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isForwardProxy", "this:{0} result:{1}", new Object[] { this, result });
		}
		
		return result;
	}

	
	public int getConnectTimeout() {
	
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectTimeout", "this:{0} connectTimeout:{1}", new Object[] { this, connectTimeout });
		}
		return connectTimeout;
	}

	public InetSocketAddress getLocalAddress() {
		// No concept of local address here
		InetSocketAddress result = null;
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getLocalAddress", "this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}

	public InetSocketAddress getRemoteAddress() {
		// With a forward proxy the socket goes to the proxy, not the target.
		URL url = (proxyURL != null) ? proxyURL : targetUrl;
		int port = url.getPort();
		// -1 means the URL has no explicit port, so the scheme default is used (80 for http, 443
		// for https).
		if (port == -1) {
			port = url.getDefaultPort();
		}
		// This constructor tries to resolve the hostname, on every call.
		InetSocketAddress result = new InetSocketAddress(url.getHost(), port);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRemoteAddress", "this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}

	public String getProtocol() {
		String result = targetUrl.getProtocol();
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getProtocol", "this:{0} result:{1}", new Object[] { this, result });
		}
		
		return result;
	}

	public String getHostHeaderValue() {
		String host = targetUrl.getHost();
		int port = targetUrl.getPort();
		String result = (port == -1) ? host : (host + ":" + port);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHostHeaderValue", "this:{0} result:{1}", new Object[] { this, result });
		}
		
		return result;
	}

	public boolean validateRequestCookie(Cookie cookie) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "validateRequestCookie", "ENTRY this:{0} cookie:{1}", new Object[] { this, cookie });
		}
		boolean result = validateCookieDomainAndPath(cookie);
		// Secure cookies are only sent when the target protocol is https.
		if (result && cookie.isSecure()) {
			result = "https".equals(getProtocol());
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "validateRequestCookie", "EXIT this:{0} result:{1}", new Object[] { this, result});
		}
		return result;
	}

	public Cookie validateResponseCookie(Cookie cookie) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "validateResponseCookie", "ENTRY this:{0} cookie:{1}", new Object[] { this, cookie });
		}
		// Returns null when the cookie is rejected, otherwise the clone with defaults applied. A
		// missing domain becomes the effective host domain with no leading dot (e.g.
		// "myhost.local"), so it only matches that host exactly. A domain like "foo.com" becomes
		// ".foo.com", raw addresses get no dot, and a missing path becomes "/".
		Cookie newCookie = (Cookie) cookie.clone();
		String domain = newCookie.getDomain();
		if (domain == null) {
			domain = getEffectiveHostDomainName();
		} 
		else if (domain.charAt(0) != '.' && !isRawAddress(domain)) {
			domain = '.' + domain;
		}
		newCookie.setDomain(domain.toLowerCase());
		if (newCookie.getPath() == null) {
			newCookie.setPath("/");
		}
		Cookie result = validateCookieDomainAndPath(newCookie) ? newCookie : null;
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "validateResponseCookie", "EXIT this:{0} result:{1}", new Object[] { this, result});
		}
		return result;
	}
	
	private String getEffectiveHostDomainName() 
	{
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getEffectiveHostDomainName", "ENTRY this:{0}", new Object[] { this });
		}
		
		String result = getHostname();
		// Dotted names and address literals are returned unchanged; URL.getHost() keeps the
		// brackets on IPv6 literals, which the raw address pattern allows for.
		if (result.indexOf('.') == -1 && !isRawAddress(result)) {
			// if no domain name is in the default domain name is the host name with .local
			// tacked on
			result = result + ".local";
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getEffectiveHostDomainName", "EXIT this:{0} result:{1}", new Object[] { this, result });
		}
		
		return result;
	}

	/**
	 * The cookie path must match the target path segment by segment. The cookie domain must then
	 * have a dot past its first character (or be ".local") and either equal the effective host
	 * domain or equal it minus its first label. A cookie with neither path nor domain passes.
	 */
	private boolean validateCookieDomainAndPath(Cookie cookie) 
	{
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "validateCookieDomainAndPath", "ENTRY this:{0} cookie:{1}", new Object[] { this, cookie });
		}
		
		boolean result = true;

		if (result && cookie.getPath() != null) {
			// go by components to make sure that the cookie path is a prefix
			// of the target path. This is better than startsWith, e.g. if
			// the cookie path is "/foo/bar" it shouldn't match a target of
			// "/foo/barber"
			String[] cookiePathSegments = cookie.getPath().split("/");
			// Example: cookie "/foo/bar" splits to ["", "foo", "bar"] and target "/foo/barber" to
			// ["", "foo", "barber"], so index 2 differs. Cookie "/" splits to an empty array and
			// so matches any target.
			String[] requestPathSegments = targetUrl.getPath().split("/");
			for (int i = 0; i < cookiePathSegments.length && result; i++) {
				// making sure the count doesn't exceed the size of the
				// requestPathSegments in the next line is critical
				result = (i >= requestPathSegments.length) ? false : cookiePathSegments[i].equals(requestPathSegments[i]);
			}
		}

		// now the domain
		String cookieDomain = cookie.getDomain();
		if (result && cookieDomain != null) {
			// ".com" gives lastIndexOf 0 and is rejected; "foo.com" gives 3 and passes.
			result = cookieDomain.lastIndexOf('.') > 0 || ".local".equalsIgnoreCase(cookieDomain);
			if (result) {
				// cookie domain is valid. But we also need to make sure it's
				// valid for the given host. For example, if Host is www.google.com
				// we can't allow a cookie returned with a domain of ".ie" to be used
				String effectiveDomain = getEffectiveHostDomainName();
				if (!cookieDomain.equalsIgnoreCase(effectiveDomain)) {
					// An address literal host accepts only an exactly equal cookie domain.
					if (isRawAddress(effectiveDomain)) {
						return false;
					} 
					else {
						int index = effectiveDomain.indexOf('.');
						if (index <= 0) {
							result = false;
						} 
						else {
							// full match of ".foo.com" against "www.foo.com" will fail,
							// match will happen if the cookie domain is ".foo.com" and the
							// target host is "www.foo.com"
							result = cookieDomain.equalsIgnoreCase(effectiveDomain.substring(index));
						}
					}
				} 
			} 
		} // if (result && cookieDomain != null)
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "validateCookieDomainAndPath", "EXIT this:{0} result:{1}", new Object[] { this, result });
		}
		return result;
	}

	/*
	 * matches IPv4 and IPv6 address literals, optionally in brackets
	 */
	private static final Pattern RAW_ADDRESS_PATTERN = Pattern.compile(IPV4 + '|' + '\\' + '[' + '?' + "(::|(" + HEXDIGITS + ':' + "([0-9a-fA-F]+:)*:?))(" + HEXDIGITS + ':' + ")*(" + HEXDIGITS + '|' + IPV4 + ')' + '\\' + ']' + '?');
	
	protected static boolean isRawAddress(String address) {
		return RAW_ADDRESS_PATTERN.matcher(address).matches();
	}
}
