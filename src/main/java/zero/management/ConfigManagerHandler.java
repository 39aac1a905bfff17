package zero.management;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;
import zero.json.Json;

/**
 * Handles the /configmanager/application resource. GET lists or reads, POST saves config files,
 * PUT installs and DELETE removes an application.
 */
public class ConfigManagerHandler {

    private static final String CLASS_NAME = ConfigManagerHandler.class.getName();

    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    //
    // Request methods
    //

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_DELETE = "DELETE";

    //
    // Define management app root URI
    //

    public static final String APPLICATION_URI = "/configmanager/application";
    public static final String APPLICATION_URI_SLASH = APPLICATION_URI + "/";

    public static final String FILE_QUERY_PARAMETER = "file";
    public static final String SELF_APPLICATION = "_self";
    public static final String SELF_APPLICATION_URI = APPLICATION_URI + "/" + SELF_APPLICATION;

    /**
     * Matches the collection URI with or without a trailing slash, ignoring case.
     */
    protected boolean isRequestForAllApps(String path) {
        boolean isRequest = false;
        if((path.length() == APPLICATION_URI.length() && path.equalsIgnoreCase(APPLICATION_URI)) ||
           (path.length() == APPLICATION_URI_SLASH.length() && path.equalsIgnoreCase(APPLICATION_URI_SLASH))) {
            isRequest = true;
        }
        return isRequest;
    }

    /**
     * Matches only the exact _self URI, ignoring case; a trailing slash is not accepted here.
     */
    protected boolean isRequestForSelf(String path) {
        boolean isRequest = false;
        if((path.length() == SELF_APPLICATION_URI.length() && path.equalsIgnoreCase(SELF_APPLICATION_URI))) {
            isRequest = true;
        }
        return isRequest;
    }

    public void onGET() throws IOException {
        try {
            String path = (String)GlobalContext.zget("/request/path");
            Map<String, Object> jo = null;
    
            // A GET method may be used to do the following:
            //   - Get the list of configured applications
            //   - Get the list of _self config files
            //   - Get the contents of a config file on _self
            //   - Get the list of config files on a specified application
            //   - Get the contents of a config file on a specified application
    
            String file = (String)GlobalContext.zget("/request/params/" + FILE_QUERY_PARAMETER, null);
    
            // Asking for a file on the collection URI is answered with 404.
            if(isRequestForAllApps(path)) {
                if(file == null) {
                    jo = ConfigManager.getAppList();
                }
                else {
                    GlobalContext.zput("/request/status", 404);
                }
            }
            else if (isRequestForSelf(path)) {
                if(file == null) {
                    jo = ConfigManager.getSelfConfigFileList();
                }
                else {
                    jo = ConfigManager.getSelfConfigFile(file);
                }
            }
            else {
                if(file == null) {
                    // Any other path is taken to start with APPLICATION_URI_SLASH, and the rest is
                    // the application name: "/configmanager/application/demo" gives "demo".
                    jo = ConfigManager.getConfigFileList(path.substring(APPLICATION_URI_SLASH.length()));
                }
                else {
                    jo = ConfigManager.getConfigFile(path.substring(APPLICATION_URI_SLASH.length()), file);
                }
            }
    
            // After the 404 set above, an empty JSON object is still rendered.
            if(jo == null) {
                jo = new HashMap<String, Object>();
            }
    
            GlobalContext.zput("/request/view", "JSON");
            GlobalContext.zput("/request/json/output", jo);
            ViewEngine.render();
        }
        catch(ManagementException ex) {
            GlobalContext.zput("/request/status", 404);
        }
    }

    public void onDELETE() throws IOException {
        String path = (String)GlobalContext.zget("/request/path");
        int status = 404;

        // A DELETE may be used to do the following:
        //   - Delete a configured application

        try {
            // The collection and _self cannot be deleted; both answer 500.
            if(isRequestForAllApps(path)) {
                status = 500;
            }
            else if (isRequestForSelf(path)) {
                status = 500;
            }
            else {
                ConfigManager.delete(path.substring(APPLICATION_URI_SLASH.length()));
                // 204: deleted, with no body.
                status = 204;
            }
        }
        catch(ManagementException ex) {
            status = 500;
        }
        GlobalContext.zput("/request/status", status);
    }

    public void onPUT() throws IOException {
        String path = (String)GlobalContext.zget("/request/path");
        int status = 404;

        // A PUT may be used to do the following:
        //   - Install an application

        try {
            if(isRequestForAllApps(path)) {
                status = 500;
            }
            else if (isRequestForSelf(path)) {
                status = 500;
            }
            else {
                // The remainder of the path is the name of the application to install; success
                // answers 204.
                ConfigManager.install(path.substring(APPLICATION_URI_SLASH.length()));
                status = 204;
            }
        }
        catch(ManagementException ex) {
            status = 500;
        }
        GlobalContext.zput("/request/status", status);
    }

    public void onPOST() throws IOException {
        String path = (String)GlobalContext.zget("/request/path");
        int status = 404;

        // A POST may be used to do the following:
        //      - Saving config file on an application
        //
        // The payload is a JSON structure consisting of key/values whose key is the
        // config filename and whose values contain the content of that file

        InputStream is = (InputStream)GlobalContext.zget("/request/input");

        // The body is decoded before the path is checked, so every POST must carry a JSON object,
        // even for paths that are then refused.
        Map<String, Object> jo = (Map<String, Object>)Json.decode(is);

        try {
            if(isRequestForAllApps(path)) {
                status = 500;
            }
            else if (isRequestForSelf(path)) {
                // save the configs on _self
                // for each one in the config set, set the config value

                Set<Map.Entry<String, Object>> entries = jo.entrySet();
                // Files are saved one at a time. A failure stops the loop with 500, and files
                // saved before it stay saved.
                for(Map.Entry<String, Object> entry: entries) {
                    // Each value must be a String holding the full file contents.
                    String contents = (String) entry.getValue();
                    ConfigManager.saveSelfConfigFile(entry.getKey(), contents);
                }
                status = 204;
    
            }
            else {
                // Save the configuration for the named app
                String appName = path.substring(APPLICATION_URI_SLASH.length());
                Set<Map.Entry<String, Object>> entries = jo.entrySet();
                for(Map.Entry<String, Object> entry: entries) {
                    String contents = (String) entry.getValue();
                    ConfigManager.saveConfigFile(appName, entry.getKey(), contents);
                }
                status = 204;
    
            }
        }
        catch(ManagementException ex) {
            status = 500;
        }
        GlobalContext.zput("/request/status", status);
    }
}
