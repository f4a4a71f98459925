/*
 * Opens a TLS 1.3 client connection over an already connected socket and reads exported keying
 * material from it. client presents a self-signed X.509 certificate built at run time from the
 * AdbKeys RSA key pair. It uses the Conscrypt provider through reflection when that class loads,
 * and the default TLSv1.3 context otherwise. Its key manager always offers that single
 * certificate, and its trust manager accepts any peer chain. certificate builds the to-be-signed
 * structure byte by byte with the DER helpers, signs it with SHA256withRSA and parses it back
 * through CertificateFactory.
 */
package com.velnelix.lightspeed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS 1.3 do ADB wireless: o cliente se apresenta com um certificado autoassinado
 * da chave RSA e, no pareamento por codigo, o keying material de um label fixo
 * (exportador TLS) vira a senha do pareamento.
 * Usa o Conscrypt quando existe; senao, o provedor padrao.
 */
final class AdbTls {

    /**
     * The only alias reported by the key manager. The alias passed back to getCertificateChain and
     * getPrivateKey is ignored, so any value returns the same certificate and key.
     */
    private static final String ALIAS = "adb";

    /** O certificado do aparelho ADB e autoassinado: nao ha cadeia para conferir. */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] c, String a) {}
        @Override public void checkServerTrusted(X509Certificate[] c, String a) {}
        // Returns an empty issuer list. Neither check method throws, so the handshake accepts
        // whatever chain the peer sends.
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    private AdbTls() {}

    /** Handshake TLS 1.3 cliente sobre o socket ja conectado; devolve o socket TLS. */
    static SSLSocket client(Socket s, String host, int port, AdbKeys key) throws IOException {
        try {
            X509Certificate cert = certificate(key);
            Provider conscrypt = conscrypt();
            // If the default provider lacks TLSv1.3, getInstance throws NoSuchAlgorithmException,
            // which the generic catch wraps in an IOException.
            SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLSv1.3", conscrypt)
                                               : SSLContext.getInstance("TLSv1.3");
            ctx.init(new KeyManager[]{keyManager(key.privateKey(), cert)},
                     new TrustManager[]{TRUST_ALL}, null);
            // Layers TLS over the existing socket. autoClose is true, so closing the returned
            // SSLSocket also closes s.
            SSLSocket sock = (SSLSocket) ctx.getSocketFactory()
                    .createSocket(s, host, port, true);
            // Enables TLSv1.3 alone, so a peer that offers only older versions fails the
            // handshake.
            sock.setEnabledProtocols(new String[]{"TLSv1.3"});
            sock.setUseClientMode(true);
            // Runs the handshake here, so failures surface from this call rather than on the first
            // read or write.
            sock.startHandshake();
            return sock;
        } catch (IOException e) {
            // An IOException passes through unchanged. Every other exception is wrapped with a TLS
            // prefix.
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS: " + e.getMessage(), e);
        }
    }

    /** Material do label fixo (sem contexto): a senha do pareamento por codigo. */
    static byte[] exportKeyingMaterial(SSLSocket s, String label, int len) throws IOException {
        try {
            // Reflection keeps Conscrypt optional. A missing class, a missing method or a failure
            // inside the exporter all end in the same IOException.
            Class<?> c = Class.forName("org.conscrypt.Conscrypt");
            // The context argument is null, so the exporter derives len bytes from the label
            // alone.
            return (byte[]) c.getMethod("exportKeyingMaterial",
                    SSLSocket.class, String.class, byte[].class, int.class)
                    .invoke(null, s, label, null, len);
        } catch (Exception e) {
            throw new IOException("this build can't pair with a code (no TLS exporter): " + e, e);
        }
    }

    private static Provider conscrypt() {
        try {
            // Creates a new provider instance on each call. Catching Throwable means linkage
            // errors such as NoClassDefFoundError also yield null.
            return (Provider) Class.forName("org.conscrypt.Conscrypt")
                    .getMethod("newProvider").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Serves the client side only: each client query returns ALIAS, the one-element chain or the
     * given private key, and the server-side queries return null.
     */
    private static X509KeyManager keyManager(PrivateKey priv, X509Certificate cert) {
        return new X509KeyManager() {
            @Override public String[] getClientAliases(String type, Principal[] issuers) {
                return new String[]{ALIAS};
            }
            @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return ALIAS;
            }
            @Override public X509Certificate[] getCertificateChain(String alias) {
                return new X509Certificate[]{cert};
            }
            @Override public PrivateKey getPrivateKey(String alias) {
                return priv;
            }
            @Override public String chooseServerAlias(String type, Principal[] issuers, Socket socket) {
                return null;
            }
            @Override public String[] getServerAliases(String type, Principal[] issuers) { return null; }
        };
    }

    // ============================================================
    // certificado autoassinado, montado a mao em DER
    // ============================================================

    static X509Certificate certificate(AdbKeys key) throws Exception {
        // The sha256WithRSAEncryption identifier followed by a NULL parameter (tag 5, length 0).
        // The same bytes appear inside tbs and in the outer certificate, where X.509 requires the
        // two to match.
        byte[] sigAlg = seq(oid(1, 2, 840, 113549, 1, 1, 11), new byte[]{5, 0});
        // A name with a single commonName attribute encoded as UTF8String (tag 0x0C). It serves as
        // both issuer and subject, which makes the certificate self-signed.
        byte[] name = seq(set(seq(oid(2, 5, 4, 3),
                tlv(0x0C, "lightspeed".getBytes(StandardCharsets.UTF_8)))));
        // Two UTCTime values (tag 0x17) in YYMMDDHHMMSSZ form, fixed so that every call produces
        // the same validity window.
        byte[] validity = seq(tlv(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)),
                             tlv(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII)));
        // Fields in X.509 order: version 2 (meaning v3) wrapped in explicit tag [0], serial number
        // 1, algorithm, issuer, validity, subject, and the key's SubjectPublicKeyInfo encoding.
        byte[] tbs = seq(tlv(0xA0, integer(BigInteger.valueOf(2))),
                         integer(BigInteger.ONE),
                         sigAlg, name, validity, name,
                         key.publicKey().getEncoded());
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key.privateKey());
        sig.update(tbs);
        byte[] s = sig.sign();
        // The content of a BIT STRING starts with a count of unused bits. The extra leading byte
        // stays 0 because the signature fills whole bytes.
        byte[] bits = new byte[s.length + 1];
        System.arraycopy(s, 0, bits, 1, s.length);
        // Parsing the DER yields a provider-backed X509Certificate. A malformed encoding throws
        // CertificateException at this point.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(seq(tbs, sigAlg, tlv(0x03, bits))));
    }

    /**
     * Writes a single-byte tag, a definite length and the value. Lengths below 128 take one byte.
     * Longer ones use 0x81, 0x82 or 0x83 followed by 1 to 3 big-endian bytes, so a 300-byte value
     * gets 0x82 0x01 0x2C.
     */
    private static byte[] tlv(int tag, byte[] v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        int n = v.length;
        if (n < 0x80) o.write(n);
        else if (n < 0x100) { o.write(0x81); o.write(n); }
        else if (n < 0x10000) { o.write(0x82); o.write(n >> 8); o.write(n); }
        else { o.write(0x83); o.write(n >> 16); o.write(n >> 8); o.write(n); }
        o.write(v, 0, n);
        return o.toByteArray();
    }

    private static byte[] seq(byte[]... parts) { return tlv(0x30, concat(parts)); }
    private static byte[] set(byte[]... parts) { return tlv(0x31, concat(parts)); }
    /**
     * toByteArray gives minimal two's-complement bytes with a sign byte when needed, as DER
     * INTEGER requires. For example, 1 encodes as 02 01 01.
     */
    private static byte[] integer(BigInteger v) { return tlv(0x02, v.toByteArray()); }

    /**
     * Needs at least two arcs. The first two share one byte, a[0]*40+a[1], so 1.2 becomes 42. Each
     * later arc is written in base 128, high group first, with bit 0x80 set on every byte but the
     * last. For example, 840 becomes 0x86 0x48.
     */
    private static byte[] oid(int... a) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(a[0] * 40 + a[1]);
        for (int i = 2; i < a.length; i++) {
            int v = a[i];
            byte[] b = new byte[5];
            int k = 0;
            // Collects 7-bit groups starting from the low end; five slots cover 32 bits. The next
            // loop then writes them in reverse order.
            do { b[k++] = (byte) (v & 0x7F); v >>>= 7; } while (v != 0);
            while (k-- > 0) o.write(b[k] | (k > 0 ? 0x80 : 0));
        }
        return tlv(0x06, o.toByteArray());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

}
