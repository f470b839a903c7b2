// Stand-in for the host CA product: the name of its database.
package org.veldenex.config;

/**
 * Database settings.
 */
public final class DatabaseConfiguration {

    private DatabaseConfiguration() {
    }

    /** @return the JNDI name of the node's DataSource */
    public static String getFullDataSourceJndiName() {
        return "java:/VeldenexDS";
    }
}
