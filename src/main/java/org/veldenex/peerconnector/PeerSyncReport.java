/*
 * Collects one entry for each failed certificate push in a peer sync and turns the entries into a
 * map. Each entry is an insertion-ordered map that starts with the certificate's fingerprint,
 * subject DN and issuer DN. It then gets error fields that depend on whether the failure was no
 * response, a peer error response or a thrown exception. Other responses are only debug-logged,
 * and toMap wraps the entries with a count and a creation time.
 */
package org.veldenex.peerconnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cesecore.certificates.certificate.CertificateData;

public class PeerSyncReport {

    private static final Logger log = Logger.getLogger(PeerSyncReport.class);
    
    /**
     * toMap puts this same list into its result, so entries added after a toMap call also show up
     * in that map.
     */
    private final List<Map<String, Object>> failures = new ArrayList<>();
    
    /**
     * Callers can pass every response here, because a success adds nothing. A null response is
     * recorded with errorType "null", and a generic error response adds its own type and message.
     */
    public void add(final CertificateData certificateData, final PeerMessage response) {
        if (response == null) {
            final Map<String, Object> failure = new LinkedHashMap<>();
            addCertificateData(certificateData, failure);
            failure.put("errorType", "null");
            failures.add(failure);
        } else if (PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name().equals(response.getMessageType())) {
            final GenericErrorResponseMessage errorResponse = new GenericErrorResponseMessage(response);
            final Map<String, Object> failure = new LinkedHashMap<>();
            addCertificateData(certificateData, failure);
            failure.put("errorType", errorResponse.getType());
            failure.put("errorMessage", errorResponse.getMessage());
            failures.add(failure);
        } else {
            if(log.isDebugEnabled()) {
                log.debug("Not adding reponse of type " + response.getMessageType() + " to sync report.");
            }
        }
    }

    public void add(final CertificateData certificateData, final Exception error) {
        final Map<String, Object> failure = new LinkedHashMap<>();
        addCertificateData(certificateData, failure);
        // Exception entries use the key errorDescription rather than errorMessage, so readers see
        // different keys for the two kinds of failure.
        failure.put("errorType", error.getClass().getCanonicalName());
        failure.put("errorDescription", error.getMessage());
        failures.add(failure);
    }
    
    private void addCertificateData(final CertificateData certificateData, final Map<String, Object> failure) {
        failure.put("fingerprint", certificateData.getFingerprint());
        failure.put("subjectDn", certificateData.getSubjectDnNeverNull());
        failure.put("issuerDn", certificateData.getIssuerDN());
    }
    
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("implementation", this.getClass().getCanonicalName());
        // The timestamp is taken when toMap is called, not when the failures were added.
        map.put("creationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        map.put("failureCount", failures.size());
        map.put("failures", failures);
        return map;
    }
    
    public boolean hasFailures() {
        return failures.size() > 0;
    }
}
