package org.veldenex.peerconnector;

import java.util.List;

import org.cesecore.certificates.certificate.Base64CertData;
import org.cesecore.certificates.certificate.CertificateData;

/**
 * Reads the certificate rows of this node for publishing and comparing with a peer. Null or empty
 * issuer DN and certificate profile id lists mean no filter; onlyPublishRevoked keeps revoked rows
 * and rows whose revocation was removed.
 */
public interface PeerPublisherSessionLocal {

    /** @return the number of rows that match the filter */
    int getRowEstimate(List<String> issuerDns, List<Integer> certificateProfileIds, boolean onlyPublishRevoked);

    /**
     * @param lastFingerprint the last fingerprint of the previous batch, or null to start at the first
     * @return at most maxSize matching rows after lastFingerprint, in fingerprint order
     */
    List<FingerprintAndTime> getFingerprintAndTimes(List<String> issuerDns, List<Integer> certificateProfileIds, boolean onlyPublishRevoked,
            String lastFingerprint, int maxSize);

    /** @return the row, or null when there is none */
    CertificateData rawGetCertificateData(String fingerprint);

    /** @return the row, or null when there is none */
    Base64CertData rawGetBase64CertData(String fingerprint);

    /**
     * @return the rows that this node lacks (hint false) or holds with an older update time (hint true)
     */
    List<FingerprintAndHint> getMissingRows(List<FingerprintAndTime> existingRowsAtRemoteNode);
}
