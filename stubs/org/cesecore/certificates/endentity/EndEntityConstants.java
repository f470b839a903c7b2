// Stand-in for the host CA product: end entity constants.
package org.cesecore.certificates.endentity;

/**
 * Statuses of an end entity.
 */
public final class EndEntityConstants {

    /** The end entity may enrol once with its password. */
    public static final int STATUS_NEW = 10;
    /** A certificate was issued to the end entity. */
    public static final int STATUS_GENERATED = 40;

    private EndEntityConstants() {
    }
}
