package zero.core.security.userservice;

/**
 * Constants used in this package.
 *
 */
public class Constants {

    /**
     * Name of directory for configuration files.
     */
    public static final String DIRECTORY_NAME_CONFIG = "config";

    /**
     * Name of user file.
     */
    public static final String FILE_NAME_USERFILE = "zero.users";

    /**
     * Name of configuration file for message.
     */
    public static final String CONFIG_NAME_MESSAGEPROPERTIES = "zero.core.security.userservice.resource.messages";    

    /**
     * AttributeId &quot;cn&quot; in objectClass.
     */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_CN = "cn";

    /**
     * AttributeId &quot;sn&quot; in objectClass.
     */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_SN = "sn";    

    /**
     * AttributeId &quot;userPassword&quot; in person describe object class.
     */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_PERSON_USERPASSWORD = "userPassword";

    /**
     * AttributeId &quot;uid&quot; in inetOrgPerson describe object class.
     */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_INETORGPERSON_UID = "uid";

    /**
     * AttributeId &quot;mail&quot; in inetOrgPerson describe object class.
     */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_INETORGPERSON_MAIL = "mail";

    /**
     * AttributeId &quot;uniqueMember&quot; in groupOfUniqueNames describe object class.
     */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_GROUPOFUNIQUENAMES_UNIQUEMEMBER = "uniqueMember";

    /**
     * AttributeId &quot;member&quot; in groupOfNames describe object class.
     */
    public static final String OBJECTCLASS_ATTRIBUTE_KEY_GROUPOFNAMES_MEMBER = "member";

    /**
     * Default value for the application root.
     */
    public static final String DEF_VALUE_APPROOT = ".";
        
    /**
     * Enables the SIMPLE authentication.
     */
    public static final String VALUE_SECURITYAUTHENTICATION_SIMPLE = "simple";
    
    /**
     * Enables only anonymous access.
     */
    public static final String VALUE_SECURITYAUTHENTICATION_NONE = "none";
    
    /**
     * Normal exit status.
     */
    public static final int EXIT_STATUS_NORMAL = 0;

    /**
     * Warning exit status.
     */
    public static final int EXIT_STATUS_WARNING = 1;
}
