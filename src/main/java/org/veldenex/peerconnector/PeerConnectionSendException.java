package org.veldenex.peerconnector;

/**
 * A message could not be sent to a peer, or the peer refused it.
 */
public class PeerConnectionSendException extends Exception {

    private static final long serialVersionUID = 1L;

    public PeerConnectionSendException(final String message) {
        // Carries only a message; the sender logs the underlying cause separately at debug level.
        super(message);
    }
}
