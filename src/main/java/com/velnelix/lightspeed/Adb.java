/*
 * Speaks the ADB wire protocol over one TCP connection, which may be swapped for TLS partway
 * through the handshake. The constructor sends CNXN and loops over the TV's replies. STLS switches
 * the streams to TLS, an AUTH token gets first a signature and then the public key, and CNXN ends
 * the handshake. After that, shell and install each open a stream with a fresh local id and pump
 * messages until the TV closes it. Packets for other local ids are skipped. The shared socket,
 * streams, negotiated maxData and id counter make the public stream methods synchronized.
 */
package com.velnelix.lightspeed;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A small client for the ADB wire protocol: connect, authenticate (switching
 * to TLS when the TV asks for it), install an APK, run a shell command.
 */
public final class Adb implements Closeable {

    /**
     * Command words written into each header; read checks that the sixth header int is the bitwise
     * complement of the command.
     */
    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f;
    private static final int WRTE = 0x45545257, CLSE = 0x45534c43, AUTH = 0x48545541, STLS = 0x534C5453;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3, VERSION = 0x01000000;
    /**
     * MAX_DATA is the payload size we offer in CNXN and the upper bound for the negotiated
     * maxData.
     */
    private static final int MAX_DATA = 256 * 1024, STLS_VERSION = 0x01000000;

    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    /**
     * Stays 4096 until the TV's CNXN reply sets the agreed payload limit.
     */
    private int maxData = 4096;
    /**
     * Local stream ids start at 1 and only grow, so each open gets an id not used before on this
     * connection.
     */
    private int nextLocal = 1;
    public final String banner;

    public interface Prompt {
        /** The TV is asking you to tick "Allow USB debugging" on its screen. */
        void onPrompt();
    }

    /**
     * One decoded packet; in replies on a stream, arg1 carries our local id and arg0 the TV's id.
     */
    private static final class Msg { int cmd, arg0, arg1; byte[] data; }

    private Adb(Socket socket, String host, int port, AdbKeys keys, Prompt prompt, int promptTimeoutMs)
            throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        // CNXN must be sent first, and the identity string is NUL-terminated.
        send(CNXN, VERSION, MAX_DATA, "host::lightspeed\0".getBytes(StandardCharsets.UTF_8));

        // Tracks the AUTH stage: the first token is answered with a signature, the second with the
        // public key, and a third means the key was refused.
        boolean signed = false, sentKey = false;
        while (true) {
            Msg m = read();
            if (m.cmd == CNXN) {
                // Clamped to 4096..MAX_DATA: a TV offering 1 MiB gets 262144, and one offering
                // 1024 gets 4096.
                maxData = Math.max(4096, Math.min(m.arg1, MAX_DATA));
                banner = new String(m.data, StandardCharsets.UTF_8);
                // Connected: lift the handshake timeout so the stream can sit
                // quiet for as long as transfers need.
                this.socket.setSoTimeout(0);
                return;
            }
            if (m.cmd == STLS) {
                // The TV wants us encrypted first.
                send(STLS, STLS_VERSION, 0, null);
                // From here every read and write goes through TLS, and the loop keeps waiting for
                // AUTH or CNXN.
                this.socket = AdbTls.client(this.socket, host, port, keys);
                in = new DataInputStream(this.socket.getInputStream());
                out = this.socket.getOutputStream();
            } else if (m.cmd == AUTH && m.arg0 == AUTH_TOKEN) {
                if (!signed) {
                    send(AUTH, AUTH_SIGNATURE, 0, keys.sign(m.data));
                    signed = true;
                } else if (!sentKey) {
                    send(AUTH, AUTH_RSAPUBLICKEY, 0, keys.adbPublicKey());
                    sentKey = true;
                    // We are now waiting on someone with the TV remote.
                    this.socket.setSoTimeout(promptTimeoutMs);
                    if (prompt != null) prompt.onPrompt();
                } else {
                    throw new IOException("the TV refused the key");
                }
            } else {
                // Also reached for AUTH packets whose arg0 is not a token.
                throw new IOException("unexpected answer from the TV");
            }
        }
    }

    /**
     * Connect and authenticate.
     *
     * @param promptTimeoutMs how long to wait for the key to be accepted on
     *        the TV once it has been offered.
     */
    public static Adb connect(String host, int port, AdbKeys keys, Prompt prompt, int promptTimeoutMs)
            throws IOException {
        // Short connect timeout so a port that is not serving ADB fails fast.
        Socket probe = new Socket();
        // Connect gets 4 s; each handshake read then gets 10 s until a prompt widens it.
        probe.connect(new InetSocketAddress(host, port), 4000);
        probe.setSoTimeout(10000);
        probe.setTcpNoDelay(true);
        try {
            return new Adb(probe, host, port, keys, prompt, promptTimeoutMs);
        } catch (IOException e) {
            // The caller never gets an Adb to close on failure, so the socket is closed here
            // before rethrowing.
            probe.close();
            throw e;
        }
    }

    /**
     * Only tests that a TCP connection opens; no ADB packets are exchanged.
     */
    public static boolean reachable(String host, int port, int timeout) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronized because all streams share one socket, and the read loops discard packets
     * addressed to other local ids.
     */
    public synchronized String shell(String command) throws IOException {
        return drain(open("shell:" + command));
    }

    public synchronized String install(byte[] apk) throws IOException {
        // The -S size tells the installer how many bytes to read; the remote id from awaitOkay
        // goes into every WRTE.
        int local = open("exec:cmd package install -r -S " + apk.length);
        int remote = awaitOkay(local);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Chunks are at most maxData and 64 KiB, so with maxData 4096 a 10000-byte APK goes as
        // 4096, 4096 and 1808.
        int part = Math.min(maxData, 64 * 1024);
        for (int o = 0; o < apk.length; ) {
            int n = Math.min(part, apk.length - o);
            byte[] chunk = new byte[n];
            System.arraycopy(apk, o, chunk, 0, n);
            send(WRTE, local, remote, chunk);
            // Each chunk must be acknowledged with OKAY before the next is sent. Output arriving
            // meanwhile is acknowledged and kept, and a CLSE ends the install early with that
            // output.
            while (true) {
                Msg m = read();
                if (m.arg1 != local) continue;
                if (m.cmd == OKAY) { o += part; break; }
                if (m.cmd == WRTE) { answer.write(m.data); send(OKAY, local, remote, null); }
                else if (m.cmd == CLSE) {
                    return answer.toString("UTF-8").trim();
                }
            }
        }
        // After the last chunk, the remaining output is read until the TV closes the stream.
        return (answer.toString("UTF-8") + drainOpen(local, remote)).trim();
    }

    private int open(String dest) throws IOException {
        int local = nextLocal++;
        send(OPEN, local, 0, (dest + "\0").getBytes(StandardCharsets.UTF_8));
        return local;
    }

    /**
     * Returns the TV's stream id, which later packets on this stream must carry as arg1.
     */
    private int awaitOkay(int local) throws IOException {
        while (true) {
            Msg m = read();
            if (m.arg1 != local) continue;
            if (m.cmd == OKAY) return m.arg0;
            if (m.cmd == CLSE) throw new IOException("the TV closed the stream");
        }
    }

    private String drain(int local) throws IOException {
        return drainOpen(local, awaitOkay(local));
    }

    /**
     * Every WRTE is acknowledged with OKAY so the TV sends more. A CLSE is answered with CLSE
     * before the collected text is returned.
     */
    private String drainOpen(int local, int remote) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            Msg m = read();
            if (m.arg1 != local) continue;
            if (m.cmd == WRTE) {
                output.write(m.data);
                send(OKAY, local, remote, null);
            } else if (m.cmd == CLSE) {
                send(CLSE, local, remote, null);
                return output.toString("UTF-8");
            }
        }
    }

    private void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
        // The checksum is the sum of unsigned payload bytes; data {0x01, 0xFF} gives 256.
        int n = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < n; i++) sum += data[i] & 0xff;
        // The header is six little-endian ints, 24 bytes, followed by the payload.
        ByteBuffer b = ByteBuffer.allocate(24 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(n).putInt(sum).putInt(~cmd);
        if (n > 0) b.put(data);
        out.write(b.array());
        out.flush();
    }

    private Msg read() throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = b.getInt();
        m.arg0 = b.getInt();
        m.arg1 = b.getInt();
        int len = b.getInt();
        // The checksum is read past and not verified.
        b.getInt(); // checksum
        int magic = b.getInt();
        if (magic != ~m.cmd) throw new IOException("garbled packet from the TV");
        // The 16 MiB cap is checked before the payload buffer is allocated.
        if (len < 0 || len > 16 * 1024 * 1024) throw new IOException("packet too large");
        m.data = new byte[len];
        in.readFully(m.data);
        return m;
    }

    /**
     * Closes whichever socket is current, which is the TLS one after an STLS switch.
     */
    @Override public void close() { try { socket.close(); } catch (IOException ignored) { } }

    /**
     * Reads until read reports end of stream.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
