// Stand-in for the host CA product: the internal key bindings of a peer node, answering the CA's renewal messages.
package org.veldenex.standin;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.cesecore.util.CertTools;
import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageListener;
import org.veldenex.peerconnector.keybind.CertificateEncodingType;
import org.veldenex.peerconnector.keybind.InternalKeyBindingPrepareRenewalMessage;
import org.veldenex.peerconnector.keybind.InternalKeyBindingPrepareRenewalResponseMessage;
import org.veldenex.peerconnector.keybind.InternalKeyBindingStatusReport;
import org.veldenex.peerconnector.keybind.InternalKeyBindingStatusResponseMessage;
import org.veldenex.peerconnector.keybind.InternalKeyBindingUpdateMessage;
import org.veldenex.peerconnector.keybind.PeerKeyBindingMessageType;

/**
 * The peer's key bindings, each with a real key pair; binding 1 is there from the start without a
 * certificate. Answers the status request with every binding, the prepare-renewal request with a
 * PKCS#10 signed with the binding's key (a new key pair first when asked), and the update with
 * keeping the certificate when its public key is the binding's (or its new one's).
 */
public class PeerKeyBindings implements PeerMessageListener {

    private static final Logger log = Logger.getLogger(PeerKeyBindings.class);

    /** One key binding: its key pair, the new key pair made for a renewal, and its certificate. */
    private static class KeyBinding {
        private final String name;
        private KeyPair keyPair;
        private KeyPair nextKeyPair;
        private X509Certificate certificate;

        KeyBinding(final String name, final KeyPair keyPair) {
            this.name = name;
            this.keyPair = keyPair;
        }
    }

    private final Map<Integer, KeyBinding> keyBindings = new TreeMap<>();

    public PeerKeyBindings() throws GeneralSecurityException {
        keyBindings.put(1, new KeyBinding("PeerOcspSigner", CryptoTokenManagementSessionLocal.generateKeyPair()));
    }

    @Override
    public List<String> getSupportedMessageTypes() {
        return Arrays.asList(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_REQUEST.name(),
                PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_PREPARE_RENEWAL.name(), PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_UPDATE.name());
    }

    @Override
    public synchronized PeerMessage receiveAndRespond(final PeerMessage peerMessage, final EjbBridgeSessionLocal ejbBridgeSession,
            final EnterpriseEditionEjbBridgeSessionLocal enterpriseEditionEjbBridgeSession) {
        try {
            switch (PeerKeyBindingMessageType.valueOf(peerMessage.getMessageType())) {
            case INTERNAL_KEY_BINDING_STATUS_REQUEST:
                final List<InternalKeyBindingStatusReport> reports = new ArrayList<>();
                for (final Map.Entry<Integer, KeyBinding> entry : keyBindings.entrySet()) {
                    final X509Certificate certificate = entry.getValue().certificate;
                    reports.add(new InternalKeyBindingStatusReport(entry.getKey(), entry.getValue().name,
                            certificate == null ? null : CertTools.getFingerprintAsString(certificate)));
                }
                return new InternalKeyBindingStatusResponseMessage(reports);
            case INTERNAL_KEY_BINDING_PREPARE_RENEWAL:
                return prepareRenewal(new InternalKeyBindingPrepareRenewalMessage(peerMessage));
            case INTERNAL_KEY_BINDING_UPDATE:
                return update(new InternalKeyBindingUpdateMessage(peerMessage));
            default:
                return null;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.info("Refused " + peerMessage.getMessageType() + ": " + e.getMessage());
            return new GenericErrorResponseMessage(e);
        }
    }

    private PeerMessage prepareRenewal(final InternalKeyBindingPrepareRenewalMessage request) throws GeneralSecurityException {
        final KeyBinding keyBinding = get(request.getInternalKeyBindingId());
        if (request.isRenewKeys()) {
            keyBinding.nextKeyPair = CryptoTokenManagementSessionLocal.generateKeyPair();
        }
        final KeyPair keyPair = request.isRenewKeys() ? keyBinding.nextKeyPair : keyBinding.keyPair;
        final byte[] pkcs10 = CertTools.genPKCS10CertificationRequest(CryptoTokenManagementSessionLocal.SIGNATURE_ALGORITHM, "CN=" + keyBinding.name, keyPair);
        log.info("Made a PKCS#10 request for key binding " + keyBinding.name + (request.isRenewKeys() ? " with a new key pair." : "."));
        return new InternalKeyBindingPrepareRenewalResponseMessage(request.getInternalKeyBindingId(), request.isRenewKeys(), pkcs10);
    }

    private PeerMessage update(final InternalKeyBindingUpdateMessage request) throws CertificateParsingException {
        final KeyBinding keyBinding = get(request.getInternalKeyBindingId());
        if (request.getCertificateEncodingType() != CertificateEncodingType.BINARY_CERTIFICATE) {
            throw new IllegalArgumentException("Unknown certificate encoding " + request.getCertificateEncodingType() + ".");
        }
        final X509Certificate certificate = CertTools.getCertfromByteArray(request.getEncodedCertificate(), X509Certificate.class);
        if (keyBinding.nextKeyPair != null && keyBinding.nextKeyPair.getPublic().equals(certificate.getPublicKey())) {
            keyBinding.keyPair = keyBinding.nextKeyPair;
            keyBinding.nextKeyPair = null;
        } else if (!keyBinding.keyPair.getPublic().equals(certificate.getPublicKey())) {
            throw new IllegalArgumentException("The certificate is not for the key of key binding " + keyBinding.name + ".");
        }
        keyBinding.certificate = certificate;
        log.info("Key binding " + keyBinding.name + " now has certificate " + CertTools.getFingerprintAsString(certificate) + ".");
        return new PeerMessage(PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_UPDATE_RESPONSE.name());
    }

    private KeyBinding get(final int id) {
        final KeyBinding keyBinding = keyBindings.get(id);
        if (keyBinding == null) {
            throw new IllegalArgumentException("No key binding with id " + id + ".");
        }
        return keyBinding;
    }
}
