// Stand-in for the host CA product: thrown when a crypto token cannot be used.
package org.cesecore.keys.token;

/**
 * The crypto token is not there or not active.
 */
public class CryptoTokenOfflineException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoTokenOfflineException(final String message) {
        super(message);
    }
}
