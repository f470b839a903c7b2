// Stand-in for the host CA product: thrown when a resource cannot be located.
package org.veldenex.core.ejb;

/**
 * A resource could not be located.
 */
public class ServiceLocatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceLocatorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
