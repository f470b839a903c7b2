package org.veldenex.peerconnector.publisher;

import java.util.ArrayList;
import java.util.List;

import org.veldenex.peerconnector.FingerprintAndHint;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Response to a {@link PublishedCertificatesStatusRequestMessage} listing the fingerprints of missing or outdated certificates,
 * each with a hint whether the certificate already exists.
 */
public class PublishedCertificatesStatusResponseMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;
    
    /** Fingerprints with a hint whether the certificate already exists */
    private List<FingerprintAndHint> missingOrOutDated;

    /** Creates a message listing the given fingerprints and hints. */
    public PublishedCertificatesStatusResponseMessage(final List<FingerprintAndHint> missingOrOutDated) {
        super(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_RESPONSE.name());
        this.missingOrOutDated = missingOrOutDated;
        // Count first, then one fingerprint and hint pair per entry, matching the reading loop
        // below. A null list throws here.
        appendPrimitiveInt(missingOrOutDated.size());
        for (final FingerprintAndHint fingerprintAndHint : missingOrOutDated) {
            appendObjectStringUtf8(fingerprintAndHint.getFingerprint());
            appendPrimitiveBoolean(fingerprintAndHint.isAlreadyExistsHint());
        }
        appendFinished();
    }

    public PublishedCertificatesStatusResponseMessage(final PeerMessage message) {
        super(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_RESPONSE.name(), message);
        // The count from the peer sets the loop bound but not the list capacity.
        final int size = nextPrimitiveInt();
        missingOrOutDated = new ArrayList<>();
        for (int i=0; i<size; i++) {
            final String fingerprint = nextObjectStringUtf8();
            final boolean alreadyExistsHint = nextPrimitiveBoolean();
            missingOrOutDated.add(new FingerprintAndHint(fingerprint, alreadyExistsHint));
        }
    }

    public List<FingerprintAndHint> getMissingOrOutDated() {
        return missingOrOutDated;
    }
}
