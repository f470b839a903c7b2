// Stand-in for the host CA product: the crypto tokens of the node, holding key pairs in memory.
package org.cesecore.keys.token;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.authorization.AuthorizationDeniedException;
import org.cesecore.authorization.AuthorizationSessionLocal;

/**
 * Crypto tokens by id, each holding EC key pairs (P-256) by alias. A token is active once it holds
 * a key pair.
 */
public class CryptoTokenManagementSessionLocal {

    public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private final AuthorizationSessionLocal authorizationSession = new AuthorizationSessionLocal();
    private final Map<Integer, Map<String, KeyPair>> cryptoTokens = new ConcurrentHashMap<>();

    /** Generates a key pair under the alias, creating the token when it is new. */
    public void createKeyPair(final AuthenticationToken authenticationToken, final int cryptoTokenId, final String alias)
            throws AuthorizationDeniedException, GeneralSecurityException {
        checkAuthorized(authenticationToken, cryptoTokenId);
        cryptoTokens.computeIfAbsent(cryptoTokenId, id -> new ConcurrentHashMap<>()).put(alias, generateKeyPair());
    }

    /** @return the key pair under the alias */
    public KeyPair getKeyPair(final int cryptoTokenId, final String alias) throws CryptoTokenOfflineException, InvalidKeyException {
        final Map<String, KeyPair> keyPairs = cryptoTokens.get(cryptoTokenId);
        if (keyPairs == null) {
            throw new CryptoTokenOfflineException("Crypto token " + cryptoTokenId + " is not active.");
        }
        final KeyPair keyPair = keyPairs.get(alias);
        if (keyPair == null) {
            throw new InvalidKeyException("Crypto token " + cryptoTokenId + " has no key pair " + alias + ".");
        }
        return keyPair;
    }

    /** Signs with the private key under the alias and verifies with its public key. */
    public void testKeyPair(final AuthenticationToken authenticationToken, final int cryptoTokenId, final String alias)
            throws InvalidKeyException, CryptoTokenOfflineException, AuthorizationDeniedException {
        checkAuthorized(authenticationToken, cryptoTokenId);
        final KeyPair keyPair = getKeyPair(cryptoTokenId, alias);
        final byte[] data = ("test of " + alias).getBytes(StandardCharsets.UTF_8);
        try {
            final Signature signer = Signature.getInstance(SIGNATURE_ALGORITHM);
            signer.initSign(keyPair.getPrivate());
            signer.update(data);
            final byte[] signature = signer.sign();
            final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(keyPair.getPublic());
            verifier.update(data);
            if (!verifier.verify(signature)) {
                throw new InvalidKeyException("The key pair " + alias + " does not verify its own signature.");
            }
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Test of key pair " + alias + " failed: " + e.getMessage(), e);
        }
    }

    public boolean isCryptoTokenStatusActive(final int cryptoTokenId) {
        return cryptoTokens.containsKey(cryptoTokenId);
    }

    /** @return a new EC P-256 key pair */
    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
        keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
        return keyPairGenerator.generateKeyPair();
    }

    private void checkAuthorized(final AuthenticationToken authenticationToken, final int cryptoTokenId) throws AuthorizationDeniedException {
        if (!authorizationSession.isAuthorizedNoLogging(authenticationToken, "/cryptotoken/use/" + cryptoTokenId)) {
            throw new AuthorizationDeniedException("Not authorized to crypto token " + cryptoTokenId + ".");
        }
    }
}
