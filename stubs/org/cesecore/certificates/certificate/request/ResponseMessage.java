// Stand-in for the host CA product: the answer to a certificate request.
package org.cesecore.certificates.certificate.request;

import java.security.cert.CertificateEncodingException;

/**
 * The answer to a certificate request.
 */
public interface ResponseMessage {

    /** @return the encoded answer */
    byte[] getResponseMessage() throws CertificateEncodingException;
}
