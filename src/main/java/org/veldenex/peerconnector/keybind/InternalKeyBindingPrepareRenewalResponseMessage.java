/*
 * Carries a peer's answer to a renewal preparation request: the sending side appends the key
 * binding id, the renewal flag and the request bytes to the message buffer and finishes it, and
 * the receiving side reads them back in the same order.
 */
package org.veldenex.peerconnector.keybind;

import org.veldenex.peerconnector.PeerMessage;

/**
 * A peer's answer to {@link InternalKeyBindingPrepareRenewalMessage}: the key binding, whether its
 * keys were renewed, and the DER encoded PKCS#10 request.
 */
public class InternalKeyBindingPrepareRenewalResponseMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final int internalKeyBindingId;
    private final boolean keysRenewed;
    private final byte[] pkcs10csr;

    public InternalKeyBindingPrepareRenewalResponseMessage(final int internalKeyBindingId, final boolean keysRenewed, final byte[] pkcs10csr) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_PREPARE_RENEWAL_RESPONSE.name());
        this.internalKeyBindingId = appendPrimitiveInt(internalKeyBindingId);
        this.keysRenewed = appendPrimitiveBoolean(keysRenewed);
        this.pkcs10csr = appendPrimitiveByteArray(pkcs10csr);
        appendFinished();
    }

    /** Unpack the message */
    public InternalKeyBindingPrepareRenewalResponseMessage(final PeerMessage peerMessage) {
        // The reads must follow the append order above, int, boolean, then byte array; reading in
        // another order fails with a ClassCastException.
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_PREPARE_RENEWAL_RESPONSE.name(), peerMessage);
        this.internalKeyBindingId = nextPrimitiveInt();
        this.keysRenewed = nextPrimitiveBoolean();
        this.pkcs10csr = nextPrimitiveByteArray();
    }

    public int getInternalKeyBindingId() { return internalKeyBindingId; }
    public boolean isKeysRenewed() { return keysRenewed; }
    public byte[] getPkcs10csr() { return pkcs10csr; }
}
