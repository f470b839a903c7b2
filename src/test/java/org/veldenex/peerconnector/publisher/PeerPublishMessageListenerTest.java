/*
 * Sends each kind of publish message through the peer node's listener in this JVM and checks both
 * the reply and what the node stored. receive passes each message through the serialized form and
 * sets an authentication token, as a message from a peer would have. Each test uses its own
 * fingerprints, such as aa, bb and cc, so that tests do not touch each other's rows. Rights are
 * changed with a system property holding the granted resources, which grantDefaults clears after
 * each test. The last test checks the access rules plug-in that ServiceLoader finds.
 */
package org.veldenex.peerconnector.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authentication.tokens.UsernamePrincipal;
import org.cesecore.authorization.AuthorizationSessionLocal;
import org.cesecore.authorization.rules.AccessRulePlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.FingerprintAndHint;
import org.veldenex.peerconnector.FingerprintAndTime;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageDefaultType;
import org.veldenex.peerconnector.PeerPublisherSessionBean;
import org.veldenex.standin.CaNode;

/**
 * The peer node's listener and access rules plug-in, with the node's stand-in bridges and database.
 */
class PeerPublishMessageListenerTest {

    /**
     * JUnit makes a new instance for each test, so these objects are new each time.
     */
    private final PeerPublishMessageListener listener = new PeerPublishMessageListener();
    private final EjbBridgeSessionLocal ejbBridgeSession = new EjbBridgeSessionLocal();
    /**
     * Used only to read stored rows back, so that results are checked in the store and not only in
     * the replies.
     */
    private final PeerPublisherSessionBean rows = new PeerPublisherSessionBean();

    @AfterEach
    void grantDefaults() {
        // Clearing the property puts the default grants back, so one test's limits do not carry
        // into the next.
        System.clearProperty(AuthorizationSessionLocal.GRANTS_PROPERTY);
    }

    /**
     * The listener needs a token on the inbound message to check the sender's rights.
     */
    private PeerMessage receive(final PeerMessage message) throws Exception {
        final PeerMessage inbound = MessageFormatTest.wire(message);
        inbound.setAuthenticationToken(new AuthenticationToken(new UsernamePrincipal("test peer")));
        return listener.receiveAndRespond(inbound, ejbBridgeSession, new EnterpriseEjbLocalHelper());
    }

    /**
     * With no separate data the certificate "QUJD" goes into the row; otherwise the row's
     * certificate is null and the text goes into the separate data. The already-exists hint is
     * always false.
     */
    private static PublishCertificateMessage row(final String fingerprint, final int status, final long updateTime, final String base64CertData,
            final boolean ignoreUpdateTime) {
        return new PublishCertificateMessage(fingerprint, "CN=CA", "CN=User", "cafp", status, 1, "42", 1000L, 2000L, -1L, -1,
                base64CertData == null ? "QUJD" : null, "user", null, 1, 1, updateTime, null, null, null, 0, null, base64CertData, 0, null, false,
                ignoreUpdateTime);
    }

    private static String type(final PeerMessage reply) {
        // A refused row gives a null reply, so the type is null-safe.
        return reply == null ? null : reply.getMessageType();
    }

    @Test
    void certificateRowIsInsertedUpdatedAndGuardedByUpdateTime() throws Exception {
        final String response = PeerPublishMessageType.PUBLISH_CERTIFICATE_RESPONSE.name();
        // Trace for aa01: insert with status 20 at time 100, then status 40 at time 200 updates
        // it.
        assertEquals(response, type(receive(row("aa01", 20, 100L, null, false))));
        assertEquals(20, rows.rawGetCertificateData("aa01").getStatus());
        assertEquals(response, type(receive(row("aa01", 40, 200L, null, false))));
        assertEquals(40, rows.rawGetCertificateData("aa01").getStatus());
        // Time 150 is older than the stored 200, so the row is refused with no reply and status 40
        // stays.
        assertNull(receive(row("aa01", 20, 150L, null, false)), "an older row is refused");
        assertEquals(40, rows.rawGetCertificateData("aa01").getStatus());
        // The same older row with ignoreUpdateTime set is accepted, and the status goes back to
        // 20.
        assertEquals(response, type(receive(row("aa01", 20, 150L, null, true))));
        assertEquals(20, rows.rawGetCertificateData("aa01").getStatus());
        // A row sent with the already-exists hint and row version 5 updates the existing row.
        assertEquals(response, type(receive(new PublishCertificateMessage("aa01", "CN=CA", "CN=User", "cafp", 40, 1, "42", 1000L, 2000L, -1L, -1,
                "QUJD", "user", null, 1, 1, 300L, null, null, null, 5, null, null, 0, null, true, false))));
        assertEquals(5, rows.rawGetCertificateData("aa01").getRowVersion(), "an update stores the sent row version");

        // With separate certificate data the row holds no certificate, and the text is stored on
        // its own.
        assertEquals(response, type(receive(row("aa02", 20, 100L, "QkFTRQ==", false))));
        assertNull(rows.rawGetCertificateData("aa02").getBase64Cert());
        assertEquals("QkFTRQ==", rows.rawGetBase64CertData("aa02").getBase64Cert());

        // The grants leave out the right to write certificates, so the next insert is denied.
        System.setProperty(AuthorizationSessionLocal.GRANTS_PROPERTY, "/peerpublish/readcert,/peerpublish/writecrl,/ca");
        final PeerMessage denied = receive(row("aa03", 20, 100L, null, false));
        assertEquals(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name(), type(denied));
        // Denial comes back as a generic error, and no row is stored for aa03.
        assertTrue(new GenericErrorResponseMessage(denied).getType().endsWith("AuthorizationDeniedException"));
        assertNull(rows.rawGetCertificateData("aa03"));
    }

    @Test
    void crlIsStoredAndAnAlreadyHeldNumberAcknowledged() throws Exception {
        // The unreachable URL is enough, since the CA node only builds the messages here.
        final CaNode caNode = new CaNode("http://127.0.0.1:1/");
        final String response = PeerPublishMessageType.PUBLISH_CRL_RESPONSE.name();
        final PublishCrlMessage crl = caNode.newCrlMessage(5);
        assertEquals(response, type(receive(crl)));
        // The node's last CRL number for this issuer, partition 0 and a non-delta CRL, must now be
        // 5.
        assertEquals(5, ejbBridgeSession.getCrlStoreSession().getLastCRLNumber(crl.getIssuerDn(), 0, false));
        // Sending CRL number 5 again is acknowledged with a normal reply, not an error.
        assertEquals(response, type(receive(caNode.newCrlMessage(5))), "the same number again is acknowledged");
        // Bytes that do not parse as a CRL give a generic error, and the last number stays 5.
        final PeerMessage notACrl = receive(new PublishCrlMessage(new byte[] { 1, 2, 3 }, crl.getIssuerDn(), 0, "cafp", 6, -1, 0L, 0L));
        assertEquals(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name(), type(notACrl));
        assertEquals(5, ejbBridgeSession.getCrlStoreSession().getLastCRLNumber(crl.getIssuerDn(), 0, false));
    }

    @Test
    void ocspResponseIsStoredOnlyWithWriteCrl() throws Exception {
        final CaNode caNode = new CaNode("http://127.0.0.1:1/");
        // A certificate is issued first so that there is an OCSP response to publish for it.
        final PublishOcspResponseMessage ocsp = caNode.newOcspResponseMessage(caNode.issue("ocspuser", "CN=OCSP User"));
        assertEquals(PeerPublishMessageType.PUBLISH_OCSP_RESPONSE.name(), type(receive(ocsp)));
        assertEquals(1, ejbBridgeSession.getOcspDataSession().findOcspDataBySerialNumber(ocsp.getSerialNumber()).size());
        // The grants allow writing certificates but not CRLs, which the listener requires for OCSP
        // responses.
        System.setProperty(AuthorizationSessionLocal.GRANTS_PROPERTY, "/peerpublish/readcert,/peerpublish/writecert,/ca");
        assertEquals(PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name(), type(receive(ocsp)));
        // The denied resend adds no row, so the count stays 1.
        assertEquals(1, ejbBridgeSession.getOcspDataSession().findOcspDataBySerialNumber(ocsp.getSerialNumber()).size());
    }

    @Test
    void statusRequestListsMissingAndOutdatedRows() throws Exception {
        // bb01 and bb02 are both stored with update time 100.
        receive(row("bb01", 20, 100L, null, false));
        receive(row("bb02", 20, 100L, null, false));
        // bb01 at 100 equals the stored time and is not listed; bb02 at 300 is newer and is
        // listed; bb03 is not held and is listed.
        final PeerMessage reply = receive(new PublishedCertificatesStatusRequestMessage(List.of(new FingerprintAndTime("bb01", 100L),
                new FingerprintAndTime("bb02", 300L), new FingerprintAndTime("bb03", 100L))));
        final List<FingerprintAndHint> missingOrOutDated = new PublishedCertificatesStatusResponseMessage(reply).getMissingOrOutDated();
        assertEquals(2, missingOrOutDated.size());
        assertEquals("bb02", missingOrOutDated.get(0).getFingerprint());
        // The hint is true for bb02 because the node already has the row, and false for bb03
        // because it has none.
        assertTrue(missingOrOutDated.get(0).isAlreadyExistsHint());
        assertEquals("bb03", missingOrOutDated.get(1).getFingerprint());
        assertTrue(!missingOrOutDated.get(1).isAlreadyExistsHint());
    }

    @Test
    void accessRulePluginIsFoundAndDeclaresTheRules() {
        // The first AccessRulePlugin that ServiceLoader finds must be the peer publish one, with
        // category PEERPUBLISHRULES and four rules.
        final AccessRulePlugin plugin = ServiceLoader.load(AccessRulePlugin.class).findFirst().orElseThrow();
        assertEquals("PEERPUBLISHRULES", plugin.getCategory());
        final Map<String, String> rules = plugin.getRules();
        assertEquals(4, rules.size());
        assertNotNull(rules.get(PeerPublishAccessRules.WRITECERT.getResource()));
    }
}
