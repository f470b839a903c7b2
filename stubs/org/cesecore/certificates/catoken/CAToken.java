// Stand-in for the host CA product: where a CA's key is kept.
package org.cesecore.certificates.catoken;

/**
 * The crypto token and key alias that a CA signs with.
 */
public class CAToken {

    private final int cryptoTokenId;
    private final String signKeyAlias;

    public CAToken(final int cryptoTokenId, final String signKeyAlias) {
        this.cryptoTokenId = cryptoTokenId;
        this.signKeyAlias = signKeyAlias;
    }

    public int getCryptoTokenId() { return cryptoTokenId; }
    public String getSignKeyAlias() { return signKeyAlias; }
}
