/*
 * Walks ClienteActivity from the welcome screen through the prepare step to the TV search, which
 * is expected to report that the phone is not on Wi-Fi here.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void welcomeLeadsToPrepareThenFind() {
        Screen s = new Screen();
        s.waitFor("Sua TV leve, limpa e sem propaganda");
        assertTrue(s.text().contains("TVLeve"));
        s.tap("Começar");
        s.waitFor("Libere a TV para o app");
        s.tap("Pronto, procurar minha TV");
        s.waitFor("Procurando sua TV");
        s.waitFor("O celular não está num Wi-Fi");
    }
}
