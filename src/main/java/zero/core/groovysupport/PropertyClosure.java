package zero.core.groovysupport;

import groovy.lang.Closure;

/**
 * A binding variable whose value is computed when the variable is read (see
 * GroovySupportBinding.getVariable).
 */
@SuppressWarnings("serial")
public abstract class PropertyClosure extends Closure<Object> {

    /**
     * LoggerBindings passes null as the owner.
     */
    public PropertyClosure(Object owner) {
        super(owner);
    }

    /**
     * @return the value of the variable
     */
    protected abstract Object doCall();

    @Override
    public Object call() {
        // Each read of the variable calls doCall again; the value is not cached.
        return doCall();
    }
}
