package zero.core.groovysupport;

import groovy.lang.GroovyObjectSupport;

import zero.core.context.GlobalContext;

/**
 * Gives Groovy property access to a branch of the GlobalContext: {@code request.params.name}
 * reads /request/params/name, {@code app.count = 1} writes /app/count. A path without a value
 * reads as an accessor for that path, so {@code request.json.output = x} works; such an accessor
 * is false in Groovy truth unless values lie below it, and prints as "".
 */
public class GCAccessor extends GroovyObjectSupport {
    private final String gcPath;

    public GCAccessor(String gcPath) {
        this.gcPath = gcPath;
    }

    @Override
    public Object getProperty(String name) {
        String uri = gcPath + "/" + name;
        Object value = GlobalContext.zget(uri);
        // A missing value gives an accessor one level deeper, so request.json.output = x reaches
        // setProperty with the full path. A present value is returned as is.
        return value != null ? value : new GCAccessor(uri);
    }

    @Override
    public void setProperty(String name, Object value) {
        GlobalContext.zput(gcPath + "/" + name, value);
    }

    /**
     * Groovy truth: whether any value lies below this path.
     */
    public boolean asBoolean() {
        // True when anything is listed below this path.
        return !GlobalContext.zlist(gcPath).isEmpty();
    }

    @Override
    public String toString() {
        // "" so an accessor for a missing value prints as nothing in a GString.
        return "";
    }
}
