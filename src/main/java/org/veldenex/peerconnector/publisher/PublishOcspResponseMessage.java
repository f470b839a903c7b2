/*
 * Packs one OcspResponseData row into a peer message and unpacks it on the receiving side. The row
 * constructor appends eight values in the order of the table in the class comment and keeps copies
 * in the final fields; the message constructor reads them back with matching next calls in that
 * same order.
 */
package org.veldenex.peerconnector.publisher;

import org.cesecore.oscp.OcspResponseData;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Message that publishes an OCSP response.
 * 
 *  type                                       Index in buffer    Description
 *  PeerPublishMessageType                         0  0            message type
 *  int                                            1  1            message version
 *  
 *  String                                         2  2            OcspResponseData.id
 *  String                                         3  3            OcspResponseData.serialNumber
 *  long                                           4  4            OcspResponseData.producedAt
 *  Long                                           5  5            OcspResponseData.nextUpdate
 *  
 *  byte[]                                         6  6            OcspResponseData.ocspResponse
 *  Integer                                        7  7            OcspResponseData.caId
 *  int                                            8  8            OcspResponseData.rowVersion
 *  String                                         9  9            OcspResponseData.rowProtection
 */
public class PublishOcspResponseMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;
    /**
     * Version written by the building constructor.
     */
    private static final int MESSAGE_VERSION = 1;
    
    private final String id;
    private final String serialNumber;
    private final long producedAt;
    private final Long nextUpdate;
    private final byte[] ocspResponse;
    private final Integer caId;
    private final int rowVersion;
    private final String rowProtection;

    /**
     * nextUpdate and caId go through the object variants, matching their boxed types, while
     * producedAt and rowVersion use the primitive ones; each append must stay paired with the
     * same-typed next call below.
     */
    public PublishOcspResponseMessage(final OcspResponseData ocspResponseData) {
        super(PeerPublishMessageType.PUBLISH_OCSP_RESPONSE.name(), MESSAGE_VERSION);
        this.id = appendObjectStringUtf8(ocspResponseData.getId());
        this.serialNumber = appendObjectStringUtf8(ocspResponseData.getSerialNumber());
        this.producedAt = appendPrimitiveLong(ocspResponseData.getProducedAt());
        this.nextUpdate = appendObjectLong(ocspResponseData.getNextUpdate());
        this.ocspResponse = appendPrimitiveByteArray(ocspResponseData.getOcspResponse());
        this.caId = appendObjectInteger(ocspResponseData.getCaId());
        this.rowVersion = appendPrimitiveInt(ocspResponseData.getRowVersion());
        this.rowProtection = appendObjectStringUtf8(ocspResponseData.getRowProtection());
        // Called once, after the last value is appended.
        appendFinished();
    }
    
    /**
     * No version check is made here: all eight values are read for every received message, in the
     * same order and with the same types they were appended.
     */
    public PublishOcspResponseMessage(PeerMessage peerMessage) {
        super(PeerPublishMessageType.PUBLISH_OCSP_RESPONSE.name(), peerMessage);
        this.id = nextObjectStringUtf8();
        this.serialNumber = nextObjectStringUtf8();
        this.producedAt = nextPrimitiveLong();
        this.nextUpdate = nextObjectLong();
        // Read as a primitive byte array, matching appendPrimitiveByteArray in the row
        // constructor.
        this.ocspResponse = nextPrimitiveByteArray();
        this.caId = nextObjectInteger();
        this.rowVersion = nextPrimitiveInt();
        this.rowProtection = nextObjectStringUtf8();
    }

    /** @see OcspResponseData#getId() */
    public String getId() { return id; }
    public String getSerialNumber() { return serialNumber; }
    public long getProducedAt() { return producedAt; }
    public Long getNextUpdate() { return nextUpdate; }
    public byte[] getOcspResponse() { return ocspResponse; }
    public Integer getCaId() { return caId; }
    public int getRowVersion() { return rowVersion; }
    public String getRowProtection() { return rowProtection; }
}
