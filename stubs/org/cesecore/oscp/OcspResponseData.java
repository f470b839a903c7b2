// Stand-in for the host CA product: a stored OCSP response.
package org.cesecore.oscp;

/**
 * A pre-produced OCSP response for one certificate, as stored.
 */
public class OcspResponseData {

    private final String id;
    private final Integer caId;
    private final String serialNumber;
    private final long producedAt;
    private final Long nextUpdate;
    private final byte[] ocspResponse;

    public OcspResponseData(final String id, final Integer caId, final String serialNumber, final long producedAt, final Long nextUpdate,
            final byte[] ocspResponse) {
        this.id = id;
        this.caId = caId;
        this.serialNumber = serialNumber;
        this.producedAt = producedAt;
        this.nextUpdate = nextUpdate;
        this.ocspResponse = ocspResponse;
    }

    public String getId() { return id; }
    public Integer getCaId() { return caId; }
    public String getSerialNumber() { return serialNumber; }
    public long getProducedAt() { return producedAt; }
    public Long getNextUpdate() { return nextUpdate; }
    public byte[] getOcspResponse() { return ocspResponse; }
    /**
     * This stub fixes the row version at 0 and row protection at null; the cesecore entity returns
     * the stored values.
     */
    public int getRowVersion() { return 0; }
    public String getRowProtection() { return null; }
}
