/*
 * Writes certificate rows received from a peer straight into the CertificateData table, and
 * optionally into Base64CertData, through plain JDBC. rawCertificateDataPersist is the public
 * entry point. It tries an update or an insert first, depending on the caller's hint, then falls
 * back to the other operation. Each insert or update attempt borrows its own connection from a
 * DataSource and closes it before returning. The DataSource is looked up on first use and kept in
 * the single enum instance, so every caller shares it.
 */
package org.veldenex.peerconnector.publisher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.veldenex.config.DatabaseConfiguration;
import org.veldenex.core.ejb.ServiceLocator;
import org.veldenex.core.ejb.ServiceLocatorException;
import org.veldenex.util.JDBCUtil;

/**
 * Direct JDBC persistence of certificate data
 */
public enum PeerPublishPersistence {
    /**
     * Sole instance of the enum. Callers reach the methods and the cached dataSource field through
     * it.
     */
    INSTANCE;
    
    private final Logger log = Logger.getLogger(PeerPublishPersistence.class);
    /**
     * Binds 22 parameters in column order, from fingerprint at 1 to rowProtection at 22.
     * rawCertificateDataInsert sets each index by position, so any column added or moved here must
     * be matched there.
     */
    private static final String insertCertificateDataSQL = "INSERT INTO CertificateData (fingerprint, issuerDN, subjectDN, cAFingerprint, status, type, serialNumber,notBefore, expireDate, revocationDate, revocationReason, base64Cert, username, tag,certificateProfileId, endEntityProfileId, updateTime, subjectKeyId, accountBindingId, subjectAltName, rowVersion, rowProtection) VALUES (?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Used only when Base64CertData content is supplied. It is run on the same connection, after
     * the CertificateData insert, inside one transaction.
     */
    private static final String insertBase64DataSQL = "INSERT INTO Base64CertData (fingerprint, base64Cert, rowVersion, rowProtection) VALUES (?, ?, ?, ?)";

    /**
     * The WHERE clause binds the incoming updateTime a second time. The row only changes when the
     * stored updateTime is not newer. For example, stored 1000 and incoming 1200 matches, while
     * stored 1500 and incoming 1200 updates 0 rows. Parameters run 1–21 for SET, 22 for
     * fingerprint, 23 for updateTime and 24 for issuerDN.
     */
    private static final String updateCertificateSQLExplicitRowVersion = "UPDATE CertificateData SET issuerDN=?,subjectDN=?,cAFingerprint=?,status=?,type=?,serialNumber=?,notBefore=?,expireDate=?,revocationDate=?," + 
            "revocationReason=?,base64Cert=?,username=?,tag=?,certificateProfileId=?,endEntityProfileId=?,updateTime=?,subjectKeyId=?,accountBindingId=?,subjectAltName=?,rowVersion=?,rowProtection=? " +
            "WHERE fingerprint=? AND updateTime<=? AND issuerDN=?";  // Must safeguard against a choice of db key too
    
    /**
     * Same SET list as the explicit-version statement, without the updateTime guard. Parameters
     * are 1–21 for SET, then fingerprint at 22 and issuerDN at 23.
     */
    private static final String updateCertificateSQLExplicitRowVersionIgnoreUpdateTime = "UPDATE CertificateData SET issuerDN=?,subjectDN=?,cAFingerprint=?,status=?,type=?,serialNumber=?,notBefore=?,expireDate=?,revocationDate=?," + 
            "revocationReason=?,base64Cert=?,username=?,tag=?,certificateProfileId=?,endEntityProfileId=?,updateTime=?,subjectKeyId=?,accountBindingId=?,subjectAltName=?,rowVersion=?,rowProtection=? " +
            "WHERE fingerprint=? AND issuerDN=?";
    
    /**
     * The database increments rowVersion itself, so SET has only 20 parameters. The WHERE
     * parameters then shift down by one: fingerprint is 21, updateTime is 22 and issuerDN is 23.
     */
    private static final String updateCertificateSQLAutoVersion =       "UPDATE CertificateData SET issuerDN=?,subjectDN=?,cAFingerprint=?,status=?,type=?,serialNumber=?,notBefore=?,expireDate=?,revocationDate=?," + 
            "revocationReason=?,base64Cert=?,username=?,tag=?,certificateProfileId=?,endEntityProfileId=?,updateTime=?,subjectKeyId=?,accountBindingId=?,subjectAltName=?,rowVersion=(rowVersion+1),rowProtection=? " +
            "WHERE fingerprint=? AND updateTime<=? AND issuerDN=?";  // Must safeguard against a choice of db key too

    /**
     * Auto-incremented rowVersion with no updateTime guard. It uses 20 SET parameters, then
     * fingerprint at 21 and issuerDN at 22.
     */
    private static final String updateCertificateSQLAutoVersionIgnoreUpdateTime = "UPDATE CertificateData SET issuerDN=?,subjectDN=?,cAFingerprint=?,status=?,type=?,serialNumber=?,notBefore=?,expireDate=?,revocationDate=?," + 
            "revocationReason=?,base64Cert=?,username=?,tag=?,certificateProfileId=?,endEntityProfileId=?,updateTime=?,subjectKeyId=?,accountBindingId=?,subjectAltName=?,rowVersion=(rowVersion+1),rowProtection=? " +
            "WHERE fingerprint=? AND issuerDN=?";

    /**
     * Null until the first successful JNDI lookup in getJdbcConnection. After a failed lookup it
     * stays null, so the next call tries the lookup again.
     */
    private DataSource dataSource = null;

    /**
     * Returns true when either an insert or an update changed exactly one row. Exceptions from
     * either step are caught and logged at debug level, so the method reports failure through its
     * result rather than by throwing. For example, with alreadyExistsHint=false, a failed insert
     * is followed by an update. With true, a failed update is followed by an insert and then one
     * more update. The last update covers the case where another session inserted the row between
     * the two attempts.
     */
    public boolean rawCertificateDataPersist(
            final String fingerprint, final String issuerDN, final String subjectDN, final String cAFingerprint, final int status, final int type,
            final String serialNumber, final Long notBefore, final long expireDate, final long revocationDate, final int revocationReason,
            final String base64Cert, final String username, final String tag, final Integer certificateProfileId, final Integer endEntityProfileId,
            final Long updateTime, // NULL will be passed as null pointer. When column is mapped to primitive type (long or 0) it will give errors when null
            final String subjectKeyId, final String accountBindingId,
            final String subjectAltName, final int rowVersion, final String rowProtection,
            final String base64CertDataBase64Cert, final int base64CertDataRowVersion, final String base64CertDataRowProtection,
            final boolean alreadyExistsHint, final boolean ignoreUpdateTime) {
        boolean insertOk = false;
        boolean updateOk = false;
        // With a true hint the update is tried first. This avoids a constraint-violation round
        // trip when the row is expected to exist already.
        if (alreadyExistsHint) {
            try {
                updateOk = rawCertificateDataUpdate(fingerprint, issuerDN, subjectDN, cAFingerprint, status, type, serialNumber,
                        notBefore, expireDate, revocationDate, revocationReason,
                        base64Cert, username, tag, certificateProfileId, endEntityProfileId,
                        updateTime, subjectKeyId, accountBindingId, subjectAltName, rowVersion, rowProtection,
                        ignoreUpdateTime);
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }
        }
        // Only logs the mismatch between hint and result. The insert below still runs because
        // updateOk is false.
        if (alreadyExistsHint && !updateOk) {
            if (log.isDebugEnabled()) {
                log.debug("Hint from CA was wrong! alreadyExistsHint="+alreadyExistsHint+" updateOk="+updateOk);
            }
        }
        // Reached either because the hint was false or because the hinted update matched no row.
        if (!updateOk) {
            try {
                insertOk = rawCertificateDataInsert(fingerprint, issuerDN, subjectDN, cAFingerprint, status, type, serialNumber,
                        notBefore, expireDate, revocationDate, revocationReason,
                        base64Cert, username, tag, certificateProfileId, endEntityProfileId,
                        updateTime, subjectKeyId, accountBindingId, subjectAltName, rowVersion, rowProtection,
                        base64CertDataBase64Cert, base64CertDataRowVersion, base64CertDataRowProtection);
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }
            // Diagnostic only. A false hint followed by a failed insert means the row most likely
            // already exists, so the update below handles it.
            if (!alreadyExistsHint && !insertOk) {
                if (log.isDebugEnabled()) {
                    log.debug("Hint from CA was wrong! alreadyExistsHint="+alreadyExistsHint+" insertOk="+updateOk);
                }
            }
            // The fallback update runs only after an insert failure. Its updateTime guard (unless
            // ignoreUpdateTime is set) still keeps a newer local row from being overwritten.
            if (!insertOk) {
                try {
                    updateOk = rawCertificateDataUpdate(fingerprint, issuerDN, subjectDN, cAFingerprint, status, type, serialNumber,
                            notBefore, expireDate, revocationDate, revocationReason,
                            base64Cert, username, tag, certificateProfileId, endEntityProfileId,
                            updateTime, subjectKeyId, accountBindingId, subjectAltName, rowVersion, rowProtection,
                            ignoreUpdateTime);
                } catch (Exception e) {
                    log.debug(e.getMessage(), e);
                }
            }
        }
        // At most one of the two flags can end up true: the insert runs only when the update
        // failed, and the final update only when the insert failed.
        return insertOk || updateOk;
    }

    /**
     * Returns true only when CertificateData, and Base64CertData if present, each received exactly
     * one row. The rowVersion argument is not bound, because rowVersion 0 is always written. It
     * opens and closes its own connection, so an update attempted afterwards by the caller runs on
     * a fresh connection.
     */
    private boolean rawCertificateDataInsert(
            final String fingerprint, final String issuerDN, final String subjectDN, final String cAFingerprint, final int status, final int type,
            final String serialNumber, final Long notBefore, final long expireDate, final long revocationDate, final int revocationReason,
            final String base64Cert, final String username, final String tag, final Integer certificateProfileId, final Integer endEntityProfileId,
            final Long updateTime, // NULL will be passed as null pointer. When column is mapped to primitive type (long or 0) it will give errors when null
            final String subjectKeyId, final String accountBindingId,
            final String subjectAltName, final int rowVersion, final String rowProtection,
            final String base64CertDataBase64Cert, final int base64CertDataRowVersion, final String base64CertDataRowProtection) {
        // A non-null Base64CertData certificate switches the method into transactional mode:
        // auto-commit is turned off, both rows are inserted, and then the transaction is committed
        // or rolled back.
        final boolean useBase64CertData = base64CertDataBase64Cert!=null;
        // A null connection means the DataSource lookup or checkout failed and has already been
        // logged. Here it is simply reported as a failed insert.
        final Connection connection = getJdbcConnection();
        if (connection==null) {
            return false;
        }
        PreparedStatement preparedStatement = null;
        int insertedRows = 0;
        int insertedBase64CertDataRows = 0;
        // The outer try only guarantees that the connection is closed. The inner try maps every
        // SQLException to a false result.
        try {
            try {
                // If the CertificateData table can insert multiple different
                // rows for the same fingerprint this code could fail. Example: Oracle's primary key
                // is "fingerprint|issuerDN" and we are inserting an entry where the compound key
                // is non-unique.
                // Because two simultaneous sessions may attempt to insert a row at the same 
                // time we just do the insert optimistically and catch constraint violation, and try
                // an update instead in that case.
                if (useBase64CertData) {
                    // Ensure that we don't insert only one of CertificateData and Base64CertData
                    try {
                        // Without Base64CertData the connection is left in its existing
                        // auto-commit mode, and the single insert stands on its own.
                        connection.setAutoCommit(false);
                    } catch (SQLException e) {
                        log.error(e.getMessage());
                        return false;
                    }
                }
                try {
                    preparedStatement = connection.prepareStatement(insertCertificateDataSQL);
                    preparedStatement.setString(1, fingerprint);
                    preparedStatement.setString(2, issuerDN);
                    preparedStatement.setString(3, subjectDN);
                    preparedStatement.setString(4, cAFingerprint);
                    preparedStatement.setInt(5, status);
                    preparedStatement.setInt(6, type);
                    preparedStatement.setString(7, serialNumber);
                    // Nullable columns are bound with setNull and an explicit SQL type. Calling
                    // setLong or setInt on a null wrapper would unbox it and throw
                    // NullPointerException before the statement runs.
                    if (notBefore == null) {
                        preparedStatement.setNull(8, java.sql.Types.BIGINT);
                    } else {
                        preparedStatement.setLong(8, notBefore);
                    }
                    preparedStatement.setLong(9, expireDate);
                    preparedStatement.setLong(10, revocationDate);
                    preparedStatement.setInt(11, revocationReason);
                    preparedStatement.setString(12, base64Cert);
                    preparedStatement.setString(13, username);
                    preparedStatement.setString(14, tag);
                    if (certificateProfileId == null) {
                        preparedStatement.setNull(15, java.sql.Types.INTEGER);
                    } else {
                        preparedStatement.setInt(15, certificateProfileId);
                    }
                    if (endEntityProfileId == null) {
                        preparedStatement.setNull(16, java.sql.Types.INTEGER);
                    } else {
                        preparedStatement.setInt(16, endEntityProfileId);
                    }
                    if (updateTime == null) {
                        preparedStatement.setNull(17, java.sql.Types.BIGINT);
                    } else {
                        preparedStatement.setLong(17, updateTime);
                    }
                    preparedStatement.setString(18, subjectKeyId);
                    preparedStatement.setString(19, accountBindingId);
                    preparedStatement.setString(20, subjectAltName);
                    preparedStatement.setInt(21, 0); // Must insert rowVersion 0 here, otherwise the next operation that updates the row will not work
                    preparedStatement.setString(22, rowProtection);
                    // A duplicate fingerprint key normally surfaces here as a SQLException, often
                    // SQLIntegrityConstraintViolationException, rather than as a row count of 0.
                    insertedRows = preparedStatement.executeUpdate();
                } finally {
                    JDBCUtil.close(preparedStatement);
                }
                if (insertedRows!=1) {
                    // This should never happen as we would expect a SQLException on violation of a unique primary key
                    // This means that the primary key of CertificateData is not unique
                    return false;
                }
                // The same preparedStatement variable is reused for the second statement. The
                // first one has already been closed in its finally block.
                if (useBase64CertData) {
                    // Only insert Base64CertData if CertificateData was inserted
                    try {
                        // The Base64CertData row is keyed by the same fingerprint as the
                        // CertificateData row just inserted, which ties the two rows together.
                        preparedStatement = connection.prepareStatement(insertBase64DataSQL);
                        preparedStatement.setString(1, fingerprint);
                        preparedStatement.setString(2, base64CertDataBase64Cert);
                        preparedStatement.setInt(3, 0); // Must insert rowVersion 0 here, otherwise the next operation that updates the row will not work
                        preparedStatement.setString(4, base64CertDataRowProtection);
                        insertedBase64CertDataRows = preparedStatement.executeUpdate();
                    } finally {
                        JDBCUtil.close(preparedStatement);
                    }
                    if (insertedBase64CertDataRows!=1) {
                        // This should never happen as we would expect a SQLException on violation of a unique primary key
                        // This means that the primary key of Base64CertData is not unique
                        return false;
                    }
                }
                // The commit makes both rows visible together. It is only needed when auto-commit
                // was switched off above.
                if (useBase64CertData) {
                    connection.commit();
                }
                // Reaching this line means every insert that was attempted reported exactly one
                // row.
                return true;
            } catch (SQLException e) {
                // The most common reasons for this to be false are:
                // 1. CertificateData.updateTime was newer than on the sending side when the certificate was published
                // 2. The certificate has just been published, but not yet received at the peer side
                if (useBase64CertData) {
                    // insertedRows is 1 with insertedBase64CertDataRows still 0 only when the second
                    // insert threw, so the certificate row was written and must be undone by the
                    // rollback below.
                    if (insertedRows==1 && insertedBase64CertDataRows==0) {
                        // Should never happen, but may happen if Base64CertData has missing or duplicate primary key fingerprint. Rolling back.
                        log.info("Failed to insert published Base64CertData row: "+e.getMessage());
                    } else {
                        // A constraint violation on the first insert usually means the row already
                        // exists. The caller then falls back to an update.
                        if (e instanceof SQLIntegrityConstraintViolationException) {
                            log.info("Failed transactional insert of published CertificateData row: "+e.getMessage() + ". This will typically happen when the local CertificateData.updateTime is newer than on the sending side or the certificate has just been added.");
                        } else {
                            log.info("Failed transactional insert of published CertificateData and Base64CertData rows: "+e.getMessage());
                        }
                    }
                    // Rollback discards the CertificateData row if it was written, so the pair is
                    // never left half inserted. The result is false whether or not the rollback
                    // succeeds.
                    try {
                        connection.rollback();
                        return false;
                    } catch (SQLException e1) {
                        // Should never happen
                        log.warn("Failed to roll back: "+e1.getMessage());
                        return false;
                    }
                } else {
                    // Both branches return false. They differ only in the log text, which gives
                    // the likely cause for constraint violations.
                    if (e instanceof SQLIntegrityConstraintViolationException) {
                        log.info("Failed to insert published CertificateData row: "+e.getMessage() + ". This will typically happen when the local CertificateData.updateTime is newer than on the sending side or the certificate has just been added.");
                        return false;
                    }
                    log.info("Failed to insert published CertificateData row: "+e.getMessage());
                    return false;
                }
            }
        } finally {
            // Runs on every return path, including the early returns after a failed setAutoCommit
            // or an unexpected row count.
            JDBCUtil.close(connection);
        }
    }
    
    /**
     * Picks one of four UPDATE statements from two flags, binds parameters whose positions depend
     * on that choice, and reports success only when exactly one row matched. The fingerprint and
     * issuerDN pair in the WHERE clause selects the row. The updateTime guard, when used, skips
     * rows whose stored time is newer.
     */
    private boolean rawCertificateDataUpdate(
            final String fingerprint, final String issuerDN, final String subjectDN, final String cAFingerprint, final int status, final int type,
            final String serialNumber, final Long notBefore, final long expireDate, final long revocationDate, final int revocationReason,
            final String base64Cert, final String username, final String tag, final Integer certificateProfileId, final Integer endEntityProfileId, 
            final Long updateTime, // NULL will be passed as null pointer. When column is mapped to primitive type (long or 0) it will give errors when null
            final String subjectKeyId, final String accountBindingId,
            final String subjectAltName, final int rowVersion, final String rowProtection,
            final boolean ignoreUpdateTime) {
        String updateCertificateSQL;
        // A rowVersion of -1 marks "let the database increment". Any other value, including 0, is
        // written literally into rowVersion.
        if (rowVersion==-1) {
            if (ignoreUpdateTime) {
                updateCertificateSQL = updateCertificateSQLAutoVersionIgnoreUpdateTime;
            } else {
                updateCertificateSQL = updateCertificateSQLAutoVersion;
            }
        } else {
            if (ignoreUpdateTime) {
                updateCertificateSQL = updateCertificateSQLExplicitRowVersionIgnoreUpdateTime;
            } else {
                updateCertificateSQL = updateCertificateSQLExplicitRowVersion;
            }
        }
        // Each update uses a fresh connection in its own auto-commit mode. A retry by
        // rawCertificateDataPersist after a failed insert therefore does not share that insert's
        // transaction state.
        final Connection connection = getJdbcConnection();
        if (connection==null) {
            return false;
        }
        PreparedStatement preparedStatement = null;
        int updatedRows = 0;
        try {
            // Indexes 1–19 are the same for all four statements. Only the positions from 20 onward
            // depend on which SQL text was chosen.
            preparedStatement = connection.prepareStatement(updateCertificateSQL);
            preparedStatement.setString(1, issuerDN);
            preparedStatement.setString(2, subjectDN);
            preparedStatement.setString(3, cAFingerprint);
            preparedStatement.setInt(4, status);
            preparedStatement.setInt(5, type);
            preparedStatement.setString(6, serialNumber);
            if (notBefore == null) {
                preparedStatement.setNull(7, java.sql.Types.BIGINT);
            } else {
                preparedStatement.setLong(7, notBefore);
            }
            preparedStatement.setLong(8, expireDate);
            preparedStatement.setLong(9, revocationDate);
            preparedStatement.setInt(10, revocationReason);
            preparedStatement.setString(11, base64Cert);
            preparedStatement.setString(12, username);
            preparedStatement.setString(13, tag);
            if (certificateProfileId == null) {
                preparedStatement.setNull(14, java.sql.Types.INTEGER);
            } else {
                preparedStatement.setInt(14, certificateProfileId);
            }
            if (endEntityProfileId == null) {
                preparedStatement.setNull(15, java.sql.Types.INTEGER);
            } else {
                preparedStatement.setInt(15, endEntityProfileId);
            }
            if (updateTime == null) {
                preparedStatement.setNull(16, java.sql.Types.BIGINT);
            } else {
                preparedStatement.setLong(16, updateTime);
            }
            preparedStatement.setString(17, subjectKeyId);
            preparedStatement.setString(18, accountBindingId);
            preparedStatement.setString(19, subjectAltName);
            // With an explicit version, rowVersion takes index 20 and pushes the rest along. For
            // example, with the updateTime guard: rowProtection is 21, fingerprint 22, updateTime
            // 23 and issuerDN 24.
            if (rowVersion!=-1) {
                preparedStatement.setInt(20, rowVersion);
                preparedStatement.setString(21, rowProtection);
                preparedStatement.setString(22, fingerprint);
                // Without the guard there is no updateTime placeholder in the WHERE clause, so
                // issuerDN moves up to index 23.
                if (ignoreUpdateTime) {
                    preparedStatement.setString(23, issuerDN);
                } else {
                    preparedStatement.setLong(23, updateTime);
                    preparedStatement.setString(24, issuerDN);
                }
            } else {
                // In auto-version mode the statement has no rowVersion placeholder, so
                // rowProtection takes index 20. For example, with the guard: fingerprint is 21,
                // updateTime 22 and issuerDN 23.
                preparedStatement.setString(20, rowProtection);
                preparedStatement.setString(21, fingerprint);
                if (ignoreUpdateTime) {
                    preparedStatement.setString(22, issuerDN);
                } else {
                    preparedStatement.setLong(22, updateTime);
                    preparedStatement.setString(23, issuerDN);
                }
            }
            // The returned count is 0 when no row has this fingerprint and issuerDN, or when the
            // stored updateTime is newer than the incoming one.
            updatedRows = preparedStatement.executeUpdate();
        } catch (SQLException e) {
            // Most likely the most common reason for this error is that the CertificateData.updateTime was newer than on the sending side when the certificate was published
            log.info("Failed to update certificate information published by peer: "+e.getMessage());
        } finally {
            // Both resources are closed on every path. After a SQLException updatedRows stays 0,
            // so the method returns false.
            JDBCUtil.close(preparedStatement);
            JDBCUtil.close(connection);
        }
        // Exactly one row counts as success. Zero rows makes the caller try an insert or report
        // failure.
        return updatedRows==1;
    }
    
    /**
     * Returns null instead of throwing when the DataSource cannot be located or cannot supply a
     * connection. Both cases are logged at error level, and every caller checks for null.
     */
    private Connection getJdbcConnection() {
        // The JNDI name is resolved from DatabaseConfiguration on each lookup attempt. Once a
        // lookup succeeds, later calls reuse the cached DataSource.
        if (dataSource==null) {
            final String dataSourceJndiName = DatabaseConfiguration.getFullDataSourceJndiName();
            try {
                dataSource = ServiceLocator.getInstance().getDataSource(dataSourceJndiName);
            } catch (ServiceLocatorException e) {
                log.error("Unable to locate DataSource "+dataSourceJndiName+": "+e.getMessage());
                return null;
            }
        }
        // A new connection is taken on each call, and the caller is responsible for closing it.
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            final String dataSourceJndiName = DatabaseConfiguration.getFullDataSourceJndiName();
            log.error("Unable to get connection from DataSource "+dataSourceJndiName+": "+e.getMessage());
            return null;
        }
    }

}
