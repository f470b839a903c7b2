// Stand-in for the host CA product: the CA node's part, run against a running PeerNode.
package org.veldenex.standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.UUID;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authentication.tokens.UsernamePrincipal;
import org.cesecore.authorization.rules.AccessRulePlugin;
import org.cesecore.certificates.ca.CAConstants;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.catoken.CAToken;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.certificates.certificate.request.PKCS10RequestMessage;
import org.cesecore.certificates.certificate.request.X509ResponseMessage;
import org.cesecore.certificates.endentity.EndEntityInformation;
import org.cesecore.keybind.InternalKeyBinding;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.cesecore.oscp.OcspResponseData;
import org.cesecore.util.CertTools;
import org.veldenex.core.ejb.ca.sign.SignSessionLocal;
import org.veldenex.core.ejb.ra.EndEntityAccessSessionLocal;
import org.veldenex.core.ejb.ra.EndEntityManagementSessionLocal;
import org.veldenex.core.model.InternalVeldenexResources;
import org.veldenex.core.model.services.BaseWorker;
import org.veldenex.core.model.services.CustomServiceWorkerProperty;
import org.veldenex.core.model.services.ServiceExecutionResult;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.PeerConnectionSessionBean;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerPublisherSessionBean;
import org.veldenex.peerconnector.PeerSenderSessionBean;
import org.veldenex.peerconnector.PeerSenderSessionLocal;
import org.veldenex.peerconnector.PeerSyncReport;
import org.veldenex.peerconnector.PeerSyncTask;
import org.veldenex.peerconnector.keybind.InternalKeyBindingPrepareRenewalMessage;
import org.veldenex.peerconnector.keybind.InternalKeyBindingPrepareRenewalResponseMessage;
import org.veldenex.peerconnector.keybind.InternalKeyBindingStatusReport;
import org.veldenex.peerconnector.keybind.InternalKeyBindingUpdateMessage;
import org.veldenex.peerconnector.keybind.PeerInternalKeyBindingUpdaterWorker;
import org.veldenex.peerconnector.publisher.PublishCrlMessage;
import org.veldenex.peerconnector.publisher.PublishOcspResponseMessage;

/**
 * The CA node: one X.509 CA with its key in a crypto token, its end entities and certificate
 * store, the node's own key binding that it authenticates to peers with, and one configured peer.
 * <p>
 * Usage: CaNode &lt;peer address&gt;, for example CaNode http://127.0.0.1:8081/. Issues a few
 * certificates, syncs them to the peer twice, publishes a CRL and an OCSP response, enrols the
 * peer's key binding, runs the key binding updater worker as the service framework would, and
 * prints the access rules of every plug-in found.
 */
public class CaNode {

    private static final Logger log = Logger.getLogger(CaNode.class);

    public static final String CA_DN = "CN=Stand-in CA,O=Security";
    public static final int CA_CRYPTO_TOKEN_ID = 1;
    public static final int AUTH_CRYPTO_TOKEN_ID = 2;
    public static final int AUTH_KEY_BINDING_ID = 1;
    public static final int PEER_ID = 1;
    private static final String CA_KEY_ALIAS = "signKey";
    private static final String AUTH_KEY_ALIAS = "peerConnectorKey";
    private static final long CA_VALIDITY_MILLIS = 10L * 365 * 24 * 3600 * 1000;
    private static final int CERTIFICATE_PROFILE_ID = 1;
    private static final int END_ENTITY_PROFILE_ID = 1;

    final AuthenticationToken admin = new AlwaysAllowLocalAuthenticationToken(new UsernamePrincipal("CaNode"));
    final CryptoTokenManagementSessionLocal cryptoTokenManagementSession = new CryptoTokenManagementSessionLocal();
    final CaSessionLocal caSession = new CaSessionLocal();
    final EndEntityManagementSessionLocal endEntityManagementSession = new EndEntityManagementSessionLocal();
    final EndEntityAccessSessionLocal endEntityAccessSession = new EndEntityAccessSessionLocal(endEntityManagementSession);
    final CertificateStoreSessionLocal certificateStoreSession = new CertificateStoreSessionLocal();
    final SignSessionLocal signSession = new SignSessionLocal(caSession, cryptoTokenManagementSession, endEntityAccessSession,
            endEntityManagementSession, certificateStoreSession);
    final InternalKeyBindingMgmtSessionLocal internalKeyBindingMgmtSession = new InternalKeyBindingMgmtSessionLocal();
    final PeerSenderSessionLocal peerSenderSession = new PeerSenderSessionBean();
    final PeerOutgoingInformation peer;
    final CAInfo caInfo;

    /** Sets up the CA, the node's key binding and the peer, and registers the beans that the module looks up. */
    public CaNode(final String peerUrl) throws Exception {
        cryptoTokenManagementSession.createKeyPair(admin, CA_CRYPTO_TOKEN_ID, CA_KEY_ALIAS);
        final KeyPair caKeyPair = cryptoTokenManagementSession.getKeyPair(CA_CRYPTO_TOKEN_ID, CA_KEY_ALIAS);
        final X509Certificate caCertificate = CertTools.genCert(CA_DN, caKeyPair.getPublic(), null, caKeyPair.getPrivate(),
                CryptoTokenManagementSessionLocal.SIGNATURE_ALGORITHM, CA_VALIDITY_MILLIS, true);
        caInfo = new CAInfo("Stand-in CA", CAConstants.CA_ACTIVE, List.of(caCertificate), new CAToken(CA_CRYPTO_TOKEN_ID, CA_KEY_ALIAS));
        caSession.addCA(caInfo);
        cryptoTokenManagementSession.createKeyPair(admin, AUTH_CRYPTO_TOKEN_ID, AUTH_KEY_ALIAS);
        internalKeyBindingMgmtSession.persistInternalKeyBinding(AUTH_KEY_BINDING_ID,
                new InternalKeyBinding("PeerConnectorAuthentication", AUTH_CRYPTO_TOKEN_ID, AUTH_KEY_ALIAS));
        peer = new PeerOutgoingInformation(PEER_ID, "Peer", peerUrl, AUTH_KEY_BINDING_ID);
        EnterpriseEjbLocalHelper.register(PeerConnectionSessionLocal.class, new PeerConnectionSessionBean(peer));
        EnterpriseEjbLocalHelper.register(CaSessionLocal.class, caSession);
    }

    /** Adds an end entity with the DN and issues it a certificate for a new key pair, as a client would enrol. */
    public X509Certificate issue(final String username, final String dn) throws Exception {
        final String password = "foo123";
        endEntityManagementSession.addUser(admin, new EndEntityInformation(username, dn, caInfo.getCAId(), password,
                CERTIFICATE_PROFILE_ID, END_ENTITY_PROFILE_ID));
        final KeyPair keyPair = CryptoTokenManagementSessionLocal.generateKeyPair();
        return enrol(username, password, CertTools.genPKCS10CertificationRequest(CryptoTokenManagementSessionLocal.SIGNATURE_ALGORITHM, dn, keyPair));
    }

    private X509Certificate enrol(final String username, final String password, final byte[] pkcs10) throws Exception {
        final PKCS10RequestMessage request = new PKCS10RequestMessage(pkcs10);
        request.setUsername(username);
        request.setPassword(password);
        final byte[] certificate = signSession.createCertificate(admin, request, X509ResponseMessage.class, null).getResponseMessage();
        return CertTools.getCertfromByteArray(certificate, X509Certificate.class);
    }

    /** @return a sync task of every certificate row to the peer, storing the certificates */
    public PeerSyncTask newSyncTask(final boolean onlyCheck) {
        return new PeerSyncTask(60000L, peer, null, null, true, false, false, false, false, false, onlyCheck,
                new PeerPublisherSessionBean(), peerSenderSession, new PeerSyncReport());
    }

    /** @return a message publishing a full CRL with the number, signed by the CA */
    public PublishCrlMessage newCrlMessage(final int crlNumber) throws Exception {
        final X509Certificate caCertificate = (X509Certificate) caInfo.getCertificateChain().get(0);
        final Date thisUpdate = new Date();
        final Date nextUpdate = new Date(thisUpdate.getTime() + 24L * 3600 * 1000);
        final X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(caCertificate).getSubject(), thisUpdate);
        builder.setNextUpdate(nextUpdate);
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber)));
        final byte[] crl = builder.build(caSigner()).getEncoded();
        return new PublishCrlMessage(crl, caInfo.getSubjectDN(), 0, CertTools.getFingerprintAsString(caCertificate), crlNumber, -1,
                thisUpdate.getTime(), nextUpdate.getTime());
    }

    /** @return a message publishing an OCSP response, signed by the CA, that the certificate is good */
    public PublishOcspResponseMessage newOcspResponseMessage(final X509Certificate certificate) throws Exception {
        final X509Certificate caCertificate = (X509Certificate) caInfo.getCertificateChain().get(0);
        final JcaX509CertificateHolder caHolder = new JcaX509CertificateHolder(caCertificate);
        final CertificateID certificateId = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                caHolder, certificate.getSerialNumber());
        final Date producedAt = new Date();
        final Date nextUpdate = new Date(producedAt.getTime() + 3600L * 1000);
        final BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        builder.addResponse(certificateId, CertificateStatus.GOOD, producedAt, nextUpdate);
        final byte[] ocspResponse = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(caSigner(), null, producedAt)).getEncoded();
        return new PublishOcspResponseMessage(new OcspResponseData(UUID.randomUUID().toString(), caInfo.getCAId(),
                certificate.getSerialNumber().toString(), producedAt.getTime(), nextUpdate.getTime(), ocspResponse));
    }

    private ContentSigner caSigner() throws Exception {
        final KeyPair caKeyPair = cryptoTokenManagementSession.getKeyPair(CA_CRYPTO_TOKEN_ID, CA_KEY_ALIAS);
        return new JcaContentSignerBuilder(CryptoTokenManagementSessionLocal.SIGNATURE_ALGORITHM).build(caKeyPair.getPrivate());
    }

    /**
     * Issues the first certificate of a peer key binding, as an administrator would: an end entity
     * for it, a PKCS#10 from the peer, the certificate, and the update at the peer.
     *
     * @return the issued certificate
     */
    public X509Certificate enrolPeerKeyBinding(final InternalKeyBindingStatusReport keyBinding) throws Exception {
        final String username = "peer-" + PEER_ID + "-ikb-" + keyBinding.getId();
        final String password = "enrol" + UUID.randomUUID();
        endEntityManagementSession.addUser(admin, new EndEntityInformation(username, "CN=" + keyBinding.getName() + ",O=Peer", caInfo.getCAId(),
                password, CERTIFICATE_PROFILE_ID, END_ENTITY_PROFILE_ID));
        final PeerMessage prepared = peerSenderSession.sendPeerMessage(peer, new InternalKeyBindingPrepareRenewalMessage(keyBinding.getId(), false));
        final X509Certificate certificate = enrol(username, password, new InternalKeyBindingPrepareRenewalResponseMessage(prepared).getPkcs10csr());
        final PeerMessage updated = peerSenderSession.sendPeerMessage(peer, new InternalKeyBindingUpdateMessage(keyBinding.getId(), certificate.getEncoded()));
        log.info("Peer answered the enrolment of key binding " + keyBinding.getName() + " with " + updated.getMessageType() + ".");
        return certificate;
    }

    /** @return the host sessions that the service framework hands a worker */
    public Map<Class<?>, Object> getEjbs() {
        final Map<Class<?>, Object> ejbs = new HashMap<>();
        ejbs.put(CaSessionLocal.class, caSession);
        ejbs.put(CertificateStoreSessionLocal.class, certificateStoreSession);
        ejbs.put(EndEntityAccessSessionLocal.class, endEntityAccessSession);
        ejbs.put(EndEntityManagementSessionLocal.class, endEntityManagementSession);
        ejbs.put(SignSessionLocal.class, signSession);
        ejbs.put(CryptoTokenManagementSessionLocal.class, cryptoTokenManagementSession);
        ejbs.put(InternalKeyBindingMgmtSessionLocal.class, internalKeyBindingMgmtSession);
        return ejbs;
    }

    /** @return a worker set up as the service framework would, for the properties */
    public PeerInternalKeyBindingUpdaterWorker newWorker(final Properties properties) {
        final PeerInternalKeyBindingUpdaterWorker worker = new PeerInternalKeyBindingUpdaterWorker();
        worker.init(admin, properties);
        return worker;
    }

    /** @return the texts by language key that the admin UI hands the worker's form */
    public static Map<String, String> getLanguageResource() {
        final Map<String, String> languageResource = new LinkedHashMap<>();
        final InternalVeldenexResources intres = InternalVeldenexResources.getInstance();
        languageResource.put("PEERINTERNALKEYBINDINGUPDATERWORKER_ANYLOCALCA", intres.getLocalizedMessage("PEERINTERNALKEYBINDINGUPDATERWORKER_ANYLOCALCA"));
        for (final String unit : BaseWorker.AVAILABLE_UNITS) {
            languageResource.put(unit, intres.getLocalizedMessage(unit));
        }
        return languageResource;
    }

    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: CaNode <peer address>, for example CaNode http://127.0.0.1:8081/");
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        final CaNode caNode = new CaNode(args[0]);
        X509Certificate issued = null;
        for (int i = 1; i <= 3; i++) {
            issued = caNode.issue("user" + i, "CN=User " + i + ",O=Security");
            System.out.println("Issued " + CertTools.getSubjectDN(issued) + " (" + CertTools.getFingerprintAsString(issued) + ")");
        }
        for (int run = 1; run <= 2; run++) {
            final PeerSyncTask task = caNode.newSyncTask(false);
            task.run();
            System.out.println(task.getType() + " " + run + " to peer " + task.getPeerId() + ": " + task.getStatusMessage());
            System.out.println("  report: " + task.getReport().toMap());
        }
        System.out.println("CRL published: " + caNode.peerSenderSession.sendPeerMessage(caNode.peer, caNode.newCrlMessage(1)).getMessageType());
        System.out.println("OCSP response published: "
                + caNode.peerSenderSession.sendPeerMessage(caNode.peer, caNode.newOcspResponseMessage(issued)).getMessageType());

        final PeerInternalKeyBindingUpdaterWorker statusReader = caNode.newWorker(new Properties());
        for (final InternalKeyBindingStatusReport keyBinding : statusReader.getIkbStatusReports(caNode.peer, caNode.peerSenderSession)) {
            if (keyBinding.getCertificateFingerprint() == null) {
                final X509Certificate certificate = caNode.enrolPeerKeyBinding(keyBinding);
                System.out.println("Enrolled peer key binding " + keyBinding.getName() + ": " + CertTools.getFingerprintAsString(certificate));
            }
        }
        final Properties properties = new Properties();
        properties.setProperty("peerConnectorId", String.valueOf(PEER_ID));
        properties.setProperty(BaseWorker.PROP_CAIDSTOCHECK, String.valueOf(CAConstants.ALLCAS));
        System.out.println("Worker form:");
        for (final CustomServiceWorkerProperty property : caNode.newWorker(properties).getCustomUiPropertyList(caNode.admin, properties,
                getLanguageResource())) {
            System.out.println("  " + property.getName() + " (" + property.getType() + ") = " + property.getValue()
                    + (property.getOptions() == null ? "" : " of " + property.getOptions() + " " + property.getOptionTexts()));
        }
        PeerInternalKeyBindingUpdaterWorker worker = caNode.newWorker(properties);
        worker.canWorkerRun(caNode.getEjbs());
        System.out.println("canWorkerRun: passed");
        ServiceExecutionResult result = worker.work(caNode.getEjbs());
        System.out.println("work, default threshold: " + result.getResult() + ": " + result.getMessage());
        properties.setProperty("timeBeforeCertificateExpires", "400");
        properties.setProperty("renewKeys", "true");
        worker = caNode.newWorker(properties);
        result = worker.work(caNode.getEjbs());
        System.out.println("work, threshold 400 days, renewKeys: " + result.getResult() + ": " + result.getMessage());
        for (final InternalKeyBindingStatusReport keyBinding : worker.getIkbStatusReports(caNode.peer, caNode.peerSenderSession)) {
            System.out.println("Peer key binding " + keyBinding.getName() + " now has certificate " + keyBinding.getCertificateFingerprint());
        }
        for (final AccessRulePlugin plugin : ServiceLoader.load(AccessRulePlugin.class)) {
            System.out.println("Access rules of " + plugin.getCategory() + ": " + plugin.getRules().keySet());
        }
    }
}
