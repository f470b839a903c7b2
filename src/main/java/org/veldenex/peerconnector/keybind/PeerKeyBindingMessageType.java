/*
 * Message types for IKB exchange with a peer: three requests, each with a matching response; their
 * names serve as message type strings.
 */
package org.veldenex.peerconnector.keybind;

public enum PeerKeyBindingMessageType {
    
    INTERNAL_KEY_BINDING_STATUS_REQUEST,
    INTERNAL_KEY_BINDING_PREPARE_RENEWAL,
    INTERNAL_KEY_BINDING_UPDATE,
    
    INTERNAL_KEY_BINDING_STATUS_RESPONSE,
    INTERNAL_KEY_BINDING_PREPARE_RENEWAL_RESPONSE,
    INTERNAL_KEY_BINDING_UPDATE_RESPONSE;
}
