package com.velnelix.lightspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Tv;

@RunWith(RobolectricTestRunner.class)
public class PairTest {

    private static final String PAIRING = "_adb-tls-pairing._tcp", CONNECT = "_adb-tls-connect._tcp";

    private Tv tv;
    private Screen s;

    @After public void stop() throws Exception { if (tv != null) tv.close(); }

    private void pairScreen() throws Exception {
        tv = Screen.tv(0);
        s = new Screen();
        s.tap("Começar");
        s.tap("Pronto, procurar minha TV");
        s.tap("Minha TV mostra um código de pareamento");
    }

    @Test public void codeWithTheServiceFromMdnsPairsThenConnectsOverTls() throws Exception {
        pairScreen();
        // The pairing service must resolve first so the screen can show the address it found. The
        // connect service then gives the TLS port to use after pairing, and 123456 matches the
        // code that Screen.tv gives the TV.
        s.announce(PAIRING, tv.pairingPort);
        s.waitFor("TV achada: 127.0.0.1:" + tv.pairingPort);
        s.announce(CONNECT, tv.tlsPort);
        s.type("Código", "123456");
        s.tap("Parear");
        s.waitFor("Conectado na TCL 55C635.");
        // Pairing appends one line to adb_keys and the TLS connection adds none, so exactly one
        // trusted key is stored.
        assertEquals(1, Files.readAllLines(tv.state.resolve("adb_keys")).size());
    }

    private void pairTyped(String code) throws Exception {
        pairScreen();
        s.type("IP e porta", "127.0.0.1:" + tv.pairingPort);
        s.type("Código", code);
        s.tap("Parear");
    }

    @Test public void typedPairingAddressThenTypedConnectPort() throws Exception {
        pairTyped("123456");
        s.waitFor("Pareado! Conectando…");
        s.waitFor("Quase lá");
        // No connect service was announced, so the app asks for the port. The field is found by
        // its hint, which starts with the pairing host and a colon.
        s.type("127.0.0.1:", "127.0.0.1:" + tv.tlsPort);
        s.tap("Conectar");
        s.waitFor("Conectado na TCL 55C635.");
    }

    @Test public void wrongCodeIsRefusedAndNothingIsPaired() throws Exception {
        pairTyped("654321");
        s.waitFor("A TV não aceitou o código.");
        assertFalse(Files.exists(tv.state.resolve("adb_keys")));
    }

    /**
     * Each bad input shows its own message before any pairing: five digits, an address without a
     * port, then a port that is not a number.
     */
    @Test public void codeAndAddressAreCheckedBeforePairing() throws Exception {
        pairScreen();
        s.type("Código", "12345");
        s.tap("Parear");
        s.waitFor("O código tem 6 números.");
        s.type("Código", "123456");
        s.type("IP e porta", "127.0.0.1");
        s.tap("Parear");
        s.waitFor("Digite o endereço com a porta, como 192.168.0.20:37541.");
        s.type("IP e porta", "127.0.0.1:porta");
        s.tap("Parear");
        s.waitFor("A porta tem só números.");
    }

    @Test public void unpairedPhoneIsNotLetInOverTls() throws Exception {
        tv = Screen.tv(0);
        s = new Screen();
        // Without pairing, adb_keys holds no key, so the TLS handshake rejects this phone's
        // certificate.
        s.typeAddress("127.0.0.1:" + tv.tlsPort);
        s.waitFor("A TV não reconheceu este celular.");
    }

    @Test public void spake2RolesAgreeOnlyWithTheSamePassword() throws Exception {
        byte[] client = "adb pair client\0".getBytes(StandardCharsets.US_ASCII);
        byte[] server = "adb pair server\0".getBytes(StandardCharsets.US_ASCII);
        Spake2 alice = new Spake2(true, client, server), bob = new Spake2(false, server, client);
        byte[] a = alice.generateMsg("123456".getBytes(StandardCharsets.US_ASCII));
        byte[] b = bob.generateMsg("123456".getBytes(StandardCharsets.US_ASCII));
        byte[] key = alice.processMsg(b);
        assertEquals(64, key.length);
        assertArrayEquals(key, bob.processMsg(a));

        // A mismatched password does not throw; each side just derives a different key.
        Spake2 other = new Spake2(false, server, client), again = new Spake2(true, client, server);
        byte[] c = other.generateMsg("654321".getBytes(StandardCharsets.US_ASCII));
        byte[] d = again.generateMsg("123456".getBytes(StandardCharsets.US_ASCII));
        assertFalse(Arrays.equals(other.processMsg(d), again.processMsg(c)));

        // alice is reused after a finished exchange, and a message that is not a valid point must
        // raise IOException.
        byte[] notAPoint = new byte[32];
        notAPoint[0] = 2;
        assertThrows(IOException.class, () -> alice.processMsg(notAPoint));
    }
}
