/*
 * Manages user entries in a file-based user store, either from command-line arguments or
 * interactively from standard input. Both main and onCliTask delegate to startCommand, which
 * returns 0 after a successful create or update, or after an interactive exit, and 1 otherwise;
 * main passes that status to System.exit and onCliTask stores it in the global context. In
 * interactive mode an optional user-file path is asked for once, and each later command is
 * prefixed with "-f" and that path before it goes to executeCommand. executeCommand builds an
 * options map, obtains the service through UserServiceFactory and calls addUser or updateUser on
 * it.
 */
package zero.core.security.userservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import zero.core.security.Group;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class UserServiceCommand {
    private static final String className = "zero.core.security.userservice.UserServiceCommand";
    private static final Logger logger = Logger.getLogger(className,
            "zero.core.security.userservice.resource.messages");
    /**
     * The default user file is relative to the working directory, for example config/zero.users on
     * Unix, and is used whenever the parameters do not start with -f.
     */
    private static String path = "config";
    private static String pathToUserFile = path + File.separator + "zero.users";

    /**
     * create and update are matched case-sensitively everywhere, while exit is matched ignoring
     * case.
     */
    private static final String CREATE = "create";
    private static final String UPDATE = "update";
    private static final String EXIT = "exit";
    private static final String HELP = "-h";
    private static final String USER_FILE_PATH = "-f";

    /**
     * System.exit ends the JVM with the status from startCommand, so nothing runs after this
     * method.
     */
    public static void main(String[] args) {
        logger.entering(className, "main", ToolBox.convertStringArrayToPrintFormat(args));

        int _exitStatus = startCommand(args);

        logger.exiting(className, "main", Integer.valueOf(_exitStatus));

        System.exit(_exitStatus);
    }

    /**
     * Expects a List<String> under "/event/args"; an empty list selects interactive mode, and the
     * status is written to "/config/exitCode" instead of exiting.
     */
    public void onCliTask() {
        logger.entering(className, "onCliTask");

        @SuppressWarnings("unchecked")
        final List<String> args = (List<String>) GlobalContext.zget("/event/args");
        logger.logp(Level.FINE, className, "onCliTask", "args", args);

        final String[] argumentsAsString = args.toArray(new String[0]);
        final int status = startCommand(argumentsAsString);
        GlobalContext.zput("/config/exitCode", Integer.valueOf(status));

        logger.exiting(className, "onCliTask", Integer.valueOf(status));
    }

    /**
     * No arguments means interactive mode, -h as the first argument only prints usage, and
     * anything else is handed to executeCommand unchanged.
     */
    public static int startCommand(final String[] args) {
        logger.entering(className, "startCommand", ToolBox.convertStringArrayToPrintFormat(args));

        // Starts as failure, so only an explicit success sets 0; in interactive mode only the exit
        // command does, and end of input leaves 1.
        int _exitStatus = 1;

        BufferedReader _bReader = null;

        try {
            // if call includes -h as first argument then the usage is printed.
            if ((args.length) > 0 && (args[0].equals(HELP))) {
                // Only prints the usage.
                exitWithAbnormalCondition();
                // Help reports status 1, the same as a usage error.
                return 1;
            }
            boolean isInteractive = false;
            if (args.length == 0) {
                isInteractive = true;
            }
            String[] _params = null;
            List<String> _paramForPathToUserFile = new ArrayList<String>();
            List<String> _paramsList = new ArrayList<String>();
            if (isInteractive) {
                LogHelper.log(logger, Level.INFO, className, "startCommand",
                        "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE");
                // The reader wraps System.in and is closed in the finally block, which closes
                // standard input as well.
                _bReader = new BufferedReader(new InputStreamReader(System.in));
                // A non-empty answer is stored as ["-f", path]; an empty answer leaves the list
                // empty, so every later command uses the default user file.
                getUserInput(_bReader, _paramForPathToUserFile,
                        "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_USER_FILE_LOC", USER_FILE_PATH);
                while (true) {
                    try {
                        List<String> _paramsCmdSpec = readParametersFromStandardInput(_bReader);
                        // A null list signals end of standard input; the loop ends with the status
                        // still 1.
                        if (_paramsCmdSpec == null) break; // end of input
                        if (_paramsCmdSpec != null && _paramsCmdSpec.size() > 0
                                && _paramsCmdSpec.get(0).equalsIgnoreCase(EXIT)) {
                            LogHelper.log(logger, Level.INFO, UserServiceCommand.class.getCanonicalName(),
                                    "startCommand", "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_END");
                            _exitStatus = 0;
                            break;
                        }
                        // The list is reused, so it is cleared before each command; for example
                        // path u.txt with "update bob pw" gives [-f, u.txt, update, bob, pw].
                        _paramsList.clear();
                        _paramsList.addAll(_paramForPathToUserFile);
                        _paramsList.addAll(_paramsCmdSpec);
                        _params = _paramsList.toArray(new String[0]);
                        executeCommand(isInteractive, _params);
                    } catch (UserServiceException e) {
                        if (logger.isLoggable(Level.FINE))
                            LogHelper.log(logger, Level.FINE, className, "startCommand", e.getMessage(), e);
                    }
                }
            } else {
                _exitStatus = executeCommand(isInteractive, args);
            }
        } catch (UserServiceException e) {
            LogHelper.log(logger, Level.SEVERE, className, "startCommand", e.getMessage(), e);
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, className, "startCommand", e.getMessage(), e);
        } finally {
            // A failure while closing the reader overrides the status with 1, even after a
            // successful exit command.
            try {
                if (_bReader != null) {
                    _bReader.close();
                    _bReader = null;
                }
            } catch (IOException e) {
                _exitStatus = 1;
                if (logger.isLoggable(Level.FINE))
                    LogHelper.log(logger, Level.FINE, className, "startCommand", e.getMessage(), e);
            }

            logger.exiting(className, "startCommand");
        }
        return _exitStatus;
    }

    /**
     * Accepts either [-f, path, command, ...] or [command, ...]; returns 0 only when addUser or
     * updateUser returns true, and throws UserServiceException when the service is null or not a
     * UserServiceSPI.
     */
    protected static int executeCommand(final boolean isInteractive, String[] params) throws UserServiceException {
        logger.entering(className, "executeCommand", params);

        int _exitStatus = 1;

        UserService _us = null;

        String _pathToUserFile = null;

        try {
            // Outside interactive mode one or two entries cannot form a command, since create and
            // update both need a command word, a user name and a password.
            if ((params.length > 0) && (params.length < 3) && !isInteractive) {
                exitWithAbnormalCondition();
                return 1;
            }
            if ((params.length > 0) && (USER_FILE_PATH.equals(params[0]))) {
                // With -f, at least five entries are needed: -f, path, command, user and password;
                // an interactive list that is shorter keeps its leading -f, so none of the command
                // branches below match it.
                if (params.length < 5) {
                    if (!isInteractive) {
                        exitWithAbnormalCondition();
                        return 1;
                    }
                } else {
                    // Strips the first two entries, for example [-f, u.txt, create, bob, pw,
                    // admin] becomes [create, bob, pw, admin].
                    _pathToUserFile = params[1];
                    String[] _tmp = params;
                    params = new String[_tmp.length - 2];
                    for (int i = 0; i < params.length; i++) {
                        params[i] = _tmp[i + 2];
                    }
                }
            } else {
                _pathToUserFile = UserServiceCommand.pathToUserFile;
            }

            // initialize file user service
            Map<String, String> options = new HashMap<String, String>();
            String key = "/config/security/userservice/registryImpl";
            String value = "zero.core.security.userservice.FileBasedUserService";
            options.put(key,value);

            key = "/config/security/userservice/file/pathToUserfile";
            value = _pathToUserFile;
            options.put(key,value);

            key = "/config/security/userservice/registryType";
            value = "file";
            options.put(key,value);

            _us = UserServiceFactory.getUserService(options);

            if (_us == null) {
                throw new UserServiceException("UserService is null.");
            }

            // Entries from index 3 on are group names; with exactly three entries _groups stays
            // null rather than an empty array.
            if ((params.length > 0) && (params[0].equals(CREATE)) && (params.length > 2)) {
                if (_us instanceof UserServiceSPI) {
                    UserServiceSPI _usSPI = (UserServiceSPI) _us;
                    List<String> _groupsList = null;
                    String[] _groups = null;
                    if (params.length > 3) {
                        _groupsList = new ArrayList<String>();
                        for (int i = 3; i < params.length; i++) {
                            _groupsList.add(params[i]);
                        }
                        _groups = _groupsList.toArray(new String[0]);
                    }
                    if (_usSPI.addUser(params[1], params[2], _groups)) {
                        _exitStatus = 0;
                        if (logger.isLoggable(Level.INFO))
                            LogHelper.log(logger, Level.INFO, className, "executeCommand",
                                    "LOGKEY_FILEBASED_CMD_CREATE_RESULT_SUCCESS", new String[] { params[1] });
                    } else {
                        if (logger.isLoggable(Level.SEVERE))
                            LogHelper.log(logger, Level.SEVERE, className, "executeCommand",
                                    "LOGKEY_FILEBASED_CMD_CREATE_RESULT_FAILURE", new String[] { params[1] });
                    }
                } else {
                    throw new UserServiceException(
                            "UserService is not of type UserServiceSPI.");
                }
            } else if ((params.length > 0) && (params[0].equals((UPDATE))) && (params.length == 3)) {
                if (_us instanceof UserServiceSPI) {
                    UserServiceSPI _usSPI = (UserServiceSPI) _us;
                    Set<Principal> _princs = _usSPI.getUser(params[1]);
                    List<String> _groups = new ArrayList<String>();
                    for (Principal _p : _princs) {
                        if (_p instanceof Group) {
                            _groups.add(_p.getName());
                        }
                    }
                    if (_usSPI.updateUser(params[1], params[2], _groups.toArray(new String[0]))) {
                        _exitStatus = 0;
                        if (logger.isLoggable(Level.INFO))
                            LogHelper.log(logger, Level.INFO, className, "executeCommand",
                                    "LOGKEY_FILEBASED_CMD_UPDATE_RESULT_SUCCESS", new String[] { params[1] });
                    } else {
                        if (logger.isLoggable(Level.SEVERE))
                            LogHelper.log(logger, Level.SEVERE, className, "executeCommand",
                                    "LOGKEY_FILEBASED_CMD_UPDATE_RESULT_FAILURE", new String[] { params[1] });
                    }
                } else {
                    throw new UserServiceException(
                            "UserService is not of type UserServiceSPI.");
                }
            } else {
                // An unmatched command in interactive mode is only logged and yields 1 without the
                // usage text, so the loop can continue.
                if (isInteractive)
                    LogHelper.log(logger, Level.SEVERE, className, "executeCommand",
                            "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_INVALID_PARAM");
                else {
                    exitWithAbnormalCondition();
                    return 1;
                }
            }
        } finally {
            logger.exiting(className, "executeCommand");
        }
        return _exitStatus;
    }

    /**
     * This method is to be invoked when an abnormal condition is detected. In
     * such a scenario, a message indicating the syntax of the command to be
     * issued shall be sent to the user.
     */
    protected static void exitWithAbnormalCondition() {
        // Does not exit anything; it only logs the usage message at SEVERE, and each caller
        // returns 1 itself.
        logger.entering(className, "exitWithAbnormalCondition");
        if (logger.isLoggable(Level.SEVERE))
            LogHelper.log(logger, Level.SEVERE, className, "exitWithAbnormalCondition",
                    "LOGKEY_FILEBASED_CMD_USAGE");
        logger.exiting(className, "exitWithAbnormalCondition");
    }

    /**
     * Prompts for the next command and collects its parameters.
     */
    protected static List<String> readParametersFromStandardInput(BufferedReader buffReader) throws IOException {
        // The command word becomes the first element; any word other than create or update,
        // including exit, is returned alone for the caller to interpret, and an empty line yields
        // an empty list.
        logger.entering(className, "readParametersFromStandardInput");

        List<String> _options = new ArrayList<String>();
        String _output = getUserInput(buffReader, _options,
                "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_NEXT_PROMPT", null);
        // null is passed upward unchanged as the end-of-input signal.
        if (_output == null) return null;
        if (_output != null) {
            if (_output.equals(CREATE)) {
                LogHelper.log(logger, Level.INFO, className, "readParametersFromStandardInput",
                        "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_CREATING_USER");
                createOrUpdateUser(buffReader, _options, true);
            } else if (_output.equals(UPDATE)) {
                LogHelper.log(logger, Level.INFO, className, "readParametersFromStandardInput",
                        "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_UPDATING_USER");
                createOrUpdateUser(buffReader, _options, false);
            }
        }

        logger.exiting(className, "readParametersFromStandardInput", _options);

        return _options;
    }

    /**
     * Appends the user name and then the password; for create it also appends group names until an
     * empty line or end of input, for example bob, pw, admin, dev and an empty line add [bob, pw,
     * admin, dev].
     */
    private static void createOrUpdateUser(BufferedReader buffReader, List<String> options, boolean createUser)
            throws IOException {
        logger.entering(className, "createOrUpdateUser", options);

        getUserInput(buffReader, options, "LOGKEY_FILEBASED_CMD_PROMPT_USERNAME", null);
        getUserInput(buffReader, options, "LOGKEY_FILEBASED_CMD_PROMPT_PWD", null);
        if (createUser) {
            String output = null;
            // groups are read until an empty line is entered
            do {
                output = getUserInput(buffReader, options, "LOGKEY_FILEBASED_CMD_PROMPT_GROUP", null);
            } while ((output != null) && (output.length() > 0));
        }

        logger.exiting(className, "createOrUpdateUser");
    }

    /**
     * Logs the prompt key at INFO, reads one line, and appends it trimmed, preceded by
     * requiredOptionParam when that is given; returns the trimmed line, the empty string for an
     * empty line, or null at end of input.
     */
    private static String getUserInput(BufferedReader buffReader, List<String> options, String inputMessage,
            String requiredOptionParam) throws IOException {
        logger.entering(className, "getUserInput", new Object[] { buffReader, options, inputMessage, requiredOptionParam });

        String _line = null;

        LogHelper.log(logger, Level.INFO, className, "getUserInput", inputMessage);
        _line = buffReader.readLine();
        // A line of only spaces passes this length check and is appended as an empty string after
        // trimming.
        if ((_line != null) && (_line.length() != 0)) {
            _line = _line.trim();
            if (options != null) {
                if (requiredOptionParam != null) {
                    options.add(requiredOptionParam);
                }
                options.add(_line);
            } else {
                LogHelper.log(logger, Level.INFO, className, "getUserInput",
                        "LOGKEY_FILEBASED_CMD_INTERACTIVE_MODE_IGNORING_PARAM", _line);
            }
        }

        logger.exiting(className, "getUserInput");

        return _line;
    }

}
