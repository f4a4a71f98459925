/*
 * Checks the three failures of the city search: an empty field, a name with no match, and an
 * unreachable geocoding server. In each case the screen shows a message instead of city choices.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Geocoding;
import standin.Tv;

@RunWith(RobolectricTestRunner.class)
public class CityTest {

    @Test public void emptyNameNoPlaceAndNoServer() throws Exception {
        try (Tv tv = Screen.tv(0)) {
            Geocoding places = new Geocoding(0);
            Screen.geocoding(places.port);
            Screen s = new Screen();
            s.typeAddress("127.0.0.1:" + tv.classicPort);
            s.waitFor("Conectado na TCL 55C635.");

            s.tap("Buscar cidade");
            s.waitFor("Sem cidade: a TV usa a da internet.");

            s.type("Ex.: Belo Horizonte", "Xique");
            s.tap("Buscar cidade");
            s.waitFor("Não achei \"Xique\". Tente outro nome.");

            // With the geocoding server closed, the next search cannot connect and must report no
            // internet.
            places.close();
            s.type("Ex.: Belo Horizonte", "Porto");
            s.tap("Buscar cidade");
            s.waitFor("Sem internet no celular para buscar a cidade.");
            // A failed search must leave no RadioButton on screen, so no city can be picked.
            for (android.widget.TextView v : s.views()) assertEquals(false, v instanceof RadioButton);
        }
    }
}
