// Stand-in for the host CA product: the key bindings of the node.
package org.cesecore.keybind;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.authorization.AuthorizationSessionLocal;

/**
 * Holds the key bindings of this node by id. Reading one is the resource "/internalkeybinding".
 */
public class InternalKeyBindingMgmtSessionLocal {

    private final AuthorizationSessionLocal authorizationSession = new AuthorizationSessionLocal();
    private final Map<Integer, InternalKeyBinding> internalKeyBindings = new ConcurrentHashMap<>();

    public void persistInternalKeyBinding(final int id, final InternalKeyBinding internalKeyBinding) {
        internalKeyBindings.put(id, internalKeyBinding);
    }

    /** @return the key binding, or null */
    public InternalKeyBinding getInternalKeyBinding(final AuthenticationToken authenticationToken, final int id) throws AuthorizationDeniedException {
        if (!authorizationSession.isAuthorizedNoLogging(authenticationToken, "/internalkeybinding")) {
            throw new AuthorizationDeniedException("Not authorized to key binding " + id + ".");
        }
        return internalKeyBindings.get(id);
    }
}
