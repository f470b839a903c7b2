// Stand-in for the host CA product: authorization by the resources granted to the connected peer.
package org.cesecore.authorization;

import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authentication.tokens.AuthenticationToken;

/**
 * Grants a connected peer the resources listed, comma separated, in the system property
 * {@value #GRANTS_PROPERTY}; a granted resource also grants the resources below it. The default
 * grants the three peer publishing rules and all CAs ("/ca"). The node's own
 * {@link AlwaysAllowLocalAuthenticationToken} is allowed everything.
 */
public class AuthorizationSessionLocal {

    public static final String GRANTS_PROPERTY = "peer.grants";
    public static final String DEFAULT_GRANTS = "/peerpublish/readcert,/peerpublish/writecert,/peerpublish/writecrl,/ca";

    /** @return true when the token is granted every one of the resources */
    public boolean isAuthorizedNoLogging(final AuthenticationToken authenticationToken, final String... resources) {
        if (authenticationToken instanceof AlwaysAllowLocalAuthenticationToken) {
            return true;
        }
        for (final String resource : resources) {
            if (!isGranted(resource)) {
                return false;
            }
        }
        return true;
    }

    private boolean isGranted(final String resource) {
        // All other tokens share this grant list; the real class checks each caller's roles.
        for (final String grant : System.getProperty(GRANTS_PROPERTY, DEFAULT_GRANTS).split(",")) {
            final String granted = grant.trim();
            if (!granted.isEmpty() && (resource.equals(granted) || resource.startsWith(granted + "/"))) {
                return true;
            }
        }
        return false;
    }
}
