/*
 * Holds an RSA key pair that is freshly generated, loaded from PKCS#8 DER, or loaded from PEM
 * text. It produces the two values the ADB handshake needs: a signature over an AUTH token and the
 * adb-format public key blob. Only the private key is persisted through pkcs8(). The public half
 * is rebuilt from the modulus and public exponent that the CRT private key holds.
 */
package com.velnelix.lightspeed;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The ADB key: an RSA 2048 pair in PKCS#8 plus the Android adb format of the
 * public half that the TV asks for. The blob layout is fixed by adb itself
 * (words are counted as 32-bit little-endian).
 */
public final class AdbKeys {

    /**
     * Fixed 15-byte DER prefix placed between the padding and the token in sign.
     */
    private static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    private final RSAPrivateCrtKey priv;
    private final RSAPublicKey pub;
    private final String name;

    private AdbKeys(RSAPrivateCrtKey priv, RSAPublicKey pub, String name) {
        this.priv = priv;
        this.pub = pub;
        this.name = name;
    }

    public static AdbKeys generate(String name) throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        return new AdbKeys((RSAPrivateCrtKey) kp.getPrivate(), (RSAPublicKey) kp.getPublic(), name);
    }

    public static AdbKeys fromPkcs8(byte[] der, String name) throws GeneralSecurityException {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(der));
        // Rebuilding the public key from the private key's fields means the PKCS#8 bytes alone
        // restore both halves.
        RSAPublicKey p = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
        return new AdbKeys(k, p, name);
    }

    public static AdbKeys fromPem(String body, String name) throws GeneralSecurityException {
        // Strips the armour lines and all whitespace; the decoded bytes must be PKCS#8.
        String b = body.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return fromPkcs8(Base64.getDecoder().decode(b), name);
    }

    public byte[] pkcs8() { return priv.getEncoded(); }
    RSAPrivateCrtKey privateKey() { return priv; }
    RSAPublicKey publicKey() { return pub; }

    /** Answer an AUTH_TOKEN: raw RSA PKCS#1 v1.5, treating the token as a SHA-1 digest. */
    byte[] sign(byte[] token) throws IOException {
        try {
            // A 2048-bit modulus gives keyLen 256.
            int keyLen = (priv.getModulus().bitLength() + 7) / 8;
            byte[] padded = new byte[keyLen];
            // For a 20-byte token, off = 256 - 15 - 20 = 221. Bytes 2..219 become 0xff and byte
            // 220 becomes 0x00. The prefix fills 221..235 and the token fills 236..255.
            int off = keyLen - SHA1_PREFIX.length - token.length;
            padded[0] = 0x00;
            padded[1] = 0x01;
            for (int i = 2; i < off - 1; i++) padded[i] = (byte) 0xff;
            padded[off - 1] = 0x00;
            System.arraycopy(SHA1_PREFIX, 0, padded, off, SHA1_PREFIX.length);
            System.arraycopy(token, 0, padded, keyLen - token.length, token.length);
            // Encrypting the hand-built block with the private key under NoPadding is the raw RSA
            // signing operation.
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, priv);
            return cipher.doFinal(padded);
        } catch (GeneralSecurityException e) {
            throw new IOException("could not sign: " + e.getMessage());
        }
    }

    /** The Android adb blob: word count, n0inv, modulus words, r^2 words, exponent. */
    byte[] adbPublicKey() {
        BigInteger n = pub.getModulus();
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        // n0inv goes in as i32 (wrapping negative), exactly as adb does
        BigInteger n0inv = n.mod(two32).modInverse(two32).negate().mod(two32);
        // 2^4096 mod n is R² for R = 2^2048, which matches the 64-word layout.
        BigInteger rr = BigInteger.ONE.shiftLeft(4096).mod(n);
        // 524 bytes = word count 4 + n0inv 4 + modulus 256 + R² 256 + exponent 4.
        ByteBuffer b = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(64);
        b.putInt(n0inv.intValue());
        putWords(b, n, 64);
        putWords(b, rr, 64);
        b.putInt(pub.getPublicExponent().intValue());
        // The base64 blob is followed by a space, the key name and a NUL terminator.
        return (Base64.getEncoder().encodeToString(b.array()) + " " + name + "\0")
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the lowest 32-bit word first; bits above words * 32 are dropped.
     */
    private static void putWords(ByteBuffer b, BigInteger v, int words) {
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        for (int i = 0; i < words; i++) b.putInt(v.shiftRight(32 * i).and(mask).intValue());
    }
}
