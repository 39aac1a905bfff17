/*
 * Picks one error page handler for the current request and adds it to the event's resolved handler
 * list, or throws when none exists. It reads the status, plus an optional requested page, from the
 * global context and builds candidate base names. It crosses those names with the configured
 * default extensions under app/errors. It then probes each dependency root in configured order and
 * stops at the first existing file. A requested page is removed from the context once read, so it
 * applies to this resolution only.
 */
package zero.core.views;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.fileserver.FileServerResolver;
import zero.core.logging.LogHelper;

public class ErrorResolver {

    private static final String CLASS_NAME = ErrorResolver.class.getName();


    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.views.messages");

    protected static final String ERROR_PAGE_PREFIX = "error";
    protected static final String ERROR_DIR = "app/errors";

    public void onResolveHandlers() {
        // 404, errorXXX, errorJson, error
        Object statusObject = GlobalContext.zget("/request/status", null);
        // A status must already be set; without one there is nothing to choose pages by, so
        // resolution fails outright.
        if(statusObject == null) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRender", "NO_STATUS");
            throw new RuntimeException("No status code set");
        }

        String[] errorFilenames;

        String requestedErrorPage = (String)GlobalContext.zget("/request/error/page", null);
        // An explicitly requested page replaces every status-based and JSON candidate.
        if(requestedErrorPage != null) {
            // we don't consider any other error pages if the requestedErrorPage is present
            GlobalContext.zdelete("/request/error/page");
            errorFilenames = new String[] {requestedErrorPage};
        }
        else {
            // we need to be able to handle a generic 'error' page

            String statusPage = statusObject.toString();
            statusPage = ERROR_PAGE_PREFIX + statusPage;

            // Keeps the prefix plus the first status digit: status 404 gives statusPage
            // "error404", substring(0, 6) "error4", then "error4XX".
            String statusXX = statusPage.substring(0, ERROR_PAGE_PREFIX.length() + 1) + "XX";

            // The outgoing Content-Type is checked first. The incoming one is used only when no
            // outgoing type is set, and setOutgoing records that case.
            String contentType = (String)GlobalContext.zget("/request/headers/out/Content-Type#0");
            boolean setOutgoing = false;
            if(contentType == null) {
                contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type");
                setOutgoing = true;
            }
            if(contentType != null &&
               (contentType.indexOf("application/json") != -1 || contentType.indexOf("text/json") != -1)) {
                errorFilenames = new String[] {ERROR_PAGE_PREFIX + "Json"};
                // Copies the request's JSON type onto the response, so the errorJson page goes out
                // with a matching Content-Type.
                if(setOutgoing) {
                    GlobalContext.zput("/request/headers/out/Content-Type", contentType);
                }
            }
            else {
                // Most specific first: "error404", then "error4XX", then the generic "error".
                errorFilenames = new String[] {statusPage, statusXX, ERROR_PAGE_PREFIX};
            }
        }

        // find the handler
        List<String> extensions = (List<String>)GlobalContext.zget("/config/fileserver/defaultExtensions");

        // Index i * size + j keeps base names outermost. With names [error404, error] and
        // extensions [e1, e2] the order is error404e1, error404e2, errore1, errore2, each under
        // app/errors.
        String[] errorPages = new String[errorFilenames.length * extensions.size()];
        for(int i = 0; i < errorFilenames.length; ++i) {
            for(int j = 0; j < extensions.size(); ++j) {
                errorPages[i * extensions.size() + j] = ERROR_DIR + "/" + errorFilenames[i] + extensions.get(j);
            }
        }

        // just loop over the dependencies..
        List<String> listOfDependencies = (List<String>)GlobalContext.zget("/config/dependencies");
        // Dependencies are the outer loop, so any match in an earlier dependency, even the generic
        // page, wins over a more specific page in a later one.
        for(String dependency: listOfDependencies) {
            String dependencyRoot = (String)GlobalContext.zget("/config/dependencies/" + dependency);

            for(String errorPage: errorPages) {
                File page = new File(dependencyRoot, errorPage);
                if(logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "onResolveHandler", "looking for " + page.getPath());
                }
                if(page.isFile()) {
                    // add the handler data to the resolved list
                    HandlerData handlerData;
                    
                    try {
                        handlerData = FileServerResolver.getFileHandlerInfo(page, null);
                    }
                    catch(IOException e){
                        // The checked IOException is wrapped so the method keeps its no-throws
                        // signature.
                        throw new RuntimeException(e);
                    }
                    if(logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "onResolveHandler", "found " + handlerData);
                    }

                    List<HandlerData> handlerDatas = (List<HandlerData>)GlobalContext.zget("/event/resolvedHandlers");
                    handlerDatas.add(handlerData);
                    // Returning after the first match ensures that at most one error handler is
                    // ever added.
                    return;
                }
            }
        }
        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onResolveHandler", "NO_ERROR_PAGE", statusObject);
        throw new RuntimeException("No error page found for " + statusObject);
    }
}
