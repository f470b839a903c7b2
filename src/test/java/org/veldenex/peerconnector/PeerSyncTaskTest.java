/*
 * Runs a PeerSyncTask from the CA node against a PeerNode child process and checks its counters,
 * status text and failure report. The three rows are issued once for the whole class. Most tests
 * start a new child process, so the peer holds none of the rows when the test begins. The run
 * helper calls run on the test thread, so the counters are final by the time it returns. The last
 * two tests point the task at port 1, or stop it before it sends anything.
 */
package org.veldenex.peerconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.veldenex.core.model.InternalVeldenexResources;
import org.veldenex.standin.CaNode;

/**
 * A PeerSyncTask of the CA node's rows against a PeerNode process with its own database.
 */
class PeerSyncTaskTest {

    /**
     * Status texts are built from the same localized keys that the task uses, so the checks do not
     * depend on the language.
     */
    private static final InternalVeldenexResources intres = InternalVeldenexResources.getInstance();
    /**
     * Each count below is compared with this number: one row for each certificate issued before
     * the tests.
     */
    private static final int ROWS = 3;

    @BeforeAll
    static void issueCertificates() throws Exception {
        // Issuing does not contact the peer, so an unreachable URL is enough here.
        final CaNode caNode = new CaNode("http://127.0.0.1:1/");
        for (int i = 1; i <= ROWS; i++) {
            caNode.issue("sync" + i, "CN=Sync " + i + ",O=Security");
        }
    }

    /**
     * onlyCheck asks the task to count missing rows without sending them.
     */
    private static PeerSyncTask run(final String peerUrl, final boolean onlyCheck) throws Exception {
        final PeerSyncTask task = new CaNode(peerUrl).newSyncTask(onlyCheck);
        task.run();
        return task;
    }

    @Test
    void everyRowIsAddedOnceThenNone() throws Exception {
        try (PeerNodeProcess peer = new PeerNodeProcess()) {
            final PeerSyncTask first = run(peer.getUrl(), false);
            // First run against an empty peer: the estimate, the total and the missing count all
            // equal 3, and the status reads finished, added 3, updated 0.
            assertEquals(ROWS, first.getRowEstimate());
            assertEquals(ROWS, first.getGrandTotal());
            assertEquals(ROWS, first.getMissingTotal());
            assertEquals(0, first.getFailedTotal());
            assertEquals(intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_FINISHED_SHORT") + " " + intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_ADDED")
                    + ": " + ROWS + ". " + intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_UPDATED") + ": 0.", first.getStatusMessage());
            // A second run against the same process finds nothing missing or out of date, which
            // shows that the first run stored all three rows.
            final PeerSyncTask second = run(peer.getUrl(), false);
            assertEquals(ROWS, second.getGrandTotal());
            assertEquals(0, second.getMissingTotal());
            assertEquals(0, second.getOutDatedTotal());
        }
    }

    @Test
    void onlyCheckCountsWithoutPushing() throws Exception {
        try (PeerNodeProcess peer = new PeerNodeProcess()) {
            assertEquals(ROWS, run(peer.getUrl(), true).getMissingTotal());
            // Because a check sends nothing, a second check against the same peer still counts all
            // three rows as missing.
            assertEquals(ROWS, run(peer.getUrl(), true).getMissingTotal(), "nothing was pushed");
        }
    }

    @Test
    void rowsThatThePeerRefusesAreFailedAndReported() throws Exception {
        // The peer's grants leave out the right to write certificates, so each row the task sends
        // is refused.
        try (PeerNodeProcess peer = new PeerNodeProcess("-Dpeer.grants=/peerpublish/readcert,/ca")) {
            final PeerSyncTask task = run(peer.getUrl(), false);
            // The refused rows are counted as failed, 3, while the missing count is expected to be
            // 0.
            assertEquals(0, task.getMissingTotal());
            assertEquals(ROWS, task.getFailedTotal());
            assertTrue(task.getStatusMessage().contains(intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_FAILED") + ": " + ROWS));
            final Map<String, Object> report = task.getReport().toMap();
            assertEquals(ROWS, report.get("failureCount"));
            final Map<?, ?> failure = (Map<?, ?>) ((List<?>) report.get("failures")).get(0);
            // The error type is matched by its suffix so that the check holds whether the name has
            // a package prefix or not.
            assertTrue(((String) failure.get("errorType")).endsWith("AuthorizationDeniedException"));
        }
    }

    @Test
    void sendFailureEndsWithTheFailureMessage() throws Exception {
        // Port 1 makes the first status request fail; the task still ends as done, with the
        // failure text in its status.
        final PeerSyncTask task = run("http://127.0.0.1:1/", false);
        assertTrue(task.isDone());
        assertEquals(intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_FAILURE_SHORT") + " Failed to retrieve synchronization info from peer.",
                task.getStatusMessage());
    }

    @Test
    void cancelledOrTimedOutTaskStopsBeforeSending() throws Exception {
        final PeerSyncTask task = new CaNode("http://127.0.0.1:1/").newSyncTask(false);
        // Cancelling before run means the task stops before sending anything, so no rows are
        // counted.
        task.cancel();
        task.run();
        assertTrue(task.getStatusMessage().startsWith(intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_CANCELLED_SHORT")));
        assertEquals(0, task.getGrandTotal());
        // The task is built directly with 0L as its first argument, and is expected to stop with
        // no rows counted and no failure message set.
        final PeerSyncTask timedOut = new PeerSyncTask(0L, new PeerOutgoingInformation(1, "Peer", "http://127.0.0.1:1/", 1), null, null, true, false,
                false, false, false, false, false, new PeerPublisherSessionBean(), new PeerSenderSessionBean(), new PeerSyncReport());
        timedOut.run();
        assertTrue(timedOut.isDone());
        assertEquals(0, timedOut.getGrandTotal());
        assertEquals(null, timedOut.getFailureMessage());
    }
}
