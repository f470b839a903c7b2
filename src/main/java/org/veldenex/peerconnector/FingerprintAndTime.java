package org.veldenex.peerconnector;

/**
 * The fingerprint and update time of a certificate row.
 */
public class FingerprintAndTime {

    private final String fingerprint;
    /**
     * Boxed so a row with no update time stays null; getMissingRows never counts such a remote row
     * as newer.
     */
    private final Long updateTime;

    public FingerprintAndTime(final String fingerprint, final Long updateTime) {
        this.fingerprint = fingerprint;
        this.updateTime = updateTime;
    }

    public String getFingerprint() { return fingerprint; }
    public Long getUpdateTime() { return updateTime; }
}
