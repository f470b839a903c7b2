// Stand-in for the host CA product: CA constants.
package org.cesecore.certificates.ca;

/**
 * Constants of CAs.
 */
public final class CAConstants {

    /** Stands for every CA in a selection of CA ids. */
    public static final int ALLCAS = -1;
    /** Status of a CA that issues. */
    public static final int CA_ACTIVE = 1;

    private CAConstants() {
    }
}
