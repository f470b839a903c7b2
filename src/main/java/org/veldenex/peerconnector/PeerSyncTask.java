/*
 * Runs a background sync that pages through local certificate rows matching the issuer, profile
 * and revoked-only filters, asks the peer which rows it lacks or holds outdated, and pushes those
 * rows to it. In run, each batch is fetched after the last fingerprint of the previous batch and
 * sent as a status request. The rows the peer names are pushed in chunks, in parallel on a cached
 * thread pool when a chunk holds more than one row. push loads the full certificate row, applies
 * the revoked-only and store-certificate options, sends the row and records failures in the shared
 * PeerSyncReport. Counters and a rate figure change as run proceeds and are read by the getters
 * and getStatusMessage for progress display.
 */
package org.veldenex.peerconnector;

import java.security.cert.CertificateParsingException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.cesecore.certificates.certificate.Base64CertData;
import org.cesecore.certificates.certificate.CertificateData;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.certificates.crl.RevokedCertInfo;
import org.cesecore.config.CesecoreConfiguration;
import org.veldenex.config.VeldenexConfiguration;
import org.veldenex.core.model.InternalVeldenexResources;
import org.veldenex.peerconnector.publisher.PeerPublishMessageType;
import org.veldenex.peerconnector.publisher.PublishCertificateMessage;
import org.veldenex.peerconnector.publisher.PublishedCertificatesStatusRequestMessage;
import org.veldenex.peerconnector.publisher.PublishedCertificatesStatusResponseMessage;
import org.veldenex.peerconnector.task.BaseBackgroundTask;

public class PeerSyncTask extends BaseBackgroundTask {
    private static final InternalVeldenexResources intres = InternalVeldenexResources.getInstance();

    private static final Logger log = Logger.getLogger(PeerSyncTask.class);
    
    private static final long serialVersionUID = 1L;

    public static final String TYPE = PeerSyncTask.class.getSimpleName();

    /**
     * run creates this pool anew and shuts it down in its finally block. As a transient field, it
     * is not serialized, like the sessions and the report.
     */
    private transient ExecutorService executorService;

    private final transient PeerPublisherSessionLocal peerPublisherSession;
    private final transient PeerSenderSessionLocal peerSenderSession;
    private final transient PeerSyncReport report;

    // Object vars
    private int rowEstimate = -1;
    /**
     * Counts rows fetched so far and grows by each batch size. It is only for progress, since
     * paging goes by fingerprint.
     */
    private int currentFirstResult;
    /**
     * Time of the previous rate sample. Zero means no sample yet, so the first sample is measured
     * from the task's creation time.
     */
    private long lastNow = 0;
    private long perSecond = 0;
    private int grandTotal = 0;
    private int missingTotal = 0;
    private int outdatedTotal = 0;
    private int failedTotal = 0;
    private long timeComplete = 0;
    private final PeerOutgoingInformation peerOutgoingInformation;
    private final List<String> issuerDns;
    private final List<Integer> certificateProfileIds;
    private final boolean storeCertificate;
    private final boolean includeIntegrity;
    private final boolean onlyPublishRevoked;
    private final boolean ignoreUpdateTime;
    private final boolean dontStoreCertificateMetadata;
    private final boolean skipRowEstimation;
    private final boolean onlyCheck;
    /**
     * Number of local rows fetched per batch and sent in one status request.
     */
    private final int maxSize = VeldenexConfiguration.getPeerSyncBatchSize();
    /**
     * Largest number of rows pushed at once. A chunk of exactly one row is pushed on the calling
     * thread instead of the pool.
     */
    private final int concurrentPushes = VeldenexConfiguration.getPeerSyncConcurrency();
    private final boolean useBase64CertTable = CesecoreConfiguration.useBase64CertTable();
    
    public PeerSyncTask(final long timeOutMS, final PeerOutgoingInformation peerOutgoingInformation, final List<String> issuerDns,
            final List<Integer> certificateProfileIds, final boolean storeCertificate, final boolean includeIntegrity, final boolean onlyPublishRevoked, final boolean ignoreUpdateTime,
            final boolean dontStoreCertificateMetadata, final boolean skipRowEstimation, final boolean onlyCheck,
            final PeerPublisherSessionLocal peerPublisherSession, final PeerSenderSessionLocal peerSenderSession, final PeerSyncReport report) {
        super(TYPE, timeOutMS, peerOutgoingInformation.getId());
        this.peerOutgoingInformation = peerOutgoingInformation;
        this.issuerDns = issuerDns;
        this.certificateProfileIds = certificateProfileIds;
        this.storeCertificate = storeCertificate;
        this.includeIntegrity = includeIntegrity;
        this.onlyPublishRevoked = onlyPublishRevoked;
        this.ignoreUpdateTime = ignoreUpdateTime;
        this.dontStoreCertificateMetadata = dontStoreCertificateMetadata;
        this.skipRowEstimation = skipRowEstimation;
        this.onlyCheck = onlyCheck;
        this.peerPublisherSession = peerPublisherSession;
        this.peerSenderSession = peerSenderSession;
        this.report = report;
    }

    /**
     * -1 means estimation has not finished, and getStatusMessage shows the estimating text in that
     * state.
     */
    public boolean isRowsEstimated() {
        return rowEstimate!=-1;
    }
    public int getRowEstimate() {
        return rowEstimate;
    }
    public void setRowEstimate(int rows) {
        this.rowEstimate = rows;
    }
    public int getCurrentFirstResult() {
        return currentFirstResult;
    }
    /**
     * The rate is kept as a long and narrowed to int here.
     */
    public int getRowsPerSecond() {
        return Long.valueOf(perSecond).intValue();
    }
    public long getTimeComplete() {
        return timeComplete;
    }
    public int getGrandTotal() {
        return grandTotal;
    }
    public int getMissingTotal() {
        return missingTotal;
    }
    public int getOutDatedTotal() {
        return outdatedTotal;
    }
    public int getFailedTotal() {
        return failedTotal;
    }

    public void run() {
        try {
            // A task already stopped or done only marks itself done. executorService then stays
            // null, which the finally block checks before shutdown.
            if(isStopRequested() || isDone()) {
                setDone(true);
                return;
            }
            executorService = Executors.newCachedThreadPool();
            // Skipping estimation stores 0 rather than -1, so the task counts as estimated and the
            // status moves on to the running text.
            if (skipRowEstimation) {
                rowEstimate = 0;
            } else {
                rowEstimate = peerPublisherSession.getRowEstimate(issuerDns, certificateProfileIds, onlyPublishRevoked);
            }
            currentFirstResult = 0;
            // Cursor for paging: each query asks for rows after this fingerprint, and null starts
            // from the beginning.
            String lastFingerprint = null;
            for(;;) {
                if(isStopRequested() || isDone()) {
                    break;
                }
                // Fetch the next batch of local certificates
                final List<FingerprintAndTime> existingRows = peerPublisherSession.getFingerprintAndTimes(issuerDns, certificateProfileIds, onlyPublishRevoked, lastFingerprint, maxSize);
                // We are done when we have no more certificates
                if (existingRows.size() == 0) {
                    setDone(true);
                    break;
                }
                // Counts every local row fetched, whatever the peer answers.
                grandTotal += existingRows.size();
                PeerMessage result = null;
                try {
                    // If the send throws, result stays null, so this batch also goes through the
                    // else branch below, which sets its own failure message.
                    result = peerSenderSession.sendPeerMessage(peerOutgoingInformation, new PublishedCertificatesStatusRequestMessage(existingRows));
                } catch (PeerConnectionSendException e) {
                    setFailureMessage(e.getMessage());
                    setDone(true);
                }
                if (result != null && PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_RESPONSE.name().equals(result.getMessageType())) {
                    final PublishedCertificatesStatusResponseMessage syncResult = new PublishedCertificatesStatusResponseMessage(result);
                    // Rows without the already-exists hint are missing at the peer, and the rest
                    // are outdated there. For example, 10 rows with 3 hinted give missing 7 and
                    // outdated 3.
                    final List<FingerprintAndHint> missingOrOutDated = syncResult.getMissingOrOutDated();
                    // Find how many are new
                    int missing = 0;
                    for(final FingerprintAndHint fingerprintAndHint : missingOrOutDated) {
                        if(!fingerprintAndHint.isAlreadyExistsHint()) {
                            missing += 1;
                        }
                    }
                    missingTotal += missing;
                    // The counters are raised before any push. Each failed push below takes one
                    // back off and adds to failedTotal, so the final totals count only successful
                    // pushes, and the rows left unpushed when a failure stops the batch.
                    outdatedTotal += missingOrOutDated.size() - missing;
                    if (!onlyCheck) {
                        for(;;) {
                            // Send up to concurrentPushes rows at a time
                            if (missingOrOutDated.isEmpty()) {
                                break;
                            }
                            // chunk is a subList view over the front of missingOrOutDated.
                            // Clearing it below removes those rows from the backing list, so this
                            // loop moves on until the list is empty. For example, 25 rows with
                            // concurrentPushes 10 give chunks of 10, 10 and 5.
                            final List<FingerprintAndHint> chunk = missingOrOutDated.subList(0, Math.min(concurrentPushes, missingOrOutDated.size()));
                            if (chunk.size()>1) {
                                // Results come back in the order the pushes finish, not the order
                                // they were submitted. Each result adjusts the counters the same
                                // way, so the order does not matter.
                                final CompletionService<PushResult> completionService = new ExecutorCompletionService<>(executorService);
                                for (final FingerprintAndHint current : chunk) {
                                    final Callable<PushResult> pushTask = new Callable<PushResult>() {
                                        @Override
                                        public PushResult call() throws PeerConnectionSendException {
                                            // The hint travels with the result, so a failed push
                                            // can be taken off the right counter.
                                            return new PushResult(current.isAlreadyExistsHint(), push(current, report));
                                        }
                                    };
                                    completionService.submit(pushTask);
                                }
                                // One take for each submitted task, so every push in the chunk is
                                // waited for before the chunk is cleared.
                                for(int i=0; i<chunk.size(); i++) {
                                    try {
                                        final Future<PushResult> future = completionService.take();
                                        final PushResult pushResult = future.get(60, TimeUnit.SECONDS);
                                        // A false result, such as a deleted row or a response that
                                        // is not a publish-certificate response, takes the row
                                        // back off the counter it was added to in the status step
                                        // and counts it as failed.
                                        if(!pushResult.result) {
                                            if(!pushResult.alreadyExistsHint) {
                                                missingTotal--;
                                            } else {
                                                outdatedTotal--;
                                            }
                                            failedTotal++;
                                        }
                                    } catch (ExecutionException e) {
                                        // Any exception here sets the failure message, which ends
                                        // the sync after the rest of this chunk has been
                                        // collected.
                                        setFailureMessage(e.getMessage());
                                        log.error(e);
                                    } catch (InterruptedException e) {
                                        setFailureMessage(e.getMessage());
                                        log.error(e);
                                    } catch (TimeoutException e) {
                                        setFailureMessage(e.getMessage());
                                        log.error(e);
                                    }
                                }
                            } else {
                                // On this path an exception is caught, logged and treated as a
                                // failed push, so the counters change just as for a false result.
                                for (final FingerprintAndHint current : chunk) {
                                    PushResult pushResult;
                                    try {
                                        pushResult = new PushResult(current.isAlreadyExistsHint(), push(current, report));
                                    } catch (Exception e) {
                                        log.error(e.getMessage());
                                        setFailureMessage(e.getMessage());
                                        pushResult = new PushResult(current.isAlreadyExistsHint(), false);
                                    }
                                    if(!pushResult.result) {
                                        if(!pushResult.alreadyExistsHint) {
                                            missingTotal--;
                                        } else {
                                            outdatedTotal--;
                                        }
                                        failedTotal++;
                                    }
                                }
                            }
                            // Removes the rows just pushed from missingOrOutDated through the
                            // view.
                            chunk.clear();                      
                            // Stop looping if the session has failed.
                            if (getFailureMessage() != null) {
                                setDone(true);
                                break;
                            }
                        }
                    }
                } else {
                    // Also reached after the send threw, because result is then null.
                    setFailureMessage("Failed to retrieve synchronization info from peer.");
                    setDone(true);
                }
                // Prepare next query
                currentFirstResult += existingRows.size();
                // The next query starts after this fingerprint, so the last row of the batch sets
                // the cursor.
                lastFingerprint = existingRows.get(existingRows.size() - 1).getFingerprint();
                final long now = System.currentTimeMillis();
                if (lastNow == 0) {
                    lastNow = getTimeCreated();
                }
                long elapsedMilliSecs = now - lastNow;
                if (elapsedMilliSecs > 0) {
                    // The rate is the rows of this batch over the time since the previous sample,
                    // so 500 rows in 2000 ms give 250 per second. When no time has passed, both
                    // the old rate and the old sample time are kept, which avoids dividing by
                    // zero.
                    perSecond = 1000L * existingRows.size() / elapsedMilliSecs;
                    lastNow = now;
                }
            }
        } finally {
            // Runs even when an exception escapes the loop, so the task is marked done, gets a
            // finish time and releases its pool. shutdown lets tasks already submitted run to the
            // end.
            setDone(true);
            timeComplete = System.currentTimeMillis();
            if(executorService!=null) {
                executorService.shutdown();
            }
        }
        // Reached only when the try block completes without an exception, so an exception from the
        // loop skips this log line.
        if(getFailureMessage()!=null) {
            log.info(getFailureMessage());
        } else {
            log.info(grandTotal + " rows processed. Added " + missingTotal + " missing rows and updated " + outdatedTotal + " rows at peer " + peerOutgoingInformation.getId());
        }
    }

    /** Send one row to the other end
     * 
     * @param fingerprintAndHint the row to send
     * @param report the report that send failures are added to
     * @return true if the peer accepted the row
     */
    boolean push(final FingerprintAndHint fingerprintAndHint, final PeerSyncReport report) throws PeerConnectionSendException {
        final String fingerprint = fingerprintAndHint.getFingerprint();
        // Reads the full row by fingerprint, since the status step only carried fingerprints.
        final CertificateData certificateData = peerPublisherSession.rawGetCertificateData(fingerprint);
        if (certificateData==null) {
            // A row has been deleted between the query and now
            return false;
        }
        // In the revoked-only check below, an active row that is on hold for removal from the CRL
        // is still sent.
        final int status = certificateData.getStatus();
        final int revocationReason = certificateData.getRevocationReason();
        // With onlyPublishRevoked set, active rows with any reason other than remove-from-CRL are
        // reported as success without being sent.
        if (onlyPublishRevoked && status == CertificateStoreSessionLocal.CERT_ACTIVE && revocationReason != RevokedCertInfo.REVOCATION_REASON_REMOVEFROMCRL) {
            // This certificate is skipped and not published.
            return true;
        }
        // Load the base64 cert data separately when it is kept in its own table
        Base64CertData base64CertData = null;
        // When storeCertificate is set and the row has no inline certificate while the separate
        // table is in use, the certificate is fetched from that table. Otherwise base64CertData
        // stays null.
        if (storeCertificate) {
            if (useBase64CertTable && certificateData.getBase64Cert() == null) {
                base64CertData = peerPublisherSession.rawGetBase64CertData(fingerprint);
            }
        } else {
            // Make sure we don't have it
            certificateData.setBase64Cert(null);
        }
        try {
            final PeerMessage request = PublishCertificateMessage.instance(certificateData, base64CertData, fingerprintAndHint.isAlreadyExistsHint(), ignoreUpdateTime, storeCertificate, includeIntegrity, dontStoreCertificateMetadata);
            final PeerMessage response = peerSenderSession.sendPeerMessage(peerOutgoingInformation, request);
            // Every response goes to the report, which keeps only null and error responses.
            report.add(certificateData, response);
            // Only a publish-certificate response counts as success. A null response or any other
            // type makes the push count as failed in run.
            return response != null && response.getMessageType().equals(PeerPublishMessageType.PUBLISH_CERTIFICATE_RESPONSE.name());
        } catch (CertificateParsingException e) {
            // A parse failure is recorded in the report and rethrown as a send exception. run then
            // treats it as a failed push, or as an ExecutionException on the parallel path.
            report.add(certificateData, e);
            throw new PeerConnectionSendException(e.getMessage());
        }
    }

    /**
     * Represents the result of an attempt to push a certificate to the peer.
     */
    private class PushResult {
        /**
         * The already-exists hint of the pushed row, which tells run whether a failure is taken
         * off missingTotal or outdatedTotal.
         */
        boolean alreadyExistsHint;
        boolean result;
        PushResult(boolean alreadyExistsHint, boolean result) {
            this.alreadyExistsHint = alreadyExistsHint;
            this.result = result;
        }
    }

    /**
     * Once the task is done, returns either the failure text or a finished or cancelled summary.
     * The summary shows the added and updated counts, and the failed count only when it is not
     * zero. Before that, the text depends on whether the row estimate is still -1.
     */
    public String getStatusMessage() {
        if(isDone()) {
            if(getFailureMessage()==null) {
                String msg = "";
                if(isCancelled()) {
                    msg += intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_CANCELLED_SHORT");
                } else {
                    msg += intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_FINISHED_SHORT");
                }
                msg += " " + intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_ADDED") + ": " +  getMissingTotal() + ". ";
                msg += intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_UPDATED") + ": " + getOutDatedTotal() + ".";
                if(getFailedTotal()!=0) {
                    msg += intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_FAILED") + ": " + getFailedTotal() + ".";
                }
                return msg;
            } else {
                return intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_FAILURE_SHORT") + " " + getFailureMessage();
            }
        }
        if(getRowEstimate()==-1) {
            return intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_ESTIMATING");
        } else {
            return intres.getLocalizedMessage("PEERS_MGMT_SYNC_NFO_RUNNING");
        }
    }
    
    /**
     * The same report passed to the constructor and filled by push during run.
     */
    public PeerSyncReport getReport() {
        return report;
    }
}
