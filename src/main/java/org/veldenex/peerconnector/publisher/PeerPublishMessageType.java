package org.veldenex.peerconnector.publisher;

/**
 * Message types used by the peer publisher.
 */
public enum PeerPublishMessageType {

    /**
     * Listeners resolve incoming types by name with valueOf, so renaming a constant breaks peers
     * that send the old name.
     */
    PUBLISH_CRL,
    PUBLISH_CERTIFICATE,
    PUBLISHED_CERTIFICATE_STATUS_REQUEST,
    PUBLISH_OCSP_RESPONSE,
    PUBLISH_CRL_RESPONSE,
    PUBLISH_CERTIFICATE_RESPONSE,
    PUBLISHED_CERTIFICATE_STATUS_RESPONSE
    
}
