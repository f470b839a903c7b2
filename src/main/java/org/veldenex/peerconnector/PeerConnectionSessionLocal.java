package org.veldenex.peerconnector;

import java.util.Collection;

/**
 * The peers that this node is configured to connect to.
 */
public interface PeerConnectionSessionLocal {

    /** @return the peer with the given id, or null */
    PeerOutgoingInformation find(int id);

    /** @return every configured peer */
    Collection<PeerOutgoingInformation> findAll();
}
