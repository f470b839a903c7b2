/*
 * Maps certificate encoding kinds to integer codes; fromInt checks every constant in declaration
 * order and returns the first whose code matches, or UNKNOWN when none does.
 */
package org.veldenex.peerconnector.keybind;

public enum CertificateEncodingType {
    
    BINARY_CERTIFICATE(0),
    PEM_CERTIFICATES(1),
    UNKNOWN(-1);

    private final int value;

    private CertificateEncodingType(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    public static CertificateEncodingType fromInt(int value) {
        for (CertificateEncodingType type : CertificateEncodingType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
