package org.veldenex.peerconnector.publisher;

import java.util.ArrayList;
import java.util.List;

import org.veldenex.peerconnector.FingerprintAndTime;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Message listing the fingerprint and update time of existing certificate rows.
 */
public class PublishedCertificatesStatusRequestMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final List<FingerprintAndTime> existingRows;

    /** Creates a message listing the given rows */
    public PublishedCertificatesStatusRequestMessage(final List<FingerprintAndTime> existingRows) {
        super(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_REQUEST.name());
        this.existingRows = existingRows;
        // Count first, then one fingerprint and update time pair per row; the reader needs the
        // count to know how many pairs follow. A null list throws here.
        appendPrimitiveInt(existingRows.size());
        for (final FingerprintAndTime fingerprintAndTime : existingRows) {
            appendObjectStringUtf8(fingerprintAndTime.getFingerprint());
            appendObjectLong(fingerprintAndTime.getUpdateTime());
        }
        appendFinished();
    }

    public PublishedCertificatesStatusRequestMessage(final PeerMessage message) {
        super(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_REQUEST.name(), message);
        // The count comes from the peer, so it bounds the loop but does not size the list.
        final int size = nextPrimitiveInt();
        existingRows = new ArrayList<>();
        for (int i=0; i<size; i++) {
            final String fingerprint = nextObjectStringUtf8();
            final Long updateTime = nextObjectLong();
            existingRows.add(new FingerprintAndTime(fingerprint, updateTime));
        }
    }

    public List<FingerprintAndTime> getExistingRows() {
        return existingRows;
    }

}
