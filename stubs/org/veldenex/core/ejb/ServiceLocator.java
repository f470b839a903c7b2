// Stand-in for the host CA product: locates the node's DataSource.
package org.veldenex.core.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Gives one DataSource per JVM, for the JDBC URL in the system property {@value #JDBC_URL}; the
 * default is an in-memory H2 database that stays open between connections. The module's schema
 * is created in it on first use.
 */
public final class ServiceLocator {

    private static final Logger log = Logger.getLogger(ServiceLocator.class);

    public static final String JDBC_URL = "peerconnector.jdbc.url";
    public static final String DEFAULT_JDBC_URL = "jdbc:h2:mem:veldenex;DB_CLOSE_DELAY=-1";
    /** The module's schema of the tables that its SQL uses. */
    private static final String SCHEMA = "/sql/peerconnector-schema.sql";

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private DataSource dataSource;

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    /** @return the node's DataSource, whatever JNDI name is asked for */
    public synchronized DataSource getDataSource(final String dataSourceName) throws ServiceLocatorException {
        if (dataSource == null) {
            final JdbcDataSource h2DataSource = new JdbcDataSource();
            h2DataSource.setURL(System.getProperty(JDBC_URL, DEFAULT_JDBC_URL));
            try (final InputStream schema = ServiceLocator.class.getResourceAsStream(SCHEMA);
                    final Connection connection = h2DataSource.getConnection();
                    final Statement statement = connection.createStatement()) {
                if (schema == null) {
                    throw new IOException("The schema " + SCHEMA + " is not on the class path.");
                }
                for (final String sql : new String(schema.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
            } catch (IOException | SQLException e) {
                throw new ServiceLocatorException("Failed to set up " + dataSourceName + ": " + e.getMessage(), e);
            }
            log.info(dataSourceName + " is " + h2DataSource.getURL());
            dataSource = h2DataSource;
        }
        return dataSource;
    }
}
