// Stand-in for the host CA product: thrown when a CRL cannot be stored.
package org.cesecore.certificates.crl;

/**
 * A CRL could not be stored.
 */
public class CrlStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public CrlStoreException(final String message) {
        super(message);
    }
}
