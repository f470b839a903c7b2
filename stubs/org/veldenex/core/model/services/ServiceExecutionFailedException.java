// Stand-in for the host CA product: thrown when a service cannot run.
package org.veldenex.core.model.services;

/**
 * A service could not run.
 */
public class ServiceExecutionFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceExecutionFailedException(final String message) {
        super(message);
    }

    public ServiceExecutionFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
