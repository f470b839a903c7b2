package org.veldenex.peerconnector;

/**
 * Response telling the sender that an operation failed, with the type of the error and its
 * message.
 */
public class GenericErrorResponseMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final String message;

    public GenericErrorResponseMessage(final String type, final String message) {
        super(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name());
        // The unpacking constructor reads type and message back in this same order.
        this.type = appendObjectStringUtf8(type);
        this.message = appendObjectStringUtf8(message);
        appendFinished();
    }

    /** The exception's class name becomes the type. */
    public GenericErrorResponseMessage(final Exception exception) {
        // getMessage may be null; null is appended and read back as null.
        this(exception.getClass().getName(), exception.getMessage());
    }

    /** Unpack the message */
    public GenericErrorResponseMessage(final PeerMessage peerMessage) {
        super(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name(), peerMessage);
        this.type = nextObjectStringUtf8();
        this.message = nextObjectStringUtf8();
    }

    public String getType() { return type; }
    public String getMessage() { return message; }
}
