// Stand-in for the host CA product: the end entities of the CA node, kept in memory.
package org.veldenex.core.ejb.ra;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.authorization.AuthorizationSessionLocal;
import org.cesecore.certificates.endentity.EndEntityInformation;

/**
 * Adds end entities and changes their status and password. Changing one is the resource
 * "/ra_functionality/edit_end_entity".
 */
public class EndEntityManagementSessionLocal {

    private final AuthorizationSessionLocal authorizationSession = new AuthorizationSessionLocal();
    private final Map<String, EndEntityInformation> endEntities = new ConcurrentHashMap<>();

    public void addUser(final AuthenticationToken admin, final EndEntityInformation endEntityInformation) throws AuthorizationDeniedException {
        checkAuthorized(admin);
        // This stub overwrites an end entity with the same user name and checks only the edit
        // right, where the host's session refuses an existing user name and checks the create
        // right.
        endEntities.put(endEntityInformation.getUsername(), endEntityInformation);
    }

    public void setUserStatus(final AuthenticationToken admin, final String username, final int status) throws AuthorizationDeniedException {
        checkAuthorized(admin);
        get(username).setStatus(status);
    }

    public void setPassword(final AuthenticationToken admin, final String username, final String password) throws AuthorizationDeniedException {
        checkAuthorized(admin);
        get(username).setPassword(password);
    }

    /** @return the end entity, or null */
    EndEntityInformation find(final String username) {
        return username == null ? null : endEntities.get(username);
    }

    private EndEntityInformation get(final String username) {
        final EndEntityInformation endEntityInformation = find(username);
        if (endEntityInformation == null) {
            throw new IllegalArgumentException("No end entity " + username + ".");
        }
        return endEntityInformation;
    }

    private void checkAuthorized(final AuthenticationToken admin) throws AuthorizationDeniedException {
        if (!authorizationSession.isAuthorizedNoLogging(admin, "/ra_functionality/edit_end_entity")) {
            throw new AuthorizationDeniedException("Not authorized to edit end entities.");
        }
    }
}
