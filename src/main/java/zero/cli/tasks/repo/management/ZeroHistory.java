/*
 * Reads the dependencies of an application from its config/ivy.xml: the file is parsed into a DOM
 * tree and each dependency element found anywhere in it becomes a Dependency built from its org,
 * name and rev attributes. getResolvedHistory is static and does not use an instance, which only
 * holds the list given to its constructor.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The dependencies an application resolved, read from the &lt;dependency org name rev&gt;
 * elements of its config/ivy.xml.
 */
public class ZeroHistory {

    public static final String IVY_FILE = "config/ivy.xml";

    private final List<Dependency> dependencies;

    public ZeroHistory(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    public static List<Dependency> getResolvedHistory(File appHome) throws IOException {
        File ivy = new File(appHome, IVY_FILE);
        List<Dependency> result = new ArrayList<Dependency>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE declaration fails to parse, and the failure becomes the
            // IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(ivy);
            // Searches the whole tree, so where a dependency element is nested does not matter.
            NodeList deps = doc.getElementsByTagName("dependency");
            for (int i = 0; i < deps.getLength(); i++) {
                Element dep = (Element) deps.item(i);
                // In DOM, a missing attribute reads as an empty string, not null.
                result.add(new Dependency(dep.getAttribute("org"), dep.getAttribute("name"),
                        dep.getAttribute("rev")));
            }
        } catch (Exception e) {
            // Every failure, including a missing file or a parser error, is reported as an
            // IOException that names the file.
            throw new IOException("Cannot read " + ivy + ": " + e.getMessage(), e);
        }
        return result;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }
}
