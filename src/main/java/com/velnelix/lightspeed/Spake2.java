/*
 * Runs one side of a SPAKE2 exchange over affine Ed25519 points held as BigInteger pairs.
 * generateMsg must come first: it draws a random scalar and masks its public point with a point
 * derived from the password, keeping the scalar, password hash and own message in fields.
 * processMsg then strips the peer's mask and multiplies by the stored scalar. It hashes both
 * names, both messages, the shared point and the password hash into the 64-byte key. The curve
 * constant, the square root of -1 and the mask points M and N are all computed once at class load.
 */
package com.velnelix.lightspeed;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * SPAKE2 sobre Ed25519, igual byte a byte ao da BoringSSL que o adbd da TV usa: o cliente é
 * "alice" (mascara com M e desmascara com N) e a TV é "bob".
 */
public final class Spake2 {

    /**
     * The field prime 2^255 - 19; every coordinate is kept reduced modulo it.
     */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /** A ordem do subgrupo primo. */
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    /**
     * The curve constant d = -121665/121666 mod P, computed here rather than written out.
     */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /**
     * 2^((P-1)/4) mod P is a square root of -1; decode multiplies by it when the first candidate
     * root squares to -x² instead of x².
     */
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2)
            .modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    /**
     * Affine (x, y) of the point the private scalar multiplies, in the same x-then-y order that
     * add, encode and decode use.
     */
    private static final BigInteger[] BASE = {
            new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202"),
            new BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960")};
    /**
     * Both sides derive M and N from the same fixed ASCII seeds, so the masks never travel over
     * the wire.
     */
    private static final BigInteger[] M = seedPoint("edwards25519 point generation seed (M)");
    private static final BigInteger[] N = seedPoint("edwards25519 point generation seed (N)");

    /**
     * Picks which of M and N masks this side's message, and puts this side's fields first or
     * second in the transcript.
     */
    private final boolean alice;
    private final byte[] myName, theirName;
    /**
     * Set by generateMsg and read by processMsg, which refuses to run while myMsg is still null.
     */
    private BigInteger privateKey, passwordScalar;
    private byte[] passwordHash, myMsg;

    /**
     * The names are cloned so that later changes to the caller's arrays cannot alter the
     * transcript.
     */
    public Spake2(boolean client, byte[] myName, byte[] theirName) {
        this.alice = client;
        this.myName = myName.clone();
        this.theirName = theirName.clone();
    }

    /** A mensagem de 32 bytes que vai para o outro lado. */
    public byte[] generateMsg(byte[] password) {
        // 64 random bytes reduced mod L give a scalar whose bias is negligible next to a 32-byte
        // draw.
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        // Multiplied by the cofactor so that the peer's point lands in the prime-order subgroup.
        privateKey = scalar(random).shiftLeft(3);
        // Kept because the password hash is also the last field hashed into the key.
        passwordHash = sha512(password);
        BigInteger s = scalar(passwordHash);
        // The password scalar is made a multiple of 8 by adding l, 2l and 4l, as BoringSSL does.
        for (int bit = 0; bit < 3; bit++)
            if (s.testBit(bit)) s = s.add(L.shiftLeft(bit));
        passwordScalar = s;
        // mine = privateKey·BASE + passwordScalar·(M for alice, N otherwise).
        BigInteger[] mine = add(multiply(BASE, privateKey), multiply(alice ? M : N, passwordScalar));
        myMsg = encode(mine);
        return myMsg.clone();
    }

    /** Recebe a mensagem do outro lado e devolve a chave de 64 bytes. */
    public byte[] processMsg(byte[] theirMsg) throws IOException {
        // Guards against a call made before generateMsg and against a message that is not 32
        // bytes.
        if (myMsg == null || theirMsg.length != 32) throw new IOException("SPAKE2: unexpected message");
        BigInteger[] mask = multiply(alice ? N : M, passwordScalar);
        // On a twisted Edwards curve the negation of (x, y) is (-x, y), so this adds the opposite
        // of the peer's mask.
        BigInteger[] theirs = add(decode(theirMsg), new BigInteger[] {P.subtract(mask[0]).mod(P), mask[1]});
        byte[] shared = encode(multiply(theirs, privateKey));
        MessageDigest sha = digest("SHA-512");
        // Alice's name and message always go first whatever this side's role, so both sides hash
        // identical bytes.
        prefixed(sha, alice ? myName : theirName);
        prefixed(sha, alice ? theirName : myName);
        prefixed(sha, alice ? myMsg : theirMsg);
        prefixed(sha, alice ? theirMsg : myMsg);
        prefixed(sha, shared);
        prefixed(sha, passwordHash);
        return sha.digest();
    }

    /**
     * Each field is preceded by its length as 8 little-endian bytes; a 32-byte message is prefixed
     * 20 00 00 00 00 00 00 00.
     */
    private static void prefixed(MessageDigest sha, byte[] data) {
        long n = data.length;
        for (int i = 0; i < 8; i++) sha.update((byte) (n >>> (8 * i)));
        sha.update(data);
    }

    /** Little-endian bytes reduced mod l. */
    private static BigInteger scalar(byte[] le) { return littleEndian(le).mod(L); }

    /**
     * Reverses the bytes into a one-longer array whose leading zero keeps the value positive:
     * {0x01, 0x02} becomes {0x00, 0x02, 0x01}, which is 513.
     */
    private static BigInteger littleEndian(byte[] le) {
        byte[] be = new byte[le.length + 1];
        for (int i = 0; i < le.length; i++) be[le.length - i] = le[i];
        return new BigInteger(be);
    }

    // --- Ed25519 in affine coordinates (the twisted Edwards addition law is complete)

    private static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
        // Twisted Edwards addition with a = -1: x3 = (x1y2 + y1x2)/(1 + d·x1x2y1y2) and y3 = (y1y2
        // + x1x2)/(1 - d·x1x2y1y2).
        BigInteger xx = a[0].multiply(b[0]), yy = a[1].multiply(b[1]);
        BigInteger t = D.multiply(xx).multiply(yy).mod(P);
        BigInteger x = a[0].multiply(b[1]).add(a[1].multiply(b[0]))
                .multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P);
        BigInteger y = yy.add(xx).multiply(BigInteger.ONE.subtract(t).mod(P).modInverse(P)).mod(P);
        return new BigInteger[] {x, y};
    }

    /**
     * Double-and-add from the top bit, starting at the identity (0, 1); k = 5 (binary 101) gives
     * P, then 2P, then 5P, and k = 0 returns the identity.
     */
    private static BigInteger[] multiply(BigInteger[] point, BigInteger k) {
        BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) r = add(r, point);
        }
        return r;
    }

    /**
     * Writes y as 32 little-endian bytes, dropping any sign byte that toByteArray adds. Because y
     * < 2^255, the top bit of the last byte is free to carry the parity of x.
     */
    private static byte[] encode(BigInteger[] point) {
        byte[] out = new byte[32];
        byte[] be = point[1].toByteArray();
        for (int i = 0; i < be.length && i < 32; i++) out[i] = be[be.length - 1 - i];
        if (point[0].testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    /**
     * Recovers x from x² = (y² - 1)/(d·y² + 1) using the exponent (P+3)/8, retries the root times
     * √-1, and rejects bytes with no root.
     */
    private static BigInteger[] decode(byte[] s) throws IOException {
        BigInteger y = littleEndian(s).clearBit(255).mod(P);
        BigInteger yy = y.multiply(y);
        BigInteger u = yy.subtract(BigInteger.ONE), v = D.multiply(yy).add(BigInteger.ONE);
        BigInteger xx = u.multiply(v.modInverse(P)).mod(P);
        BigInteger x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO)) x = x.multiply(SQRT_M1).mod(P);
        if (!x.multiply(x).subtract(xx).mod(P).equals(BigInteger.ZERO))
            throw new IOException("SPAKE2: the message is not a point");
        // Picks the root whose parity matches the sign bit that encode stored.
        if (x.testBit(0) != ((s[31] & 0x80) != 0)) x = P.subtract(x).mod(P);
        return new BigInteger[] {x, y};
    }

    /** SHA-256 of the seed, hashed again until the bytes decode to a point. */
    private static BigInteger[] seedPoint(String seed) {
        // The loop ends at the first hash that decodes, which is the same on every run for a given
        // seed.
        byte[] v = digest("SHA-256").digest(seed.getBytes(StandardCharsets.US_ASCII));
        while (true) {
            try {
                return decode(v);
            } catch (IOException notAPoint) {
                v = digest("SHA-256").digest(v);
            }
        }
    }

    private static byte[] sha512(byte[] data) { return digest("SHA-512").digest(data); }

    /**
     * Turns the checked exception into an unchecked one so that the static initialisers and
     * methods need no throws clause.
     */
    private static MessageDigest digest(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
