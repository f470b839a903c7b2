// Stand-in for the host CA product: a principal named by a user name.
package org.cesecore.authentication.tokens;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal named by a user name.
 */
public class UsernamePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;

    public UsernamePrincipal(final String username) {
        this.username = username;
    }

    @Override
    public String getName() {
        return username;
    }
}
