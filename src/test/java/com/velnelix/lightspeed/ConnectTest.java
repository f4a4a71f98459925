/*
 * Robolectric tests for connecting to the test TV by typed address, by mDNS discovery, to a closed
 * port and with a refused key, plus input checks that need no TV. adb_keys in the TV state counts
 * the keys the TV has accepted.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Tv;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private Tv tv;

    /**
     * The bad-port test never creates a TV, so tv can be null here.
     */
    @After public void stop() throws Exception { if (tv != null) tv.close(); }

    private int keys() throws Exception {
        return Files.readAllLines(tv.state.resolve("adb_keys")).size();
    }

    @Test public void typedAddressConnectsOn5555AfterThePromptAndTheKeyIsKept() throws Exception {
        // The TV listens on 5555, so an address typed without a port must fall back to it.
        tv = Screen.tv(5555);
        Screen s = new Screen();
        s.typeAddress("127.0.0.1");
        // The first connection with a new key must show the authorisation prompt before
        // connecting.
        s.waitFor("Olhe a TV: apareceu \"Permitir depuração USB?\"");
        s.waitFor("Conectado na TCL 55C635.");
        assertTrue(new File(s.activity.getFilesDir(), "adbkey").exists());
        assertEquals(1, keys());

        // A second connection signs the token with the kept key: no new prompt, no new key.
        s.activity.onBackPressed();
        s.tap("Digitar o endereço da TV");
        s.type("192.168.0.20", "127.0.0.1");
        s.tap("Conectar");
        s.waitFor("Conectado na TCL 55C635.");
        assertEquals(1, keys());
    }

    @Test public void serviceFoundByMdnsIsListedAndConnects() throws Exception {
        tv = Screen.tv(0);
        Screen s = new Screen();
        s.tap("Começar");
        s.tap("Pronto, procurar minha TV");
        // Announces the service type over mDNS on the TV's port; the list then shows the TV by its
        // address.
        s.announce("_adb-tls-connect._tcp", tv.classicPort);
        s.tap("TV em 127.0.0.1  ›");
        s.waitFor("Conectado na TCL 55C635.");
    }

    @Test public void nothingListeningShowsTheAddressHint() throws Exception {
        tv = Screen.tv(0);
        int port = tv.classicPort;
        // The TV is closed before connecting so that nothing listens on the port.
        tv.close();
        Screen s = new Screen();
        s.typeAddress("127.0.0.1:" + port);
        s.waitFor("Nada respondeu nesse endereço");
    }

    @Test public void keyRefusedAtTheTvEndsInTheClosedConnectionMessage() throws Exception {
        tv = Screen.tv(0);
        // With refuse_keys present, the TV closes the connection and never writes adb_keys.
        Files.createFile(tv.state.resolve("refuse_keys"));
        Screen s = new Screen();
        s.typeAddress("127.0.0.1:" + tv.classicPort);
        s.waitFor("A TV fechou a conexão");
        assertFalse(Files.exists(tv.state.resolve("adb_keys")));
    }

    /**
     * An empty address only opens the address form. A non-numeric port is rejected with a toast
     * instead of a connection attempt.
     */
    @Test public void badPortShowsAToastAndEmptyInputDoesNothing() {
        Screen s = new Screen();
        s.typeAddress("");
        s.waitFor("Endereço da TV");
        s.type("192.168.0.20", "127.0.0.1:porta");
        s.tap("Conectar");
        assertEquals("Endereço inválido: Digite só números, como 192.168.0.20:41601.",
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
