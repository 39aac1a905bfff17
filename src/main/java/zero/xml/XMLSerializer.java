/*
 * Writes a DOM node as XML text to a writer, either copied unchanged or run through a stylesheet
 * file.
 */
package zero.xml;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * Writes a DOM node as XML text, transformed by an XSLT stylesheet when one is given.
 */
public class XMLSerializer {

    public static void serialize(PrintWriter writer, Node node, File xslt) throws IOException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            // newTransformer() with no source is an identity transform, which writes the node as
            // it is.
            Transformer transformer = xslt == null ? factory.newTransformer()
                    : factory.newTransformer(new StreamSource(xslt));
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            // The writer is flushed but not closed; the caller still owns it.
            writer.flush();
        } catch (TransformerException e) {
            // The message and cause are kept so the transform error still reaches the caller as an
            // IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
