/*
 * Sends messages over HTTP to a PeerNode running in this JVM and checks the replies that come
 * back. The reachable-peer test checks a real status reply and the reply to a type the peer does
 * not know. The other test checks that a connection failure reaches the caller as
 * PeerConnectionSendException.
 */
package org.veldenex.peerconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.veldenex.peerconnector.publisher.PeerPublishMessageType;
import org.veldenex.peerconnector.publisher.PublishedCertificatesStatusRequestMessage;
import org.veldenex.peerconnector.publisher.PublishedCertificatesStatusResponseMessage;
import org.veldenex.standin.PeerNode;

/**
 * The transport: messages sent over HTTP to a running PeerNode and its replies read.
 */
class PeerSenderSessionBeanTest {

    /**
     * Used by both tests; the peer is passed in on each call.
     */
    private final PeerSenderSessionBean sender = new PeerSenderSessionBean();

    @Test
    void messageIsAnsweredByThePeersListener() throws Exception {
        // Port 0 lets the node bind any free port, which getPort then reports.
        final PeerNode peerNode = new PeerNode(0);
        try {
            final PeerOutgoingInformation peer = new PeerOutgoingInformation(1, "Peer", "http://127.0.0.1:" + peerNode.getPort() + "/", 1);
            // The request holds one fingerprint, "cc01", at time 1, and the node is expected to
            // list it back as missing or out of date.
            final PeerMessage reply = sender.sendPeerMessage(peer, new PublishedCertificatesStatusRequestMessage(
                    List.of(new FingerprintAndTime("cc01", 1L))));
            assertEquals(PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_RESPONSE.name(), reply.getMessageType());
            assertEquals("cc01", new PublishedCertificatesStatusResponseMessage(reply).getMissingOrOutDated().get(0).getFingerprint());
            // A type the node does not know gives a normal reply of type
            // UNKNOWN_MESSAGE_TYPE_RESPONSE, not an exception.
            assertEquals(PeerMessageDefaultType.UNKNOWN_MESSAGE_TYPE_RESPONSE.name(),
                    sender.sendPeerMessage(peer, new PeerMessage("NO_SUCH_TYPE")).getMessageType());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            peerNode.stop();
        }
    }

    @Test
    void unreachablePeerIsASendException() {
        // Nothing is expected to listen on port 1, so the connection fails.
        final PeerOutgoingInformation peer = new PeerOutgoingInformation(2, "Gone", "http://127.0.0.1:1/", 1);
        assertThrows(PeerConnectionSendException.class, () -> sender.sendPeerMessage(peer, new PeerMessage("ANY")));
    }
}
