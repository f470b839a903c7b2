package org.veldenex.peerconnector;

/**
 * A configured peer that this node sends messages to.
 */
public class PeerOutgoingInformation {

    /**
     * The key under which PeerConnectionSessionBean stores the peer, and the id named in send
     * error messages.
     */
    private final int id;
    private final String name;
    /**
     * Opened as a URL by PeerSenderSessionBean.
     */
    private final String url;
    private final int authenticationKeyBindingId;

    /**
     * @param url the peer's address, for example http://127.0.0.1:8080/
     * @param authenticationKeyBindingId the key binding that this node authenticates with
     */
    public PeerOutgoingInformation(final int id, final String name, final String url, final int authenticationKeyBindingId) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.authenticationKeyBindingId = authenticationKeyBindingId;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public int getAuthenticationKeyBindingId() { return authenticationKeyBindingId; }
}
