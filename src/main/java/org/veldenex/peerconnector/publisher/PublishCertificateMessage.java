/*
 * Builds and reads the peer message that carries one certificate row, optionally with its
 * Base64CertData row, between peers. The static factory chooses which columns go out. It can
 * withhold subject metadata for ordinary end-user certificates, drop the encoded certificate and
 * drop row protection, then hands the chosen values to the field-by-field constructor. Both
 * building constructors append values to the PeerMessage buffer in one fixed order and keep a copy
 * in the final fields; the PeerMessage constructor reads them back with matching next calls in
 * that same order. Fields added in later versions sit at the end, so older messages can be read by
 * stopping early.
 */
package org.veldenex.peerconnector.publisher;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.cesecore.certificates.certificate.Base64CertData;
import org.cesecore.certificates.certificate.CertificateData;
import org.cesecore.certificates.endentity.EndEntityTypes;
import org.cesecore.config.CesecoreConfiguration;
import org.cesecore.util.Base64;
import org.cesecore.util.CertTools;
import org.veldenex.peerconnector.PeerMessage;

/**
 * Message that publishes a certificate together with associated data.
 */
public class PublishCertificateMessage extends PeerMessage {

    /**
     * Text written in place of string columns the factory withholds; it is the four-letter text
     * "null", not a Java null, while the withheld Long and Integer columns use a real null.
     */
    public static final String HIDDEN_VALUE = "null";

    private static final long serialVersionUID = 1L;
    
    /**
     * Version 1 appended notBefore, endEntityProfileId and subjectAltName.
     * Version 2 appended accountBindingId.
     */
    private static final int CURRENT_VERSION = 2;

    private static final Logger log = Logger.getLogger(PublishCertificateMessage.class);
    
    private final String fingerprint;
    private final String issuerDN;
    private final String subjectDN;
    private final String cAFingerprint;
    private final int status;
    private final int type;
    private final String serialNumber;
    /**
     * Null when the message was unpacked from version 0, or when the factory withheld metadata.
     */
    private final Long notBefore;
    private final long expireDate;
    private final long revocationDate;
    private final int revocationReason;
    private final String base64Cert;
    private final String username;
    private final String tag;
    private final Integer certificateProfileId;
    private final Integer endEntityProfileId;
    private final Long updateTime;
    private final String subjectKeyId;
    /**
     * Null when the unpacked message version is below 2; holds the HIDDEN_VALUE text when the
     * factory withheld metadata.
     */
    private final String accountBindingId;
    private final String subjectAltName;
    private final int rowVersion;
    private final String rowProtection;
    
    /**
     * These three fields mirror the Base64CertData row; the factory leaves them null, 0 and null
     * unless it sends that row.
     */
    private final String base64CertDataBase64Cert;
    private final int base64CertDataRowVersion;
    private final String base64CertDataRowProtection;
    
    /**
     * Carried unchanged from the caller; it is not derived from either database row.
     */
    private final boolean alreadyExistsHint;
    /** If true, the certificate is stored regardless of the update time of an existing record. */
    private final boolean ignoreUpdateTime;

    /** Factory for creating an instance, omitting certain columns if needed. */
    public static final PublishCertificateMessage instance(final CertificateData certificateData, final Base64CertData base64CertData,
            final boolean alreadyExistsHint, final boolean ignoreUpdateTime, final boolean storeCertificate, final boolean includeIntegrity,
            final boolean dontStoreCertificateMetadata) throws CertificateParsingException {
        // Withheld defaults: the strings start as HIDDEN_VALUE and the two boxed numbers as null,
        // and they are replaced below only when metadata may be sent.
        String subjectDN = HIDDEN_VALUE;
        Long notBefore = null;
        String username = HIDDEN_VALUE;
        String subjectKeyId = HIDDEN_VALUE;
        String accountBindingId = HIDDEN_VALUE;
        String subjectAltName = HIDDEN_VALUE;
        Integer endEntityProfileId = null;
        // Compares the row's type code with the hex value of the ENDUSER end entity type; only
        // rows of that type can have their metadata withheld.
        final boolean endUserCertificate = EndEntityTypes.ENDUSER.toEndEntityType().getHexValue()==certificateData.getType();
        final boolean useBase64CertDataForDb = CesecoreConfiguration.useBase64CertTable();
        final String base64Cert;
        // With the Base64CertData table in use, the certificate text is taken from that row when
        // one is given; otherwise it falls back to the CertificateData column, and the debug log
        // records that the certificate predates the table being enabled.
        if (useBase64CertDataForDb && base64CertData != null) {
            base64Cert = base64CertData.getBase64Cert();
        } else if(useBase64CertDataForDb) {
            base64Cert = certificateData.getBase64Cert();
            if (log.isDebugEnabled()) {
                log.debug("Certificate with serial number: " + certificateData.getSerialNumber() + " was issued before base64CertTable was configured"
                        + " to be used, hence certificateData was used to fetch this certificate from database.");
            }
        } else {
            base64Cert = certificateData.getBase64Cert();
        }
        // Stays null unless the condition below has to decode the certificate.
        X509Certificate certificate = null;
        // Metadata is kept unless all of these hold: dontStoreCertificateMetadata is true, the row
        // is an end-user type, and the decoded certificate is neither a CA nor an OCSP
        // certificate. Short-circuiting means decoding happens only when the first two tests pass,
        // and the assignment inside the isCA argument runs before isOCSPCert reads certificate.
        // Example: flag true, end-user type, a certificate that is neither CA nor OCSP, so
        // subjectDN, username, subjectKeyId, accountBindingId and subjectAltName stay "null" text
        // and notBefore and endEntityProfileId stay null.
        if (!dontStoreCertificateMetadata || !endUserCertificate || CertTools.isCA(certificate=CertTools.getCertfromByteArray(Base64.decode(base64Cert.getBytes()), X509Certificate.class)) || CertTools.isOCSPCert(certificate)) {
            subjectDN = certificateData.getSubjectDN();
            notBefore = certificateData.getNotBefore();
            username = certificateData.getUsername();
            subjectKeyId = certificateData.getSubjectKeyId();
            accountBindingId = certificateData.getAccountBindingId();
            subjectAltName = certificateData.getSubjectAltName();
            endEntityProfileId = certificateData.getEndEntityProfileId();
        }

        // This is the value actually sent as base64Cert; it comes from CertificateData only, not
        // from the base64Cert chosen above, which serves just for decoding.
        String base64CertInbound = certificateData.getBase64Cert();
        String certDataRowProtection = null;
        // Example: includeIntegrity true, storeCertificate false and the row holds certificate
        // text gives no row protection; with storeCertificate true, or with no certificate text in
        // the row, it is sent.
        if (includeIntegrity && (storeCertificate || base64CertInbound==null)) {
            // Include row protection for CertificateData if certificate is to be stored OR not included
            certDataRowProtection = certificateData.getRowProtection();
        }
        String base64CertDataBase64Cert = null;
        int base64CertDataRowVersion = 0;
        String base64CertDataRowProtection = null;
        // Base64CertData values go out only when storing is requested, the table is in use,
        // CertificateData has no certificate text and a Base64CertData row was given; otherwise
        // they stay null, 0 and null, so at most one of the two rows carries the encoded
        // certificate. Its row protection additionally needs includeIntegrity.
        if (storeCertificate){
            // Always include data for Base64CertData only if certificate is to be stored and Base64CertTable is configured to be used
            if (useBase64CertDataForDb) {
                // Skip also for Base64CertData if present in CertificateData
                if (base64CertInbound==null && base64CertData!=null) {
                    base64CertDataBase64Cert = base64CertData.getBase64Cert();
                    base64CertDataRowVersion = base64CertData.getRowVersion();    
                    if (includeIntegrity) {
                        base64CertDataRowProtection = base64CertData.getRowProtection();    
                    }
                }
            }
        } else {
            // If not storing certificates, don't upload base64 data from any of them 
            base64CertInbound = null;
        }
        
        // Arguments are positional and many adjacent ones are Strings, so their order has to match
        // the field constructor's parameter list exactly; a swap still compiles. Values not chosen
        // above come straight from certificateData.
        return new PublishCertificateMessage(
                certificateData.getFingerprint(),
                certificateData.getIssuerDN(),
                subjectDN,
                certificateData.getCaFingerprint(),
                certificateData.getStatus(),
                certificateData.getType(),
                certificateData.getSerialNumber(),
                notBefore,
                certificateData.getExpireDate(),
                certificateData.getRevocationDate(),
                certificateData.getRevocationReason(),
                base64CertInbound,
                username,
                certificateData.getTag(),
                certificateData.getCertificateProfileId(),
                endEntityProfileId,
                certificateData.getUpdateTime(),
                subjectKeyId,
                accountBindingId,
                subjectAltName,
                certificateData.getRowVersion(),
                certDataRowProtection,
                base64CertDataBase64Cert,
                base64CertDataRowVersion,
                base64CertDataRowProtection,
                alreadyExistsHint,
                ignoreUpdateTime);
        
    }
    
    /**
     * Creates a new instance from the given database rows. base64CertData may be null.
     */
    public PublishCertificateMessage(final CertificateData certificateData, final Base64CertData base64CertData,
            final boolean alreadyExistsHint, final boolean ignoreUpdateTime) {
        // Copies every column from both rows with nothing withheld.
        super(PeerPublishMessageType.PUBLISH_CERTIFICATE.name(), CURRENT_VERSION);
        // The order of these appends defines the wire layout and must match the next calls in the
        // unpacking constructor one for one.
        fingerprint = appendObjectStringUtf8(certificateData.getFingerprint());
        issuerDN = appendObjectStringUtf8(certificateData.getIssuerDN());

        subjectDN = appendObjectStringUtf8(certificateData.getSubjectDN());
        cAFingerprint = appendObjectStringUtf8(certificateData.getCaFingerprint());
        status = appendPrimitiveInt(certificateData.getStatus());
        type = appendPrimitiveInt(certificateData.getType());
        serialNumber = appendObjectStringUtf8(certificateData.getSerialNumber());
        expireDate = appendPrimitiveLong(certificateData.getExpireDate());
        revocationDate = appendPrimitiveLong(certificateData.getRevocationDate());
        revocationReason = appendPrimitiveInt(certificateData.getRevocationReason());
        base64Cert = appendObjectStringUtf8(certificateData.getBase64Cert());
        username = appendObjectStringUtf8(certificateData.getUsername());
        tag = appendObjectStringUtf8(certificateData.getTag());
        certificateProfileId = appendObjectInteger(certificateData.getCertificateProfileId());
        updateTime = appendObjectLong(certificateData.getUpdateTime());
        subjectKeyId = appendObjectStringUtf8(certificateData.getSubjectKeyId());
        
        rowVersion = appendPrimitiveInt(certificateData.getRowVersion());
        rowProtection = appendObjectStringUtf8(certificateData.getRowProtection());
        
        // When no Base64CertData row is given, placeholders null, 0 and null are still appended so
        // the buffer layout stays the same.
        if (base64CertData == null) {
            base64CertDataBase64Cert = appendObjectStringUtf8(null);
            base64CertDataRowVersion = appendPrimitiveInt(0);
            base64CertDataRowProtection = appendObjectStringUtf8(null);
        } else {
            base64CertDataBase64Cert = appendObjectStringUtf8(base64CertData.getBase64Cert());
            base64CertDataRowVersion = appendPrimitiveInt(base64CertData.getRowVersion());
            base64CertDataRowProtection = appendObjectStringUtf8(base64CertData.getRowProtection());
        }
        this.alreadyExistsHint = appendPrimitiveBoolean(alreadyExistsHint);
        this.ignoreUpdateTime = appendPrimitiveBoolean(ignoreUpdateTime);
        // These four come after the two flags because later message versions appended them; the
        // unpacking constructor skips them for older versions.
        notBefore = appendObjectLong(certificateData.getNotBefore());
        endEntityProfileId = appendObjectInteger(certificateData.getEndEntityProfileId());
        subjectAltName = appendObjectStringUtf8(certificateData.getSubjectAltName());
        accountBindingId = appendObjectStringUtf8(certificateData.getAccountBindingId());
        // Called once, after the last append.
        appendFinished();
    }
    
    /**
     * Creates instance of the message itself
     */
    public PublishCertificateMessage(
            final String fingerprint, final String issuerDN, final String subjectDN, final String cAFingerprint,
            final int status, final int type, final String serialNumber, final Long notBefore, final long expireDate, final long revocationDate,
            final int revocationReason, final String base64Cert, final String username, final String tag, final Integer certificateProfileId,
            final Integer endEntityProfileId, final Long updateTime, final String subjectKeyId, final String accountBindingId,
            final String subjectAltName, final int rowVersion, final String rowProtection, final String base64CertDataBase64Cert,
            final int base64CertDataRowVersion, final String base64CertDataRowProtection, final boolean alreadyExistsHint, final boolean ignoreUpdateTime) {
        // Same layout as the row-based constructor, but every value is taken as given, so columns
        // withheld by the factory arrive here as "null" text or null.
        super(PeerPublishMessageType.PUBLISH_CERTIFICATE.name(), CURRENT_VERSION);
        
        this.fingerprint = appendObjectStringUtf8(fingerprint);
        this.issuerDN = appendObjectStringUtf8(issuerDN);
        this.subjectDN = appendObjectStringUtf8(subjectDN);
        this.cAFingerprint = appendObjectStringUtf8(cAFingerprint);
        this.status = appendPrimitiveInt(status);
        this.type = appendPrimitiveInt(type);
        this.serialNumber = appendObjectStringUtf8(serialNumber);
        this.expireDate = appendPrimitiveLong(expireDate);
        this.revocationDate = appendPrimitiveLong(revocationDate);
        this.revocationReason = appendPrimitiveInt(revocationReason);
        this.base64Cert = appendObjectStringUtf8(base64Cert);
        this.username = appendObjectStringUtf8(username);
        this.tag = appendObjectStringUtf8(tag);
        this.certificateProfileId = appendObjectInteger(certificateProfileId);
        this.updateTime = appendObjectLong(updateTime);
        this.subjectKeyId = appendObjectStringUtf8(subjectKeyId);
        
        this.rowVersion = appendPrimitiveInt(rowVersion);
        this.rowProtection = appendObjectStringUtf8(rowProtection);
        
        this.base64CertDataBase64Cert = appendObjectStringUtf8(base64CertDataBase64Cert);
        this.base64CertDataRowVersion = appendPrimitiveInt(base64CertDataRowVersion);
        this.base64CertDataRowProtection = appendObjectStringUtf8(base64CertDataRowProtection);
        
        this.alreadyExistsHint = appendPrimitiveBoolean(alreadyExistsHint);
        this.ignoreUpdateTime = appendPrimitiveBoolean(ignoreUpdateTime);
        this.notBefore = appendObjectLong(notBefore);
        this.endEntityProfileId = appendObjectInteger(endEntityProfileId);
        this.subjectAltName = appendObjectStringUtf8(subjectAltName);
        this.accountBindingId = appendObjectStringUtf8(accountBindingId);
        appendFinished();
    }     
    
    /** Unpack the message */
    public PublishCertificateMessage(final PeerMessage message) {
        // Reads fields with the same types and in the same order as they were appended; which
        // trailing fields exist depends on the received message's version, not on CURRENT_VERSION.
        super(PeerPublishMessageType.PUBLISH_CERTIFICATE.name(), message);
        fingerprint = nextObjectStringUtf8();
        issuerDN = nextObjectStringUtf8();
        subjectDN = nextObjectStringUtf8();
        cAFingerprint = nextObjectStringUtf8();
        status = nextPrimitiveInt();
        type = nextPrimitiveInt();
        serialNumber = nextObjectStringUtf8();
        expireDate = nextPrimitiveLong();
        revocationDate = nextPrimitiveLong();
        revocationReason = nextPrimitiveInt();
        base64Cert = nextObjectStringUtf8();
        username = nextObjectStringUtf8();
        tag = nextObjectStringUtf8();
        certificateProfileId = nextObjectInteger();
        updateTime = nextObjectLong();
        subjectKeyId = nextObjectStringUtf8();
        
        rowVersion = nextPrimitiveInt();
        rowProtection = nextObjectStringUtf8();
        
        base64CertDataBase64Cert = nextObjectStringUtf8();
        base64CertDataRowVersion = nextPrimitiveInt();
        base64CertDataRowProtection = nextObjectStringUtf8();
        
        alreadyExistsHint = nextPrimitiveBoolean();
        ignoreUpdateTime = nextPrimitiveBoolean();
        // Version 0 messages end after ignoreUpdateTime, so these become null without reading.
        // Example: a version 1 message yields notBefore, endEntityProfileId and subjectAltName
        // from the buffer but a null accountBindingId, while a version 2 message yields all four.
        notBefore = (getSpecificMessageVersion()==0) ? null : nextObjectLong();
        endEntityProfileId = (getSpecificMessageVersion()==0) ? null : nextObjectInteger();
        subjectAltName = (getSpecificMessageVersion()==0) ? null : nextObjectStringUtf8();
        accountBindingId = (getSpecificMessageVersion()<2) ? null : nextObjectStringUtf8();
    }
    
    /** @see CertificateData#getFingerprint() */
    public String getFingerprint() { return fingerprint; }
    /**
     * Getters return the stored values; for a factory-built message, or one unpacked from it, a
     * withheld string reads as the text "null".
     */
    public String getIssuerDN() { return issuerDN; }
    public String getSubjectDN() { return subjectDN; }
    public String getCaFingerprint() { return cAFingerprint; }
    public int getStatus() { return status; }
    public int getType() { return type; }
    public String getSerialNumber() { return serialNumber; }
    public Long getNotBefore() { return notBefore; }
    public long getExpireDate() { return expireDate; }
    public long getRevocationDate() { return revocationDate; }
    public int getRevocationReason() { return revocationReason; }
    public String getBase64Cert() { return base64Cert; }
    public String getUsername() { return username; }
    public String getTag() { return tag; }
    public Integer getCertificateProfileId() { return certificateProfileId; }
    public Integer getEndEntityProfileId() { return endEntityProfileId; }
    public Long getUpdateTime() { return updateTime; }
    public String getSubjectKeyId() { return subjectKeyId; }
    public String getAccountBindingId() { return accountBindingId; }
    public String getSubjectAltName() { return subjectAltName; }
    public int getRowVersion() { return rowVersion; }
    public String getRowProtection() { return rowProtection; }
    public String getBase64CertDataBase64Cert() { return base64CertDataBase64Cert; }
    public int getBase64CertDataRowVersion() { return base64CertDataRowVersion; }
    public String getBase64CertDataRowProtection() { return base64CertDataRowProtection; }
    public boolean isAlreadyExistsHint() { return alreadyExistsHint; }
    public boolean ignoreUpdateTime() { return ignoreUpdateTime; }

}
