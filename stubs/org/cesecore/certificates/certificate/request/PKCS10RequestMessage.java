// Stand-in for the host CA product: a PKCS#10 certificate request with the end entity's credentials.
package org.cesecore.certificates.certificate.request;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * A DER encoded PKCS#10 request, and the user name and password of the end entity it is for.
 */
public class PKCS10RequestMessage {

    private final JcaPKCS10CertificationRequest request;
    private String username;
    private String password;

    public PKCS10RequestMessage(final byte[] der) throws IOException {
        this.request = new JcaPKCS10CertificationRequest(der);
    }

    /**
     * Unset, these give null; the real class reads the request's CN and challenge password.
     */
    public void setUsername(final String username) { this.username = username; }
    public String getUsername() { return username; }
    public void setPassword(final String password) { this.password = password; }
    public String getPassword() { return password; }

    /** @return true when the request is signed with the key that it holds */
    public boolean verify() throws OperatorCreationException, PKCSException, GeneralSecurityException {
        return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getPublicKey()));
    }

    public PublicKey getRequestPublicKey() throws GeneralSecurityException {
        return request.getPublicKey();
    }
}
