// Stand-in for the host CA product: reads the end entities of the CA node.
package org.veldenex.core.ejb.ra;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.authorization.AuthorizationSessionLocal;
import org.cesecore.certificates.endentity.EndEntityInformation;

/**
 * Finds the end entities of an {@link EndEntityManagementSessionLocal}. Reading one is the
 * resource "/ra_functionality/view_end_entity".
 */
public class EndEntityAccessSessionLocal {

    private final AuthorizationSessionLocal authorizationSession = new AuthorizationSessionLocal();
    private final EndEntityManagementSessionLocal endEntityManagementSession;

    public EndEntityAccessSessionLocal(final EndEntityManagementSessionLocal endEntityManagementSession) {
        this.endEntityManagementSession = endEntityManagementSession;
    }

    /** @return the end entity, or null */
    public EndEntityInformation findUser(final AuthenticationToken admin, final String username) throws AuthorizationDeniedException {
        if (!authorizationSession.isAuthorizedNoLogging(admin, "/ra_functionality/view_end_entity")) {
            throw new AuthorizationDeniedException("Not authorized to view end entities.");
        }
        return endEntityManagementSession.find(username);
    }
}
