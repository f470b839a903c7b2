// Stand-in for the host CA product: a key binding of the node, a key pair it authenticates with.
package org.cesecore.keybind;

/**
 * A key binding of this node: its name and the crypto token and alias of its key pair.
 */
public class InternalKeyBinding {

    private final String name;
    private final int cryptoTokenId;
    private final String keyPairAlias;

    public InternalKeyBinding(final String name, final int cryptoTokenId, final String keyPairAlias) {
        this.name = name;
        this.cryptoTokenId = cryptoTokenId;
        this.keyPairAlias = keyPairAlias;
    }

    public String getName() { return name; }
    public int getCryptoTokenId() { return cryptoTokenId; }
    public String getKeyPairAlias() { return keyPairAlias; }
}
