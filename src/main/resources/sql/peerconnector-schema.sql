-- The tables that the peer connector's SQL reads and writes.
CREATE TABLE IF NOT EXISTS CertificateData (
    fingerprint VARCHAR(256) PRIMARY KEY,
    issuerDN VARCHAR(400),
    subjectDN VARCHAR(400),
    cAFingerprint VARCHAR(256),
    status INT,
    type INT,
    serialNumber VARCHAR(256),
    notBefore BIGINT,
    expireDate BIGINT,
    revocationDate BIGINT,
    revocationReason INT,
    base64Cert CLOB,
    username VARCHAR(256),
    tag VARCHAR(256),
    certificateProfileId INT,
    endEntityProfileId INT,
    updateTime BIGINT,
    subjectKeyId VARCHAR(256),
    accountBindingId VARCHAR(256),
    subjectAltName VARCHAR(2000),
    rowVersion INT,
    rowProtection CLOB
);
CREATE TABLE IF NOT EXISTS Base64CertData (
    fingerprint VARCHAR(256) PRIMARY KEY,
    base64Cert CLOB,
    rowVersion INT,
    rowProtection CLOB
);
