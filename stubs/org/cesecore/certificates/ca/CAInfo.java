// Stand-in for the host CA product: what is known of a CA.
package org.cesecore.certificates.ca;

import java.security.cert.Certificate;
import java.util.List;

import org.cesecore.certificates.catoken.CAToken;
import org.cesecore.util.CertTools;

/**
 * An X.509 CA: its name, status, certificate chain (its own certificate first) and the crypto
 * token that holds its key. Its id is the hash code of its subject DN.
 */
public class CAInfo {

    public static final int CATYPE_X509 = 1;

    private final String name;
    private final int status;
    private final List<Certificate> certificateChain;
    private final CAToken caToken;

    public CAInfo(final String name, final int status, final List<Certificate> certificateChain, final CAToken caToken) {
        this.name = name;
        this.status = status;
        this.certificateChain = certificateChain;
        this.caToken = caToken;
    }

    /**
     * Computed from the chain here, unlike the real class, which stores it.
     */
    public int getCAId() { return getSubjectDN().hashCode(); }
    public String getSubjectDN() { return CertTools.getSubjectDN(certificateChain.get(0)); }
    public int getCAType() { return CATYPE_X509; }
    public String getName() { return name; }
    public int getStatus() { return status; }
    public List<Certificate> getCertificateChain() { return certificateChain; }
    public CAToken getCAToken() { return caToken; }
}
