package org.veldenex.peerconnector;

/**
 * Message types that every peer node understands, whatever listeners it has.
 */
public enum PeerMessageDefaultType {
    /** An operation at the peer failed; see {@link GenericErrorResponseMessage}. */
    GENERIC_ERROR_RESPONSE,
    /** No listener at the peer takes the message type that was sent. */
    UNKNOWN_MESSAGE_TYPE_RESPONSE;
}
