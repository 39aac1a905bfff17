package zero.core.connection.transports;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a transport's connect() method with what the transport supports.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransportProperties {

    /** True if connect() can publish /connection/request/outputStream for the body. */
    boolean supportsRequestOutputStream() default false;
}
