// Stand-in for the host CA product: issues certificates from PKCS#10 requests.
package org.veldenex.core.ejb.ca.sign;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.certificates.certificate.request.PKCS10RequestMessage;
import org.cesecore.certificates.certificate.request.ResponseMessage;
import org.cesecore.certificates.certificate.request.X509ResponseMessage;
import org.cesecore.certificates.endentity.EndEntityConstants;
import org.cesecore.certificates.endentity.EndEntityInformation;
import org.cesecore.certificates.endentity.EndEntityTypes;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.cesecore.util.CertTools;
import org.veldenex.core.ejb.ra.EndEntityAccessSessionLocal;
import org.veldenex.core.ejb.ra.EndEntityManagementSessionLocal;

/**
 * Issues a certificate for the end entity that a PKCS#10 request names, when the end entity has
 * status NEW and the request's password is its password: the end entity's subject DN, the
 * request's public key, signed by the end entity's CA with the key in the CA's crypto token. The
 * certificate is stored and the end entity gets status GENERATED.
 */
public class SignSessionLocal {

    private static final Logger log = Logger.getLogger(SignSessionLocal.class);

    /** How long an issued certificate is valid: one year. */
    public static final long VALIDITY_MILLIS = 365L * 24 * 3600 * 1000;

    private final CaSessionLocal caSession;
    private final CryptoTokenManagementSessionLocal cryptoTokenManagementSession;
    private final EndEntityAccessSessionLocal endEntityAccessSession;
    private final EndEntityManagementSessionLocal endEntityManagementSession;
    private final CertificateStoreSessionLocal certificateStoreSession;

    public SignSessionLocal(final CaSessionLocal caSession, final CryptoTokenManagementSessionLocal cryptoTokenManagementSession,
            final EndEntityAccessSessionLocal endEntityAccessSession, final EndEntityManagementSessionLocal endEntityManagementSession,
            final CertificateStoreSessionLocal certificateStoreSession) {
        this.caSession = caSession;
        this.cryptoTokenManagementSession = cryptoTokenManagementSession;
        this.endEntityAccessSession = endEntityAccessSession;
        this.endEntityManagementSession = endEntityManagementSession;
        this.certificateStoreSession = certificateStoreSession;
    }

    /**
     * @param responseClass the kind of answer; only {@link X509ResponseMessage} is made
     * @param suppliedUserData not used: the end entity is found by the request's user name
     */
    public ResponseMessage createCertificate(final AuthenticationToken admin, final PKCS10RequestMessage request,
            final Class<? extends ResponseMessage> responseClass, final EndEntityInformation suppliedUserData)
            throws AuthorizationDeniedException, GeneralSecurityException, CryptoTokenOfflineException {
        final EndEntityInformation endEntity = endEntityAccessSession.findUser(admin, request.getUsername());
        if (endEntity == null || endEntity.getStatus() != EndEntityConstants.STATUS_NEW || !endEntity.getPassword().equals(request.getPassword())) {
            throw new AuthorizationDeniedException("Wrong user name or password, or status not NEW, for end entity " + request.getUsername() + ".");
        }
        try {
            if (!request.verify()) {
                throw new GeneralSecurityException("The PKCS#10 request of " + request.getUsername() + " has a bad signature.");
            }
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException("The PKCS#10 request of " + request.getUsername() + " cannot be verified: " + e.getMessage(), e);
        }
        final CAInfo caInfo = caSession.getCAInfo(admin, endEntity.getCAId());
        if (caInfo == null) {
            throw new CryptoTokenOfflineException("CA " + endEntity.getCAId() + " of end entity " + endEntity.getUsername() + " does not exist.");
        }
        final X509Certificate caCertificate = (X509Certificate) caInfo.getCertificateChain().get(0);
        final KeyPair caKeyPair = cryptoTokenManagementSession.getKeyPair(caInfo.getCAToken().getCryptoTokenId(), caInfo.getCAToken().getSignKeyAlias());
        final X509Certificate certificate = CertTools.genCert(endEntity.getDN(), request.getRequestPublicKey(), caCertificate, caKeyPair.getPrivate(),
                CryptoTokenManagementSessionLocal.SIGNATURE_ALGORITHM, VALIDITY_MILLIS, false);
        certificateStoreSession.storeCertificate(certificate, endEntity.getUsername(), CertTools.getFingerprintAsString(caCertificate),
                EndEntityTypes.ENDUSER.toEndEntityType().getHexValue(), endEntity.getCertificateProfileId(), endEntity.getEndEntityProfileId());
        endEntityManagementSession.setUserStatus(admin, endEntity.getUsername(), EndEntityConstants.STATUS_GENERATED);
        log.info("Issued certificate " + CertTools.getFingerprintAsString(certificate) + " to " + endEntity.getDN() + ".");
        return new X509ResponseMessage(certificate);
    }
}
