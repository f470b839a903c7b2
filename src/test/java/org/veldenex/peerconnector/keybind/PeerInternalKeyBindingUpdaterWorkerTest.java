/*
 * Checks the service worker that renews the certificates of a peer's internal key bindings. It
 * runs against a PeerNode in this JVM and a CaNode that points at it. The class setup enrols one
 * key binding at the peer with a certificate from the CA. The tests share that binding through
 * static fields, and JUnit does not fix the order of test methods, so each check reads the peer's
 * current fingerprint instead of assuming one. Worker settings are built as Properties, and
 * results are compared as ServiceExecutionResult values or as the ServiceExecutionFailedException
 * the worker throws.
 */
package org.veldenex.peerconnector.keybind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authentication.tokens.UsernamePrincipal;
import org.cesecore.certificates.ca.CAConstants;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.keybind.InternalKeyBinding;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.cesecore.util.CertTools;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.veldenex.core.ejb.ra.EndEntityAccessSessionLocal;
import org.veldenex.core.ejb.ra.EndEntityManagementSessionLocal;
import org.veldenex.core.model.services.CustomServiceWorkerProperty;
import org.veldenex.core.model.services.ServiceExecutionFailedException;
import org.veldenex.core.model.services.ServiceExecutionResult.Result;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.PeerConnectionSessionBean;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerSenderSessionBean;
import org.veldenex.standin.CaNode;
import org.veldenex.standin.PeerNode;

/**
 * The worker renews the certificates of a PeerNode's key bindings that the CA issued.
 */
class PeerInternalKeyBindingUpdaterWorkerTest {

    /**
     * Set once in enrolPeerKeyBinding and shared by all tests; stopped in stopPeer.
     */
    private static PeerNode peerNode;
    private static CaNode caNode;
    private static PeerOutgoingInformation peer;
    /**
     * The first certificate issued to the binding, kept so that a renewal can be compared with it.
     */
    private static X509Certificate enrolled;

    @BeforeAll
    static void enrolPeerKeyBinding() throws Exception {
        peerNode = new PeerNode(0);
        caNode = new CaNode("http://127.0.0.1:" + peerNode.getPort() + "/");
        // The peer connector is looked up through the registered PeerConnectionSessionLocal by
        // CaNode.PEER_ID, the same id that the worker settings name.
        peer = new EnterpriseEjbLocalHelper().getEnterpriseEditionEjbLocal(PeerConnectionSessionLocal.class, "peerconnector-ejb").find(CaNode.PEER_ID);
        // The certificate is issued for the key binding that the peer reports first.
        enrolled = caNode.enrolPeerKeyBinding(statusAtPeer());
    }

    @AfterAll
    static void stopPeer() {
        peerNode.stop();
    }

    /**
     * Asks the peer for its key binding status reports through a worker with empty settings and
     * takes the first one; the peer is expected to hold the enrolled binding first.
     */
    private static InternalKeyBindingStatusReport statusAtPeer() {
        return caNode.newWorker(new Properties()).getIkbStatusReports(peer, new PeerSenderSessionBean()).get(0);
    }

    /**
     * Builds settings for the one known peer, with CAConstants.ALLCAS so that every CA on this
     * node is checked, and with key renewal on; the caller picks how close to expiry a certificate
     * must be.
     */
    private static Properties properties(final String timeBeforeCertificateExpires) {
        final Properties properties = new Properties();
        properties.setProperty("peerConnectorId", String.valueOf(CaNode.PEER_ID));
        properties.setProperty("worker.caidstocheck", String.valueOf(CAConstants.ALLCAS));
        properties.setProperty("timeBeforeCertificateExpires", timeBeforeCertificateExpires);
        properties.setProperty("renewKeys", "true");
        return properties;
    }

    @Test
    void expiringKeyBindingIsRenewedWithNewKeys() throws Exception {
        // With the wider expiry window the binding is renewed, so the peer reports a new
        // fingerprint.
        assertEquals(Result.SUCCESS, caNode.newWorker(properties("400")).work(caNode.getEjbs()).getResult());
        final String fingerprint = statusAtPeer().getCertificateFingerprint();
        assertNotEquals(CertTools.getFingerprintAsString(enrolled), fingerprint);
        final CertificateStoreSessionLocal store = (CertificateStoreSessionLocal) caNode.getEjbs().get(CertificateStoreSessionLocal.class);
        // The renewed certificate must be stored on the CA node and found there by its
        // fingerprint.
        final X509Certificate renewed = (X509Certificate) store.findCertificateByFingerprint(fingerprint);
        final CaSessionLocal caSession = (CaSessionLocal) caNode.getEjbs().get(CaSessionLocal.class);
        // verify throws unless the certificate was signed with the key of the first certificate in
        // the CA's chain.
        renewed.verify(caSession.getCAInfoInternal(caSession.getAllCaIds().get(0)).getCertificateChain().get(0).getPublicKey());
        assertEquals(CertTools.getSubjectDN(enrolled), CertTools.getSubjectDN(renewed));
        // The subject is kept, but renewKeys must give the binding a new public key.
        assertNotEquals(enrolled.getPublicKey(), renewed.getPublicKey(), "renewKeys gives the binding a new key");
    }

    @Test
    void nothingNearExpiryIsNoAction() throws Exception {
        // Read at the start, since another test may already have renewed the binding.
        final String before = statusAtPeer().getCertificateFingerprint();
        // With the narrow window nothing is near expiry, so the result is NO_ACTION and the
        // fingerprint does not change.
        assertEquals(Result.NO_ACTION, caNode.newWorker(properties("4")).work(caNode.getEjbs()).getResult());
        assertEquals(before, statusAtPeer().getCertificateFingerprint());
    }

    @Test
    void renewalWhoseEndEntityIsGoneIsFailure() throws Exception {
        final Map<Class<?>, Object> ejbs = caNode.getEjbs();
        // Puts in a new end entity access bean over a new management bean, and the renewal is
        // expected to fail because its end entity is not found there.
        ejbs.put(EndEntityAccessSessionLocal.class, new EndEntityAccessSessionLocal(new EndEntityManagementSessionLocal()));
        assertEquals(Result.FAILURE, caNode.newWorker(properties("400")).work(ejbs).getResult());
    }

    @Test
    void noPeerConnectorIsAnError() {
        final Properties properties = properties("400");
        // Without a peer connector id the worker throws with this exact message instead of
        // returning a result.
        properties.remove("peerConnectorId");
        final ServiceExecutionFailedException e = assertThrows(ServiceExecutionFailedException.class,
                () -> caNode.newWorker(properties).work(caNode.getEjbs()));
        assertEquals("No PeerConnector configured.", e.getMessage());
    }

    @Test
    void canWorkerRunRefusesAKeyBindingWhoseKeyTheTokenLacks() throws Exception {
        // Run first with a valid setup to show that canWorkerRun passes when nothing is broken.
        caNode.newWorker(properties("4")).canWorkerRun(caNode.getEjbs());
        ((InternalKeyBindingMgmtSessionLocal) caNode.getEjbs().get(InternalKeyBindingMgmtSessionLocal.class)).persistInternalKeyBinding(2,
                new InternalKeyBinding("Broken", CaNode.AUTH_CRYPTO_TOKEN_ID, "noSuchKey"));
        // The second peer reuses the live peer's URL, with id 2.
        final PeerOutgoingInformation brokenPeer = new PeerOutgoingInformation(2, "Broken", peer.getUrl(), 2);
        // The registered connection bean now knows both peers, so peerConnectorId 2 can be looked
        // up.
        EnterpriseEjbLocalHelper.register(PeerConnectionSessionLocal.class, new PeerConnectionSessionBean(peer, brokenPeer));
        try {
            final Properties properties = properties("4");
            properties.setProperty("peerConnectorId", "2");
            assertThrows(ServiceExecutionFailedException.class, () -> caNode.newWorker(properties).canWorkerRun(caNode.getEjbs()));
        } finally {
            // Registers the one-peer bean again so that the other tests see only the first peer,
            // even when the assertion fails.
            EnterpriseEjbLocalHelper.register(PeerConnectionSessionLocal.class, new PeerConnectionSessionBean(peer));
        }
    }

    @Test
    void formListsPeersActiveCasAndUnits() {
        // The form is built for an always-allowed local token with empty current settings.
        final List<CustomServiceWorkerProperty> form = caNode.newWorker(new Properties()).getCustomUiPropertyList(
                new AlwaysAllowLocalAuthenticationToken(new UsernamePrincipal("admin")), new Properties(), CaNode.getLanguageResource());
        // Field 0 lists the peer connectors, and with no setting made the first one is chosen.
        assertEquals(List.of(String.valueOf(CaNode.PEER_ID)), form.get(0).getOptions());
        assertEquals(String.valueOf(CaNode.PEER_ID), form.get(0).getValue(), "the first peer is preselected");
        final CaSessionLocal caSession = (CaSessionLocal) caNode.getEjbs().get(CaSessionLocal.class);
        // Field 1 offers ALLCAS first, labelled "Any CA on this node", and then each CA id.
        assertEquals(List.of(String.valueOf(CAConstants.ALLCAS), String.valueOf(caSession.getAllCaIds().get(0))), form.get(1).getOptions());
        assertEquals("Any CA on this node", form.get(1).getOptionTexts().get(0));
        // Field 4 offers units of 1, 60, 3600 and 86400, with 86400, labelled "Days", as the
        // default.
        assertEquals(List.of("1", "60", "3600", "86400"), form.get(4).getOptions());
        assertEquals("86400", form.get(4).getValue());
        assertEquals("Days", form.get(4).getOptionTexts().get(3));
    }
}
