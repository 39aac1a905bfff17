package zero.core.groovysupport;

import groovy.lang.MetaMethod;

import java.lang.reflect.Modifier;

import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.reflection.ReflectionCache;

/**
 * Base class for all ZeroMetaMethods.
 */
public abstract class ZeroMetaMethod extends MetaMethod {
	/**
	 * Subclasses supply the behaviour; this base only fixes name, declaring class, return type and
	 * parameter types.
	 */
	private String name;
	private CachedClass declaringClass;
	private Class<?> returnType;

	/**
	 * @param name the name of the method
	 * @param declaringClass the declaring Class
	 * @param returnType the returnType of the method
	 * @param parameters the parameters of the method.
	 */
	public ZeroMetaMethod(String name, Class<?> declaringClass, Class<?> returnType, Class<?>[] parameters) {
		super(parameters);
		this.name = name;
		// The declaring class is stored in Groovy's cached form because getDeclaringClass must
		// return a CachedClass.
		this.declaringClass = ReflectionCache.getCachedClass(declaringClass);
		this.returnType = returnType;
	}

	/* (non-Javadoc)
	 * @see groovy.lang.MetaMethod#getDeclaringClass()
	 */
	public CachedClass getDeclaringClass() {
		return declaringClass;
	}

	/* (non-Javadoc)
	 * @see groovy.lang.MetaMethod#getModifiers()
	 */
	public int getModifiers() {
		// Every ZeroMetaMethod is reported as public, whatever the declaring class.
		return Modifier.PUBLIC;
	}

	/* (non-Javadoc)
	 * @see groovy.lang.MetaMethod#getName()
	 */
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see groovy.lang.MetaMethod#getReturnType()
	 */
	public Class<?> getReturnType() {
		return returnType;
	}
}
