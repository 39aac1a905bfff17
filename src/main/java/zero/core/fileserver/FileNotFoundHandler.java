/*
 * Every HTTP method handler here sends the same 404 error page, naming /request/path.
 */
package zero.core.fileserver;

import zero.core.context.GlobalContext;
import zero.core.views.ErrorPage;

/**
 * Answers 404 when no file or script matches the request path.
 */
public class FileNotFoundHandler {

    public void onGET() {
        notFound();
    }

    public void onPOST() {
        notFound();
    }

    public void onPUT() {
        notFound();
    }

    public void onDELETE() {
        notFound();
    }

    private void notFound() {
        ErrorPage.send(404, null, "Resource not found: " + GlobalContext.zget("/request/path"));
    }
}
