package org.veldenex.peerconnector;

/**
 * The fingerprint of a certificate row that a peer lacks or holds in an older form, with a hint
 * whether the peer already holds the row.
 */
public class FingerprintAndHint {

    private final String fingerprint;
    /**
     * False when getMissingRows finds no row for the fingerprint; true when the row exists with an
     * older update time.
     */
    private final boolean alreadyExistsHint;

    public FingerprintAndHint(final String fingerprint, final boolean alreadyExistsHint) {
        this.fingerprint = fingerprint;
        this.alreadyExistsHint = alreadyExistsHint;
    }

    public String getFingerprint() { return fingerprint; }
    public boolean isAlreadyExistsHint() { return alreadyExistsHint; }
}
