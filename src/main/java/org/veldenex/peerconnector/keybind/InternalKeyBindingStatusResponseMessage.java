/*
 * Carries a peer's key binding status list as a count followed by an id, name and fingerprint for
 * each entry; one constructor writes this into the message buffer and the other reads it back into
 * a new list. For two reports, the buffer after the type and version holds 2, id1, name1, fp1,
 * id2, name2, fp2.
 */
package org.veldenex.peerconnector.keybind;

import java.util.ArrayList;
import java.util.List;

import org.veldenex.peerconnector.PeerMessage;

/**
 * Response listing the status of the internal key bindings at a peer: a count, then the id, name
 * and certificate fingerprint of each.
 */
public class InternalKeyBindingStatusResponseMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;

    private final List<InternalKeyBindingStatusReport> ikbStatusReports;

    public InternalKeyBindingStatusResponseMessage(final List<InternalKeyBindingStatusReport> ikbStatusReports) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_RESPONSE.name());
        this.ikbStatusReports = ikbStatusReports;
        // The count goes first so the reader knows how many triples follow.
        appendPrimitiveInt(ikbStatusReports.size());
        for (final InternalKeyBindingStatusReport report : ikbStatusReports) {
            appendPrimitiveInt(report.getId());
            appendObjectStringUtf8(report.getName());
            appendObjectStringUtf8(report.getCertificateFingerprint());
        }
        appendFinished();
    }

    /** Unpack the message */
    public InternalKeyBindingStatusResponseMessage(final PeerMessage peerMessage) {
        super(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_RESPONSE.name(), peerMessage);
        // Each pass reads exactly the three values one report appended, so a count that does not
        // match the triples ends in an IllegalStateException or ClassCastException.
        final int size = nextPrimitiveInt();
        ikbStatusReports = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            final int id = nextPrimitiveInt();
            final String name = nextObjectStringUtf8();
            final String certificateFingerprint = nextObjectStringUtf8();
            ikbStatusReports.add(new InternalKeyBindingStatusReport(id, name, certificateFingerprint));
        }
    }

    public List<InternalKeyBindingStatusReport> getIkbStatusReports() {
        return ikbStatusReports;
    }
}
