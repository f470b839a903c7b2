// Stand-in for the host CA product: a token for the node's own internal calls, allowed everything.
package org.cesecore.authentication.tokens;

import java.security.Principal;

/**
 * The token of the node's own internal calls; every authorization check passes for it.
 */
public class AlwaysAllowLocalAuthenticationToken extends AuthenticationToken {

    private static final long serialVersionUID = 1L;

    public AlwaysAllowLocalAuthenticationToken(final Principal principal) {
        super(principal);
    }
}
