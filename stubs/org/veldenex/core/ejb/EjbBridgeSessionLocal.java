// Stand-in for the host CA product: hands listeners the host sessions of the node.
package org.veldenex.core.ejb;

import org.cesecore.authorization.AuthorizationSessionLocal;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.crl.CrlStoreSessionLocal;
import org.cesecore.oscp.OcspDataSessionLocal;

/**
 * The host sessions of one node.
 */
public class EjbBridgeSessionLocal {

    private final AuthorizationSessionLocal authorizationSession = new AuthorizationSessionLocal();
    private final CaSessionLocal caSession = new CaSessionLocal();
    private final CrlStoreSessionLocal crlStoreSession = new CrlStoreSessionLocal();
    private final OcspDataSessionLocal ocspDataSession = new OcspDataSessionLocal();

    public AuthorizationSessionLocal getAuthorizationSession() { return authorizationSession; }
    public CaSessionLocal getCaSession() { return caSession; }
    public CrlStoreSessionLocal getCrlStoreSession() { return crlStoreSession; }
    public OcspDataSessionLocal getOcspDataSession() { return ocspDataSession; }
}
