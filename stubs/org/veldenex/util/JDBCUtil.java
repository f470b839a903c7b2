// Stand-in for the host CA product: closes JDBC resources.
package org.veldenex.util;

import org.apache.log4j.Logger;

/**
 * JDBC helpers.
 */
public final class JDBCUtil {

    private static final Logger log = Logger.getLogger(JDBCUtil.class);

    private JDBCUtil() {
    }

    /** Closes a connection, statement or result set; null is passed over and a failure only logged. */
    public static void close(final AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                log.warn("Failed to close " + resource + ": " + e.getMessage());
            }
        }
    }
}
