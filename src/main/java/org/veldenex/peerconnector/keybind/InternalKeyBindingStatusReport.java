package org.veldenex.peerconnector.keybind;

/**
 * The status of one internal key binding at a peer: its id, its name and the fingerprint of its
 * current certificate (null when it has none).
 */
public class InternalKeyBindingStatusReport {

    private final int id;
    private final String name;
    /**
     * Null when the key binding has no certificate; the status response message sends and reads
     * this null unchanged.
     */
    private final String certificateFingerprint;

    public InternalKeyBindingStatusReport(final int id, final String name, final String certificateFingerprint) {
        this.id = id;
        this.name = name;
        this.certificateFingerprint = certificateFingerprint;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getCertificateFingerprint() { return certificateFingerprint; }
}
