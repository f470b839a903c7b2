/*
 * Answers the publisher's questions about this node's CertificateData and Base64CertData rows by
 * building SQL text and running it over a new JDBC connection for each query. The filtering
 * methods share where(), which turns the issuer DN, certificate profile and revoked-only options
 * into AND-joined conditions and collects their values in placeholder order; prepare() then binds
 * that list by position. getFingerprintAndTimes pages through the matching rows in fingerprint
 * order, and getMissingRows checks a peer's fingerprints and update times against the local rows
 * in batches. Every SQLException is rethrown as an IllegalStateException.
 */
package org.veldenex.peerconnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cesecore.certificates.certificate.Base64CertData;
import org.cesecore.certificates.certificate.CertificateData;
import org.cesecore.certificates.crl.RevokedCertInfo;
import org.veldenex.config.DatabaseConfiguration;
import org.veldenex.core.ejb.ServiceLocator;
import org.veldenex.core.ejb.ServiceLocatorException;

/**
 * Reads certificate rows with direct JDBC, through the same DataSource as the publisher's
 * persistence.
 */
public class PeerPublisherSessionBean implements PeerPublisherSessionLocal {

    private static final Logger log = Logger.getLogger(PeerPublisherSessionBean.class);

    /** Certificate status of a revoked row, and of an active one. */
    private static final int CERT_REVOKED = 40;
    private static final int CERT_ACTIVE = 20;
    /** How many fingerprints one getMissingRows query asks for at most. */
    private static final int MAX_IN_LIST = 500;

    /**
     * Both single-row reads look up one fingerprint and read columns by name, so the column order
     * in these statements does not matter to the reading code.
     */
    private static final String selectCertificateDataSQL = "SELECT fingerprint, issuerDN, subjectDN, cAFingerprint, status, type, serialNumber, notBefore, "
            + "expireDate, revocationDate, revocationReason, base64Cert, username, tag, certificateProfileId, endEntityProfileId, updateTime, "
            + "subjectKeyId, accountBindingId, subjectAltName, rowVersion, rowProtection FROM CertificateData WHERE fingerprint=?";
    private static final String selectBase64CertDataSQL = "SELECT fingerprint, base64Cert, rowVersion, rowProtection FROM Base64CertData WHERE fingerprint=?";

    /**
     * COUNT(*) always yields exactly one row, so the first next() is not checked.
     */
    @Override
    public int getRowEstimate(final List<String> issuerDns, final List<Integer> certificateProfileIds, final boolean onlyPublishRevoked) {
        final List<Object> parameters = new ArrayList<>();
        // lastFingerprint is null here, so the count covers every matching row and not one page.
        final String sql = "SELECT COUNT(*) FROM CertificateData" + where(issuerDns, certificateProfileIds, onlyPublishRevoked, null, parameters);
        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = prepare(connection, sql, parameters);
                final ResultSet resultSet = preparedStatement.executeQuery()) {
            resultSet.next();
            return resultSet.getInt(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to count certificate rows: " + e.getMessage(), e);
        }
    }

    @Override
    public List<FingerprintAndTime> getFingerprintAndTimes(final List<String> issuerDns, final List<Integer> certificateProfileIds,
            final boolean onlyPublishRevoked, final String lastFingerprint, final int maxSize) {
        final List<Object> parameters = new ArrayList<>();
        // The fingerprint order and the fingerprint>? condition make paging work: with maxSize 2
        // and rows a, b, c, a call with null returns a and b, and a call with lastFingerprint b
        // returns only c.
        final String sql = "SELECT fingerprint, updateTime FROM CertificateData"
                + where(issuerDns, certificateProfileIds, onlyPublishRevoked, lastFingerprint, parameters) + " ORDER BY fingerprint";
        final List<FingerprintAndTime> ret = new ArrayList<>();
        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = prepare(connection, sql, parameters)) {
            // Caps the page at maxSize; by JDBC rules a value of 0 means no cap.
            preparedStatement.setMaxRows(maxSize);
            try (final ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    // getObject with Long.class keeps an SQL NULL update time as null instead of
                    // 0.
                    ret.add(new FingerprintAndTime(resultSet.getString(1), resultSet.getObject(2, Long.class)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to list certificate rows: " + e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public CertificateData rawGetCertificateData(final String fingerprint) {
        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = prepare(connection, selectCertificateDataSQL, List.of(fingerprint));
                final ResultSet resultSet = preparedStatement.executeQuery()) {
            if (!resultSet.next()) {
                return null;
            }
            final CertificateData certificateData = new CertificateData();
            certificateData.setFingerprint(resultSet.getString("fingerprint"));
            certificateData.setIssuerDN(resultSet.getString("issuerDN"));
            certificateData.setSubjectDN(resultSet.getString("subjectDN"));
            certificateData.setCaFingerprint(resultSet.getString("cAFingerprint"));
            certificateData.setStatus(resultSet.getInt("status"));
            certificateData.setType(resultSet.getInt("type"));
            certificateData.setSerialNumber(resultSet.getString("serialNumber"));
            certificateData.setNotBefore(resultSet.getObject("notBefore", Long.class));
            // getLong and getInt here and for revocationReason and rowVersion turn an SQL NULL
            // into 0, while the getObject reads keep null.
            certificateData.setExpireDate(resultSet.getLong("expireDate"));
            certificateData.setRevocationDate(resultSet.getLong("revocationDate"));
            certificateData.setRevocationReason(resultSet.getInt("revocationReason"));
            certificateData.setBase64Cert(resultSet.getString("base64Cert"));
            certificateData.setUsername(resultSet.getString("username"));
            certificateData.setTag(resultSet.getString("tag"));
            certificateData.setCertificateProfileId(resultSet.getObject("certificateProfileId", Integer.class));
            certificateData.setEndEntityProfileId(resultSet.getObject("endEntityProfileId", Integer.class));
            certificateData.setUpdateTime(resultSet.getObject("updateTime", Long.class));
            certificateData.setSubjectKeyId(resultSet.getString("subjectKeyId"));
            certificateData.setAccountBindingId(resultSet.getString("accountBindingId"));
            certificateData.setSubjectAltName(resultSet.getString("subjectAltName"));
            certificateData.setRowVersion(resultSet.getInt("rowVersion"));
            certificateData.setRowProtection(resultSet.getString("rowProtection"));
            return certificateData;
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read certificate row " + fingerprint + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Base64CertData rawGetBase64CertData(final String fingerprint) {
        try (final Connection connection = getConnection();
                final PreparedStatement preparedStatement = prepare(connection, selectBase64CertDataSQL, List.of(fingerprint));
                final ResultSet resultSet = preparedStatement.executeQuery()) {
            if (!resultSet.next()) {
                return null;
            }
            return new Base64CertData(resultSet.getString("fingerprint"), resultSet.getString("base64Cert"), resultSet.getInt("rowVersion"),
                    resultSet.getString("rowProtection"));
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read Base64CertData row " + fingerprint + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<FingerprintAndHint> getMissingRows(final List<FingerprintAndTime> existingRowsAtRemoteNode) {
        final List<FingerprintAndHint> ret = new ArrayList<>();
        // Fingerprints are queried at most MAX_IN_LIST at a time: 1200 remote rows give three
        // queries, over entries 0–499, 500–999 and 1000–1199. An empty list runs no query and
        // returns an empty result.
        for (int from = 0; from < existingRowsAtRemoteNode.size(); from += MAX_IN_LIST) {
            final List<FingerprintAndTime> batch = existingRowsAtRemoteNode.subList(from, Math.min(from + MAX_IN_LIST, existingRowsAtRemoteNode.size()));
            final List<Object> fingerprints = new ArrayList<>();
            for (final FingerprintAndTime fingerprintAndTime : batch) {
                fingerprints.add(fingerprintAndTime.getFingerprint());
            }
            // batch is never empty here, so the IN list always has at least one placeholder.
            final String sql = "SELECT fingerprint, updateTime FROM CertificateData WHERE fingerprint IN (" + placeholders(fingerprints.size()) + ")";
            final Map<String, Long> localUpdateTimes = new HashMap<>();
            try (final Connection connection = getConnection();
                    final PreparedStatement preparedStatement = prepare(connection, sql, fingerprints);
                    final ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    // A row whose updateTime is NULL is still recorded, with a null value, so
                    // containsKey below tells a present row from an absent one.
                    localUpdateTimes.put(resultSet.getString(1), resultSet.getObject(2, Long.class));
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Failed to compare certificate rows: " + e.getMessage(), e);
            }
            // Results follow the order of the remote list; a fingerprint listed twice is checked
            // and reported twice.
            for (final FingerprintAndTime remote : batch) {
                if (!localUpdateTimes.containsKey(remote.getFingerprint())) {
                    ret.add(new FingerprintAndHint(remote.getFingerprint(), false));
                } else {
                    final Long localUpdateTime = localUpdateTimes.get(remote.getFingerprint());
                    // A row held locally is reported with hint true only when the remote time is
                    // known and the local one is null or smaller, for example local 100 and remote
                    // 200; equal or newer local times, and a null remote time, are not reported.
                    if (remote.getUpdateTime() != null && (localUpdateTime == null || localUpdateTime < remote.getUpdateTime())) {
                        ret.add(new FingerprintAndHint(remote.getFingerprint(), true));
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(ret.size() + " of " + existingRowsAtRemoteNode.size() + " rows are missing or outdated.");
        }
        return ret;
    }

    /** Builds the WHERE clause of the filter and adds its values to parameters. */
    private String where(final List<String> issuerDns, final List<Integer> certificateProfileIds, final boolean onlyPublishRevoked,
            final String lastFingerprint, final List<Object> parameters) {
        // Each condition and its values are added together, so the values in parameters line up
        // with the ? marks by position.
        final List<String> conditions = new ArrayList<>();
        if (issuerDns != null && !issuerDns.isEmpty()) {
            conditions.add("issuerDN IN (" + placeholders(issuerDns.size()) + ")");
            parameters.addAll(issuerDns);
        }
        if (certificateProfileIds != null && !certificateProfileIds.isEmpty()) {
            conditions.add("certificateProfileId IN (" + placeholders(certificateProfileIds.size()) + ")");
            parameters.addAll(certificateProfileIds);
        }
        if (onlyPublishRevoked) {
            // Keeps revoked rows, plus active rows whose revocation reason is remove-from-CRL; the
            // three values below bind to the three ? marks in this order.
            conditions.add("(status=? OR (status=? AND revocationReason=?))");
            parameters.add(CERT_REVOKED);
            parameters.add(CERT_ACTIVE);
            parameters.add(RevokedCertInfo.REVOCATION_REASON_REMOVEFROMCRL);
        }
        if (lastFingerprint != null) {
            conditions.add("fingerprint>?");
            parameters.add(lastFingerprint);
        }
        // With no condition the result is empty and the query covers the whole table.
        return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
    }

    private static String placeholders(final int count) {
        // For example 3 gives "?,?,?"; 0 gives an empty string, so callers use this only for
        // non-empty lists.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static PreparedStatement prepare(final Connection connection, final String sql, final List<?> parameters) throws SQLException {
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);
        for (int i = 0; i < parameters.size(); i++) {
            // JDBC parameter indexes start at 1, so list entry i binds to ? number i+1; setObject
            // lets the driver choose the SQL type from each value's Java type.
            preparedStatement.setObject(i + 1, parameters.get(i));
        }
        return preparedStatement;
    }

    private static Connection getConnection() throws SQLException {
        // The DataSource is looked up on every call; a lookup failure is wrapped as SQLException
        // so callers report it like any other database error.
        final String dataSourceJndiName = DatabaseConfiguration.getFullDataSourceJndiName();
        try {
            return ServiceLocator.getInstance().getDataSource(dataSourceJndiName).getConnection();
        } catch (ServiceLocatorException e) {
            throw new SQLException("Unable to locate DataSource " + dataSourceJndiName + ": " + e.getMessage(), e);
        }
    }
}
