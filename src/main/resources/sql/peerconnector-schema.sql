-- The tables that the peer connector's SQL reads and writes.
CREATE TABLE IF NOT EXISTS CertificateData (
    fingerprint VARCHAR(256) NOT NULL PRIMARY KEY,
    issuerDN VARCHAR(400) NOT NULL,
    subjectDN VARCHAR(400) NOT NULL,
    cAFingerprint VARCHAR(256),
    status INT NOT NULL,
    type INT NOT NULL,
    serialNumber VARCHAR(256) NOT NULL,
    notBefore BIGINT,
    expireDate BIGINT NOT NULL,
    revocationDate BIGINT NOT NULL,
    revocationReason INT NOT NULL,
    base64Cert CLOB,
    username VARCHAR(256),
    tag VARCHAR(256),
    certificateProfileId INT,
    endEntityProfileId INT,
    updateTime BIGINT NOT NULL,
    subjectKeyId VARCHAR(256),
    accountBindingId VARCHAR(256),
    subjectAltName VARCHAR(2000),
    rowVersion INT NOT NULL,
    rowProtection CLOB
);
CREATE TABLE IF NOT EXISTS Base64CertData (
    fingerprint VARCHAR(256) NOT NULL PRIMARY KEY,
    base64Cert CLOB,
    rowVersion INT NOT NULL,
    rowProtection CLOB
);
