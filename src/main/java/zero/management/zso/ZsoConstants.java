/*
 * Holds constants shared by the launcher code: the executable file name for Windows and for other
 * systems, a package name string, and a table of numeric exit codes. Every member is a public
 * static final literal, so nothing here is computed or changes at run time.
 */
package zero.management.zso;

public class ZsoConstants 
{
    /**
     * The Windows name is the bare name used on other systems plus the .exe extension.
     */
    public static final String    ZSO_EXECUTABLE_NAME_WINDOWS  = "zso.exe";
    public static final String    ZSO_EXECUTABLE_NAME_NIX      = "zso";
    /**
     * This is the same name as the package that declares this class.
     */
    public static final String   ZSO_IVY_PACKAGE              = "zero.management.zso";
    
    // Constants defining ZSO return and exit codes.  
    public static final int    ZSO_EXIT_CODE_ALLOCATION_ERROR            = 1;
    /**
     * The exit codes run consecutively from 1 to 23, and each value is used once. None is 0, so
     * the next free value is 24.
     */
    public static final int    ZSO_EXIT_CODE_INVALID_HOME_DIR            = 2;
    public static final int    ZSO_EXIT_CODE_APP_HOME_DIR_EXPANSION_ERROR   = 3;
    public static final int    ZSO_EXIT_CODE_CHDIR_ERROR                 = 4;
    public static final int    ZSO_EXIT_CODE_MKDIR_ERROR                 = 5;
    public static final int    ZSO_EXIT_CODE_OPEN_DIR_ERROR              = 6;
    public static final int    ZSO_EXIT_CODE_OPEN_FILE_ERROR             = 7;
    public static final int    ZSO_EXIT_CODE_UNABLE_TO_FIND_JAVA         = 8;
    public static final int    ZSO_EXIT_CODE_LAUNCH_ERROR                = 9;
    public static final int    ZSO_EXIT_CODE_SOCKET_CREATION_ERROR       = 10;
    public static final int    ZSO_EXIT_CODE_BIND_ERROR                  = 11;
    public static final int    ZSO_EXIT_CODE_LISTEN_ERROR                = 12;
    public static final int    ZSO_EXIT_CODE_EXEC_ERROR                  = 13;
    public static final int    ZSO_EXIT_CODE_BAD_CHILD                   = 14;
    public static final int    ZSO_EXIT_CODE_STATS_RETRIEVAL             = 15;
    public static final int    ZSO_EXIT_CODE_STRING_MANIPULATION_ERROR   = 16;
    public static final int    ZSO_EXIT_CODE_FILE_WRITE_ERROR            = 17;
    public static final int    ZSO_EXIT_CODE_CLOSE_ERROR                 = 18;
    public static final int    ZSO_EXIT_CODE_READ_ERROR                  = 19;
    public static final int    ZSO_EXIT_CODE_NETWORKING_STARTUP_ERROR    = 20;
    public static final int    ZSO_EXIT_CODE_SOCKET_DUPPING_ERROR        = 21;
    /**
     * The HTTP and HTTPS bind failures have their own codes, separate from the generic bind error
     * of 11.
     */
    public static final int    ZSO_EXIT_CODE_HTTP_BIND_ERROR             = 22;
    public static final int    ZSO_EXIT_CODE_HTTPS_BIND_ERROR            = 23;
    
}
