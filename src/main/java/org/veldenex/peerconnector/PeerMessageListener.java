package org.veldenex.peerconnector;

import java.util.List;

import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;

/**
 * Answers the incoming peer messages of the types it supports. Implementations are found with
 * {@link java.util.ServiceLoader}.
 */
public interface PeerMessageListener {

    /** @return the names of the message types that this listener answers */
    List<String> getSupportedMessageTypes();

    /** @return the reply to send to the peer, or null for no reply */
    PeerMessage receiveAndRespond(PeerMessage peerMessage, EjbBridgeSessionLocal ejbBridgeSession,
            EnterpriseEditionEjbBridgeSessionLocal enterpriseEditionEjbBridgeSession);
}
