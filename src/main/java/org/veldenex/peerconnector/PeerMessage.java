package org.veldenex.peerconnector;

import java.io.Serializable;
import java.util.ArrayList;

import org.cesecore.authentication.tokens.AuthenticationToken;

/**
 * A message exchanged between peer nodes: a type name, a version and an ordered buffer of values.
 * The buffer holds the type at index 0 and the version at index 1; the values that a message
 * appends follow from index 2 and are read back with the matching next methods in the same order.
 * The authentication token is set by the receiving node for the connected peer and is not sent.
 */
public class PeerMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Index of the first value after the message type and version. */
    private static final int FIRST_VALUE_INDEX = 2;

    private final ArrayList<Object> buffer;
    private boolean finished = false;
    /**
     * Transient: a received message is read through an unpacking constructor, which starts again
     * at the first value.
     */
    private transient int nextIndex = FIRST_VALUE_INDEX;
    private transient AuthenticationToken authenticationToken;

    /** Creates an empty message of version 0. */
    public PeerMessage(final String messageType) {
        this(messageType, 0);
    }

    /** Creates an empty message of the given version. */
    public PeerMessage(final String messageType, final int specificMessageVersion) {
        buffer = new ArrayList<>();
        buffer.add(messageType);
        // Boxed to Integer; getSpecificMessageVersion casts it back.
        buffer.add(specificMessageVersion);
    }

    /**
     * Unpacks an inbound message: the values are read from the inbound's first value on, and the
     * inbound's authentication token is kept.
     */
    public PeerMessage(final String expectedType, final PeerMessage inbound) {
        if (!expectedType.equals(inbound.getMessageType())) {
            throw new IllegalArgumentException("Expected a message of type " + expectedType + " but got " + inbound.getMessageType() + ".");
        }
        // Shares the inbound buffer rather than copying it; finished is true, so no append can
        // change that shared buffer.
        buffer = inbound.buffer;
        finished = true;
        authenticationToken = inbound.getAuthenticationToken();
    }

    /** Copies the type, version and buffer of a message of any subclass. */
    private PeerMessage(final PeerMessage source) {
        // The token is not copied; it is transient and never sent.
        buffer = source.buffer;
        finished = source.finished;
    }

    /**
     * Only the type, version and buffer are sent, whatever subclass the message is; the receiving
     * node unpacks them into the message class it expects.
     */
    protected Object writeReplace() {
        // A subclass is replaced by a plain copy, so its own fields, which repeat values already
        // in the buffer, are not written.
        return getClass() == PeerMessage.class ? this : new PeerMessage(this);
    }

    public String getMessageType() {
        return (String) buffer.get(0);
    }

    public int getSpecificMessageVersion() {
        return (Integer) buffer.get(1);
    }

    public AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }

    /** Set by the receiving node to the token of the peer that sent the message. */
    public void setAuthenticationToken(final AuthenticationToken authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    /**
     * Each append returns its value so a constructor can set a final field and append it in one
     * step.
     */
    public String appendObjectStringUtf8(final String value) { return append(value); }
    public int appendPrimitiveInt(final int value) { return append(value); }
    public long appendPrimitiveLong(final long value) { return append(value); }
    public Integer appendObjectInteger(final Integer value) { return append(value); }
    public Long appendObjectLong(final Long value) { return append(value); }
    public boolean appendPrimitiveBoolean(final boolean value) { return append(value); }
    public byte[] appendPrimitiveByteArray(final byte[] value) { return append(value); }

    /** Ends writing: no value can be appended after this. */
    public void appendFinished() {
        finished = true;
    }

    public String nextObjectStringUtf8() { return next(String.class); }
    public int nextPrimitiveInt() { return next(Integer.class); }
    public long nextPrimitiveLong() { return next(Long.class); }
    public Integer nextObjectInteger() { return next(Integer.class); }
    public Long nextObjectLong() { return next(Long.class); }
    public boolean nextPrimitiveBoolean() { return next(Boolean.class); }
    public byte[] nextPrimitiveByteArray() { return next(byte[].class); }

    private <T> T append(final T value) {
        if (finished) {
            throw new IllegalStateException("Message " + getMessageType() + " is already finished.");
        }
        buffer.add(value);
        return value;
    }

    private <T> T next(final Class<T> type) {
        if (nextIndex >= buffer.size()) {
            throw new IllegalStateException("Message " + getMessageType() + " has no more values.");
        }
        // A next call whose type differs from the appended value's type throws ClassCastException;
        // the nextPrimitive methods also throw NullPointerException on a null value.
        return type.cast(buffer.get(nextIndex++));
    }
}
