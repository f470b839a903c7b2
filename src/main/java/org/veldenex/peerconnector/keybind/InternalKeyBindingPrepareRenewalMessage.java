package org.veldenex.peerconnector.keybind;

import org.veldenex.peerconnector.PeerMessage;

/**
 * Asks a peer to make a PKCS#10 request for one of its internal key bindings, with a new key pair
 * first when renewKeys is set.
 */
public class InternalKeyBindingPrepareRenewalMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final int internalKeyBindingId;
    private final boolean renewKeys;

    public InternalKeyBindingPrepareRenewalMessage(final int internalKeyBindingId, final boolean renewKeys) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_PREPARE_RENEWAL.name());
        // Appended in this order; the unpacking constructor must read the id, then the flag.
        this.internalKeyBindingId = appendPrimitiveInt(internalKeyBindingId);
        this.renewKeys = appendPrimitiveBoolean(renewKeys);
        // Finishing makes any later append to this message throw.
        appendFinished();
    }

    /** Unpack the message */
    public InternalKeyBindingPrepareRenewalMessage(final PeerMessage peerMessage) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_PREPARE_RENEWAL.name(), peerMessage);
        // Reading with the wrong next method throws ClassCastException.
        this.internalKeyBindingId = nextPrimitiveInt();
        this.renewKeys = nextPrimitiveBoolean();
    }

    public int getInternalKeyBindingId() { return internalKeyBindingId; }
    public boolean isRenewKeys() { return renewKeys; }
}
