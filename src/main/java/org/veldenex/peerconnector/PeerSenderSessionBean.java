/*
 * Sends one message to a peer and returns its reply: the message is written with Java
 * serialization as the body of an HTTP POST to the peer's URL, and the reply body is read back the
 * same way. A non-200 status, an empty reply and a transport or decoding failure each end the call
 * differently, and the connection is disconnected in every case.
 */
package org.veldenex.peerconnector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Sends a message to the address of a peer as an HTTP POST of its Java serialized form and reads
 * the peer's reply in the same form.
 */
public class PeerSenderSessionBean implements PeerSenderSessionLocal {

    private static final Logger log = Logger.getLogger(PeerSenderSessionBean.class);

    @Override
    public PeerMessage sendPeerMessage(final PeerOutgoingInformation peerOutgoingInformation, final PeerMessage peerMessage)
            throws PeerConnectionSendException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(peerOutgoingInformation.getUrl()).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (final OutputStream outputStream = connection.getOutputStream();
                        final ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
                    // By PeerMessage.writeReplace the stream carries a plain PeerMessage, which is
                    // why the reply is cast to PeerMessage and the caller unpacks the subclass it
                    // expects.
                    objectOutputStream.writeObject(peerMessage);
                }
                final int responseCode = connection.getResponseCode();
                // Any status other than 200 becomes a PeerConnectionSendException; the handler
                // below does not catch it, so this message reaches the caller.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new PeerConnectionSendException("Peer " + peerOutgoingInformation.getId() + " refused the request: HTTP " + responseCode
                            + " " + connection.getResponseMessage());
                }
                final byte[] reply;
                try (final InputStream inputStream = connection.getInputStream()) {
                    reply = inputStream.readAllBytes();
                }
                // An empty body stands for no reply and gives null.
                if (reply.length == 0) {
                    return null;
                }
                try (final ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(reply))) {
                    return (PeerMessage) objectInputStream.readObject();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // A failed connection, a body that is not a serialized PeerMessage or an unknown class
            // all become PeerConnectionSendException; the stack trace goes only to the debug log.
            log.debug("Sending " + peerMessage.getMessageType() + " to peer " + peerOutgoingInformation.getId() + " failed.", e);
            throw new PeerConnectionSendException("Failed to send message to peer " + peerOutgoingInformation.getId() + ": " + e);
        }
    }
}
