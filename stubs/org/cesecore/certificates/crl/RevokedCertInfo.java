// Stand-in for the host CA product: revocation constants.
package org.cesecore.certificates.crl;

/**
 * Revocation reasons.
 */
public final class RevokedCertInfo {

    /** The certificate is not revoked. */
    public static final int NOT_REVOKED = -1;
    /** The certificate's revocation (on hold) was removed. */
    public static final int REVOCATION_REASON_REMOVEFROMCRL = 8;

    private RevokedCertInfo() {
    }
}
