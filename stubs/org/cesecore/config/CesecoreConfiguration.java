// Stand-in for the host CA product: its database settings, read from system properties.
package org.cesecore.config;

/**
 * Database settings.
 */
public final class CesecoreConfiguration {

    public static final String USE_BASE64_CERT_TABLE = "database.useSeparateCertificateTable";

    private CesecoreConfiguration() {
    }

    /** @return true when certificate bodies are kept in Base64CertData (default false) */
    public static boolean useBase64CertTable() {
        return Boolean.getBoolean(USE_BASE64_CERT_TABLE);
    }
}
