package org.veldenex.peerconnector.keybind;

import org.veldenex.peerconnector.PeerMessage;

/**
 * Hands a peer the new certificate of one of its internal key bindings: the key binding id, how
 * the certificate is encoded, and the encoded certificate.
 */
public class InternalKeyBindingUpdateMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final int internalKeyBindingId;
    private final CertificateEncodingType certificateEncodingType;
    private final byte[] encodedCertificate;

    /** @param encodedCertificate the DER encoded certificate */
    public InternalKeyBindingUpdateMessage(final int internalKeyBindingId, final byte[] encodedCertificate) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_UPDATE.name());
        // Fields are appended in the order the unpacking constructor reads them: id, encoding
        // type, certificate. Changing one order without the other breaks reading on the receiving
        // node.
        this.internalKeyBindingId = appendPrimitiveInt(internalKeyBindingId);
        // A message built here always states a binary certificate. The type travels as its int
        // value and is turned back with fromInt on reading.
        this.certificateEncodingType = CertificateEncodingType.fromInt(appendPrimitiveInt(CertificateEncodingType.BINARY_CERTIFICATE.getValue()));
        this.encodedCertificate = appendPrimitiveByteArray(encodedCertificate);
        appendFinished();
    }

    /** Unpack the message */
    public InternalKeyBindingUpdateMessage(final PeerMessage peerMessage) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_UPDATE.name(), peerMessage);
        // Same order as the appends in the other constructor.
        this.internalKeyBindingId = nextPrimitiveInt();
        this.certificateEncodingType = CertificateEncodingType.fromInt(nextPrimitiveInt());
        this.encodedCertificate = nextPrimitiveByteArray();
    }

    public int getInternalKeyBindingId() { return internalKeyBindingId; }
    public CertificateEncodingType getCertificateEncodingType() { return certificateEncodingType; }
    public byte[] getEncodedCertificate() { return encodedCertificate; }
}
