// Stand-in for the host CA product: the kinds of end entity.
package org.cesecore.certificates.endentity;

/**
 * The kinds of end entity, each a bit of an {@link EndEntityType}.
 */
public enum EndEntityTypes {
    ENDUSER(0x1);

    private final int hexValue;

    EndEntityTypes(final int hexValue) {
        this.hexValue = hexValue;
    }

    public int hexValue() {
        return hexValue;
    }

    public EndEntityType toEndEntityType() {
        return new EndEntityType(this);
    }
}
