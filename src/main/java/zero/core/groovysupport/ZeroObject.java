package zero.core.groovysupport;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Base class for application Groovy classes. Its metaclass comes from the registry, where
 * GroovySupport installs the metaclass that gives print/println on the request writer and the
 * shared binding variables as properties.
 */
public class ZeroObject implements GroovyObject {
    /**
     * Transient. The metaclass is fetched on first use, including after deserialization.
     */
    private transient MetaClass metaClass;

    public MetaClass getMetaClass() {
        if (metaClass == null) {
            // Looked up by the runtime class, so each subclass gets its own metaclass.
            metaClass = InvokerHelper.getMetaClass(getClass());
        }
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }
}
