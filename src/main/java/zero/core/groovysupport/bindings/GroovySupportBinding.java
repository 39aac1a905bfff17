package zero.core.groovysupport.bindings;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.MissingPropertyException;

import java.util.HashMap;
import java.util.Map;

import zero.core.groovysupport.PropertyClosure;

/**
 * Binding backed by a variables Map, which may be shared between bindings.
 */
@SuppressWarnings("serial")
public class GroovySupportBinding extends Binding {
	Map<String, Object> _variables;
	boolean shared = false;

	/**
	 * Construct a binding that accesses the given values Map.
	 * @param variables the Map that contains the variables
	 * @param isShared whether the Map is shared and must not be modified
	 */
	public GroovySupportBinding(Map<String, Object> variables, boolean isShared) {
		_variables = variables;
		shared = isShared;
	}

	/**
	 * @return true if the variables Map is shared, in which case setting variables has no effect
	 */
	public boolean isShared() {
		return shared;
	}

	/*
	 * (non-Javadoc)
	 * @see groovy.lang.Binding#getVariable(java.lang.String)
	 */
	@Override
	public Object getVariable(String name) {
		Object result = _variables.get(name);
		// A key mapped to null returns null; only a key that is absent throws
		// MissingPropertyException.
		if (result == null && !_variables.containsKey(name)) {
			throw new MissingPropertyException("Binding does not contain property '" + name + "'.",
					name, GroovySupportBinding.class);
		} else if (result instanceof PropertyClosure) {
			// The map is refreshed with the result of the closure invocation to avoid
			// doing the work more then once.
			Closure c = (Closure)result;
			result = c.call();
			// A shared map is never written, so in a shared binding a PropertyClosure runs again
			// on every read.
			if (!shared) {
				_variables.put(name, result);
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see groovy.lang.Binding#setVariable(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setVariable(String name, Object value) {
		// Writes to a shared binding are dropped silently, so shared variables stay the same for
		// every user.
		if (!shared) {
			_variables.put(name, value);
		}
	}

	/**
	 * 
	 * @return the resolved variables; a copy if the variables Map is shared
	 */
	public Map<String, Object> getVariables() {
		if (!shared) {
			for (String key : _variables.keySet()) {
				// Reading each key replaces any PropertyClosure with its value, so the map
				// returned holds no closures.
				getVariable(key);
			}
			return _variables;
		} else {
			// A shared map gets a fresh resolved copy, leaving the shared map's closures in place.
			Map<String, Object> map = new HashMap<String, Object>(_variables.size());
			for (String key : _variables.keySet()) {
				map.put(key, getVariable(key));
			}
			return map;
		}
	}
}
