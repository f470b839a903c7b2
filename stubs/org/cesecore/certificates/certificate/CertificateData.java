// Stand-in for the host CA product: a row of the CertificateData table.
package org.cesecore.certificates.certificate;

/**
 * A certificate row: the certificate (Base64, or null when it is kept in Base64CertData) and its
 * metadata, one field a column.
 */
public class CertificateData {

    private String fingerprint;
    private String issuerDN;
    private String subjectDN;
    private String cAFingerprint;
    private int status;
    private int type;
    private String serialNumber;
    private Long notBefore;
    private long expireDate;
    private long revocationDate;
    private int revocationReason;
    private String base64Cert;
    private String username;
    private String tag;
    private Integer certificateProfileId;
    private Integer endEntityProfileId;
    private Long updateTime;
    private String subjectKeyId;
    private String accountBindingId;
    private String subjectAltName;
    private int rowVersion;
    private String rowProtection;

    public String getFingerprint() { return fingerprint; }
    public void setFingerprint(final String fingerprint) { this.fingerprint = fingerprint; }
    public String getIssuerDN() { return issuerDN; }
    public void setIssuerDN(final String issuerDN) { this.issuerDN = issuerDN; }
    public String getSubjectDN() { return subjectDN; }
    public void setSubjectDN(final String subjectDN) { this.subjectDN = subjectDN; }
    public String getCaFingerprint() { return cAFingerprint; }
    public void setCaFingerprint(final String cAFingerprint) { this.cAFingerprint = cAFingerprint; }
    public int getStatus() { return status; }
    public void setStatus(final int status) { this.status = status; }
    public int getType() { return type; }
    public void setType(final int type) { this.type = type; }
    public String getSerialNumber() { return serialNumber; }
    public void setSerialNumber(final String serialNumber) { this.serialNumber = serialNumber; }
    public Long getNotBefore() { return notBefore; }
    public void setNotBefore(final Long notBefore) { this.notBefore = notBefore; }
    public long getExpireDate() { return expireDate; }
    public void setExpireDate(final long expireDate) { this.expireDate = expireDate; }
    public long getRevocationDate() { return revocationDate; }
    public void setRevocationDate(final long revocationDate) { this.revocationDate = revocationDate; }
    public int getRevocationReason() { return revocationReason; }
    public void setRevocationReason(final int revocationReason) { this.revocationReason = revocationReason; }
    public String getBase64Cert() { return base64Cert; }
    public void setBase64Cert(final String base64Cert) { this.base64Cert = base64Cert; }
    public String getUsername() { return username; }
    public void setUsername(final String username) { this.username = username; }
    public String getTag() { return tag; }
    public void setTag(final String tag) { this.tag = tag; }
    public Integer getCertificateProfileId() { return certificateProfileId; }
    public void setCertificateProfileId(final Integer certificateProfileId) { this.certificateProfileId = certificateProfileId; }
    public Integer getEndEntityProfileId() { return endEntityProfileId; }
    public void setEndEntityProfileId(final Integer endEntityProfileId) { this.endEntityProfileId = endEntityProfileId; }
    public Long getUpdateTime() { return updateTime; }
    public void setUpdateTime(final Long updateTime) { this.updateTime = updateTime; }
    public String getSubjectKeyId() { return subjectKeyId; }
    public void setSubjectKeyId(final String subjectKeyId) { this.subjectKeyId = subjectKeyId; }
    public String getAccountBindingId() { return accountBindingId; }
    public void setAccountBindingId(final String accountBindingId) { this.accountBindingId = accountBindingId; }
    public String getSubjectAltName() { return subjectAltName; }
    public void setSubjectAltName(final String subjectAltName) { this.subjectAltName = subjectAltName; }
    public int getRowVersion() { return rowVersion; }
    public void setRowVersion(final int rowVersion) { this.rowVersion = rowVersion; }
    public String getRowProtection() { return rowProtection; }
    public void setRowProtection(final String rowProtection) { this.rowProtection = rowProtection; }

    /** @return the subject DN, or an empty string when there is none */
    public String getSubjectDnNeverNull() { return subjectDN == null ? "" : subjectDN; }
}
