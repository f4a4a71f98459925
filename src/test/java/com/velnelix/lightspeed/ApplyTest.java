/*
 * Robolectric tests that drive the app through Screen against a local test TV, then read the TV's
 * state files to check what applying and undoing changed. The helpers parse those files: settings
 * files hold name=value lines and the packages file marks lines with " disabled". Both tests reach
 * the finished screen first, one through the city and streaming choices and one through
 * connectAndApply. From there they test going back to the options or undoing and closing access.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Geocoding;
import standin.Tv;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest {

    private Tv tv;
    private Screen s;

    /**
     * Each test must have set tv, since the TV is closed after every test.
     */
    @After public void stop() throws Exception { tv.close(); }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(tv.state.resolve(name)), "UTF-8");
    }

    /**
     * Returns the value from the last matching line, or null. The "=" in the prefix keeps
     * "adb_enabled" from matching a longer name that starts the same way.
     */
    private String setting(String ns, String name) throws Exception {
        String value = null;
        for (String line : Files.readAllLines(tv.state.resolve("settings/" + ns)))
            if (line.startsWith(name + "=")) value = line.substring(name.length() + 1);
        return value;
    }

    /**
     * The package name is the first space-separated field of a line that ends in " disabled".
     */
    private TreeSet<String> disabled() throws Exception {
        TreeSet<String> out = new TreeSet<>();
        for (String line : Files.readAllLines(tv.state.resolve("packages")))
            if (line.endsWith(" disabled")) out.add(line.split(" ")[0]);
        return out;
    }

    /**
     * Connects, accepts the default choices, checks the plan summary, applies it and waits for the
     * finished screen.
     */
    private void connectAndApply() throws Exception {
        tv = Screen.tv(0);
        s = new Screen();
        s.typeAddress("127.0.0.1:" + tv.classicPort);
        s.waitFor("Conectado na TCL 55C635.");
        s.tap("Continuar");
        s.waitFor("6 apps de propaganda desligados (nenhum apagado)");
        s.waitFor("A tela antiga é desligada, não apagada");
        s.tap("Deixar minha TV leve");
        s.waitFor("Pronto! Teste na TV");
    }

    /**
     * The geocoding server runs only inside the try block, and is closed before applying.
     */
    @Test public void cityPlanApplyThenBackToOptions() throws Exception {
        tv = Screen.tv(0);
        try (Geocoding places = new Geocoding(0)) {
            Screen.geocoding(places.port);
            s = new Screen();
            s.typeAddress("127.0.0.1:" + tv.classicPort);
            s.waitFor("Conectado na TCL 55C635.");
            // Nine streaming apps: the first eight start checked, and a ninth can't be added.
            assertFalse(((CheckBox) s.waitFor("Twitch")).isChecked());
            s.tap("Twitch");
            assertFalse(((CheckBox) s.waitFor("Twitch")).isChecked());
            assertTrue(((CheckBox) s.waitFor("Crunchyroll")).isChecked());
            // Searching "sao" lists several cities with the first one preselected. The weather
            // line follows whichever city is checked.
            s.type("Ex.: Belo Horizonte", "sao");
            s.tap("Buscar cidade");
            s.waitFor("São José dos Campos · São Paulo");
            assertTrue(((RadioButton) s.waitFor("São Paulo · São Paulo")).isChecked());
            s.waitFor("Clima de São Paulo.");
            ((RadioButton) s.waitFor("São Luís · Maranhão")).setChecked(true);
            s.waitFor("Clima de São Luís.");
        }
        s.tap("Continuar");
        s.waitFor("6 apps de propaganda desligados (nenhum apagado)");
        s.tap("Deixar minha TV leve");
        s.waitFor("Pronto! Teste na TV");

        // Streaming apps, KEEP packages, the updater, the HDMI-input owner and Settings stay on.
        assertEquals(new TreeSet<>(Arrays.asList("com.google.android.apps.tv.launcherx",
                "com.google.android.apps.tv.dreamx", "com.google.android.tvrecommendations",
                "com.google.android.youtube.tvkids", "com.tcl.gamecenter", "com.tcl.usercenter",
                "com.tcl.waterfall.overseas")), disabled());
        // The home activity now points at the app's own HomeActivity.
        assertEquals("com.velnelix.lightspeed/.HomeActivity", read("home").trim());
        JSONObject config = new JSONObject(read("content/com.velnelix.lightspeed.config/config.json"));
        // The shelf has eight apps, matching the eight streaming apps checked at the start, with
        // Netflix first.
        assertEquals(8, config.getJSONArray("shelf").length());
        assertEquals("com.netflix.ninja", config.getJSONArray("shelf").getString(0));
        assertEquals("São Luís", config.getJSONObject("city").getString("name"));
        // Latitude is compared with a 1e-9 tolerance because it is read back as a double.
        assertEquals(-2.52972, config.getJSONObject("city").getDouble("latitude"), 1e-9);
        assertEquals("com.netflix.ninja",
                new JSONObject(read("content/com.velnelix.lightspeed.config/remote.json")).getString("KEYCODE_BUTTON_1"));
        // The secure setting lists three components joined by ':'.
        assertEquals("com.velnelix.lightspeed/com.velnelix.lightspeed.RemoteKeyService:"
                + "com.velnelix.lightspeed.timer/com.velnelix.arhisense.ArKeyService",
                setting("secure", "enabled_accessibility_services"));
        assertEquals("com.velnelix.lightspeed/.Screensaver", setting("secure", "screensaver_components"));
        assertEquals("dns.adguard-dns.com", setting("global", "private_dns_specifier"));
        // A backup named after the TV's serial is written under the app's files directory in
        // "copias".
        assertTrue(new File(s.activity.getFilesDir(), "copias/TCL55C635BR0001.json").exists());

        s.tap("Voltar para as opções");
        s.waitFor("Esta TV já passou pelo TVLeve");
    }

    @Test public void undoPutsTheTvBackThenCloseAccess() throws Exception {
        // The untouched state directory is the baseline that undo must restore line for line.
        Path before = Paths.get("stubs/tv/state");
        connectAndApply();
        s.tap("Voltar para as opções");
        s.tap("Desfazer tudo");
        s.waitFor("A TV voltou a ser como era.");
        s.waitFor("Pronto! Teste na TV");
        assertEquals(Files.readAllLines(before.resolve("packages")), Files.readAllLines(tv.state.resolve("packages")));
        assertEquals(Files.readAllLines(before.resolve("home")), Files.readAllLines(tv.state.resolve("home")));
        assertEquals("com.google.android.apps.tv.dreamx/.ScreenSaver", setting("secure", "screensaver_components"));
        assertEquals("off", setting("global", "private_dns_mode"));
        // Undo renames the backup with a "-desfeito-" suffix; get(0) relies on that being the only
        // file left.
        List<String> backups = Arrays.asList(new File(s.activity.getFilesDir(), "copias").list());
        assertFalse(backups.contains("TCL55C635BR0001.json"));
        assertTrue(backups.get(0).startsWith("TCL55C635BR0001-desfeito-"));

        // Closing access sets adb_enabled to "0" on the TV.
        s.tap("Fechar o acesso da TV");
        s.waitFor("Aproveite sua TV nova");
        assertEquals("0", setting("global", "adb_enabled"));
        s.tap("Começar de novo");
        s.waitFor("Sua TV leve, limpa e sem propaganda");
    }
}
