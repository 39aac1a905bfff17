package zero.core.security.userservice;

import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.PrincipalImpl;
import zero.core.security.util.XOREncoder;

/**
 * An utility directory context to implement directory service employ in CMS. For examples,
 * authenticate, search a user, search group entity and more.
 */
public class LDAPContextCore {
	static protected final String CLASS_NAME = LDAPContextCore.class.getCanonicalName();

	static protected final Logger logger =
		Logger.getLogger(CLASS_NAME, "zero.core.security.userservice.resource.messages");

	/**
	 * The Directory context.
	 */
	protected DirContext dirCtxt = null;
	
	/**
	 * The initial context factory.
	 */
	protected String initialContextFactory = null;
	
	/**
	 * The provider URL.
	 */
	protected String providerUrl = null;
	
	/**
	 * The security authentication.
	 */
	protected String securityAuthentication = null;


	/**
	 * Instantiates an <code>LDAPContextCore</code>
	 */
	public LDAPContextCore() {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "LDAPContextCore");
		// These three settings are read once per instance, while every other key is read again on
		// each call.
		initialContextFactory = (String)GlobalContext.zget("/config/security/userservice/ldap#jndiInitialContextFactory");
		providerUrl = (String)GlobalContext.zget("/config/security/userservice/ldap#jndiProviderUrl");
		securityAuthentication = (String)GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityAuthentication");
		// An unexpected mode is only logged; it is still passed to the environment as it is.
		if(!"none".equals(securityAuthentication) && !"simple".equals(securityAuthentication)) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "LDAPContextCore", "LOGKEY_LDAPBASED_CONFIG_ERROR_SECURITYAUTHENTICATION");
		}

		if (logger.isLoggable(Level.FINEST))
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "LDAPContextCore", "\"{0}\" was instantiated with following spec.:\n{1}", new String[] {CLASS_NAME, toString()});
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "LDAPContextCore");
	}


	/**
	 * Return groups attached to a user by user principal.
	 *
	 * @param userIdDn the user ID DN value
	 * @return the search results of the groups the user belongs to.
	 * @throws NamingException if there is any communication error with the Directory Service.
	 * @throws UserServiceException
	 */
	public NamingEnumeration<SearchResult> getGroupSubject(String userIdDn)
	throws NamingException, UserServiceException {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "getGroupSubject", userIdDn);
		NamingEnumeration<SearchResult> _searchResults = null;
		try {
			if (!isOpen()) {
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getGroupSubject", "The context \"{0}\" is opened? > {1}", new String[] {getClass().getCanonicalName(), Boolean.valueOf(isOpen()).toString()});
				// When nothing is open, groups are searched under the configured account.
				open(null, null);
			}
			if (isOpen()) {
				String _baseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapGroupBaseDn");
				String _searchFilter = getSearchPattern("/config/security/userservice/ldap#ldapGroupSearchFilterPattern", userIdDn);
				try {

					String _groupAttr = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapGroupAttributeType");
					String[] _returnedAttrs = null;
					if (_groupAttr != null) {
						// Only the configured group attribute is returned; leaving it null asks
						// for all attributes.
						_returnedAttrs = new String[] {_groupAttr};
					}
					_searchResults = dirCtxt.search(_baseDn, _searchFilter, prepareSearchControls(_returnedAttrs, -1));
				} catch (NamingException e) {
					if (logger.isLoggable(Level.FINE))
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "getGroupSubject", "LOGKEY_LDAPBASED_DN_INCORRECT_VALUE", new String[] {userIdDn}, e);
				}
			}
		} finally {
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "getGroupSubject", _searchResults);
		}
		return _searchResults;
	}
	/**
	 * Authenticate a user by UserID and password.
	 *
	 * @param userId a user ID
	 * @param password a user password
	 * @return the Principal of UserID for authentication.
	 * @throws NamingException
	 * @throws UserServiceException
	 */
 	public PrincipalImpl open(String userId, String password)
	throws NamingException, UserServiceException {
 		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "open", userId);

 		PrincipalImpl _principal = null;
		try {
			if (isOpen())
			{
				if (logger.isLoggable(Level.FINEST))
					logger.logp(Level.FINEST, CLASS_NAME, "open", "The context \"{0}\" is opened? > {1}", new String[] {getClass().getCanonicalName(), Boolean.valueOf(isOpen()).toString()});
				// Any existing binding is dropped before rebinding, so the caller loses its
				// earlier identity even if the new bind fails.
				close();
			}
			// A blank ID or password skips the per-user lookup. createContext falls back to the
			// configured account only when both are blank.
			if (userId == null || userId.trim().equals("") || password == null || password.trim().equals("")) {
				createContext(userId, password);
			} else {
				if (isFixedMode()) {
					String _userIdBaseDN = null;
					String _ldapUserIdRdnPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdRdnPattern");
					String _ldapUserIdBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
					if (_ldapUserIdRdnPattern != null && _ldapUserIdBaseDn != null) {
						_userIdBaseDN = _ldapUserIdRdnPattern + "," + _ldapUserIdBaseDn;
					} else {
						// without a user base DN the pattern gives the whole DN
						_userIdBaseDN = _ldapUserIdRdnPattern;
					}
					String dn = getCanonicalDN(_userIdBaseDN, userId);
					createContext(dn, password);
					String objectFilterPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#fullBaseDNFilterPattern");
					_principal = searchUserDn(dn, objectFilterPattern, SearchControls.OBJECT_SCOPE);
				} else {
					// Flex mode first binds with the configured account (or with no identity when
					// authentication is "none") only to find the user's DN. It then closes that
					// binding and binds again as the found DN with the given password. When no
					// entry matches, the context stays closed and null is returned.
					createContext(null, null);
					_principal = searchUserDnInFlexMode(userId);
					close();
					if (_principal != null) {
						createContext(_principal.getUniqueName(), password);

					}
				}
			}

			if (logger.isLoggable(Level.FINE))
				logger.logp(Level.FINE, CLASS_NAME, "open", this.toString());
		} catch (AuthenticationException e) {
			logAuthenticationFailure(e, userId);
			return null;
		} catch (InvalidNameException e) {
			logAuthenticationFailure(e, userId);
			return null;
		} finally {
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "open", userId);
		}
 		return _principal;
	}

	/**
	 * Is this User Service Open ?
	 *
	 * @return <code>true</code> if this LDAP context is open.
	 */
	public boolean isOpen() {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "isOpen");
		boolean _result = dirCtxt != null;
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "isOpen", Boolean.valueOf(_result));
		return _result;
	}

	/**
	 * Closes this LDAP context. It will close the directory context.
	 *
	 * @throws NamingException
	 * @see DirContext#close()
	 */
	public void close() throws NamingException {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "close");
		Context ctx = dirCtxt;
		// The field is cleared before close is called, so isOpen reports false even if closing the
		// old context throws.
		dirCtxt = null;
		if (ctx != null)
			ctx.close();
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "close");
	}

	/**
	 * Verifies that user exists in LDAP.
	 *
	 * If an user account exists, the FQDN PrincipalImpl is returned. Otherwise, it is not found.
	 *
	 * @param username a account ID for validation.
	 * @return the principal of user.
	 * @throws UserServiceException
	 * @throws NamingException
	 */
	public PrincipalImpl validateUser(String username)
	throws UserServiceException, NamingException {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "validateUser", username);
		PrincipalImpl principal = null;
		if (!isOpen()) {
			if (logger.isLoggable(Level.FINEST))
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "validateUser", "The context \"{0}\" is opened? > {1}", new String[] {getClass().getCanonicalName(), Boolean.valueOf(isOpen()).toString()});
			// Validation runs under whatever binding is current. Only when none is open does it
			// bind with the configured account; if that bind also fails, null is returned.
			open(null, null);
		}
		if (!isOpen()) {
			return principal;
		}
		String baseDN = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
		if (fullDN(username, baseDN)) {
			if (logger.isLoggable(Level.FINEST))
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "validateUser", "full DN specified");
			String objectFilterPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#fullBaseDNFilterPattern");
			// A full DN is read as a single entry with object scope and the configured filter, not
			// searched under the base.
			principal = searchUserDn(username, objectFilterPattern, SearchControls.OBJECT_SCOPE);
		} else {
			if (logger.isLoggable(Level.FINEST))
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "validateUser", "full DN not specified");
			if (isFixedMode()) {
				String _ldapUserIdRdnPattern = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdRdnPattern");
				String _ldapUserIdBaseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
				String _userIdBaseDn = null;
				if (_ldapUserIdRdnPattern != null && _ldapUserIdBaseDn != null) {
					_userIdBaseDn = _ldapUserIdRdnPattern + "," + _ldapUserIdBaseDn;
				} else {
					// without a user base DN the pattern gives the whole DN
					_userIdBaseDn = _ldapUserIdRdnPattern;
				}
				String _dn = getCanonicalDN(_userIdBaseDn, username);
				String _searchFilter = generateUserSearchFilterFromUserDn(_dn);
				if (_ldapUserIdBaseDn == null) {
					// Without a configured base DN, the search base is the DN minus its first RDN.
					// So "uid=jdoe,ou=people,dc=example" is searched under "ou=people,dc=example".
					LdapName _name = new LdapName(_dn);
					_ldapUserIdBaseDn = _name.getPrefix(_name.size() - 1).toString();
				}
				// Scope -1 selects the configured scope, so in fixed mode the user is found by
				// filter under the base rather than read directly.
				principal = searchUserDn(_ldapUserIdBaseDn, _searchFilter, - 1);
			} else {
				principal = searchUserDnInFlexMode(username);
			}
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "validateUser", principal);
		}
		return principal;
	}

	/**
	 * Creates this LDAP context according to the authentication.
	 *
	 * If both <code>principal</code> and <code>credential</code> are empty and the authentication is
	 * "simple", the configured principal and credentials are used to create the LDAP context.
	 * Otherwise, the given principal and credential are used.
	 *
	 * @param principal the DN for authentication.
	 * @param credential the credential for authentication.
	 * @return the DN for this LDAP context.
	 * @throws NamingException if there is any authentication error.
	 *
	 * @see #close()
	 */
	protected String createContext(String principal, String credential) throws NamingException {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "createContext", new Object[] {principal});
		String _securityPrincipal = "";
		String _securityCredentials = "";
		if (principal == null)
			principal = "";
		if (credential == null)
			credential = "";

		if (principal.trim().equals("") && credential.trim().equals("")) {
			if ("simple".equals(securityAuthentication)) {
				// With "simple", both blank means the configured account is used, and its stored
				// credential is decoded first. With any other mode both stay empty.
				_securityPrincipal = GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityPrincipal", "");
				_securityCredentials = GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityCredentials", "");
				_securityCredentials = XOREncoder.decode(_securityCredentials);
			}
		} else {
			_securityPrincipal = principal;
			_securityCredentials = credential;
		}

		if (logger.isLoggable(Level.FINE))
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "createContext", "The user service \"{0}\" challenges authentication with \"{1}\" and following spec.:\n{2}", new String[] {getClass().getCanonicalName(), _securityPrincipal, toString(_securityPrincipal)});

		Properties lEnv = new Properties();
		lEnv.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		lEnv.put(Context.PROVIDER_URL, providerUrl);
		lEnv.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);
		lEnv.put(Context.SECURITY_PRINCIPAL, _securityPrincipal);
		lEnv.put(Context.SECURITY_CREDENTIALS, _securityCredentials);
		if (GlobalContext.zcontains("/config/security/userservice/ldap#ldapSocketFactory"))
		{
			// The socket factory is set only when configured; otherwise the provider's default is
			// used.
			lEnv.put("java.naming.ldap.factory.socket", GlobalContext.zget("/config/security/userservice/ldap#ldapSocketFactory"));
		}
		// Constructing InitialDirContext performs the bind, so bad credentials fail here. The
		// field is assigned only on success, which keeps isOpen false after a failed bind.
		dirCtxt = new InitialDirContext(lEnv);
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "createContext", _securityPrincipal);
		return _securityPrincipal;
	}

	/**
	 * Search User DN In Directory Service in flex mode.
	 *
	 * @param userId a user ID
	 * @return an instance of PrincipalImpl
	 * @throws NamingException
	 * @throws UserServiceException
	 */
	protected PrincipalImpl searchUserDnInFlexMode(String userId)
	throws NamingException, UserServiceException {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "searchUserDnInFlexMode", userId);

		PrincipalImpl principal = null;
		try {
			String _baseDn = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");
			String _searchFilter = getSearchPattern("/config/security/userservice/ldap#ldapUserIdSearchFilterPattern", userId);
			principal = searchUserDn(_baseDn, _searchFilter, -1);
		} finally {
			if (principal == null && logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "searchUserDnInFlexMode", "The DN was found : \"{0}\"._NOT_FOUND", new String[] {userId});
			}
			if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "searchUserDnInFlexMode", principal);
		}
		return principal;
	}

	/**
	 * Search a DN principal in Directory Service
	 *
	 * @param baseDn The base DN value
	 * @param searchFilter The context filter value
	 * @param searchScope The context scope value
	 * @return an instance of PrincipalImpl
	 * @throws NamingException
	 */
	protected PrincipalImpl searchUserDn(String baseDn, String searchFilter, int searchScope)
	throws NamingException {
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, "searchUserDn", new String[] {baseDn, searchFilter});
		}
		PrincipalImpl principal = null;

		String _userAttr = (String)GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdAttributeType");

		String[] _returnedAttrs = null;
		if (_userAttr != null) {
			_returnedAttrs = new String[] {_userAttr};
		}
		NamingEnumeration<SearchResult> _namingEnum = dirCtxt.search(baseDn, searchFilter, prepareSearchControls(_returnedAttrs, searchScope));
		SearchResult _searchResult = null;
		// Only the first match is used.
		if (_namingEnum.hasMore()) {
			_searchResult = _namingEnum.next();
			String dn = _searchResult.getNameInNamespace();
			Attribute uid = _searchResult.getAttributes().get(_userAttr);
			// If the entry lacks the configured ID attribute, no principal is made even though the
			// DN was found.
			if (uid != null)
			{
				principal = new PrincipalImpl(uid.get().toString(), dn);
			}

			if (logger.isLoggable(Level.FINEST))
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "searchUserDn", "The DN was found : \"{0}\".", new String[] {dn});
		}
		_namingEnum.close();
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "searchUserDn", principal);
		return principal;
	}

	/**
	 * Returns the <code>SearchControls</code> for this searching.
	 *
	 * @param returningAttributes the specified returning attributes.
	 * @param searchScope the specified search scope. If search scope is -1, it uses default search scope value.
	 * @return the <code>SearchControls</code> for this searching.
	 */
	protected SearchControls prepareSearchControls(String[] returningAttributes, int searchScope) {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "prepareSearchControls", returningAttributes);
		SearchControls _controls = new SearchControls();

		// Search Scope
		if (searchScope == -1) {
			// -1 is reserved to mean the configured scope, which is stored as a Long.
			searchScope = ((Long)GlobalContext.zget("/config/security/userservice/ldap#ldapSearchScope")).intValue();
		}
		_controls.setSearchScope(searchScope);

		if (logger.isLoggable(Level.FINEST))
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, "prepareSearchControls", "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.", new String[] {getClass().getCanonicalName(), Integer.toString(searchScope), "SearchScope"});

		// Time Limit
		Long _limit = (Long)GlobalContext.zget("/config/security/userservice/ldap#ldapSearchTimeLimit");
		// SearchControls takes the limit in milliseconds, and 0 means no limit.
		_controls.setTimeLimit(_limit.intValue());
		if (logger.isLoggable(Level.FINEST))
			LogHelper.log(logger, Level.FINEST, CLASS_NAME, "prepareSearchControls", "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.", new String[] {getClass().getCanonicalName(), _limit.toString(), "TimeLimit"});

		// Returning Attributes (null means all attributes)
		_controls.setReturningAttributes(returningAttributes);
		if (logger.isLoggable(Level.FINEST) && returningAttributes != null)
			for (String returningAttribute: returningAttributes)
			{
				if (logger.isLoggable(Level.FINEST))
					LogHelper.log(logger, Level.FINEST, CLASS_NAME, "prepareSearchControls", "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.", new String[] {getClass().getCanonicalName(), returningAttribute, "ReturningAttribute"});
			}

		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "prepareSearchControls", _controls);
		return _controls;
	}

	/**
	 * Returns a DN value that is generated from the Directory Manager configuration.
	 *
	 * @param pattern the general pattern DN value.
	 * @param rnValue the value of RDN.
	 * @return the canonical DN value.
	 */
	protected String getCanonicalDN(String pattern, String rnValue) {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "getCanonicalDN", new Object[] {pattern, rnValue});
		String _dn = null;
		if (rnValue != null && !rnValue.trim().equals("") && pattern != null && !pattern.trim().equals("")) {
			// The value is escaped as an RDN value before it goes into the pattern. For example,
			// "a,b" under "uid={0},ou=people" gives "uid=a\,b,ou=people". MessageFormat treats
			// single quotes in the pattern as quoting, so a literal quote must be doubled in the
			// configuration.
			_dn = MessageFormat.format(pattern, Rdn.escapeValue(rnValue));
			if (logger.isLoggable(Level.FINEST))
				LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getCanonicalDN", "The DN \"{0}\" was generated.", new String[] {_dn});
		} else {
			if (logger.isLoggable(Level.WARNING))
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getCanonicalDN", "LOGKEY_LDAPBASED_USERIDDNPATTERN_EMPTY_PATTERN_OR_ID", new String[] {pattern, rnValue});
			// Without a usable pattern, the raw value is taken as the DN unchanged.
			_dn = rnValue;
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "getCanonicalDN", _dn);
		return _dn;
	}

	/**
	 * Returns a pattern of Filter Search that is generated from the Directory Manager configuration.
	 *
	 * @param searchFilterPattern the general pattern of a filter search.
	 * @param searchValue the value of a filter search.
	 * @return the pattern of a filter search.
	 */
	protected String getSearchPattern(String searchFilterPattern, String searchValue)
	throws UserServiceException {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "getSearchPattern", new Object[] {searchFilterPattern, searchValue});
		String _pattern = null;
		String _generatedPattern = null;

		if ((searchValue != null) && (!( (searchValue = searchValue.trim()).equals("")))) {
			_pattern = (String)GlobalContext.zget(searchFilterPattern);
			if (_pattern != null && !_pattern.trim().equals("")) {
				// The value is trimmed, then filter-escaped. For example, pattern "(uid={0})" with
				// " j*doe " gives "(uid=j\2adoe)".
				_generatedPattern = MessageFormat.format(_pattern, escapeFilterValue(searchValue));
				if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "getSearchPattern", _generatedPattern);
				return _generatedPattern;
			} else {
				if (logger.isLoggable(Level.SEVERE))
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getSearchPattern", "LOGKEY_CONFIGURATION_INCORRECT", new String[] {searchFilterPattern});
				// A missing or blank pattern throws instead of searching with an empty filter.
				throw new UserServiceException();
			}
		} else {
			if (logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getSearchPattern", "LOGKEY_LDAPBASED_SEARCH_INCORRECT_KEY", new String[] {searchValue});
			// A null or blank search value always throws.
			throw new UserServiceException();
		}
	}

	/**
	 * Is it fixed match structure mapping ?
	 *
	 * @return true if fixed match structure mapping.
	 */
	protected boolean isFixedMode() {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "isFixedMode");
		boolean _result = false;
		String _userIdDnPattern = GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdRdnPattern", "");
		// A non-blank user RDN pattern selects fixed mode; otherwise users are located by search
		// in flex mode.
		if (_userIdDnPattern != null && !_userIdDnPattern.trim().equals("")) {
			_result = true;
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "isFixedMode", Boolean.valueOf(_result));
		return _result;
	}

	/**
	 * Generates user search filter account ID context from user DN.
	 *
	 * @param userDn user DN value.
	 * @return user search filter account ID context.
	 */
	protected String generateUserSearchFilterFromUserDn(String userDn)
	throws UserServiceException, NamingException {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "generateUserSearchFilterFromUserDn", userDn);
		StringBuilder _filter = new StringBuilder();
		// The type and the unescaped value of the DN's first RDN. For example, "uid=jdoe,ou=people"
		// gives "(&(uid=jdoe))" and "uid=doe\, j,ou=people" gives "(&(uid=doe, j))".
		LdapName _name = new LdapName(userDn);
		Rdn _rdn = _name.getRdn(_name.size() - 1);
		String _attr = _rdn.getType();
		String _val = _rdn.getValue().toString();
		_filter.append("(&(");
		_filter.append(_attr);
		_filter.append("=");
		_filter.append(escapeFilterValue(_val));
		_filter.append(")");
		_filter.append(")");
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "generateUserSearchFilterFromUserDn", _filter.toString());
		return _filter.toString();
	}

	/**
	 * Escapes the characters that are special in an LDAP search filter value (RFC 4515).
	 *
	 * @param value the raw value.
	 * @return the escaped value.
	 */
	private static String escapeFilterValue(String value) {
		StringBuilder _escaped = new StringBuilder();
		// Each special character becomes a backslash plus two hex digits of its code, so "a*(b)"
		// gives "a\2a\28b\29". Because escaping is done character by character, an existing
		// backslash is escaped too, not read as an escape.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				_escaped.append("\\5c");
				break;
			case '*':
				_escaped.append("\\2a");
				break;
			case '(':
				_escaped.append("\\28");
				break;
			case ')':
				_escaped.append("\\29");
				break;
			case '\0':
				_escaped.append("\\00");
				break;
			default:
				_escaped.append(c);
			}
		}
		return _escaped.toString();
	}

	/**
	 * Logs authentication failure message.
	 *
	 * @param e an authentication exception.
	 * @param userId an user ID.
	 */
	protected void logAuthenticationFailure(Exception e, String userId) {
		if (logger.isLoggable(Level.FINER))
		{
			logger.entering(CLASS_NAME, "logAuthenticationFailure", new Object[] {e, userId});
		}
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "logAuthenticationFailure", "LOGKEY_LOGIN_RESULT_FAILURE", new String[] {getClass().getCanonicalName(), userId});
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "logAuthenticationFailure", this.toString());
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "logAuthenticationFailure", "exception", e);
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "logAuthenticationFailure");
	}

	/**
	 * Determines whether the user account information is access by full DN.
	 *
	 * @param pattern the distinguished names of user account.
	 * @param baseDn the base DN of user accounts.
	 * @return <code>true</code> if the user account information is access by full DN.
	 */
	private boolean fullDN(String pattern, String baseDn) {
		// Shortest possible DN is a=b.
		if (pattern == null || pattern.length() < 3)
		{
			return false;
		}

		int idx = pattern.indexOf('=');
		// Without any "=" it cannot be a DN.
		if (idx < 0)
		{
			return false;
		}

		// Determines whether the user account information is access by full DN.
		boolean isIgnoreBaseDN = (boolean)GlobalContext.zget("/config/security/userservice/ldap#ignoreBaseDN");
		// When the base DN is ignored, any unescaped '=' outside a quoted value marks the input as
		// a full DN.
		if (isIgnoreBaseDN) {
			// Without backslashes or quotes, the '=' found above already decides it.
			if (pattern.indexOf('\\') < 0 && pattern.indexOf('"') < 0) {
				// Fast way
				return true;
			}
			// If the first = is escaped and there is no other =, then it is not full DN
			if (pattern.charAt(idx - 1) == '\\' && pattern.indexOf('=', idx + 1) < 0) {
				return false;
			}
			boolean ok = false;
			for (int i = 0; i < pattern.length(); i++) {
				if (pattern.charAt(i) == '=') {
					ok = true;
				}
				// "\=" is a literal '=', so it is skipped together with its backslash.
				if (pattern.charAt(i) == '\\' && pattern.charAt(i + 1) == '=') {
					ok = false;
					i++;
				}
				else if (pattern.charAt(i) == '"') {
					// An '=' followed later by a quote does not count; scanning resumes after that
					// quote.
					boolean quotes = true;
					for (int j = i; j < pattern.length() && quotes; j++)
						if (pattern.charAt(j) == '=')
							for (int k = j + 1; k < pattern.length() && quotes; k++)
								if (pattern.charAt(k) == '"') {
									ok = false;
									quotes = false;
									i = k;
								}
				}
			}
			return ok;
		}
		else {
			// Base DN
			if (baseDn != null && baseDn.length() > 0) {
				// Otherwise the input is a full DN when, ignoring case and spaces around
				// separators, it ends with the base DN. For example, "uid=jdoe, OU=People" ends
				// with the base "ou=people".
				String pt = removeDNSpace(pattern, 0).toLowerCase();
				String bd = removeDNSpace(baseDn, 0).toLowerCase();
				if (pt.endsWith(bd))
				{
					return true;
				}
			}
			// An empty or missing base DN means the given value is taken as full DN.
			if (baseDn == null || baseDn.length() < 1) {
				// An empty base DN accepts any value containing '='.
				return true;
			}
			// If = comes only once, it is taken as full DN.
			if (pattern.indexOf('=', idx + 1) < 0)
			{
				// A lone "attr=value" is taken as a full DN even when it does not end with the
				// base.
				return true;
			}
			return false;
		}
	}

	/**
	 * Remove spaces from a DN leaving it quoted.
	 *
	 * @param str The DN.
	 * @param startIndex The location of ':' or '/'. If -1, the location of '/' is looked up.
	 * @return The string without spaces.
	 */
	public static String removeDNSpace(String str, int startIndex) {
		if (str == null || str.length() == 0) {
			return str;
		}

		//we don't have a full DN.
		if (str.indexOf(" ") == -1 || str.indexOf("=") == -1) {
			// Values without a space or without '=' are returned as they are.
			return str;
		}

		int idx = startIndex;
		if (idx == -1) {
			idx = str.indexOf('/');
		}

		// Degenerate case.
		if (idx < 0 || str.length() < idx+2) return str;

		boolean removeSpace = false;
		boolean quote = false;
		StringBuilder sbf = new StringBuilder();

		// Separate loop to remove the spaces.
		for (int i = 0; i < str.length(); i++) {
			/* Beyond the leading '/' or ':', a space after an unescaped ',' is removed. */
			if (i > (idx + 1) && str.charAt(i - 2) != '\\' && str.charAt(i - 1) == ',' && str.charAt(i) == ' ') {
				// removeSpace stays set until a character is kept, so a whole run of spaces after
				// ',' or '=' is dropped.
				removeSpace = true;
			}

			/* Beyond the leading '/' or ':', a space after '=' is removed. */
			if (i > (idx + 1) && str.charAt(i - 1) == '=' && str.charAt(i) == ' ') {
				removeSpace = true;
			}

			/* Beyond the leading '/' or ':', track unescaped quotes. */
			if (i > (idx + 1) && str.charAt(i - 1) != '\\' && str.charAt(i) == '"') {
				if (quote) {
					quote = false;
				} else {
					quote = true;
				}
			}

			// Char by char remove spaces outside of quotes (if quotes found).
			char c = str.charAt(i);
			// Inside a quoted value every character is kept.
			if ((!(c == ' ' && removeSpace)) || quote == true) {
				removeSpace = false;
				sbf.append(c);
			}
		}

		int len = sbf.length();
		// Remove spaces prior to , and =.
		for (int i = len - 2; i > idx; i--) {
			if (sbf.charAt(i) == ' '
				&& sbf.charAt(i - 1) != '\\'
				&& (sbf.charAt(i + 1) == ',' || sbf.charAt(i+1) == '=')) {
				sbf.deleteCharAt(i);
			}
		}
		return sbf.toString();
	}

	/**
	 * Returns a LDAP profile.
	 *
	 * @param principal the principal of directory service.
	 * @return an LDAP profile.
	 */
	protected String toString(String principal) {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "toString", principal);
		StringBuilder _profile = new StringBuilder();
		_profile.append(getClass().getCanonicalName());
		_profile.append("\n");
		_profile.append("   {");
		_profile.append("\n");
		_profile.append("      ");
		_profile.append(Context.INITIAL_CONTEXT_FACTORY);
		_profile.append(":");
		_profile.append(initialContextFactory);
		_profile.append("\n");
		_profile.append("      ");
		_profile.append(Context.PROVIDER_URL);
		_profile.append(":");
		_profile.append(providerUrl);
		_profile.append("\n");
		_profile.append("      ");
		_profile.append(Context.SECURITY_AUTHENTICATION);
		_profile.append(":");
		_profile.append(securityAuthentication);
		_profile.append("\n");
		// Only the principal is added to the profile; credentials never appear in it.
		if (principal != null && !principal.trim().equals("")) {
			_profile.append("      ");
			_profile.append(Context.SECURITY_PRINCIPAL);
			_profile.append(":");
			_profile.append(principal);
			_profile.append("\n");
		}
		_profile.append("      Is Open ?");
		_profile.append(":");
		_profile.append(isOpen());
		_profile.append("\n");
		_profile.append("   }");
		_profile.append("\n");
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "toString");
		return _profile.toString();
	}
}
