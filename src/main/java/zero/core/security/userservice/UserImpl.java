package zero.core.security.userservice;

import java.io.Serializable;
import java.security.Principal;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The basic implementation of User.
 *
 */
public class UserImpl implements User {

    /**
     * The user principal
     */
    private Principal userPrincipal = null;
    
    /**
     * The digest of user's password
     */
    private String passwordDigest = null;
    
    /**
     * The user's group name set
     */
    private Set<Principal> groupPrincipals = null;

    /**
     * Instantiates an empty UserImpl.
     */
    public UserImpl() {
    }

   /* (Javadoc)
    * @see zero.core.security.userservice.User#getGroupPrincipals()
    */
    @Override
    public Set<Principal> getGroupPrincipals() {
        // A new empty set on each call when none was set, so additions to it are lost; otherwise
        // the stored set itself is returned and changes to it change this user.
        if (groupPrincipals == null) {
            return new HashSet<Principal>();    
        }
        return groupPrincipals; 
    }

   /* (Javadoc)
    * @see zero.core.security.userservice.User#getPasswordDigest()
    */
    @Override
    public String getPasswordDigest() {        
        return passwordDigest;
    }

   /* (Javadoc)
    * @see zero.core.security.userservice.User#getUserPrincipal()
    */
    @Override
    public Principal getUserPrincipal() {
        return userPrincipal; 
    }
    
   /* (Javadoc)
    * @see zero.core.security.userservice.User#getAllPrincipals()
    */
    @Override
    public Set<Principal> getAllPrincipals() {
        // Principals are kept by name, so ones with equal names collapse into one. The user
        // principal is added first and wins: user alice and group alice give just the user. Every
        // principal needs a non-null name.
        Set<Principal> allPrincipals = new TreeSet<Principal>(new PrincipalComparator());
        if (userPrincipal != null) {
            allPrincipals.add(userPrincipal);
        }
        if (groupPrincipals != null) {
            allPrincipals.addAll(groupPrincipals);
        }
        return allPrincipals;
    }

   /* (Javadoc)
    * @see zero.core.security.userservice.User#setGroupPrincipals(java.util.Set)
    */
    @Override
    public void setGroupPrincipals(Set<Principal> groups) {
        // Keeps the caller's set, not a copy.
        this.groupPrincipals = groups;
    }

   /* (Javadoc)
    * @see zero.core.security.userservice.User#setPasswordDigest(java.lang.String)
    */
    @Override
    public void setPasswordDigest(String passwdDigest) {
        this.passwordDigest = passwdDigest;
    }

   /* (Javadoc)
    * @see zero.core.security.userservice.User#setUserPrincipal(java.security.Principal)
    */
    @Override
    public void setUserPrincipal(Principal user) {
        this.userPrincipal = user;
    }
        
    /**
     * Outputs the object information as a string.
     *
     * @return the object information as a string
     */
    @Override
    public String toString() {
        StringBuilder _buff = new StringBuilder("[");
        // Missing parts leave gaps, and an empty group set prints like a null one: user alice with
        // no groups prints [alice, ].
        if(this.userPrincipal != null) _buff.append(userPrincipal.toString());
        _buff.append(", ");
        if((this.groupPrincipals != null) && (this.groupPrincipals.size() > 0)) {
            _buff.append(this.groupPrincipals.toString());
        }
        _buff.append("]");
        return _buff.toString();
    }
        
    /**
     * Provides ordering for sets of <code>Principal</code> objects.
     *
     * This comparator is used just for ensuring that collections of <code>Principal</code> objects are ordered in a deterministic way.
     */
    private static class PrincipalComparator implements Serializable, Comparator<Principal> {

        /**
         * Explicit serial version UID for interoperability.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Compares its two <code>Principal</code>s by name.  Returns a negative integer, zero, or a positive integer as the
         * first <code>Principal</code>'s name is less than, equal to, or greater than the second's.
         *
         * @param principal1 the first <code>Principal</code> to compare with the second.
         * @param principal2 the second element to be compared with the first.
         * @return a negative integer, zero, or a positive integer as the first <code>Principal</code>'s name is less than,
         * equal to, or greater than the second's, respectively.
         */
        @Override
        public int compare(Principal principal1, Principal principal2) {
            // Case-sensitive String order, so Bob sorts before alice.
            return principal1.getName().compareTo(principal2.getName());
        }
    }
}
