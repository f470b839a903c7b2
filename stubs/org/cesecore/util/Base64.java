// Stand-in for the host CA product: Base64 encoding on the JDK's codec.
package org.cesecore.util;

/**
 * Base64 encoding and decoding; decoding also takes line breaks.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(final byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(final byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
