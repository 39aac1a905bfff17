package zero.core.security.userservice;

import java.security.Principal;
import zero.core.security.Group;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import zero.core.logging.LogHelper;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;

/**
 * A UserService implementation backed by an LDAP directory.
 *
 */
public class LDAPUserService implements UserService {

    /**
     * Describes the name of this class.
     */
    private static final String CLASS_NAME = LDAPUserService.class.getCanonicalName();

    /**
     * This class's Logger.
     */
    private static final Logger logger =
            Logger.getLogger(CLASS_NAME, Constants.CONFIG_NAME_MESSAGEPROPERTIES);

    /**
     * LDAP context data.
     */
    private LDAPContextCore ctxt = null;

    /**
     * Instantiates a new LDAP user service.
     */
    public LDAPUserService() {
        // One context object serves every call on this instance; getUser and login each close it
        // in their finally blocks before returning.
        ctxt = new LDAPContextCore();
    }

    /**
     * Gets the user set associated with the specified user name.
     *
     * @param username the name of the user.
     * @return the user set associated with the specified user name.
     * @throws UserServiceException wraps all exceptions thrown by this method.
     */
    @Override
    public Set<Principal> getUser(final String username) throws UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getUser", username);
        }

        Set<Principal> _userPr = null; 
        try {
            // A null or whitespace-only name never reaches the directory; the result stays null
            // and is replaced below.
            if ((username != null) && !username.trim().equals("")) {
                PrincipalImpl principal = ctxt.validateUser(username);
                if(principal != null) {
                    // getGroupPrincipals always returns a new HashSet, so the user principal can
                    // be added to it afterwards.
                    _userPr = getGroupPrincipals(principal.getUniqueName());
                    _userPr.add(principal);
                }
            }
            // Reached both for a blank name and when validateUser found no user; either way
            // callers get the immutable empty set, so they cannot add to it.
            if (_userPr == null) {
                _userPr = Collections.emptySet();
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "getUser",
                                "The specified user name is \"\" or null.", new String[] {username});
                }
            }
        } catch (NamingException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getUser",
                            "ldap.userservice.failed.to.get.user",
                            new String[] {e.getClass().getCanonicalName()}, e);
            }
            throw new UserServiceException(e);
        } finally {
            try {
                // Runs even after the wrap above; if close also fails, its exception replaces the
                // one already being thrown and no result is returned.
                if (ctxt != null) ctxt.close();
            } catch (NamingException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getUser",
                                "ldap.userservice.error.closing.context",
                                new String[] {e.getClass().getCanonicalName()}, e);
                }
                throw new UserServiceException(e);
            } finally {
                // Nested so the exit trace is written whether or not closing failed.
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASS_NAME, "getUser", _userPr);
                }
            }
        }
        return _userPr;
    }

    /**
     * Attempts to log in the specified user with the specified password.
     *
     * @param username the name of the user to attempt to log in.
     * @param passwd the password of the user to attempt to log in as.
     * @return the user set associated with the specified user name and password.
     * @throws UserServiceException wraps all exceptions thrown by this method.
     */
    @Override
    public Set<Principal> login(final String username, final String passwd) throws UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "login", username);
        }
        Set<Principal> _principals = null;
        try {
            // The shortcut needs both name and password to be blank; if only one is, both values
            // still go to ctxt.open.
            if ((((username == null) || username.trim().equals(""))
                    && ((passwd == null) || passwd.trim().equals("")))) {
                _principals = Collections.emptySet();
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "login",
                                "The specified user name is \"\" or null.", new String[] {username});
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "login",
                                "The specified password is \"\" or null", new String[] {passwd});
                }
            } else {
                // A null principal from open yields the immutable empty set rather than an
                // exception.
                PrincipalImpl principal = ctxt.open(username, passwd);
                if(principal != null) {
                    _principals = getGroupPrincipals(principal.getUniqueName());
                    _principals.add(principal);
                } else {
                    _principals = Collections.emptySet();
                }
            }
        } catch (NamingException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login",
                            "ldap.userservice.failed.login", e);
            }
            throw new UserServiceException(e);
        } finally {
            try {
                // Unlike getUser, close is called only when isOpen reports an open context.
                if (ctxt != null && ctxt.isOpen()) ctxt.close();
            } catch (NamingException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login",
                                "ldap.userservice.error.closing.context", e);
                }
                throw new UserServiceException(e);
            } finally {
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASS_NAME, "login", _principals);
                }
            }
        }
        return _principals;
    }

    /**
     * Returns the group principals of the user with the specified distinguished name.
     *
     * @param userDn the distinguished name of the user.
     * @return the user's group set, or an empty set if no groups were found.
     * @throws UserServiceException wraps all exceptions thrown by this method.
     * @throws NamingException if a problem occurs.
     */
    protected Set<Principal> getGroupPrincipals(final String userDn) throws UserServiceException, NamingException {
        NamingEnumeration<SearchResult> _sResults = ctxt.getGroupSubject(userDn);
        // A fresh mutable set rather than Collections.emptySet, because both callers add the user
        // principal to the result.
        if(_sResults == null) return new HashSet<Principal>();
        return convertNamingEnumToPrincipalsSet(_sResults);
    }

    /**
     * Converts the specified NamingEnumeration&lt;SearchResult&gt; object to a Principal set.
     * Every attribute value of every search result becomes a group principal.
     *
     * @param namingEnum the naming enumeration object to convert.
     * @return the Principal set corresponding to the specified NamingEnumeration&lt;SearchResult&gt; object.
     * @throws NamingException if a problem occurs.
     */
    protected Set<Principal> convertNamingEnumToPrincipalsSet(final NamingEnumeration<SearchResult> namingEnum)
                    throws NamingException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "convertNamingEnumToPrincipalsSet", namingEnum);
        }
        Set<Principal> _groupsPr = null;
        _groupsPr = new HashSet<Principal>();
        Group _tmpGr = null;
        SearchResult _searchResult = null;
        NamingEnumeration<? extends Attribute> _atts = null;
        Attribute _att = null;
        Enumeration<?> _attValsEnum = null;
        Object _element = null;
        // Every value of every attribute in every result becomes a group named by its toString,
        // whatever the attribute is. Two results that both carry the value admins give one group.
        while (namingEnum.hasMore()) {
            _searchResult = namingEnum.next();
            _atts = _searchResult.getAttributes().getAll();
            while (_atts.hasMore()) {
                _att = _atts.nextElement();
                _attValsEnum = _att.getAll();
                while(_attValsEnum.hasMoreElements()) {
                    _element = _attValsEnum.nextElement();
                    _tmpGr = new GroupImpl(_element.toString());
                    // The add would skip a duplicate anyway; the check keeps the FINEST message to
                    // the first occurrence of each value.
                    if(!_groupsPr.contains(_tmpGr)) {
                        _groupsPr.add(_tmpGr);
                        if (logger.isLoggable(Level.FINEST)) {
                            LogHelper.log(logger, Level.FINEST, CLASS_NAME, "convertNamingEnumToPrincipalsSet",
                                        "An attribute \"{0}\" was added to groups.",
                                        new String[] {_element.toString()});
                        }
                    }
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "convertNamingEnumToPrincipalsSet", _groupsPr);
        }
        return _groupsPr;
    }
}
