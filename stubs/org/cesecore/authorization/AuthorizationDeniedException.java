// Stand-in for the host CA product: thrown when a caller lacks access to a resource.
package org.cesecore.authorization;

/**
 * The caller is not authorized to the resource it asked for.
 */
public class AuthorizationDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthorizationDeniedException(final String message) {
        super(message);
    }
}
