/*
 * Routes each incoming peer publishing message by its type name to one handler, which checks the
 * sender's access rule, then stores a certificate, CRL or OCSP response, or compares certificate
 * rows, and returns the reply for the peer. All handlers get the authorization session from the
 * bridge session. Certificate handling also checks access to the issuing CA, and only the status
 * request needs the enterprise bridge. Denials are logged at info and answered with a
 * GenericErrorResponseMessage naming AuthorizationDeniedException. Null comes back when a type has
 * no handler or a certificate row was not persisted.
 */
package org.veldenex.peerconnector.publisher;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.authorization.AuthorizationSessionLocal;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.crl.CrlStoreException;
import org.cesecore.certificates.crl.CrlStoreSessionLocal;
import org.cesecore.oscp.OcspResponseData;
import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;
import org.veldenex.peerconnector.FingerprintAndHint;
import org.veldenex.peerconnector.FingerprintAndTime;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageListener;
import org.veldenex.peerconnector.PeerPublisherSessionLocal;

/**
 * Handles publishing messages received from peers.
 */
public class PeerPublishMessageListener implements PeerMessageListener {

    private static final Logger log = Logger.getLogger(PeerPublishMessageListener.class);

    /**
     * Shared prefix of the info log line that each of the four handlers writes when a peer is
     * denied.
     */
    private static final String DENIED_PEER_WITH_CREDENTIAL = "Denied peer with credential ";
    
    /**
     * Only the four request types are listed; the three response types of PeerPublishMessageType
     * have no handler here.
     */
    @Override
    public List<String> getSupportedMessageTypes() {
        return Arrays.asList(
                PeerPublishMessageType.PUBLISH_CRL.name(),
                PeerPublishMessageType.PUBLISH_CERTIFICATE.name(),
                PeerPublishMessageType.PUBLISH_OCSP_RESPONSE.name(),
                PeerPublishMessageType.PUBLISHED_CERTIFICATE_STATUS_REQUEST.name()
                );
    }

    @Override
    public PeerMessage receiveAndRespond(PeerMessage peerMessage, EjbBridgeSessionLocal ejbBridgeSession,
            EnterpriseEditionEjbBridgeSessionLocal enterpriseEditionEjbBridgeSession) {
        // valueOf throws IllegalArgumentException for a name that matches no constant; response
        // type names do match and fall to the default branch.
        final PeerPublishMessageType messageType = PeerPublishMessageType.valueOf(peerMessage.getMessageType());
        // Each case wraps the generic PeerMessage in its typed message class, which exposes the
        // fields the handler reads.
        switch (messageType) {
        case PUBLISH_CERTIFICATE:
            return handleCertificate(new PublishCertificateMessage(peerMessage), ejbBridgeSession);
        case PUBLISH_CRL:
            return handleCrl(new PublishCrlMessage(peerMessage), ejbBridgeSession);
        case PUBLISH_OCSP_RESPONSE:
            return handleOcspResponse(new PublishOcspResponseMessage(peerMessage), ejbBridgeSession);
        case PUBLISHED_CERTIFICATE_STATUS_REQUEST:
            // Only the status request needs the enterprise bridge, to look up the peer publisher
            // session.
            return handleSyncRequest(new PublishedCertificatesStatusRequestMessage(peerMessage), ejbBridgeSession, enterpriseEditionEjbBridgeSession);
        default:
            break;
        }
        // Reached for the response types, for example PUBLISH_CRL_RESPONSE, so the caller gets
        // null rather than a reply.
        return null;
    }

    /**
     * @param request an incoming request
     * @param ejbBridgeSession a session providing access to server CDI beans
     * @return A message for the listener code to send to the peer:
     *          - a success message if the OCSP response was stored.
     *          - an error message if the peer is not authorized.
     */
    private PeerMessage handleOcspResponse(final PublishOcspResponseMessage request, final EjbBridgeSessionLocal ejbBridgeSession) {
        final AuthorizationSessionLocal authorizationSession = ejbBridgeSession.getAuthorizationSession();
        // OCSP publishing is gated by the same WRITECRL resource as CRL publishing, and that rule
        // is the only check made here.
        if (authorizationSession.isAuthorizedNoLogging(request.getAuthenticationToken(), PeerPublishAccessRules.WRITECRL.getResource())) {
            // The stored record is built field by field from the request, keeping the id, CA id,
            // serial number, production and next-update times, and the encoded response.
            ejbBridgeSession.getOcspDataSession().storeOcspData(new OcspResponseData(request.getId(), request.getCaId(), request.getSerialNumber(), request.getProducedAt(), request.getNextUpdate(), request.getOcspResponse()));
            // The acknowledgement reuses the request's own type name, because the enum declares no
            // separate OCSP response type.
            return new PeerMessage(PeerPublishMessageType.PUBLISH_OCSP_RESPONSE.name());
        } else {
            log.info(DENIED_PEER_WITH_CREDENTIAL + request.getAuthenticationToken().toString() + " to publish OCSP response issued by CA with id " + request.getCaId());
            return new GenericErrorResponseMessage(AuthorizationDeniedException.class.getName(), "Not authorized to publish OCSP response for CA with id " + request.getCaId() + ".");
        }
    }

    /**
     * @param request an incoming request
     * @param ejbBridgeSession a session providing access to server CDI beans
     * @return A message for the listener code to send to the peer:
     *          - a success message if the certificate was persisted.
     *          - an error message if the peer is not authorized.
     *          - null if the certificate was not persisted.
     */
    private PeerMessage handleCertificate(final PublishCertificateMessage request, final EjbBridgeSessionLocal ejbBridgeSession) {
        final AuthorizationSessionLocal authorizationSession = ejbBridgeSession.getAuthorizationSession();
        final CaSessionLocal caSession = ejbBridgeSession.getCaSession();

        // Both checks must pass. The CA id is taken as the String hashCode of the issuer DN, so a
        // DN spelled differently yields a different id and a denial.
        if (authorizationSession.isAuthorizedNoLogging(request.getAuthenticationToken(), PeerPublishAccessRules.WRITECERT.getResource())
                && caSession.authorizedToCANoLogging(request.getAuthenticationToken(), request.getIssuerDN().hashCode())) {
            // The flag is true only if the persistence layer wrote the row; the already-exists
            // hint and the ignore-update-time flag are passed through and decide how that layer
            // treats existing data.
            final boolean persisted = PeerPublishPersistence.INSTANCE.rawCertificateDataPersist(
                    request.getFingerprint(), request.getIssuerDN(), request.getSubjectDN(), request.getCaFingerprint(), request.getStatus(), request.getType(),
                    request.getSerialNumber(), request.getNotBefore(), request.getExpireDate(), request.getRevocationDate(), request.getRevocationReason(),
                    request.getBase64Cert(), request.getUsername(), request.getTag(), request.getCertificateProfileId(), request.getEndEntityProfileId(), request.getUpdateTime(), 
                    request.getSubjectKeyId(), request.getAccountBindingId(), request.getSubjectAltName(), request.getRowVersion(), request.getRowProtection(), request.getBase64CertDataBase64Cert(),
                    request.getBase64CertDataRowVersion(), request.getBase64CertDataRowProtection(), request.isAlreadyExistsHint(), request.ignoreUpdateTime()
            );
            // When nothing was persisted, control skips to the final return and the peer receives
            // no reply message from this listener.
            if (persisted) {
                return new PeerMessage(PeerPublishMessageType.PUBLISH_CERTIFICATE_RESPONSE.name());
            }
        } else {
            log.info(DENIED_PEER_WITH_CREDENTIAL + request.getAuthenticationToken().toString() + " to publish certificate issued by " + request.getIssuerDN());
            return new GenericErrorResponseMessage(
                    AuthorizationDeniedException.class.getName(), "Not authorized to publish certificates for " + request.getIssuerDN() + ".");
        }
        // Reached only when the peer was authorized but the persistence call returned false.
        return null;
    }

    /**
     * @param crlMessage an incoming request
     * @param ejbBridgeSession a session providing access to server CDI beans
     * @return A message for the listener code to send to the peer:
     *          - a success message if the CRL was accepted or a newer CRL has already been stored.
     *          - an error message if storing failed or the peer is not authorized.
     */
    private PeerMessage handleCrl(final PublishCrlMessage crlMessage, final EjbBridgeSessionLocal ejbBridgeSession) {
        // Only an indicator of exactly 1 counts as a delta CRL for the log texts and the
        // last-number lookup; storeCRL still receives the raw indicator.
        final boolean deltaCrl = crlMessage.getDeltaCRLIndicator() == 1;
        final AuthorizationSessionLocal authorizationSession = ejbBridgeSession.getAuthorizationSession();
        final CrlStoreSessionLocal crlStoreSession = ejbBridgeSession.getCrlStoreSession();
        try {
            // Denial is thrown rather than returned so both failure kinds are answered in the
            // catch blocks below, which share the deltaCrl flag.
            if (!authorizationSession.isAuthorizedNoLogging(crlMessage.getAuthenticationToken(), PeerPublishAccessRules.WRITECRL.getResource())) {
                throw new AuthorizationDeniedException("Not authorized to publish CRLs for " + crlMessage.getIssuerDn()+".");
            }
            // The update times arrive as epoch millisecond values and are converted to Date
            // objects here.
            crlStoreSession.storeCRL(crlMessage.getAuthenticationToken(), crlMessage.getCrlBytes(), crlMessage.getCaFingerprint(),
                    crlMessage.getCrlNumber(), crlMessage.getIssuerDn(), crlMessage.getCrlPartitionIndex(), new Date(crlMessage.getThisUpdate()),
                    new Date(crlMessage.getNextUpdate()), crlMessage.getDeltaCRLIndicator());
            return new PeerMessage(PeerPublishMessageType.PUBLISH_CRL_RESPONSE.name());
        } catch (CrlStoreException e) {
            // On a store failure, the highest CRL number already stored for the same issuer,
            // partition and CRL kind decides the reply.
            final int latestCrlNumber = crlStoreSession.getLastCRLNumber(crlMessage.getIssuerDn(), crlMessage.getCrlPartitionIndex(), deltaCrl);
            // Example: if 42 is stored, an incoming CRL numbered 41 or 42 is acknowledged as
            // success, while 43 gets an error; an equal number counts as already stored.
            if (latestCrlNumber >= crlMessage.getCrlNumber()) {
                // Never mind the error, an older CRL doesn't have to be stored
                log.warn("Failed to store the published " + (deltaCrl?"delta ":"")
                        + "CRL. Since a newer " + (deltaCrl?"delta ":"") + "CRL already exists for this CA,"
                        + " the CA will be acknowlegded that the operation was successful."
                        + " The error was: " + e.getMessage());
                return new PeerMessage(PeerPublishMessageType.PUBLISH_CRL_RESPONSE.name());
            } else {
                log.error("Storing " + (deltaCrl?"delta ":"") + "CLR from peer failed.", e);
                // Only a failure for a CRL newer than any stored one is reported back as an error,
                // built from the store exception.
                return new GenericErrorResponseMessage(e);
            }
        } catch (AuthorizationDeniedException e) {
            log.info(DENIED_PEER_WITH_CREDENTIAL + crlMessage.getAuthenticationToken().toString() + " to publish "
                + (deltaCrl ? "delta " : "") + "CRL issued by " + crlMessage.getIssuerDn());
            // The denial message built in the try block reaches the peer through this exception.
            return new GenericErrorResponseMessage(e);
        }
    }

    private PeerMessage handleSyncRequest(final PublishedCertificatesStatusRequestMessage request,
            final EjbBridgeSessionLocal ejbBridgeSession, final EnterpriseEditionEjbBridgeSessionLocal enterpriseEditionEjbBridgeSession) {
        final AuthorizationSessionLocal authorizationSession = ejbBridgeSession.getAuthorizationSession();

        // Reading the status of published rows needs the READCERT resource, not a write rule.
        if (authorizationSession.isAuthorizedNoLogging(request.getAuthenticationToken(), PeerPublishAccessRules.READCERT.getResource())) {
            // The remote node has provided a list of certificate rows including fingerprint and update time.
            // List the rows that are either missing or outdated
            final List<FingerprintAndTime> existingRowsAtRemoteNode = request.getExistingRows();
            // The session is looked up by its local interface and the module name of the peer
            // connector EJB through the enterprise bridge.
            final PeerPublisherSessionLocal peerPublisherSession = enterpriseEditionEjbBridgeSession.getEnterpriseEditionEjbLocal(
                    PeerPublisherSessionLocal.class,
                    "peerconnector-ejb"
                    );
            final List<FingerprintAndHint> missingOrOutDated = peerPublisherSession.getMissingRows(existingRowsAtRemoteNode);
            // The list from getMissingRows is sent back unchanged inside the status response.
            return new PublishedCertificatesStatusResponseMessage(missingOrOutDated);
        } else {
            // Unlike the other denials, this log line names no issuer or CA, since the request
            // covers rows of any issuer.
            log.info(DENIED_PEER_WITH_CREDENTIAL + request.getAuthenticationToken().toString() + " to check for missing or outdated certificate data.");
            return new GenericErrorResponseMessage(
                    AuthorizationDeniedException.class.getName(), "Not authorized to check for missing or outdated certificate data.");
        }
    }
}
