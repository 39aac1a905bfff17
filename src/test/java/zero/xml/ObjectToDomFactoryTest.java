/*
 * Checks how ObjectToDomFactory turns maps, lists and Groovy strings into a DOM, and how
 * XMLSerializer writes it, optionally through an XSLT. The xml helper strips the XML declaration
 * so expected strings hold only the elements.
 */
package zero.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

class ObjectToDomFactoryTest {

    private static String xml(Node node, File xslt) throws Exception {
        StringWriter sw = new StringWriter();
        XMLSerializer.serialize(new PrintWriter(sw), node, xslt);
        return sw.toString().replaceFirst("^<\\?xml[^>]*\\?>", "");
    }

    @Test
    void mapsListsAndWritablesBecomeElements() throws Exception {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", "A&B");
        m.put("tags", Arrays.asList(1, "x"));
        // A GString with strings v and empty around the value 5 renders as v5, written as the
        // element text.
        m.put("w", new groovy.lang.GString(new Object[] { 5 }) {
            public String[] getStrings() {
                return new String[] { "v", "" };
            }
        });
        // false turns ids off; person names the root element, and & in a value is escaped.
        Node doc = ObjectToDomFactory.getInstance().toXml(m, false, "person");
        assertEquals("<person><name>A&amp;B</name><tags><item>1</item><item>x</item></tags><w>v5</w></person>",
                xml(doc, null));
    }

    @Test
    void repeatedObjectBecomesIdrefWithIdRefs() throws Exception {
        Map<String, Object> shared = new LinkedHashMap<String, Object>();
        shared.put("v", 1);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("a", shared);
        m.put("b", shared);
        // With ids on, each map element gets an id from 0 in document order, and the second sight
        // of the same map becomes an empty element whose idref names the first; a null root name
        // gives root.
        assertEquals("<root id=\"0\"><a id=\"1\"><v>1</v></a><b idref=\"1\"/></root>",
                xml(ObjectToDomFactory.getInstance().toXml(m, true, null), null));
    }

    @Test
    void stylesheetTransformsTheOutput(@TempDir Path dir) throws Exception {
        Path xslt = dir.resolve("t.xsl");
        // The text-output stylesheet reads /root/n, so the serializer returns plain text instead
        // of markup.
        Files.write(xslt, ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:template match='/'>N=<xsl:value-of select='/root/n'/></xsl:template>"
                + "</xsl:stylesheet>").getBytes("UTF-8"));
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("n", 3);
        assertEquals("N=3", xml(ObjectToDomFactory.getInstance().toXml(m, false, null), xslt.toFile()));
    }
}
