/*
 * Turns raw P-256 coordinates into an X.509-encoded public key and checks FIDO2 assertions against
 * that key. verify needs the key bytes made by publicKey, authenticator data whose first 32 bytes
 * are the SHA-256 of RP, and a signature over that data followed by the 32-byte client data hash.
 */
package br.com.miririo.protecaopessoal;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

final class StreetFidoProof {
    static final String RP = "miririo.local";

    static byte[] publicKey(byte[] x, byte[] y) throws Exception {
        if (x.length != 32 || y.length != 32) throw new GeneralSecurityException("Credencial inválida");
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        // BigInteger(1, ...) reads each coordinate as unsigned big-endian, and getEncoded yields
        // the X.509 SubjectPublicKeyInfo form that verify later parses.
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, x), new BigInteger(1, y)),
                params.getParameterSpec(ECParameterSpec.class))).getEncoded();
    }

    /**
     * A malformed or mismatched assertion returns false rather than throwing; the 37-byte minimum
     * covers the 32-byte RP hash, the flags byte and the 4-byte signature counter.
     */
    static boolean verify(byte[] publicKey, byte[] clientDataHash, byte[] data, byte[] signature) throws Exception {
        // Flags byte must have both user-present and user-verified bits set.
        if (clientDataHash.length != 32 || data.length < 37 || (data[32] & 5) != 5) return false;
        byte[] actual = Arrays.copyOf(data, 32);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(RP.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, actual)) return false;
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(data);
        verifier.update(clientDataHash);
        return verifier.verify(signature);
    }
}
