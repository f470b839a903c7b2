package org.veldenex.peerconnector.publisher;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The declaration of all the access control resources in the publisher plugin.
 */
public enum PeerPublishAccessRules {
    
    /**
     * Later constants build on this path, so all rules share the "/peerpublish" prefix.
     */
    BASE("/peerpublish"),
    READCERT(BASE.getResource() + "/readcert"),
    WRITECERT(BASE.getResource() + "/writecert"),
    WRITECRL(BASE.getResource() + "/writecrl");

    private final String resource;

    PeerPublishAccessRules(String resource) {
        this.resource = resource;
    }
    
    public String getResource() {
        return this.resource;
    }

    @Override
    public String toString() {
        return this.resource;
    }
    
    
    /**
     * Filled once when the enum class loads; keys and values are the same resource string.
     */
    private static final Map<String, String> allResources;
    static {
        allResources = new HashMap<>();
        // Every constant is included, so a constant added here becomes a declared rule with no
        // other change.
        for (final PeerPublishAccessRules resourceLoop : PeerPublishAccessRules.values()) {
            allResources.put(resourceLoop.getResource(), resourceLoop.getResource());
        }
    }

    
    /** @return an unmodifiable map of all declared resources, each mapped to itself */
    public static Map<String, String> getAllResources() {
        return Collections.unmodifiableMap(allResources);
    }
}
