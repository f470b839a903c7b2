// Stand-in for the host CA product: an in-memory store of OCSP responses.
package org.cesecore.oscp;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Keeps the stored OCSP responses in memory and logs each one.
 */
public class OcspDataSessionLocal {

    private static final Logger log = Logger.getLogger(OcspDataSessionLocal.class);

    private final List<OcspResponseData> ocspResponses = new ArrayList<>();

    public synchronized void storeOcspData(final OcspResponseData ocspResponseData) {
        ocspResponses.add(ocspResponseData);
        log.info("Stored OCSP response " + ocspResponseData.getId() + " for serial number " + ocspResponseData.getSerialNumber() + " of CA "
                + ocspResponseData.getCaId() + " (" + ocspResponseData.getOcspResponse().length + " bytes).");
    }

    /** @return the stored responses for the serial number */
    public synchronized List<OcspResponseData> findOcspDataBySerialNumber(final String serialNumber) {
        final List<OcspResponseData> ret = new ArrayList<>();
        for (final OcspResponseData ocspResponseData : ocspResponses) {
            if (serialNumber.equals(ocspResponseData.getSerialNumber())) {
                ret.add(ocspResponseData);
            }
        }
        return ret;
    }
}
