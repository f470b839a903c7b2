/*
 * Keeps a peer's internal key bindings (IKBs) renewed by issuing their certificates locally and
 * sending the results over a peer connection. work asks the configured peer for its IKB status
 * reports once. It then selects, for each active X509 CA in scope, the reports whose certificate
 * that CA issued and whose expiry falls within the configured threshold. For each selected IKB,
 * renew sets up the local end entity, asks the peer for a PKCS#10 request, issues the certificate
 * and sends it back. isResponseUnexpected checks every peer reply. canWorkerRun checks ahead of a
 * run that the peer's authentication key binding has a usable key pair, and
 * getCustomUiPropertyList builds the settings form from the same property keys that the getters
 * read.
 */
package org.veldenex.peerconnector.keybind;

import java.security.InvalidKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AlwaysAllowLocalAuthenticationToken;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authentication.tokens.UsernamePrincipal;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.certificates.ca.CAConstants;
import org.cesecore.certificates.ca.CAInfo;
import org.cesecore.certificates.ca.CaSessionLocal;
import org.cesecore.certificates.certificate.CertificateStoreSessionLocal;
import org.cesecore.certificates.certificate.request.PKCS10RequestMessage;
import org.cesecore.certificates.certificate.request.ResponseMessage;
import org.cesecore.certificates.certificate.request.X509ResponseMessage;
import org.cesecore.certificates.endentity.EndEntityConstants;
import org.cesecore.certificates.endentity.EndEntityInformation;
import org.cesecore.keybind.InternalKeyBinding;
import org.cesecore.keybind.InternalKeyBindingMgmtSessionLocal;
import org.cesecore.keys.token.CryptoTokenManagementSessionLocal;
import org.cesecore.keys.token.CryptoTokenOfflineException;
import org.cesecore.util.CertTools;
import org.veldenex.core.ejb.ca.sign.SignSessionLocal;
import org.veldenex.core.ejb.ra.EndEntityAccessSessionLocal;
import org.veldenex.core.ejb.ra.EndEntityManagementSessionLocal;
import org.veldenex.core.model.services.BaseWorker;
import org.veldenex.core.model.services.CustomServiceWorkerProperty;
import org.veldenex.core.model.services.CustomServiceWorkerUiSupport;
import org.veldenex.core.model.services.ServiceExecutionFailedException;
import org.veldenex.core.model.services.ServiceExecutionResult;
import org.veldenex.core.model.services.ServiceExecutionResult.Result;
import org.veldenex.core.model.util.EnterpriseEjbLocalHelper;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerConnectionSendException;
import org.veldenex.peerconnector.PeerConnectionSessionLocal;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageDefaultType;
import org.veldenex.peerconnector.PeerOutgoingInformation;
import org.veldenex.peerconnector.PeerSenderSessionLocal;
import org.veldenex.util.passgen.PasswordGeneratorFactory;

/**
 * Worker checking status of internal key bindings at a communication peer and initiating their
 * renewal.
 *
 */
public class PeerInternalKeyBindingUpdaterWorker extends BaseWorker implements CustomServiceWorkerUiSupport {

    private static final Logger log = Logger.getLogger(PeerInternalKeyBindingUpdaterWorker.class);

    /**
     * Property keys shared by the settings form and the getters; the values saved for these keys
     * in the worker's properties drive each run.
     */
    private static final String PROP_PEERCONNECTORID = "peerConnectorId";
    private static final String PROP_RENEWKEYS = "renewKeys";
    private static final String PROP_TIMEBEFOREEXPIRES = "timeBeforeCertificateExpires";
    private static final String PROP_TIMEUNITVALUE = "timeUnitValue";
    private static final String PROP_CASTOCHECK = "worker.caidstocheck";
   
    /**
     * Default renewal threshold, counted in the selected time unit rather than in milliseconds.
     */
    private static final long DEFAULT_TIMEBEFOREEXPIRE = 4;
    /**
     * Default unit is the fourth entry of the base worker's unit values, so that table must hold
     * at least four entries.
     */
    private static final int  DEFAULT_TIME_UNITVALUE = BaseWorker.AVAILABLE_UNITSVALUES[3];

    /**
     * Local token used by canWorkerRun to load the IKB and test its key pair; the end entity and
     * signing calls in renew use getAdmin() instead.
     */
    private AuthenticationToken intAdmin = new AlwaysAllowLocalAuthenticationToken(
            new UsernamePrincipal("PeerInternalKeyBindingUpdaterWorker"));
   
    /**
     * Builds five settings: the peer connector, the CAs to check, whether to renew keys, the
     * threshold amount and its time unit. Each option list runs in parallel with a label list, so
     * index i of the values matches index i of the texts. Current values come from the same
     * getters that work uses, so the form shows what a run would apply.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<CustomServiceWorkerProperty> getCustomUiPropertyList(final AuthenticationToken authenticationToken,
            final Properties currentProperties, Map<String, String> languageResource) {
        final List<CustomServiceWorkerProperty> ret = new ArrayList<>();
        final EnterpriseEjbLocalHelper ejb = new EnterpriseEjbLocalHelper();
        final PeerConnectionSessionLocal peerConnectionSession = ejb.getEnterpriseEditionEjbLocal(
                PeerConnectionSessionLocal.class, "peerconnector-ejb");
        final Collection<PeerOutgoingInformation> peerOutgoingInformations = peerConnectionSession.findAll();

        final List<String> peerIdOptions = new ArrayList<>();
        final List<String> peerIdOptionTexts = new ArrayList<>();
        for (final PeerOutgoingInformation peerOutgoingInformation : peerOutgoingInformations) {
            peerIdOptions.add(Integer.valueOf(peerOutgoingInformation.getId()).toString());
            peerIdOptionTexts.add(peerOutgoingInformation.getName() + " (" + peerOutgoingInformation.getId() + ")");
        }
        // A stored id of 0 means no peer is chosen yet, so the form preselects the first peer
        // found, if there is one. With no peers, the form shows 0 and the option list is empty.
        int peerConnectorId = getPeerConnectorId(currentProperties);
        if (peerConnectorId == 0 && !peerOutgoingInformations.isEmpty()) {
            peerConnectorId = peerOutgoingInformations.iterator().next().getId();
        }

        final CaSessionLocal caSession = ejb.getEnterpriseEditionEjbLocal(CaSessionLocal.class, "veldenex-ejb");
        final List<String> caIdOptions = new ArrayList<>();
        final List<String> caIdOptionTexts = new ArrayList<>();
        // The ALLCAS value is always offered first; work swaps it for every CA id when it is
        // selected.
        caIdOptions.add(Integer.valueOf(CAConstants.ALLCAS).toString());
        caIdOptionTexts.add(languageResource.get("PEERINTERNALKEYBINDINGUPDATERWORKER_ANYLOCALCA"));
        for (final int caId : caSession.getAuthorizedCaIds(authenticationToken)) {
            try {
                final CAInfo caInfo = caSession.getCAInfo(authenticationToken, caId);
                // Only X509 CAs whose status is CA_ACTIVE or status value 5 are offered; other CA
                // types and statuses are left out of the list.
                if (caInfo.getCAType() == CAInfo.CATYPE_X509 &&
                        (caInfo.getStatus() == CAConstants.CA_ACTIVE
                        || caInfo.getStatus() == 5)) {
                    caIdOptions.add(Integer.valueOf(caId).toString());
                    caIdOptionTexts.add(caInfo.getName());
                }
            } catch (AuthorizationDeniedException e) {
                // Losing access to a single CA only drops it from the options and does not stop
                // the form from being built.
                log.info("Admin lost authorization to CA while configuring service.");
            }
        }

        final List<String> timeUnitOptions = new ArrayList<>();
        final List<String> timeUnitOptionTexts = new ArrayList<>();
        // Time unit values and their label keys are read from the two base worker arrays at the
        // same index, so both arrays must have the same length.
        for (int i = 0; i < AVAILABLE_UNITS.length; i++) {
            timeUnitOptions.add(Integer.valueOf(AVAILABLE_UNITSVALUES[i]).toString());
            timeUnitOptionTexts.add(languageResource.get(AVAILABLE_UNITS[i]));
        }

        ret.add(new CustomServiceWorkerProperty(PROP_PEERCONNECTORID,
                CustomServiceWorkerProperty.TYPE_SELECT_ONE, peerIdOptions, peerIdOptionTexts,
                Integer.valueOf(peerConnectorId).toString()));
        ret.add(new CustomServiceWorkerProperty(PROP_CASTOCHECK,
                CustomServiceWorkerProperty.TYPE_SELECT_MULTIPLE, caIdOptions, caIdOptionTexts,
                getCasToCheck(currentProperties)));
        ret.add(new CustomServiceWorkerProperty(PROP_RENEWKEYS,
                CustomServiceWorkerProperty.TYPE_BOOLEAN, Boolean.valueOf(isRenewKeys(currentProperties)).toString()));
        ret.add(new CustomServiceWorkerProperty(PROP_TIMEBEFOREEXPIRES,
                CustomServiceWorkerProperty.TYPE_TEXTFIELD,
                Long.valueOf(getTimeBeforeCertificateExpires(currentProperties)).toString()));
        ret.add(new CustomServiceWorkerProperty(PROP_TIMEUNITVALUE,
                CustomServiceWorkerProperty.TYPE_SELECT_ONE, timeUnitOptions, timeUnitOptionTexts,
                Integer.valueOf(getTimeUnitValue(currentProperties)).toString()));
        return ret;
    }

    /** @return the value of additional keys that determine the behavior of this worker. */
    private int getPeerConnectorId(final Properties properties) {
        try {
            // Returns 0 both when the key is missing and when its text is not an integer, and the
            // rest of the class treats 0 as no peer configured.
            return Integer.parseInt(properties.getProperty(PROP_PEERCONNECTORID, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** @return the value of additional keys that determine the behavior of this worker. */
    private boolean isRenewKeys(final Properties properties) {
        // Any text other than a case-insensitive "true" reads as false, and so does a missing key.
        return Boolean.valueOf(properties.getProperty(PROP_RENEWKEYS, Boolean.FALSE.toString()));
    }

    /** @return the value of additional keys that determine the behavior of this worker. */
    private long getTimeBeforeCertificateExpires(final Properties properties) {
        // Unlike the peer id, text that is not a number is not caught here, so Long.parseLong
        // throws a NumberFormatException to the caller.
        return Long.parseLong(properties.getProperty(PROP_TIMEBEFOREEXPIRES,
                Long.valueOf(DEFAULT_TIMEBEFOREEXPIRE).toString()));
    }

    /** @return the value of additional keys that determine the behavior of this worker. */
    private int getTimeUnitValue(final Properties properties) {
        // Like the threshold amount, a value that is not a number throws a NumberFormatException
        // instead of falling back to the default.
        return Integer.parseInt(properties.getProperty(PROP_TIMEUNITVALUE,
                Integer.valueOf(DEFAULT_TIME_UNITVALUE).toString()));
    }

    /** @return the value of additional keys that determine the behavior of this worker. */
    private String getCasToCheck(final Properties properties) {
        // An empty string is the default when no CAs are stored.
        return properties.getProperty(PROP_CASTOCHECK, "");
    }

    /**
     * Pre-run check of the peer's own authentication key binding. It loads that IKB and tests its
     * key pair on the crypto token, turning token or key errors into
     * ServiceExecutionFailedException. When no peer is configured (id 0), the check passes without
     * testing anything, and work then fails with its own message.
     */
    @Override
    public void canWorkerRun(final Map<Class<?>,Object> ejbs) throws ServiceExecutionFailedException {
        final int peerConnectorId =  getPeerConnectorId(properties);
        final EnterpriseEjbLocalHelper ejbLocalHelper = new EnterpriseEjbLocalHelper();
        final PeerConnectionSessionLocal peerConnectionSession = ejbLocalHelper.getEnterpriseEditionEjbLocal(
                PeerConnectionSessionLocal.class, "peerconnector-ejb");
        final CryptoTokenManagementSessionLocal cryptoTokenManagementSession =
                (CryptoTokenManagementSessionLocal) ejbs.get(CryptoTokenManagementSessionLocal.class);
        final InternalKeyBindingMgmtSessionLocal internalKeyBindingMgmtSession =
                (InternalKeyBindingMgmtSessionLocal) ejbs.get(InternalKeyBindingMgmtSessionLocal.class);

        if (peerConnectorId != 0) {
            final PeerOutgoingInformation peerOutgoingInformation = peerConnectionSession.find(peerConnectorId);
            if (peerOutgoingInformation == null) {
                throw new ServiceExecutionFailedException("PeerConnector with id " + peerConnectorId + " does not exist.");
            }
            final InternalKeyBinding internalKeyBinding;
            try {
                // The lookup uses the always-allow local token, so a denial is treated as an
                // internal error (IllegalStateException) rather than as a service failure.
                internalKeyBinding = internalKeyBindingMgmtSession.getInternalKeyBinding(
                        intAdmin, peerOutgoingInformation.getAuthenticationKeyBindingId());
            } catch (AuthorizationDeniedException e) {
                throw new IllegalStateException("Internal admin was denied access", e);
            }
            try {
                // Testing the key pair confirms that the token is online and the alias can be used
                // before any peer traffic is attempted.
                cryptoTokenManagementSession.testKeyPair(
                        intAdmin,
                        internalKeyBinding.getCryptoTokenId(),
                        internalKeyBinding.getKeyPairAlias());
            } catch (InvalidKeyException | CryptoTokenOfflineException | AuthorizationDeniedException e) {
                throw new ServiceExecutionFailedException(
                        "Can not access crypto token - either it is online or connectivity with the HSM has been lost.", e);
            }
        }
    }

    
    /**
     * Main run. The CA scope, the renewal flag and the threshold are resolved from the properties
     * first. Next the peer's status reports are fetched once and matched against each CA in scope,
     * and any IKB due for renewal is renewed. The result is FAILURE if any renewal failed, even
     * when others succeeded. Otherwise it is NO_ACTION if nothing was renewed, and SUCCESS with
     * the renewed names if at least one was.
     */
    @Override
    public ServiceExecutionResult work(final Map<Class<?>,Object> ejbs) throws ServiceExecutionFailedException {
        final CaSessionLocal caSession =
                (CaSessionLocal) ejbs.get(CaSessionLocal.class);
        final CertificateStoreSessionLocal certificateStoreSession =
                (CertificateStoreSessionLocal) ejbs.get(CertificateStoreSessionLocal.class);
        final EndEntityAccessSessionLocal endEntityAccessSession =
                (EndEntityAccessSessionLocal) ejbs.get(EndEntityAccessSessionLocal.class);
        final EndEntityManagementSessionLocal endEntityManagementSession =
                (EndEntityManagementSessionLocal) ejbs.get(EndEntityManagementSessionLocal.class);
        final SignSessionLocal signSession =
                (SignSessionLocal) ejbs.get(SignSessionLocal.class);
        final EnterpriseEjbLocalHelper ejbLocalHelper = new EnterpriseEjbLocalHelper();
        final PeerConnectionSessionLocal peerConnectionSession = ejbLocalHelper.getEnterpriseEditionEjbLocal(
                PeerConnectionSessionLocal.class, "peerconnector-ejb");
        final PeerSenderSessionLocal peerSenderSession = ejbLocalHelper.getEnterpriseEditionEjbLocal(
                PeerSenderSessionLocal.class, "peerconnector-ejb");
        final CryptoTokenManagementSessionLocal cryptoTokenManagementSession =
                (CryptoTokenManagementSessionLocal) ejbs.get(CryptoTokenManagementSessionLocal.class);

        // When the ALLCAS value is in the configured set, it stands for every CA known to the CA
        // session, and the set is replaced by all of their ids.
        Collection<Integer> caIdsToCheck = getCAIdsToCheck(true);
        if (caIdsToCheck != null &&
                caIdsToCheck.contains(Integer.valueOf(CAConstants.ALLCAS))) {
            caIdsToCheck = caSession.getAllCaIds();
        }
        final boolean renewKeys = isRenewKeys(properties);
        // The amount is multiplied by the unit value and then by 1000 to give milliseconds. For
        // example, amount 4 with a unit value of 60 gives 4 * 60 * 1000 = 240000 ms.
        final long timeBeforeCertificateExpire = getTimeBeforeCertificateExpires(properties) *
                Integer.valueOf(getTimeUnitValue(properties)).longValue() * 1000;
        final int peerConnectorId = getPeerConnectorId(properties);
        // Unlike canWorkerRun, a run without a peer is a hard failure here.
        if (peerConnectorId == 0) {
            throw new ServiceExecutionFailedException("No PeerConnector configured.");
        }

        // The time is read once so that every IKB in this run is compared against the same
        // instant.
        final long now = System.currentTimeMillis();
        final PeerOutgoingInformation peerOutgoingInformation = peerConnectionSession.find(peerConnectorId);
        if (peerOutgoingInformation == null) {
            throw new ServiceExecutionFailedException("PeerConnector with id " + peerConnectorId + " does not exist.");
        }

        // Fetched once and reused for every CA in the loop. If the peer cannot be reached or
        // answers wrongly, the list is empty, no IKB is examined, and the run ends with NO_ACTION
        // rather than FAILURE.
        final List<InternalKeyBindingStatusReport> internalKeyBindingStatusReports = getIkbStatusReports(
                peerOutgoingInformation, peerSenderSession);
        boolean allOk = true;
        // We will add the name of every IKB that is successfully updated to this list.
        // This is so we can tell afterwards if no IKB:s (even though we got some IKB:s) were
        // needing updating.
        final List<String> updatedIkbs = new ArrayList<>();
        // A CA is skipped, with a log entry, when it no longer exists, is not an X509 CA, is not
        // CA_ACTIVE, or its crypto token is not active.
        for (final int caid : caIdsToCheck) {
            if (log.isTraceEnabled()) {
                log.trace("Processing CA with Id " + caid);
            }
            // Load CA
            final CAInfo caInfo = caSession.getCAInfoInternal(caid);
            if (caInfo == null) {
                // CA does not exist any more
                log.warn("Configured CA with id " + caid + " no longer exists and will not be processed.");
                continue;
            }
            // Check if our CA is an ACTIVE X509 CA, skip if anything is wrong
            if (caInfo.getCAType() != CAInfo.CATYPE_X509 || caInfo.getStatus() != CAConstants.CA_ACTIVE
                    || !cryptoTokenManagementSession.isCryptoTokenStatusActive(caInfo.getCAToken().getCryptoTokenId())) {
                log.info("'" + caInfo.getName() + "' is not an active X509 CA. Ignoring.");
                continue;
            }

            for (final InternalKeyBindingStatusReport internalKeyBindingStatusReport : internalKeyBindingStatusReports) {
                if (internalKeyBindingStatusReport.getCertificateFingerprint() == null) {
                    // IKB has no certificate yet so it's not relevant for us
                    continue;
                }

                // The fingerprint reported by the peer is resolved against the local certificate
                // store, so only certificates stored here can be matched to a CA.
                final Certificate ikbCertificate = certificateStoreSession
                        .findCertificateByFingerprint(internalKeyBindingStatusReport.getCertificateFingerprint());
                final String issuerDn = CertTools.getIssuerDN(ikbCertificate);
                // A null issuer DN only causes a debug log entry. The equals check below then
                // compares against null, yields false, and the report is skipped for this CA.
                if (issuerDn == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Certificate with fingerprint '" + internalKeyBindingStatusReport.getCertificateFingerprint()
                                + "' not found");
                    }
                }
                // check if the issuer and the subject dn is equal
                if (CertTools.getSubjectDN(caInfo.getCertificateChain().iterator().next()).equals(issuerDn)) {
                    // Check expiration date
                    final long timeToExpiration =
                            CertTools.getNotAfter(ikbCertificate).getTime() - timeBeforeCertificateExpire - now;
                    // The IKB is due once its notAfter, less the threshold, is at or before now.
                    // For example, with notAfter = now + 3000 ms and a 5000 ms threshold, 3000 -
                    // 5000 = -2000, so it is renewed and logged as 2000 ms past the threshold.
                    if (timeToExpiration <= 0) {
                        log.info("'" + caInfo.getName() + "' has issued the IKB " + internalKeyBindingStatusReport.getName() +
                                " that has passed renewal threshold (with " + -timeToExpiration + " ms). Trying to update.");
                        // Renew certificate
                        allOk &= renew(peerOutgoingInformation, internalKeyBindingStatusReport,
                                renewKeys, certificateStoreSession, endEntityAccessSession, endEntityManagementSession,
                                signSession, peerSenderSession);
                        if (allOk) {
                            // We only add this IKB to OK list if successful, so the allOk == true
                            // condition afterwards means ALL workerconfigured ikbs where updated.
                            updatedIkbs.add(internalKeyBindingStatusReport.getName());
                        }
                    } else {
                        log.info("'" + caInfo.getName() + "' has issued the IKB " + internalKeyBindingStatusReport.getName() +
                                ", but the certificate is not be renewed for another " + timeToExpiration + " ms. Skipping update.");
                    }
                }
            }
        }
        // Failures are checked before the empty list, so a run with any failed renewal reports
        // FAILURE even when other IKBs were renewed.
        if (!allOk) {
            return new ServiceExecutionResult(Result.FAILURE,
                    "Failed to update all remote InternalKeyBindings at peer " + peerConnectorId + ".");
        }
        if (updatedIkbs.isEmpty()) {
            return new ServiceExecutionResult(Result.NO_ACTION,
                    "No internal key bindings at peer " + peerConnectorId + " needed to be updated.");
        }
        return new ServiceExecutionResult(Result.SUCCESS,
                "The following internal key bindings have been updated: " + constructNameList(updatedIkbs));
    }

    /** Get the status details of the IKBs that this session has access to. */
    public List<InternalKeyBindingStatusReport> getIkbStatusReports(
            final PeerOutgoingInformation peerOutgoingInformation,
            final PeerSenderSessionLocal peerSenderSession) {
        // Sends a bare status request to the peer and parses the reply into reports. A send error
        // and an unexpected reply both return an empty, new list instead of throwing, so callers
        // cannot tell a failure apart from a peer with no IKBs.
        final PeerMessage peerMessageOut = new PeerMessage(
                PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_REQUEST.name());
        final PeerMessage peerMessageIn;
        try {
            peerMessageIn = peerSenderSession.sendPeerMessage(peerOutgoingInformation,
                    peerMessageOut);
        } catch (PeerConnectionSendException e) {
            return new ArrayList<>(0);
        }
        // isResponseUnexpected has already logged the reason when this branch returns the empty
        // list.
        if (isResponseUnexpected(peerOutgoingInformation, peerMessageIn,
                PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_STATUS_RESPONSE.name())) {
            return new ArrayList<>(0);
        }
        final InternalKeyBindingStatusResponseMessage internalKeyBindingStatusResponseMessage =
                new InternalKeyBindingStatusResponseMessage(peerMessageIn);
        return internalKeyBindingStatusResponseMessage.getIkbStatusReports();
    }

    /** Prepare certificate renewal, issue the certificate, and send it back to the peer. */
    private boolean renew(final PeerOutgoingInformation peerOutgoingInformation,
            final InternalKeyBindingStatusReport internalKeyBindingStatusReport,
            final boolean renewKeys,
            final CertificateStoreSessionLocal certificateStoreSession,
            final EndEntityAccessSessionLocal endEntityAccessSession,
            final EndEntityManagementSessionLocal endEntityManagementSession,
            final SignSessionLocal signSession,
            final PeerSenderSessionLocal peerSenderSession) {
        // Renews one IKB in fixed steps: find the end entity that owns the current certificate,
        // reset it with a fresh password, get a CSR from the peer, issue the certificate, and send
        // it to the peer. Any failing step logs where possible and returns false, and the later
        // steps are not attempted.
        final String endEntityId = certificateStoreSession.findUsernameByFingerprint(
                internalKeyBindingStatusReport.getCertificateFingerprint());
        final EndEntityInformation endEntityInformation;
        try {
            // The end entity name comes from the stored certificate, so the fingerprint must
            // already be in the local store for renewal to proceed.
            endEntityInformation = endEntityAccessSession.findUser(getAdmin(), endEntityId);
        } catch (AuthorizationDeniedException e) {
            log.error("Service is not authorized to the end entity used for renewal: " + e.getMessage());
            return false;
        }
        if (endEntityInformation == null) {
            log.error("Service could not find the end entity " + endEntityId + " used for renewal.");
            return false;
        }
        // Generate new password
        final String password = PasswordGeneratorFactory.getInstance(PasswordGeneratorFactory.PASSWORDTYPE_ALLPRINTABLE).
                getNewPassword(12, 16);
        // Update end entity in VELDENEX and make it valid for issuing a new certificate
        try {
            // The status is set to NEW before the password so the entity can be issued a
            // certificate again. The same generated password, between 12 and 16 printable
            // characters, is placed on the PKCS#10 request below, which ties the request to this
            // end entity.
            endEntityManagementSession.setUserStatus(getAdmin(), endEntityId, EndEntityConstants.STATUS_NEW);
            endEntityManagementSession.setPassword(getAdmin(), endEntityId, password);
        } catch (Exception e) {
            log.error("Service could not prepare the end entity " + endEntityId + " used for renewal: " + e.getMessage());
            return false;
        }
        // Request message at peer to create and return a new PKCS#10 request
        final int internalKeyBindingId = internalKeyBindingStatusReport.getId();
        // The renewKeys flag tells the peer whether to make a new key pair before building its
        // PKCS#10 request.
        final PeerMessage peerMessageOut1 = new InternalKeyBindingPrepareRenewalMessage(
                internalKeyBindingStatusReport.getId(), renewKeys);
        final PeerMessage peerMessageIn1;
        try {
            peerMessageIn1 = peerSenderSession.sendPeerMessage(peerOutgoingInformation, peerMessageOut1);
        } catch (PeerConnectionSendException e) {
            return false;
        }
        final byte[] encodedCertificate;
        boolean keysRenewed = false;

        if (isResponseUnexpected(peerOutgoingInformation, peerMessageIn1,
                PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_PREPARE_RENEWAL_RESPONSE.name())) {
            return false;
        }
        final InternalKeyBindingPrepareRenewalResponseMessage internalKeyBindingPrepareRenewalResponseMessage =
                new InternalKeyBindingPrepareRenewalResponseMessage(peerMessageIn1);
        // The reply must name the IKB that was asked for; a mismatch aborts before any certificate
        // is issued.
        if (internalKeyBindingId != internalKeyBindingPrepareRenewalResponseMessage.getInternalKeyBindingId()) {
            log.error("Renewal response for the wrong InternalKeyBinding! " +
                    "Reqeusted for id: " + internalKeyBindingId + " Response for id: " +
                    internalKeyBindingPrepareRenewalResponseMessage.getInternalKeyBindingId());
            return false;
        }
        // Recorded before issuance so that the failure path can still log that the peer already
        // holds a new key pair, even when no certificate could be issued for it.
        keysRenewed = internalKeyBindingPrepareRenewalResponseMessage.isKeysRenewed();
        try {
            // Issue a new certificate
            final PKCS10RequestMessage pkcs10RequestMessage =
                    new PKCS10RequestMessage(internalKeyBindingPrepareRenewalResponseMessage.getPkcs10csr());
            // Username and password are set on the request so issuance runs against the end entity
            // prepared above.
            pkcs10RequestMessage.setUsername(endEntityId);
            pkcs10RequestMessage.setPassword(password);
            // Asking for an X509ResponseMessage makes getResponseMessage return the encoded
            // certificate that is sent to the peer next.
            final ResponseMessage resp = signSession.createCertificate(getAdmin(),
                    pkcs10RequestMessage, X509ResponseMessage.class, null);
            encodedCertificate = resp.getResponseMessage();
        } catch (Exception e) {
            // Any exception during parsing or issuance ends up here and returns false. The peer
            // keeps any new keys without a matching certificate, which is why that fact is logged.
            if (keysRenewed) {
                log.info("Renewed key pair for InternalKeyBinding " + internalKeyBindingId +
                        " at peer " + peerOutgoingInformation.getId());
            }
            log.error("Failed to renew InternalKeyBinding " + internalKeyBindingId +
                    " at peer " + peerOutgoingInformation.getId() + ": " +
                    e.getMessage());
            return false;
        }

        // Update IKB at peer and send new certificate
        final PeerMessage peerMessageOut2 = new InternalKeyBindingUpdateMessage(
                internalKeyBindingStatusReport.getId(), encodedCertificate);
        // The IKB id from the status report is sent again with the new certificate so the peer
        // updates the same binding.
        final PeerMessage peerMessageIn2;
        try {
            peerMessageIn2 = peerSenderSession.sendPeerMessage(
                    peerOutgoingInformation, peerMessageOut2);
        } catch (PeerConnectionSendException e) {
            return false;
        }

        // A reply of the wrong type counts as a failed renewal even though the certificate has
        // already been issued locally.
        if (isResponseUnexpected(peerOutgoingInformation, peerMessageIn2,
                PeerKeyBindingMessageType.INTERNAL_KEY_BINDING_UPDATE_RESPONSE.name())) {
            return false;
        }
        if (keysRenewed) {
            log.info("Renewed key pair and certificate for InternalKeyBinding " + internalKeyBindingId +
                    " at peer " + peerOutgoingInformation.getId());
        } else {
            log.info("Renewed certificate for InternalKeyBinding " + internalKeyBindingId +
                    " at peer " + peerOutgoingInformation.getId());
        }
        // True only after the peer has acknowledged the update with the expected response type.
        return true;
    }

    /**
     * Returns false only when the reply has the expected type. A null reply, an
     * unknown-message-type reply, a generic error and any other type each log their own message
     * and return true.
     */
    private boolean isResponseUnexpected(final PeerOutgoingInformation peerOutgoingInformation,
            final PeerMessage peerMessageIn, final String expectedPeerMessageType) {
        // A null reply is reported as a connection failure.
        if (peerMessageIn == null) {
            log.error("Failed to connect to peer " + peerOutgoingInformation.getId());
        } else if (peerMessageIn.getMessageType().equals(expectedPeerMessageType)) {
            return false;
        } else if (peerMessageIn.getMessageType().equals(
                PeerMessageDefaultType.UNKNOWN_MESSAGE_TYPE_RESPONSE.name())) {
            log.error("Peer " + peerOutgoingInformation.getId() +
                    " does not support IKB renewals.");
        } else if (peerMessageIn.getMessageType().equals(
                PeerMessageDefaultType.GENERIC_ERROR_RESPONSE.name())) {
            // Generic errors are parsed so that the peer's error type and message appear in the
            // warning log.
            final GenericErrorResponseMessage genericErrorResponse =
                    new GenericErrorResponseMessage(peerMessageIn);
            log.warn("Operation at peer " + peerOutgoingInformation.getId() +
                    " failed. Type: " + genericErrorResponse.getType() +
                    " Message: " + genericErrorResponse.getMessage());
        } else {
            log.error("Got response of type " + peerMessageIn.getMessageType() +
                    " where " + expectedPeerMessageType + " was expected from peer " +
                    peerOutgoingInformation.getId() + ".");
        }
        return true;
    }
}
