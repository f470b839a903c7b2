// Stand-in for the host CA product: an answer holding the issued X.509 certificate.
package org.cesecore.certificates.certificate.request;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * An answer holding the issued certificate; its response message is the DER certificate.
 */
public class X509ResponseMessage implements ResponseMessage {

    private final Certificate certificate;

    public X509ResponseMessage(final Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public byte[] getResponseMessage() throws CertificateEncodingException {
        return certificate.getEncoded();
    }
}
