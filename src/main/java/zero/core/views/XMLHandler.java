package zero.core.views;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.xml.ObjectToDomFactory;
import zero.xml.XMLSerializer;

/***********************************************************
 * The XMLHandler performs basic XML serialization of data to a stream.
 * It integrates the ObjectToDomFactory to serialize arbitrary java objects to a DOM
 * and then uses the DOM to stream XML.  The XMLSerializer is used to perform the streaming.
 *
 */
public class XMLHandler {
    private static final String CLAZZ_NAME = XMLHandler.class.getCanonicalName();
    private static final Logger LOGGER = Logger.getLogger(CLAZZ_NAME, "zero.core.views.messages");

    public static final String APPLICATION_XML = "application/xml";
    public static final String XML_OUTPUT = "/request/xml/output";
    public static final String XML_ROOTELEMENT = "/request/xml/rootElement";
    public static final String XML_STYLESHEET = "/request/xml/stylesheet";
    public static final String XML_IDREFS = "/request/xml/idRefs";

    public XMLHandler() {
    }

    // Function onRender - used by the Framework to render the request
    // Use the contents of the XML_OUTPUT, writing to the PrintWriter.
    // The XML_OUTPUT should be a Node object, or an acceptable object for conversion to XML
    //   by the ObjectToDomFactory
    public void onRender() {
        // This handler instance serves as the default to detect an absent output, since no stored
        // value can be that instance.
        Object o = GlobalContext.zget(XML_OUTPUT, this);

        // A Content-Type set by the caller is kept. The default is applied even when the output
        // turns out to be missing.
        if(!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
            // add a default content type
            GlobalContext.zput("/request/headers/out/Content-Type", APPLICATION_XML);
        }

        if(o != this) {
            try {
                // find the rootElement, stylesheet, and idRefs

                File stylesheet = null;

                String ss = (String)GlobalContext.zget(XML_STYLESHEET, null);
                if(ss != null) {
                    String nss = "app/views";
                    // Both forms end up under app/views: "/a.xsl" and "a.xsl" both become
                    // "app/views/a.xsl".
                    if(ss.startsWith("/")) {
                        // an absolute xslt specification
                        nss += ss;
                    }
                    else {
                        // a relative xslt
                        nss += "/" + ss;
                    }

                    stylesheet = VDirectory.getVFile(nss);
                }

                String rootElementName = (String)GlobalContext.zget(XML_ROOTELEMENT, null);

                // Only a Boolean enables id references. Any other value is logged and treated as
                // false, and an absent value counts as false.
                Object idRefs = GlobalContext.zget(XML_IDREFS, Boolean.FALSE);
                boolean displayIdReferences = false;

                if(idRefs instanceof Boolean) {
                    displayIdReferences = (Boolean) idRefs;
                }
                else if(idRefs != null) {
                    // warn for any other value
                    LogHelper.log(LOGGER, Level.WARNING, CLAZZ_NAME, "onRender", "IDREFS_NOT_BOOLEAN", XML_IDREFS);
                }

                // A Node is streamed as it is; the root element name and idRefs apply only to
                // objects converted by ObjectToDomFactory.
                if(o instanceof Node) {
                    XMLSerializer.serialize((PrintWriter)GlobalContext.zget("/request/writer"), (Node) o, stylesheet);
                }
                else {
                    XMLSerializer.serialize((PrintWriter)GlobalContext.zget("/request/writer"), ObjectToDomFactory.getInstance().toXml(o, displayIdReferences, rootElementName), stylesheet);
                }
            }
            catch(IllegalAccessException iae) {
                throw new RuntimeException(iae);
            }
            catch(InvocationTargetException ite) {
                throw new RuntimeException(ite);
            }
            catch(IntrospectionException ie) {
                throw new RuntimeException(ie);
            }
            catch(IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
        else {
            LogHelper.log(LOGGER, Level.WARNING, CLAZZ_NAME, "onRender", "MISSING_OUTPUT", XML_OUTPUT);
        }
    }
}
