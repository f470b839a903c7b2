// Stand-in for the host CA product: certificate helpers on the JDK's X.509 classes and BouncyCastle.
package org.cesecore.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Certificate helpers. DNs are formatted as RFC 2253 strings by {@link X500Principal#getName()},
 * and fingerprints are the lower-case hex SHA-1 of the DER certificate.
 */
public final class CertTools {

    /** Extended key usage of an OCSP signer. */
    private static final String OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

    private CertTools() {
    }

    public static <T extends Certificate> T getCertfromByteArray(final byte[] certificate, final Class<T> returnType) throws CertificateParsingException {
        try {
            return returnType.cast(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate)));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new CertificateParsingException("Not a certificate: " + e.getMessage(), e);
        }
    }

    /** @return true for a certificate with the CA basic constraint */
    public static boolean isCA(final X509Certificate certificate) {
        return certificate.getBasicConstraints() != -1;
    }

    /** @return true for a certificate with the OCSP signing extended key usage */
    public static boolean isOCSPCert(final X509Certificate certificate) {
        try {
            final List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
            return extendedKeyUsage != null && extendedKeyUsage.contains(OCSP_SIGNING);
        } catch (CertificateParsingException e) {
            return false;
        }
    }

    /** @return the issuer DN, or null for no certificate */
    public static String getIssuerDN(final Certificate certificate) {
        return certificate == null ? null : ((X509Certificate) certificate).getIssuerX500Principal().getName();
    }

    /** @return the subject DN, or null for no certificate */
    public static String getSubjectDN(final Certificate certificate) {
        return certificate == null ? null : ((X509Certificate) certificate).getSubjectX500Principal().getName();
    }

    public static Date getNotAfter(final Certificate certificate) {
        return ((X509Certificate) certificate).getNotAfter();
    }

    /** @return the lower-case hex SHA-1 of the DER certificate */
    public static String getFingerprintAsString(final Certificate certificate) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Issues a certificate with a random serial number, valid from now for validityMillis.
     *
     * @param issuerCertificate the issuer, or null for a self-signed certificate
     * @param ca true for a CA certificate
     */
    public static X509Certificate genCert(final String subjectDn, final PublicKey publicKey, final X509Certificate issuerCertificate,
            final PrivateKey signKey, final String signatureAlgorithm, final long validityMillis, final boolean ca)
            throws GeneralSecurityException {
        final X500Name subject = X500Name.getInstance(new X500Principal(subjectDn).getEncoded());
        final X500Name issuer = issuerCertificate == null ? subject : X500Name.getInstance(issuerCertificate.getSubjectX500Principal().getEncoded());
        final long now = System.currentTimeMillis();
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, new SecureRandom()),
                new Date(now - 60000L), new Date(now + validityMillis), subject, publicKey);
        try {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
            return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(signKey)));
        } catch (CertIOException | OperatorCreationException e) {
            throw new GeneralSecurityException("Failed to issue a certificate for " + subjectDn + ": " + e.getMessage(), e);
        }
    }

    /** @return a DER encoded PKCS#10 request for the DN, signed with the key pair */
    public static byte[] genPKCS10CertificationRequest(final String signatureAlgorithm, final String dn, final KeyPair keyPair)
            throws GeneralSecurityException {
        try {
            return new JcaPKCS10CertificationRequestBuilder(new X500Principal(dn), keyPair.getPublic())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate())).getEncoded();
        } catch (IOException | OperatorCreationException e) {
            throw new GeneralSecurityException("Failed to make a PKCS#10 request for " + dn + ": " + e.getMessage(), e);
        }
    }
}
