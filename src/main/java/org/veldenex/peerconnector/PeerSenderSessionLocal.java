package org.veldenex.peerconnector;

/**
 * Sends messages to peers.
 */
public interface PeerSenderSessionLocal {

    /**
     * @return the peer's reply, or null when the peer's listener answered nothing
     * @throws PeerConnectionSendException when the peer cannot be reached or refuses the request
     */
    PeerMessage sendPeerMessage(PeerOutgoingInformation peerOutgoingInformation, PeerMessage peerMessage) throws PeerConnectionSendException;
}
