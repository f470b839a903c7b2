// Stand-in for the host CA product: its peer sync settings, read from system properties.
package org.veldenex.config;

/**
 * Peer sync settings.
 */
public final class VeldenexConfiguration {

    public static final String PEER_SYNC_BATCH_SIZE = "peerconnector.sync.batchsize";
    public static final String PEER_SYNC_CONCURRENCY = "peerconnector.sync.concurrency";

    private VeldenexConfiguration() {
    }

    /** @return how many rows one sync batch compares (default 1000) */
    public static int getPeerSyncBatchSize() {
        return Integer.getInteger(PEER_SYNC_BATCH_SIZE, 1000);
    }

    /** @return how many rows a sync pushes at a time (default 10) */
    public static int getPeerSyncConcurrency() {
        return Integer.getInteger(PEER_SYNC_CONCURRENCY, 10);
    }
}
