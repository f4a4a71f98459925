/*
 * Robolectric tests that run the Installer directly against the test TV: each edits one state
 * file, connects with a new key, reads TvInfo and builds the catalogue from the source tree.
 * apply() takes the most specific catalogue entry with Netflix on the shelf, plans and applies.
 * Warnings are collected in order so tests can check them by index. The cases are a setup app with
 * or without the Wi-Fi, refused disabling and timer install, handing over the ar login, and
 * catalogue matching.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Tv;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {

    /**
     * Reads assets from the source tree through the same Source interface the app fills with
     * getAssets()::open.
     */
    private static final Lists.Source ASSETS = name -> Files.newInputStream(Paths.get("src/main/assets", name));

    private final List<String> warnings = new ArrayList<>();
    /**
     * Only warnings are kept, in the order the installer reports them.
     */
    private final Installer.Log log = new Installer.Log() {
        public void step(String title) { }
        public void ok(String text) { }
        public void warn(String text) { warnings.add(text); }
    };
    private Tv tv;
    private Adb adb;
    private Lists lists;
    private TvInfo info;

    @After public void stop() throws Exception { adb.close(); tv.close(); }

    /** Changes the example TV, then connects to it as the app does. */
    private Installer installer(String file, String from, String to) throws Exception {
        tv = Screen.tv(0);
        // The file is rewritten before connecting so that TvInfo.read already sees the changed TV.
        Path f = tv.state.resolve(file);
        Files.write(f, new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace(from, to)
                .getBytes(StandardCharsets.UTF_8));
        adb = Adb.connect("127.0.0.1", tv.classicPort, AdbKeys.generate("test"), null, 5000);
        info = TvInfo.read(adb);
        lists = new Lists(ASSETS);
        // Backups go to a fresh temporary directory for each test.
        return new Installer(adb, info, lists, ASSETS, Files.createTempDirectory("copias").toFile());
    }

    private void apply(Installer installer) throws Exception {
        Installer.Options o = new Installer.Options();
        // match puts the most specific entry first, so get(0) is the entry the app would pick.
        o.list = lists.match(info).get(0);
        o.shelf.add("com.netflix.ninja");
        installer.apply(o, installer.plan(o), log);
    }

    private String state(String file) throws IOException {
        return new String(Files.readAllBytes(tv.state.resolve(file)), StandardCharsets.UTF_8);
    }

    /**
     * The activities line for the setup app; the tests swap its trailing -1 for 1.
     */
    private static final String SETUP_HOME = "com.google.android.tungsten.setupwraith/.MainActivity -1";

    @Test public void setupOwningTheWifiKeepsTheOldScreenAsHome() throws Exception {
        Installer installer = installer("activities", SETUP_HOME, SETUP_HOME.replace("-1", "1"));
        // The wifi file naming the setup package makes apply warn first, keep the old launcher as
        // home and leave both packages enabled.
        Files.write(tv.state.resolve("wifi"), Installer.SETUP.getBytes(StandardCharsets.UTF_8));
        apply(installer);
        assertTrue(warnings.get(0).contains("o Wi-Fi dela está salvo no assistente de configuração"));
        assertEquals("com.google.android.apps.tv.launcherx/.home.HomeActivity", state("home").trim());
        assertTrue(state("packages").contains("com.google.android.apps.tv.launcherx enabled"));
        assertTrue(state("packages").contains(Installer.SETUP + " enabled"));
    }

    @Test public void setupNotOwningTheWifiIsTurnedOffForTheNewScreen() throws Exception {
        // Without the wifi file nothing is warned, home becomes UI_HOME and the setup package is
        // disabled.
        apply(installer("activities", SETUP_HOME, SETUP_HOME.replace("-1", "1")));
        assertTrue(warnings.isEmpty());
        assertEquals(Installer.UI_HOME, state("home").trim());
        assertTrue(state("packages").contains(Installer.SETUP + " disabled"));
    }

    @Test public void refusedDisableAndRefusedTimerAreWarned() throws Exception {
        // Marking one package protected makes its disable fail, and listing TIMER in
        // install_refused makes the timer install fail. The disable warning comes first, then the
        // timer one, and no timer service is added to the secure settings.
        Installer installer = installer("packages", "com.tcl.gamecenter enabled", "com.tcl.gamecenter enabled protected");
        Files.write(tv.state.resolve("install_refused"), (Installer.TIMER + "\n").getBytes(StandardCharsets.UTF_8));
        apply(installer);
        assertEquals("1 não aceitaram ser desligados; ficaram como estavam.", warnings.get(0));
        assertTrue(warnings.get(1).startsWith("O timer não instalou: Failure"));
        assertFalse(state("settings/secure").contains(Installer.TIMER + "/"));
    }

    @Test public void installArHandsTheLoginOverOrFailsWhenTheTvDoesNotConfirm() throws Exception {
        // Replacing "" with "" leaves the file unchanged, so this connects to the unmodified TV.
        Installer installer = installer("props", "", "");
        installer.installAr("refresh", "puid-1", "tcl", log);
        assertTrue(state("packages").contains(Installer.AR + " enabled"));
        assertTrue(state("settings/secure").contains(Installer.AR + "/com.velnelix.arhisense.ArKeyService"));
        // With an empty second argument the TV does not confirm, and installAr throws with the
        // login message.
        IOException e = assertThrows(IOException.class, () -> installer.installAr("refresh", "", "tcl", log));
        assertTrue(e.getMessage().startsWith("a TV não confirmou o login do ar"));
    }

    @Test public void catalogueMatchesTheMostSpecificEntryFirst() throws Exception {
        // With Sony as the maker, two entries match: the maker entry scores 1 and the generic one
        // 0, so Sony comes first and has no remote.
        installer("props", "ro.product.manufacturer=TCL", "ro.product.manufacturer=Sony");
        List<Lists.Entry> sony = lists.match(info);
        assertEquals("Sony Bravia", sony.get(0).name);
        assertEquals("Android TV ou Google TV", sony.get(1).name);
        assertEquals(2, sony.size());
        assertEquals(null, lists.remote(sony.get(0)));
    }
}
