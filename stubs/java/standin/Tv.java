// TV stand-in: a plain stand-in for the Android TV (a device) that the app drives over adb.
package standin;

import com.velnelix.lightspeed.Spake2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;

/**
 * TV stand-in: a plain stand-in for the Android TV that the app drives (a device, not rebuilt).
 * It serves adb the way a TV's adbd does, on three ports of one host:
 * <ul>
 * <li>classic: CNXN is answered with an AUTH token; a signature from a trusted key lets the phone in,
 * an offered public key is the "Allow USB debugging?" prompt, which the person at the TV accepts
 * (the key is then trusted) unless the state folder holds a file {@code refuse_keys};</li>
 * <li>TLS (wireless debugging): CNXN is answered with STLS, then a TLS 1.3 handshake that lets in
 * only a client certificate whose key was paired or trusted;</li>
 * <li>pairing: TLS 1.3, the pairing code with the exported keying material as the SPAKE2
 * password (this TV plays bob), the peer info in AES-128-GCM; a wrong code drops the connection.</li>
 * </ul>
 * Each shell: or exec: stream runs its command in the real sh, with the TV's own tools
 * (stubs/tv/tool) first on PATH, against the state folder; /data/local/tmp is that folder's tmp.
 * Trusted keys are kept in the state folder's adb_keys, as adbd keeps them.
 * Start: {@code java standin.Tv STATE-FOLDER HOST CLASSIC-PORT TLS-PORT PAIRING-PORT CODE}.
 */
public final class Tv implements AutoCloseable {

    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257;
    private static final int CLSE = 0x45534c43, AUTH = 0x48545541, STLS = 0x534C5453;
    private static final int TOKEN = 1, SIGNATURE = 2, PUBLIC_KEY = 3, VERSION = 0x01000000, MAX_DATA = 256 * 1024;
    private static final byte[] SHA1_PREFIX = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final String[] TOOLS = {
            "pm", "cmd", "settings", "dumpsys", "getprop", "appops", "am", "input", "content", "logcat"};

    public final Path state;
    public final int classicPort, tlsPort, pairingPort;
    private final String code;
    private final SSLContext tls;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public Tv(Path state, String host, int classic, int wireless, int pairing, String code) throws Exception {
        this.state = state.toAbsolutePath();
        this.code = code;
        Path bin = this.state.resolve(".bin");
        Files.createDirectories(bin);
        Files.createDirectories(this.state.resolve("tmp"));
        Path tool = Paths.get("stubs/tv/tool").toAbsolutePath();
        for (String name : TOOLS) {
            Files.deleteIfExists(bin.resolve(name));
            Files.createSymbolicLink(bin.resolve(name), tool);
        }
        tls = context();
        InetAddress address = InetAddress.getByName(host);
        classicPort = listen(address, classic, s -> serve(s, false));
        tlsPort = listen(address, wireless, s -> serve(s, true));
        // No mDNS service is announced for these ports, unlike a TV's adbd, which announces the
        // pairing and connect services itself; tests announce them through Screen.announce.
        pairingPort = listen(address, pairing, this::pair);
    }

    public static void main(String[] a) throws Exception {
        Tv tv = new Tv(Paths.get(a[0]), a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]),
                Integer.parseInt(a[4]), a[5]);
        System.out.println("TV stand-in on " + a[1] + ": adb " + tv.classicPort + ", wireless debugging "
                + tv.tlsPort + ", pairing " + tv.pairingPort + " with the code " + a[5]);
        Thread.currentThread().join();
    }

    private interface Handler { void handle(Socket s) throws Exception; }

    private int listen(InetAddress address, int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, address);
        servers.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (Socket open = s) { handler.handle(open); } catch (Exception ignored) { }
                    }).start();
                } catch (IOException closed) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    @Override public void close() throws IOException { for (ServerSocket s : servers) s.close(); }

    // --- adb

    private static final class Msg { int cmd, arg0, arg1; byte[] data; }

    private static final class Link {
        final DataInputStream in;
        final OutputStream out;
        Link(Socket s) throws IOException { in = new DataInputStream(s.getInputStream()); out = s.getOutputStream(); }

        Msg read() throws IOException {
            ByteBuffer b = ByteBuffer.wrap(readN(in, 24)).order(ByteOrder.LITTLE_ENDIAN);
            Msg m = new Msg();
            m.cmd = b.getInt(); m.arg0 = b.getInt(); m.arg1 = b.getInt();
            int len = b.getInt();
            b.getInt();
            if (b.getInt() != ~m.cmd || len < 0 || len > MAX_DATA) throw new IOException("bad packet");
            m.data = readN(in, len);
            return m;
        }

        synchronized void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
            int n = data == null ? 0 : data.length, sum = 0;
            for (int i = 0; i < n; i++) sum += data[i] & 0xff;
            ByteBuffer b = ByteBuffer.allocate(24 + n).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(n).putInt(sum).putInt(~cmd);
            if (n > 0) b.put(data);
            out.write(b.array());
            out.flush();
        }
    }

    private void serve(Socket socket, boolean wireless) throws Exception {
        Link link = new Link(socket);
        if (link.read().cmd != CNXN) return;
        if (wireless) {
            link.send(STLS, VERSION, 0, null);
            if (link.read().cmd != STLS) return;
            SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            t.setUseClientMode(false);
            t.setNeedClientAuth(true);
            t.startHandshake();
            link = new Link(t);
        } else {
            byte[] token = new byte[20];
            random.nextBytes(token);
            link.send(AUTH, TOKEN, 0, token);
            while (true) {
                Msg m = link.read();
                if (m.cmd != AUTH) return;
                if (m.arg0 == SIGNATURE && signedByTrusted(token, m.data)) break;
                if (m.arg0 == PUBLIC_KEY) {
                    // The prompt on the TV: the person takes a moment, then accepts, unless told to refuse.
                    Thread.sleep(1000);
                    if (Files.exists(state.resolve("refuse_keys"))) return;
                    trust(new String(m.data, StandardCharsets.UTF_8));
                    break;
                }
                random.nextBytes(token);
                link.send(AUTH, TOKEN, 0, token);
            }
        }
        // The banner names only the model and the device; real adbd also sends ro.product.name and
        // a features list, so a client sees no features here.
        link.send(CNXN, VERSION, MAX_DATA, ("device::ro.product.model=" + prop("ro.product.model")
                + ";ro.product.device=" + prop("ro.product.device") + ";").getBytes(StandardCharsets.UTF_8));
        streams(link);
    }

    private final class Stream {
        final Process process;
        final Semaphore acked = new Semaphore(0);
        Stream(Process process) { this.process = process; }
    }

    private void streams(Link link) throws IOException {
        Map<Integer, Stream> open = new ConcurrentHashMap<>();
        int next = 1;
        while (true) {
            Msg m = link.read();
            if (m.cmd == OPEN) {
                String dest = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
                int id = next++, peer = m.arg0;
                String command = dest.substring(dest.indexOf(':') + 1);
                Stream s = new Stream(run(command));
                open.put(id, s);
                link.send(OKAY, id, peer, null);
                new Thread(() -> pump(link, s, id, peer)).start();
            } else if (m.cmd == WRTE) {
                Stream s = open.get(m.arg1);
                if (s == null) continue;
                s.process.getOutputStream().write(m.data);
                s.process.getOutputStream().flush();
                link.send(OKAY, m.arg1, m.arg0, null);
            } else if (m.cmd == OKAY) {
                Stream s = open.get(m.arg1);
                if (s != null) s.acked.release();
            } else if (m.cmd == CLSE) {
                Stream s = open.remove(m.arg1);
                if (s != null) s.process.destroy();
            }
        }
    }

    /** Sends what the command prints, one WRTE at a time as the phone acknowledges each. */
    private void pump(Link link, Stream s, int id, int peer) {
        try (InputStream out = s.process.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = out.read(buf)) > 0; ) {
                link.send(WRTE, id, peer, Arrays.copyOf(buf, n));
                s.acked.acquire();
            }
            s.process.waitFor();
            link.send(CLSE, id, peer, null);
        } catch (Exception ignored) { }
    }

    private Process run(String command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("sh", "-c",
                command.replace("/data/local/tmp", state.resolve("tmp").toString()));
        pb.directory(state.toFile());
        pb.redirectErrorStream(true);
        pb.environment().put("TV_STATE", state.toString());
        pb.environment().put("PATH", state.resolve(".bin") + ":" + System.getenv("PATH"));
        return pb.start();
    }

    private String prop(String name) throws IOException {
        for (String line : Files.readAllLines(state.resolve("props")))
            if (line.startsWith(name + "=")) return line.substring(name.length() + 1);
        return "";
    }

    // --- keys

    private synchronized void trust(String key) throws IOException {
        Files.write(state.resolve("adb_keys"), (key.replace("\0", "").trim() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The keys in adb_keys, read from adb's blob: word count, n0inv, modulus, r^2, exponent. */
    private synchronized List<RSAPublicKey> trusted() throws Exception {
        List<RSAPublicKey> keys = new ArrayList<>();
        Path file = state.resolve("adb_keys");
        if (!Files.exists(file)) return keys;
        for (String line : Files.readAllLines(file)) {
            if (line.trim().isEmpty()) continue;
            ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(line.trim().split(" ")[0]))
                    .order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt();
            b.getInt();
            byte[] modulus = new byte[words * 4 + 1];
            for (int i = modulus.length - 1; i > 0; i--) modulus[i] = b.get();
            b.position(b.position() + words * 4);
            keys.add((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(modulus), BigInteger.valueOf(b.getInt()))));
        }
        return keys;
    }

    /** The token signed as a SHA-1 digest with PKCS#1 v1.5, as adbd checks it. */
    private boolean signedByTrusted(byte[] token, byte[] signature) throws Exception {
        for (RSAPublicKey key : trusted()) {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initVerify(key);
            s.update(SHA1_PREFIX);
            s.update(token);
            try { if (s.verify(signature)) return true; } catch (Exception wrongSize) { }
        }
        return false;
    }

    /** TLS 1.3 with this TV's own self-signed certificate; clients must hold a trusted key. */
    private SSLContext context() throws Exception {
        Path store = state.resolve(".tv.p12");
        if (!Files.exists(store)) {
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=adb-tv", "-alias", "tv",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "tvleve")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, "tvleve".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "tvleve".toCharArray());
        X509TrustManager paired = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    BigInteger n = ((RSAPublicKey) chain[0].getPublicKey()).getModulus();
                    for (RSAPublicKey k : trusted()) if (k.getModulus().equals(n)) return;
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
                throw new CertificateException("this key was never paired");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), new TrustManager[] {paired}, null);
        return ctx;
    }

    // --- pairing

    private void pair(Socket socket) throws Exception {
        SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
        t.setUseClientMode(false);
        t.startHandshake();
        byte[] exported = Conscrypt.exportKeyingMaterial(t, "adb-label\0", null, 64);
        byte[] codeBytes = code.getBytes(StandardCharsets.UTF_8);
        byte[] password = Arrays.copyOf(codeBytes, codeBytes.length + exported.length);
        System.arraycopy(exported, 0, password, codeBytes.length, exported.length);
        DataInputStream in = new DataInputStream(t.getInputStream());
        OutputStream out = t.getOutputStream();

        Spake2 spake = new Spake2(false, "adb pair server\0".getBytes(StandardCharsets.US_ASCII),
                "adb pair client\0".getBytes(StandardCharsets.US_ASCII));
        byte[] phoneMsg = frame(in, 0);
        frame(out, 0, spake.generateMsg(password));
        byte[] key = hkdf(spake.processMsg(phoneMsg));
        byte[] peerInfo;
        try {
            peerInfo = gcm(Cipher.DECRYPT_MODE, key, frame(in, 1));
        } catch (Exception wrongCode) {
            t.close();
            return;
        }
        int end = 1;
        while (end < peerInfo.length && peerInfo[end] != 0) end++;
        trust(new String(peerInfo, 1, end - 1, StandardCharsets.UTF_8));
        byte[] ours = new byte[8192];
        ours[0] = 1;
        byte[] guid = ("adb-" + prop("ro.serialno")).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(guid, 0, ours, 1, guid.length);
        frame(out, 1, gcm(Cipher.ENCRYPT_MODE, key, ours));
        t.close();
    }

    private static byte[] frame(DataInputStream in, int type) throws IOException {
        byte[] header = readN(in, 6);
        int len = ByteBuffer.wrap(header, 2, 4).getInt();
        if (header[0] != 1 || header[1] != type || len <= 0 || len > 16384) throw new IOException("bad pairing packet");
        return readN(in, len);
    }

    private static void frame(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(6 + payload.length).put((byte) 1).put((byte) type)
                .putInt(payload.length).put(payload).array());
        out.flush();
    }

    private static byte[] hkdf(byte[] secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(secret), "HmacSHA256"));
        mac.update("adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII));
        mac.update((byte) 1);
        return Arrays.copyOf(mac.doFinal(), 16);
    }

    /** AES-128-GCM with the message counter 0 as the nonce: one message each way. */
    private static byte[] gcm(int mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        return c.doFinal(data);
    }

    private static byte[] readN(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
