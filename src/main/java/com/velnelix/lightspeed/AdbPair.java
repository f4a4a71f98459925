package com.velnelix.lightspeed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;

/**
 * Android 11+ wireless debugging pairing with the code shown on the TV's
 * "Pair device" screen: a TLS connection, a SPAKE2 exchange authenticated by
 * the code plus exported TLS keying material, and then the adb public key
 * goes across wrapped in AES-GCM.
 */
public final class AdbPair {

    private static final int VERSION = 1;
    private static final int SPAKE2_MSG = 0;
    private static final int PEER_INFO = 1;

    public static final class WrongCode extends IOException {
        WrongCode() { super("pairing code refused"); }
    }

    /**
     * Both sides send a block of exactly this size.
     */
    private static final int PEER_INFO_SIZE = 8192;

    private AdbPair() { }

    /** Pair with the TV shown at {@code host:port}. */
    public static void pair(String host, int port, String code, AdbKeys keys)
            throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(15000);
            try (SSLSocket tls = AdbTls.client(socket, host, port, keys)) {
                // Binding the exported keying material ties the SPAKE2 password to this TLS
                // session.
                byte[] exported = AdbTls.exportKeyingMaterial(tls, "adb-label\0", 64);
                // The code is trimmed, so surrounding spaces typed by a user do not change the
                // password.
                byte[] passwordBytes = code.trim().getBytes(StandardCharsets.UTF_8);
                byte[] password = new byte[passwordBytes.length + exported.length];
                System.arraycopy(passwordBytes, 0, password, 0, passwordBytes.length);
                System.arraycopy(exported, 0, password, passwordBytes.length, exported.length);

                DataInputStream in = new DataInputStream(tls.getInputStream());
                OutputStream out = tls.getOutputStream();

                Spake2 spake = new Spake2(true,
                        "adb pair client\0".getBytes(StandardCharsets.US_ASCII),
                        "adb pair server\0".getBytes(StandardCharsets.US_ASCII));
                write(out, SPAKE2_MSG, spake.generateMsg(password));
                // The server's SPAKE2 message must come back before any key exists; a wrong type
                // or size throws.
                byte[] sharedKey = spake.processMsg(read(in, SPAKE2_MSG));
                // Derives the 16-byte AES-128 key used for both directions.
                byte[] aesKey = hkdf(sharedKey, "adb pairing_auth aes-128-gcm key");

                // Peer info is a fixed-size block: the first byte stays zero,
                // then the adb public key, zero-padded to the end.
                byte[] ourPeerInfo = new byte[PEER_INFO_SIZE];
                byte[] key = keys.adbPublicKey();
                // Keys longer than 8191 bytes are truncated to fit after the leading zero byte.
                System.arraycopy(key, 0, ourPeerInfo, 1, Math.min(key.length, PEER_INFO_SIZE - 1));
                // The counter is 0 for our first encrypted message; the reply is decrypted with
                // counter 0 as well.
                write(out, PEER_INFO, gcm(Cipher.ENCRYPT_MODE, aesKey, 0, ourPeerInfo));

                byte[] reply;
                try {
                    reply = read(in, PEER_INFO);
                } catch (EOFException e) {
                    // A wrong code makes the TV slam the door mid-handshake.
                    throw new WrongCode();
                }
                try {
                    // Only the right code yields a key that passes the GCM tag check.
                    gcm(Cipher.DECRYPT_MODE, aesKey, 0, reply);
                } catch (Exception e) {
                    throw new WrongCode();
                }
            }
        }
    }

    private static void write(OutputStream out, int type, byte[] payload) throws IOException {
        // The frame is version byte, type byte, big-endian payload length, then the payload.
        ByteBuffer frame = ByteBuffer.allocate(6 + payload.length).order(ByteOrder.BIG_ENDIAN);
        frame.put((byte) VERSION).put((byte) type).putInt(payload.length).put(payload);
        out.write(frame.array());
        out.flush();
    }

    private static byte[] read(DataInputStream in, int expectedType) throws IOException {
        byte[] header = new byte[6];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        int version = b.get(), type = b.get(), len = b.getInt();
        // Empty or oversized payloads (over 16384) are rejected, as are frames out of order.
        if (version != VERSION || type != expectedType || len <= 0 || len > 16384) {
            throw new IOException("unexpected pairing packet");
        }
        byte[] payload = new byte[len];
        in.readFully(payload);
        return payload;
    }

    /** Zero salt, one round suffices because output <= 32 bytes. */
    private static byte[] hkdf(byte[] input, String info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // A 32-byte zero salt for the HKDF extract step.
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(input);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info.getBytes(StandardCharsets.US_ASCII));
        // The single expand block T(1) = HMAC(prk, info || 0x01) gives 32 bytes; the first 16 are
        // kept.
        mac.update((byte) 0x01);
        byte[] okm = mac.doFinal();
        byte[] key = new byte[16];
        System.arraycopy(okm, 0, key, 0, 16);
        return key;
    }

    private static byte[] gcm(int mode, byte[] key, long counter, byte[] data) throws Exception {
        byte[] iv = new byte[12];
        // The nonce is the counter in little-endian order in bytes 0..7, with bytes 8..11 left
        // zero.
        for (int i = 0; i < 8; i++) iv[i] = (byte) (counter >>> (8 * i));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag. Decryption throws when the tag does not match.
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return c.doFinal(data);
    }
}
