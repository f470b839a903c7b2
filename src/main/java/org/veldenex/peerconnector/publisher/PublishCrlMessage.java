package org.veldenex.peerconnector.publisher;

import org.apache.log4j.Logger;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Message that publishes a new (delta) CRL
 * 
 *  type                                      Index in buffer    Description
 *  PeerPublishMessageType                         0  0            Message type
 *  int                                            1  1            Message version
 *  
 *  String                                         2  2            CRL.caFingerprint
 *  int                                            3  3            CRL.crlNumber
 *  String                                         4  4            CRL.issuerDn
 *  int                                            5  5            CRL.deltaCRLIndicator
 *  long                                           6  6            CRL.thisUpdate
 *  long                                           7  7            CRL.nextUpdate
 *  
 *  byte[]                                         8  8            CRL.crlBytes (from version 1: only when the partition index is 0, otherwise null)
 *  
 *  Added in message version 1:
 *  byte[]                                         9  9            CRL.crlBytes when the partition index is not 0, otherwise null
 *  int                                           10 10            CRL.partitionIndex
 */
public class PublishCrlMessage extends PeerMessage {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(PublishCrlMessage.class);

    /**
     * Version 1 added the second byte array slot and the partition index, per the layout above.
     */
    private static final int MESSAGE_VERSION = 1;
    
    private final String caFingerprint;
    private final int crlNumber;
    private final String issuerDn;
    private final int crlPartitionIndex;
    private final int deltaCRLIndicator;
    private final long thisUpdate;
    private final long nextUpdate;
    /** CRL of the partition given by crlPartitionIndex. */
    private final byte[] crlBytes;
    
    /** Creates a message containing CRL information that have CRL to upload. */
    public PublishCrlMessage(final byte[] crlBytes, final String issuerDn, final int crlPartitionIndex,
            final String caFingerprint, final int crlNumber, final int deltaCRLIndicator, final long thisUpdate, final long nextUpdate) {
        super(PeerPublishMessageType.PUBLISH_CRL.name(), MESSAGE_VERSION);
        this.caFingerprint = appendObjectStringUtf8(caFingerprint);
        this.crlNumber = appendPrimitiveInt(crlNumber);
        this.issuerDn = appendObjectStringUtf8(issuerDn);
        this.deltaCRLIndicator = appendPrimitiveInt(deltaCRLIndicator);
        this.thisUpdate = appendPrimitiveLong(thisUpdate);
        this.nextUpdate = appendPrimitiveLong(nextUpdate);
        // Both byte array slots are always written so the layout is fixed. Partition 0 fills slot
        // 8 and non-zero partitions fill slot 9, leaving a version 0 reader with only a partition
        // 0 CRL in slot 8.
        if (crlPartitionIndex == 0) {
            // Skip other crl if partitions not set on CA
            this.crlBytes = appendPrimitiveByteArray(crlBytes);
            appendPrimitiveByteArray(null);
        } else {
            appendPrimitiveByteArray(null);
            this.crlBytes = appendPrimitiveByteArray(crlBytes);
        }
        // The partition index is written after both slots, so a reader must consume both arrays
        // before learning which one to use.
        this.crlPartitionIndex = appendPrimitiveInt(crlPartitionIndex);
        appendFinished();
    }
    
    public PublishCrlMessage(final PeerMessage inboundMessage) {
        super(PeerPublishMessageType.PUBLISH_CRL.name(), inboundMessage);
        this.caFingerprint = nextObjectStringUtf8();
        this.crlNumber = nextPrimitiveInt();
        this.issuerDn = nextObjectStringUtf8();
        this.deltaCRLIndicator = nextPrimitiveInt();
        this.thisUpdate = nextPrimitiveLong();
        this.nextUpdate = nextPrimitiveLong();
        // The slot to keep is chosen only after the trailing index is read; for example, index 3
        // selects the second array.
        if (getSpecificMessageVersion() >= 1) {
            final byte[] msgCrlBytes = nextPrimitiveByteArray();
            final byte[] msgPartitionedCrlBytes = nextPrimitiveByteArray();
            this.crlPartitionIndex = nextPrimitiveInt();
            this.crlBytes = this.crlPartitionIndex == 0 ? msgCrlBytes : msgPartitionedCrlBytes;
        } else {
            log.debug("Received old PUBLISH_CRL message (pre 7.1.0), which lacks a partition index.");
            // Older messages carry a single CRL and are treated as partition 0.
            this.crlBytes = nextPrimitiveByteArray();
            this.crlPartitionIndex = 0;
        }
    }
    
    public String getCaFingerprint() { return caFingerprint; }
    public int getCrlNumber() { return crlNumber; }
    public String getIssuerDn() { return issuerDn; }
    public int getCrlPartitionIndex() { return crlPartitionIndex; }
    public int getDeltaCRLIndicator() { return deltaCRLIndicator; }
    public long getThisUpdate() { return thisUpdate; }
    public long getNextUpdate() { return nextUpdate; }
    public byte[] getCrlBytes() { return crlBytes; }
}
