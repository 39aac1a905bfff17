/*
 * Answers GET, PUT, POST and DELETE alike with a 301 redirect to the request URI with '/' appended
 * to its path. Each handler calls sendRedirect, which builds the absolute target through
 * getRedirectUri from request and config values in the global context.
 */
package zero.core.fileserver;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.views.ErrorPage;

/**
 * Redirector to redirect all requests to the requested URI with a trailing '/' appended.
 */
public class Redirector {
    /**
     *  Redirects the GET request.
     */
    public void onGET() {
        sendRedirect();
    }

    /**
     *  Redirects the PUT request.
     */
    public void onPUT() {
        sendRedirect();
    }
    
    /**
     * Redirects the POST request.
     */
    public void onPOST() {
        sendRedirect();
    }
    
    /**
     *  Redirects the DELETE request.
     */
    public void onDELETE() {
        sendRedirect();
    }
    
    private void sendRedirect() {
        String redirectUri = getRedirectUri("/");
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Location", redirectUri);
        // The redirect carries only the Location header; no body is passed.
        ErrorPage.send(301, headers, null);
    }
    
    private static String getRedirectUri(String pathAddition) {
        String uri = (String) GlobalContext.zget("/request/uri");
        int qOffset = uri.indexOf('?');
        if (qOffset == -1) {
            uri += pathAddition;
        } else {
            // The slash goes before the query string, so "/docs?x=1" becomes "/docs/?x=1"; with no
            // '?' it is simply appended.
            uri = uri.substring(0, qOffset) + pathAddition + uri.substring(qOffset);
        }

        String redirectUri = (String) GlobalContext.zget("/config/externalUriPrefix");
        // Without a configured external prefix, the origin is rebuilt from the request, e.g.
        // "http" + "://" + "host" + ":" + 8080.
        if (redirectUri == null) {
            redirectUri =
                (String) GlobalContext.zget("/request/scheme")+ "://" +
                (String) GlobalContext.zget("/request/serverName") + ":" +
                ((Integer) GlobalContext.zget("/request/serverPort")).toString();
        }

        redirectUri = redirectUri + uri;  
        return redirectUri;
    }
}
