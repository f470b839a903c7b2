// Stand-in for the host CA product: the CAs of a node and the access to them.
package org.cesecore.certificates.ca;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.authorization.AuthorizationSessionLocal;

/**
 * Holds the CAs of this node. Access to a CA is the resource "/ca/&lt;caId&gt;", granted through
 * {@link AuthorizationSessionLocal}.
 */
public class CaSessionLocal {

    private final AuthorizationSessionLocal authorizationSession = new AuthorizationSessionLocal();
    private final Map<Integer, CAInfo> cas = new ConcurrentHashMap<>();

    public void addCA(final CAInfo caInfo) {
        cas.put(caInfo.getCAId(), caInfo);
    }

    public boolean authorizedToCANoLogging(final AuthenticationToken authenticationToken, final int caId) {
        return authorizationSession.isAuthorizedNoLogging(authenticationToken, "/ca/" + caId);
    }

    public List<Integer> getAuthorizedCaIds(final AuthenticationToken authenticationToken) {
        final List<Integer> ret = new ArrayList<>();
        for (final int caId : cas.keySet()) {
            if (authorizedToCANoLogging(authenticationToken, caId)) {
                ret.add(caId);
            }
        }
        return ret;
    }

    public CAInfo getCAInfo(final AuthenticationToken authenticationToken, final int caId) throws AuthorizationDeniedException {
        if (!authorizedToCANoLogging(authenticationToken, caId)) {
            throw new AuthorizationDeniedException("Not authorized to CA " + caId + ".");
        }
        return cas.get(caId);
    }

    /** @return the CA without an authorization check, or null */
    public CAInfo getCAInfoInternal(final int caId) {
        return cas.get(caId);
    }

    public List<Integer> getAllCaIds() {
        return new ArrayList<>(cas.keySet());
    }
}
