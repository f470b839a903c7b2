// Stand-in for the host CA product: the peer server of a peer node, over HTTP on this machine.
package org.veldenex.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authentication.tokens.UsernamePrincipal;
import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageDefaultType;
import org.veldenex.peerconnector.PeerMessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Listens on 127.0.0.1 for POSTed peer messages (Java serialized), sets on each the token of the
 * connected peer, hands it to the listener that supports its type and answers with the reply
 * (an empty body for none). Listeners are found with {@link ServiceLoader}, beside the stand-in of
 * the peer's key bindings. A type that no listener takes is answered with
 * UNKNOWN_MESSAGE_TYPE_RESPONSE.
 * <p>
 * Usage: PeerNode [port]; port 0 (the default) picks a free one. Prints the port once it listens.
 */
public class PeerNode {

    private static final Logger log = Logger.getLogger(PeerNode.class);

    private final List<PeerMessageListener> listeners = new ArrayList<>();
    private final EjbBridgeSessionLocal ejbBridgeSession = new EjbBridgeSessionLocal();
    private final EnterpriseEjbLocalHelper enterpriseEditionEjbBridgeSession = new EnterpriseEjbLocalHelper();
    private final HttpServer httpServer;

    public PeerNode(final int port) throws IOException, GeneralSecurityException {
        for (final PeerMessageListener listener : ServiceLoader.load(PeerMessageListener.class)) {
            listeners.add(listener);
        }
        listeners.add(new PeerKeyBindings());
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public static void main(final String[] args) throws IOException, GeneralSecurityException {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        final PeerNode peerNode = new PeerNode(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("PeerNode listening on 127.0.0.1:" + peerNode.getPort());
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** @return the reply of the listener that supports the message's type */
    PeerMessage dispatch(final PeerMessage peerMessage) {
        for (final PeerMessageListener listener : listeners) {
            if (listener.getSupportedMessageTypes().contains(peerMessage.getMessageType())) {
                try {
                    return listener.receiveAndRespond(peerMessage, ejbBridgeSession, enterpriseEditionEjbBridgeSession);
                } catch (RuntimeException e) {
                    log.error("Failed to handle " + peerMessage.getMessageType() + " from " + peerMessage.getAuthenticationToken() + ".", e);
                    return new GenericErrorResponseMessage(e);
                }
            }
        }
        log.info("No listener takes messages of type " + peerMessage.getMessageType() + ".");
        return new PeerMessage(PeerMessageDefaultType.UNKNOWN_MESSAGE_TYPE_RESPONSE.name());
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            final PeerMessage peerMessage;
            try (final InputStream inputStream = exchange.getRequestBody();
                    final ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
                peerMessage = (PeerMessage) objectInputStream.readObject();
            } catch (ClassNotFoundException | ClassCastException | IOException e) {
                log.info("Refused a request that is not a peer message: " + e);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            peerMessage.setAuthenticationToken(new AuthenticationToken(new UsernamePrincipal("peer " + exchange.getRemoteAddress())));
            log.info("Received " + peerMessage.getMessageType() + " from " + peerMessage.getAuthenticationToken() + ".");
            final PeerMessage reply = dispatch(peerMessage);
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (reply != null) {
                try (final ObjectOutputStream objectOutputStream = new ObjectOutputStream(body)) {
                    objectOutputStream.writeObject(reply);
                } catch (IOException e) {
                    log.error("Failed to write the reply to " + peerMessage.getMessageType() + ".", e);
                    exchange.sendResponseHeaders(500, -1);
                    return;
                }
            }
            exchange.sendResponseHeaders(200, body.size() == 0 ? -1 : body.size());
            try (final OutputStream outputStream = exchange.getResponseBody()) {
                body.writeTo(outputStream);
            }
            log.info("Answered " + peerMessage.getMessageType() + " with " + (reply == null ? "nothing" : reply.getMessageType()) + ".");
        } finally {
            exchange.close();
        }
    }
}
