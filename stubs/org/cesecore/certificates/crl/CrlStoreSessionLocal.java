// Stand-in for the host CA product: an in-memory store of the CRLs that a node holds.
package org.cesecore.certificates.crl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CRLException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AuthenticationToken;

/**
 * Keeps CRLs in memory by issuer, partition and kind (delta when the indicator is 1, otherwise
 * full). A CRL number already held for these, or bytes that are not a DER CRL, are refused.
 */
public class CrlStoreSessionLocal {

    private static final Logger log = Logger.getLogger(CrlStoreSessionLocal.class);

    private final Map<String, TreeMap<Integer, byte[]>> crls = new TreeMap<>();

    public synchronized void storeCRL(final AuthenticationToken admin, final byte[] incrl, final String cafp, final int number,
            final String issuerDN, final int crlPartitionIndex, final Date thisUpdate, final Date nextUpdate, final int deltaCRLIndicator)
            throws CrlStoreException {
        // cafp and thisUpdate are ignored and nothing is persisted; the real class saves the CRL
        // with them in the database.
        try {
            CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(incrl == null ? new byte[0] : incrl));
        } catch (CertificateException | CRLException e) {
            throw new CrlStoreException("Not a CRL: " + e.getMessage());
        }
        final TreeMap<Integer, byte[]> held = crls.computeIfAbsent(key(issuerDN, crlPartitionIndex, deltaCRLIndicator == 1), k -> new TreeMap<>());
        if (held.containsKey(number)) {
            throw new CrlStoreException("CRL number " + number + " of " + issuerDN + " is already stored.");
        }
        held.put(number, incrl);
        log.info("Stored " + (deltaCRLIndicator == 1 ? "delta " : "") + "CRL " + number + " of " + issuerDN + " (partition " + crlPartitionIndex
                + ") from " + admin + ", next update " + nextUpdate);
    }

    /** @return the highest CRL number held, or -1 for none */
    public synchronized int getLastCRLNumber(final String issuerDN, final int crlPartitionIndex, final boolean deltaCRL) {
        final TreeMap<Integer, byte[]> held = crls.get(key(issuerDN, crlPartitionIndex, deltaCRL));
        return held == null || held.isEmpty() ? -1 : held.lastKey();
    }

    private static String key(final String issuerDN, final int crlPartitionIndex, final boolean deltaCRL) {
        return issuerDN + "|" + crlPartitionIndex + "|" + deltaCRL;
    }
}
