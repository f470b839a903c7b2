// Stand-in for the host CA product: reads the language strings of the module.
package org.veldenex.core.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The language strings in the module's resource {@value #RESOURCE}. A key without a string gives
 * the key itself.
 */
public final class InternalVeldenexResources {

    public static final String RESOURCE = "/intresources/intresources.en.properties";

    private static final InternalVeldenexResources INSTANCE = new InternalVeldenexResources();

    private final Properties strings = new Properties();

    private InternalVeldenexResources() {
        try (final InputStream inputStream = InternalVeldenexResources.class.getResourceAsStream(RESOURCE)) {
            if (inputStream != null) {
                strings.load(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + RESOURCE, e);
        }
    }

    public static InternalVeldenexResources getInstance() {
        return INSTANCE;
    }

    public String getLocalizedMessage(final String key) {
        return strings.getProperty(key, key);
    }
}
