package zero.core.etags;

import zero.core.context.GlobalContext;

/**
 * Sets the ETag response header.
 */
public class Etag {

    /** Puts the tag, quoted, in /request/headers/out/ETag. */
    public static void setEtagHeader(String etag) {
        // The quotes are added here, so pass the bare tag; an already quoted tag ends up with
        // doubled quotes.
        GlobalContext.zput("/request/headers/out/ETag", "\"" + etag + "\"");
    }
}
