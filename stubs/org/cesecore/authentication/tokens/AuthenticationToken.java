// Stand-in for the host CA product: the token of an authenticated administrator or peer.
package org.cesecore.authentication.tokens;

import java.io.Serializable;
import java.security.Principal;

/**
 * Who a call is made by, named by its principal.
 */
public class AuthenticationToken implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Principal principal;

    public AuthenticationToken(final Principal principal) {
        this.principal = principal;
    }

    @Override
    public String toString() {
        return principal.getName();
    }
}
