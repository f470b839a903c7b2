// Stand-in for the host CA product: a combination of end entity kinds.
package org.cesecore.certificates.endentity;

/**
 * A combination of {@link EndEntityTypes}, as the bits of one value.
 */
public class EndEntityType {

    private int hexValue = 0;

    public EndEntityType(final EndEntityTypes... types) {
        for (final EndEntityTypes type : types) {
            hexValue |= type.hexValue();
        }
    }

    public int getHexValue() {
        return hexValue;
    }
}
