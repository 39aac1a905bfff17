/*
 * Writes an HTML list of the entries of the directory named by /event/path, with a link to each
 * one.
 */
package zero.core.fileserver;

import java.io.File;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.utils.VDirectory;

/**
 * Lists a directory of public/ as an HTML page (with /config/fileserver/directoryBrowsing).
 */
public class DirectoryBrowser {

    public void onGET() {
        String path = (String) GlobalContext.zget("/event/path");
        // The path starts with "public", which is dropped for the title, so "public/docs" becomes
        // "/docs"; it is escaped because it goes into HTML.
        String title = escape(path.substring("public".length()));
        GlobalContext.zput("/request/headers/out/Content-Type", "text/html;charset=UTF-8");
        PrintWriter out = (PrintWriter) GlobalContext.zget("/request/writer");
        out.print("<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><ul>\n");
        List<File> files = VDirectory.listFiles(path);
        for (File f : files) {
            String slash = f.isDirectory() ? "/" : "";
            // URLEncoder turns spaces into "+", which is replaced with "%20" for use in a path.
            // Directories get an unencoded trailing "/" so that relative links resolve inside
            // them.
            String href = URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20") + slash;
            out.print("<li><a href=\"" + href + "\">" + escape(f.getName()) + slash + "</a></li>\n");
        }
        out.print("</ul></body></html>\n");
    }

    private static String escape(String s) {
        // & is replaced first so that the entities added afterwards are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
