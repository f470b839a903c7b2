// Stand-in for the host CA product: a row of the Base64CertData table.
package org.cesecore.certificates.certificate;

/**
 * The Base64 encoded certificate of a CertificateData row, when kept in its own table.
 */
public class Base64CertData {

    private final String fingerprint;
    private final String base64Cert;
    private final int rowVersion;
    private final String rowProtection;

    public Base64CertData(final String fingerprint, final String base64Cert, final int rowVersion, final String rowProtection) {
        this.fingerprint = fingerprint;
        this.base64Cert = base64Cert;
        this.rowVersion = rowVersion;
        this.rowProtection = rowProtection;
    }

    public String getFingerprint() { return fingerprint; }
    public String getBase64Cert() { return base64Cert; }
    public int getRowVersion() { return rowVersion; }
    public String getRowProtection() { return rowProtection; }
}
