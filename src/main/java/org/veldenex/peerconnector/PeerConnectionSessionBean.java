/*
 * Keeps an in-memory table of the peers passed to the constructor, keyed by peer id and in the
 * order given, and answers every lookup and listing from it; nothing is added or removed
 * afterwards.
 */
package org.veldenex.peerconnector;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the peers handed to it by whoever sets up the node.
 */
public class PeerConnectionSessionBean implements PeerConnectionSessionLocal {

    private final Map<Integer, PeerOutgoingInformation> peers = new LinkedHashMap<>();

    public PeerConnectionSessionBean(final PeerOutgoingInformation... peerOutgoingInformations) {
        for (final PeerOutgoingInformation peerOutgoingInformation : peerOutgoingInformations) {
            // A later peer with an id already seen replaces the earlier one but keeps that entry's
            // place in the listing order.
            peers.put(peerOutgoingInformation.getId(), peerOutgoingInformation);
        }
    }

    @Override
    public PeerOutgoingInformation find(final int id) {
        return peers.get(id);
    }

    @Override
    public Collection<PeerOutgoingInformation> findAll() {
        return Collections.unmodifiableCollection(peers.values());
    }
}
