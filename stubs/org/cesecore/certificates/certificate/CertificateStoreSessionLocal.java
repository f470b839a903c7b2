// Stand-in for the host CA product: the certificate store of the CA node, in its own database.
package org.cesecore.certificates.certificate;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.cesecore.certificates.crl.RevokedCertInfo;
import org.cesecore.config.CesecoreConfiguration;
import org.cesecore.util.Base64;
import org.cesecore.util.CertTools;
import org.veldenex.peerconnector.PeerPublisherSessionBean;
import org.veldenex.peerconnector.PeerPublisherSessionLocal;
import org.veldenex.peerconnector.publisher.PeerPublishPersistence;

/**
 * Stores issued certificates as CertificateData rows (with the body in Base64CertData when that
 * table is in use) and finds them by fingerprint.
 */
public class CertificateStoreSessionLocal {

    /** Status of an active certificate row. */
    public static final int CERT_ACTIVE = 20;

    private final PeerPublisherSessionLocal rows = new PeerPublisherSessionBean();

    /** Stores the certificate as an active row, updated now. */
    public void storeCertificate(final X509Certificate certificate, final String username, final String cAFingerprint, final int type,
            final int certificateProfileId, final int endEntityProfileId) throws CertificateEncodingException {
        final String base64Cert = new String(Base64.encode(certificate.getEncoded()), StandardCharsets.US_ASCII);
        final boolean useBase64CertTable = CesecoreConfiguration.useBase64CertTable();
        final boolean stored = PeerPublishPersistence.INSTANCE.rawCertificateDataPersist(CertTools.getFingerprintAsString(certificate),
                CertTools.getIssuerDN(certificate), CertTools.getSubjectDN(certificate), cAFingerprint, CERT_ACTIVE, type,
                certificate.getSerialNumber().toString(), certificate.getNotBefore().getTime(), certificate.getNotAfter().getTime(),
                -1L, RevokedCertInfo.NOT_REVOKED, useBase64CertTable ? null : base64Cert, username, null, certificateProfileId, endEntityProfileId,
                System.currentTimeMillis(), null, null, null, 0, null, useBase64CertTable ? base64Cert : null, 0, null, false, false);
        if (!stored) {
            throw new IllegalStateException("Failed to store the certificate of " + username + ".");
        }
    }

    /** @return the certificate, or null when there is none */
    public Certificate findCertificateByFingerprint(final String fingerprint) {
        final CertificateData certificateData = rows.rawGetCertificateData(fingerprint);
        if (certificateData == null) {
            return null;
        }
        String base64Cert = certificateData.getBase64Cert();
        if (base64Cert == null) {
            final Base64CertData base64CertData = rows.rawGetBase64CertData(fingerprint);
            if (base64CertData == null) {
                return null;
            }
            base64Cert = base64CertData.getBase64Cert();
        }
        try {
            return CertTools.getCertfromByteArray(Base64.decode(base64Cert.getBytes(StandardCharsets.US_ASCII)), X509Certificate.class);
        } catch (CertificateParsingException e) {
            throw new IllegalStateException("Stored certificate " + fingerprint + " does not parse: " + e.getMessage(), e);
        }
    }

    /** @return the end entity that the certificate was issued to, or null */
    public String findUsernameByFingerprint(final String fingerprint) {
        final CertificateData certificateData = rows.rawGetCertificateData(fingerprint);
        return certificateData == null ? null : certificateData.getUsername();
    }
}
