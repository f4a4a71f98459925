/*
 * Drives a TV over adb to install a replacement home screen and optional extras, turn off chosen
 * factory packages, and later reverse those changes. plan reads the cached TvInfo state and a few
 * shell queries to split a package list into packages to disable and packages kept with a reason,
 * and apply then carries out that Plan. apply and installAr start by calling backup, which writes
 * a per-serial JSON file only when none exists, so the first snapshot is the one undo restores.
 * Each later step adds to that JSON and saves it at once, so a failure partway still leaves a
 * record. undo reads the file back and renames it afterwards, so the next apply takes a fresh
 * snapshot.
 */
package com.velnelix.lightspeed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instala a tela nova na TV pelo adb, desliga apps de fábrica, guarda uma cópia de
 * segurança do estado anterior e sabe desfazer tudo a partir dela.
 */
public final class Installer {

    public static final String UI = "com.velnelix.lightspeed";
    public static final String AR = "com.velnelix.arhisense";
    public static final String TIMER = "com.velnelix.lightspeed.timer";
    /**
     * Component in "package/.Activity" form, as am start -n and set-home-activity expect;
     * elsewhere the current home is tested with the prefix UI + "/" instead.
     */
    public static final String UI_HOME = UI + "/.HomeActivity";

    /** Apps de streaming conhecidos: pacote e nome. */
    public static final String[][] STREAMING = {
            {"com.netflix.ninja", "Netflix"},
            {"com.google.android.youtube.tv", "YouTube"},
            {"com.amazon.amazonvideo.livingroom", "Prime Video"},
            {"com.disney.disneyplus", "Disney+"},
            {"com.wbd.stream", "Max"},
            {"com.hbo.hbonow", "HBO Max"},
            {"com.apple.atve.androidtv.appletv", "Apple TV"},
            {"com.globo.globotv", "Globoplay"},
            {"com.spotify.tv.android", "Spotify"},
            {"com.cbs.ca", "Paramount+"},
            {"com.cbs.br", "Paramount+"},
            {"com.crunchyroll.crunchyroid", "Crunchyroll"},
            {"tv.pluto.android", "Pluto TV"},
            {"com.google.android.youtube.tvmusic", "YouTube Music"},
            {"tv.twitch.android.app", "Twitch"},
            {"com.mercadolibre.android.mplay_tv", "Mercado Play"},
            {"com.eltelon.zapping", "Zapping"},
            {"br.com.claro.now", "Claro tv+"},
            {"com.vivo.play", "Vivo Play"},
            {"com.sky.skyplus", "SKY+"},
            {"com.google.android.videos", "Google TV"},
    };

    /** Pacotes que nunca são desligados, mesmo que a lista peça. */
    static final Set<String> KEEP = new HashSet<>(Arrays.asList(
            "com.google.android.katniss",
            "com.google.android.tts",
            "com.google.android.apps.mediashell",
            "com.android.vending",
            "com.google.android.gms", "com.google.android.gsf",
            "com.google.android.tv.remote.service",
            "com.google.android.inputmethod.latin",
            "com.google.android.webview",
            "com.google.android.play.games",
            "com.google.android.tvkeyboard",
            "com.android.inputmethod.latin",
            "com.netflix.tokenmanager",
            "com.google.android.videos",
            "com.tcl.ttvs", "com.tcl.partnercustomizer", "com.tcl.suspension",
            "com.tcl.tv", "com.tcl.tvinput", "com.tcl.ui_mediaCenter",
            "com.tcl.gallery", "com.tcl.autopair", "com.tcl.globalkeyoverlay"
    ));

    /** Nomes de pacote que parecem atualizadores do sistema. */
    static final Pattern UPDATER = Pattern.compile("(?i).*(\\.ota|ota\\.|fota|update|upgrade).*");

    /** Assistente de configuração da Google TV. */
    static final String SETUP = "com.google.android.tungsten.setupwraith";

    /** Versão antiga da tela nova, trocada por esta. */
    static final String OLD_UI = "io.priredex.ui";

    /** Telas iniciais de fábrica. */
    static final String[] STOCK_LAUNCHERS = {
            "com.google.android.tvlauncher",
            "com.google.android.apps.tv.launcherx",
            "com.google.android.leanbacklauncher",
            "com.mitv.tvhome",      // Xiaomi
    };

    private final Adb adb;
    private final TvInfo tv;
    private final Lists lists;
    private final Lists.Source assets;
    /**
     * Directory holding one JSON snapshot per TV, named after the serial.
     */
    private final File backups;

    /**
     * Progress sink: step opens a section, and ok or warn report the outcome inside it.
     */
    public interface Log {
        void step(String title);
        void ok(String text);
        void warn(String text);
    }

    public Installer(Adb adb, TvInfo tv, Lists lists, Lists.Source assets, File backups) {
        this.adb = adb; this.tv = tv; this.lists = lists;
        this.assets = assets; this.backups = backups;
    }

    /** Apps de streaming instalados e ligados na TV. */
    public List<String[]> streamingApps() {
        // Keeps STREAMING table order and drops apps that are missing or already in the TV's
        // disabled set.
        List<String[]> out = new ArrayList<>();
        for (String[] app : STREAMING)
            if (tv.has(app[0]) && !tv.disabled.contains(app[0])) out.add(app);
        return out;
    }

    /**
     * disable is insertion-ordered, so the batch command in apply turns packages off in list
     * order; kept maps each spared package to its reason text.
     */
    public static final class Plan {
        public final Set<String> disable = new LinkedHashSet<>();
        /** pacote -> por que fica */
        public final Map<String, String> kept = new LinkedHashMap<>();
        public String stock;          // tela inicial de fábrica que é o Início atual
        /**
         * Set by plan; takeHome uses it to decide whether the setup wizard may be turned off while
         * retrying the home switch.
         */
        public boolean wifiOwnedBySetup;
    }

    /** Decide o que desligar da lista escolhida, anotando o que fica e o motivo. */
    public Plan plan(Options o) throws IOException {
        Plan p = new Plan();

        // Reduces the home component to its package, for example "a.b/.Main" becomes "a.b"; a
        // value without a slash is used as is.
        String home = tv.home.contains("/") ? tv.home.substring(0, tv.home.indexOf('/')) : tv.home;
        for (String s : STOCK_LAUNCHERS) if (s.equals(home)) p.stock = s;

        // Wi-Fi salvo pelo assistente de configuração: ele não pode ser desligado
        String cname = adb.shell("dumpsys wifi | grep -o 'cname=[^ ]*'");
        // Empty output also counts as owned by the setup wizard, so the wizard is left alone
        // whenever the Wi-Fi owner cannot be read.
        p.wifiOwnedBySetup = cname.trim().isEmpty() || cname.contains("setupwraith");

        // With no list, disable stays empty, but stock and wifiOwnedBySetup are already filled for
        // takeHome.
        if (o.list == null) return p;   // sem lista não há o que desligar

        // LinkedHashSet keeps the list order and drops duplicate package names.
        Set<String> candidates = new LinkedHashSet<>();
        for (String pkg : lists.packages(o.list))
            if (tv.has(pkg) && !tv.disabled.contains(pkg)) candidates.add(pkg);

        // Exemptions run in a fixed order, and the first one that removes a package sets its
        // reason; "com.google.android.videos" appears in both STREAMING and KEEP, so it gets the
        // streaming reason.
        for (String[] app : STREAMING)
            if (candidates.remove(app[0])) p.kept.put(app[0], "app de streaming: fica");
        for (String pkg : KEEP)
            if (candidates.remove(pkg)) p.kept.put(pkg, "o cliente usa (voz, Chromecast, entradas, USB, loja): fica");
        // Iterates over a copy because removing from candidates while looping over it would throw
        // ConcurrentModificationException. The pattern matches anywhere in the name without regard
        // to case, so "x.ota.y" and "firmwareupdate" are both kept.
        for (String pkg : new ArrayList<>(candidates))
            if (UPDATER.matcher(pkg).matches() && candidates.remove(pkg))
                p.kept.put(pkg, "atualiza\u00e7\u00e3o do sistema: fica");

        // Factory launchers are only spared here; takeHome turns the current one off separately,
        // and only while switching home.
        for (String s : STOCK_LAUNCHERS)
            if (candidates.remove(s)) p.kept.put(s, "tela inicial antiga: s\u00f3 sai depois que a nova assumir");
        if (candidates.remove(SETUP)) p.kept.put(SETUP, "assistente de configura\u00e7\u00e3o: s\u00f3 sai se a tela nova precisar");

        // os próprios apps do instalador nunca são desligados
        candidates.remove(UI);
        candidates.remove(OLD_UI);
        candidates.remove(TIMER);

        // Quem pede TV_INPUT_HARDWARE comanda as entradas HDMI e fica.
        if (!candidates.isEmpty()) {
            // One shell call checks all candidates. For each one it prints the package dump from
            // "requested permissions:" up to the next permissions section or user block, greps for
            // the permission, and echoes the package name. The final true keeps the exit status at
            // success.
            String dump = adb.shell(
                "for p in " + String.join(" ", candidates) + "; do dumpsys package $p | sed -n -E "
                + "'/requested permissions:/,/(install|runtime) permissions:|User [0-9]+:/p' "
                + "| grep -q TV_INPUT_HARDWARE && echo $p; done; true");
            // Output lines that are blank or not candidates are ignored, because remove returns
            // false for them.
            for (String pkg : dump.split("\n")) {
                pkg = pkg.trim();
                if (candidates.remove(pkg)) p.kept.put(pkg, "comanda as entradas HDMI: fica");
            }

            // Quem abre canais ou os Ajustes também fica.
            String act = adb.shell("cmd package query-activities --brief "
                + "-a android.intent.action.VIEW -t vnd.android.cursor.item/channel 2>/dev/null; "
                + "cmd package query-activities --brief -a android.settings.SETTINGS 2>/dev/null; true");
            for (String line : act.split("\n")) {
                line = line.trim();
                int slash = line.indexOf('/');
                // slash > 0 skips lines with no slash or with a leading slash; "a.b/.Settings"
                // removes "a.b".
                if (slash > 0 && candidates.remove(line.substring(0, slash)))
                    p.kept.put(line.substring(0, slash), "abre as entradas ou os Ajustes: fica");
            }
        }

        // Whatever survived every exemption is disabled.
        p.disable.addAll(candidates);
        return p;
    }

    /**
     * Steps run in a fixed order: snapshot, install, config, home, factory apps, timer, remote-key
     * services, screensaver, DNS, final stamp. A failed launcher install throws before home or any
     * package is touched. o.timer may be cleared on the way.
     */
    public void apply(Options o, Plan plan, Log log) throws Exception {
        log.step("C\u00f3pia de seguran\u00e7a");
        // Returns the existing snapshot unchanged when one is already on file.
        JSONObject backup = backup();
        log.ok("Guardada neste aparelho: d\u00e1 para desfazer tudo depois.");

        log.step("Tela nova");
        // optBoolean keeps the first recorded value across runs, so undo uninstalls the screen
        // only if it was absent before the very first run. The value is saved before installing,
        // so it is on record even if the install fails.
        backup.put("hadUi", backup.optBoolean("hadUi", tv.has(UI)));
        save(backup);
        String installed = adb.install(asset("apks/launcher.apk"));
        // The adb output must contain "Success"; otherwise the run stops here.
        if (!installed.contains("Success")) throw new IOException("a TV não instalou a tela nova: " + installed);
        // Updates the cached TvInfo so later has(UI) checks see the new package.
        tv.installed.add(UI);
        // libera o início automático e o acesso às estatísticas de uso
        adb.shell("appops set " + UI + " APP_AUTO_START allow 2>/dev/null"
                + "; appops set " + UI + " AUTO_START allow 2>/dev/null"
                + "; appops set " + UI + " GET_USAGE_STATS allow 2>/dev/null; true");

        // Written after the install because writeConfig goes through the app's content provider
        // under the UI + ".config" authority.
        writeConfig("config.json", config(o));
        if (o.list != null) {
            // remote.json is written only when the chosen list supplies remote data.
            String remote = lists.remote(o.list);
            if (remote != null) writeConfig("remote.json", remote);
        }

        // -W waits for the launch and reports a status; a slow or failed start only warns.
        if (!adb.shell("am start -W -n " + UI_HOME).contains("Status: ok"))
            log.warn("A tela nova demorou para abrir; seguindo assim mesmo.");
        log.ok("Instalada, com " + o.shelf.size() + " apps na barra"
                + (o.cityName != null ? " e o clima de " + o.cityName : "") + ".");

        log.step("Tela nova como In\u00edcio");
        // homeSet gates removal of the old screen, so the old version stays whenever the new one
        // could not become home.
        boolean homeSet = takeHome(plan, backup, log);
        if (homeSet && tv.has(OLD_UI)) {
            adb.shell("pm uninstall " + OLD_UI);
            tv.installed.remove(OLD_UI);
            log.ok("A vers\u00e3o antiga da tela foi trocada pela nova.");
        }

        if (o.list != null && !plan.disable.isEmpty()) {
            log.step("Apps de f\u00e1brica");
            // Holds only the packages confirmed as disabled after the batch.
            Set<String> disabled = new LinkedHashSet<>();
            // Desliga tudo num só comando e depois confere quais ficaram desligados.
            StringBuilder batch = new StringBuilder();
            // Each command is silenced and ends with ";", so one refusal does not stop the rest.
            for (String pkg : plan.disable)
                batch.append("pm disable-user --user 0 ").append(pkg).append(" >/dev/null 2>&1; ");
            adb.shell(batch.toString());

            Set<String> nowDisabled = new HashSet<>();
            // The disabled-package listing is read back into nowDisabled, so only packages that
            // really changed state go into the snapshot and are later re-enabled by undo. addAll
            // skips names recorded by earlier runs.
            TvInfo.packages(adb.shell("pm list packages -d"), nowDisabled);
            for (String pkg : plan.disable) if (nowDisabled.contains(pkg)) disabled.add(pkg);
            addAll(backup, "desligados", disabled);
            save(backup);
            log.ok(disabled.size() + " apps desligados (nenhum desinstalado).");
            // For example, 10 planned and 8 confirmed gives a warning about 2.
            if (disabled.size() < plan.disable.size())
                log.warn((plan.disable.size() - disabled.size()) + " não aceitaram ser desligados; ficaram como estavam.");
        }

        if (o.timer) {
            log.step("Timer");
            // Same first-run-wins record as hadUi, applied to the timer.
            backup.put("hadTimer", backup.optBoolean("hadTimer", tv.has(TIMER)));
            save(backup);
            String t = adb.install(asset("apks/timer.apk"));
            if (t.contains("Success")) {
                adb.shell("appops set " + TIMER + " AUTO_START allow 2>/dev/null"
                        + "; appops set " + TIMER + " APP_AUTO_START allow 2>/dev/null; true");
                log.ok("Atalho Timer na tela inicial, para a TV desligar sozinha.");
            } else {
                log.warn("O timer não instalou: " + t);
                // Clearing the flag stops the accessibility step below from registering the
                // timer's key service.
                o.timer = false;
            }
        }

        // Mantém os serviços de acessibilidade que já havia e acrescenta os da tela nova.
        log.step("Bot\u00f5es do controle");
        // Rebuilds from the snapshot's pre-install value rather than the current setting. It drops
        // blank entries, the literal "null", and any service of the old screen.
        List<String> a11y = new ArrayList<>();
        for (String s : backup.optString("a11y", "").split(":")) {
            if (!s.trim().isEmpty() && !s.equals("null") && !s.startsWith(OLD_UI + "/")) a11y.add(s.trim());
        }
        // The contains checks prevent duplicate entries when the snapshot already lists these
        // services.
        if (!a11y.contains(UI + "/" + UI + ".RemoteKeyService"))
            a11y.add(UI + "/" + UI + ".RemoteKeyService");
        if (o.timer && !a11y.contains(TIMER + "/com.velnelix.arhisense.ArKeyService"))
            a11y.add(TIMER + "/com.velnelix.arhisense.ArKeyService");
        // The list is set to null, then after a one-second pause rewritten as the colon-joined
        // list, and accessibility is switched on.
        adb.shell("settings put secure enabled_accessibility_services null; sleep 1; "
                + "settings put secure enabled_accessibility_services " + String.join(":", a11y)
                + "; settings put secure accessibility_enabled 1");
        log.ok("Netflix, YouTube e Prime nos bot\u00f5es do controle, de qualquer tela.");

        if (o.screensaver) {
            log.step("Prote\u00e7\u00e3o de tela");
            // SDK 30 gets the ScreensaverAlone class; every other SDK gets Screensaver.
            adb.shell("settings put secure screensaver_components " + UI + "/."
                    + (tv.sdk == 30 ? "ScreensaverAlone" : "Screensaver"));
            log.ok("Fotos dos filmes em alta quando a TV fica parada.");
        }

        if (o.adblock) {
            log.step("Bloqueio de an\u00fancios");
            // Switches private DNS to hostname mode with a fixed resolver; undo restores the saved
            // dnsMode and dnsSpec.
            adb.shell("settings put global private_dns_mode hostname; "
                    + "settings put global private_dns_specifier dns.adguard-dns.com");
            log.ok("DNS privado do AdGuard ligado.");
        }

        adb.shell("input keyevent KEYCODE_HOME");
        // "feito" records the latest completed run and is overwritten each time, while "data"
        // keeps the first snapshot's time.
        backup.put("feito", new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date()));
        save(backup);
        log.step(homeSet ? "Pronto!" : "Pronto, com um aviso");
        log.ok("Aperte In\u00edcio no controle para ver a TV nova.");
    }

    /** Torna a tela nova o In\u00edcio, anotando na cópia o que foi desligado para isso;
     *  se não der, devolve o Início antigo. */
    private boolean takeHome(Plan plan, JSONObject backup, Log log) throws Exception {
        // When the new screen is already home, nothing is disabled or recorded.
        if (tv.home.startsWith(UI + "/")) {
            log.ok("A tela nova já era o Início.");
            return true;
        }

        // The stock launcher is recorded and saved right after being disabled, so undo can
        // re-enable it even if later steps fail.
        if (plan.stock != null) {
            adb.shell("pm disable-user --user 0 " + plan.stock);
            addAll(backup, "desligados", Arrays.asList(plan.stock));
            save(backup);
        }
        adb.shell("cmd package set-home-activity --user 0 " + UI_HOME);
        // Success is judged by re-resolving the HOME intent, not by the output of
        // set-home-activity.
        if (home().startsWith(UI + "/")) { log.ok("Botão Início abre a tela nova."); return true; }

        // If the switch failed, checks whether the setup wizard is a HOME candidate. It is
        // disabled, and the switch retried once, only when it does not own the saved Wi-Fi.
        boolean droppedToSetup = adb.shell(
            "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME")
            .contains(SETUP);
        if (droppedToSetup && !plan.wifiOwnedBySetup) {
            adb.shell("pm disable-user --user 0 " + SETUP);
            addAll(backup, "desligados", Arrays.asList(SETUP));
            save(backup);
            adb.shell("cmd package set-home-activity --user 0 " + UI_HOME);
            if (home().startsWith(UI + "/")) { log.ok("Botão Início abre a tela nova."); return true; }
        }

        // não deu: volta o Início antigo
        if (plan.stock != null) adb.shell("pm enable --user 0 " + plan.stock);
        if (!tv.home.isEmpty() && !tv.home.equals("android"))
            adb.shell("cmd package set-home-activity --user 0 " + tv.home);
        // The stock launcher leaves the record because it was re-enabled here; remove does nothing
        // when stock is null.
        remove(backup, "desligados", plan.stock);
        save(backup);

        // The Wi-Fi advice is shown only when the wizard was a HOME candidate and also owned the
        // Wi-Fi, since that is the case the retry skipped.
        log.warn(droppedToSetup && plan.wifiOwnedBySetup
            ? "A TV não deixou a tela nova ser o Início: o Wi-Fi dela está salvo no assistente "
              + "de configuração. Na TV, esqueça a rede e conecte de novo em Ajustes \u203a Rede, "
              + "e rode o app outra vez. A tela antiga continua."
            : "A TV não deixou a tela nova ser o Início; a tela antiga continua. O resto foi feito.");
        return false;
    }

    private String home() throws IOException {
        // Asks for the component that currently answers the HOME intent; callers compare it with
        // the UI + "/" prefix.
        return TvInfo.lastLine(adb.shell(
            "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME"));
    }

    /** Há cópia de segurança desta TV neste aparelho? */
    public boolean hasBackup() { return file().exists(); }

    public void undo(Log log) throws Exception {
        if (!hasBackup()) throw new IOException("não há cópia de segurança desta TV neste aparelho");
        // Reads the first-run snapshot, which never includes changes made after it except the
        // lists that apply and takeHome added to it.
        JSONObject b = new JSONObject(Adb.readAll(new FileInputStream(file())));

        log.step("Religando os apps");
        JSONArray disabled = b.optJSONArray("desligados");
        StringBuilder batch = new StringBuilder();
        // The null check in the loop condition covers snapshots without a "desligados" array.
        for (int i = 0; disabled != null && i < disabled.length(); i++)
            batch.append("pm enable --user 0 ").append(disabled.getString(i)).append(" >/dev/null 2>&1; ");
        // Skips the shell call entirely when nothing was recorded.
        if (batch.length() > 0) adb.shell(batch.toString());
        log.ok((disabled == null ? 0 : disabled.length()) + " apps religados.");

        log.step("Início, botões, proteção de tela e DNS como antes");
        String home = b.optString("home");
        // The saved home is reapplied unless it is empty, "android", or one of the installer's own
        // screens.
        if (!home.isEmpty() && !home.equals("android") && !home.startsWith(UI + "/")
                && !home.startsWith(OLD_UI + "/"))
            adb.shell("cmd package set-home-activity --user 0 " + home);

        List<String> a11y = new ArrayList<>();
        // A missing key defaults to "null". A saved "null" survives the filter as a single entry
        // and is written back unchanged; only old-screen services are dropped.
        for (String s : b.optString("a11y", "null").split(":")) {
            if (!s.trim().isEmpty() && !s.startsWith(OLD_UI + "/")) a11y.add(s.trim());
        }
        String back = a11y.isEmpty() ? "null" : String.join(":", a11y);
        adb.shell("settings put secure enabled_accessibility_services "
                + (back.isEmpty() ? "null" : shellWord(back)));

        // A missing screensaver or DNS key defaults to the literal "null". shellWord passes simple
        // values bare and quotes anything else.
        String screensaver = b.optString("screensaver", "null");
        adb.shell("settings put secure screensaver_components "
                + (screensaver.isEmpty() ? "null" : shellWord(screensaver)));

        String mode = b.optString("dnsMode", "null"), spec = b.optString("dnsSpec", "null");
        adb.shell("settings put global private_dns_mode " + shellWord(mode.isEmpty() ? "null" : mode)
                + "; settings put global private_dns_specifier " + shellWord(spec.isEmpty() ? "null" : spec));
        log.ok("Feito.");

        log.step("Removendo o que foi instalado");
        // Defaults of true mean a step that never ran uninstalls nothing; only a recorded false,
        // meaning absent before the first run, triggers removal.
        if (!b.optBoolean("hadTimer", true)) adb.shell("pm uninstall " + TIMER);
        if (!b.optBoolean("hadUi", true)) adb.shell("pm uninstall " + UI);
        if (!b.optBoolean("hadAr", true)) adb.shell("pm uninstall " + AR);

        adb.shell("input keyevent KEYCODE_HOME");
        log.ok("A TV voltou a ser como era.");
        // Renaming with the serial, "-desfeito-" and the current millis keeps the old file but
        // makes hasBackup false, so the next apply takes a new snapshot.
        file().renameTo(new File(backups, tv.serial + "-desfeito-" + System.currentTimeMillis() + ".json"));
    }

    public void installAr(String refreshToken, String puid, String teclas, Log log) throws Exception {
        log.step("Cópia de segurança");
        JSONObject b = backup();
        // First-run-wins record, like hadUi and hadTimer, so undo removes this app only if it was
        // absent at the first snapshot.
        b.put("hadAr", b.optBoolean("hadAr", tv.has(AR)));
        save(b);
        log.ok("Guardada neste aparelho.");

        log.step("App do ar na TV");
        String installed = adb.install(asset("apks/ar.apk"));
        // Aborts before any login is sent when the install output lacks "Success".
        if (!installed.contains("Success")) throw new IOException("a TV não instalou o app do ar: " + installed);
        tv.installed.add(AR);
        adb.shell("appops set " + AR + " AUTO_START allow 2>/dev/null"
                + "; appops set " + AR + " APP_AUTO_START allow 2>/dev/null; true");
        log.ok("Instalado.");

        log.step("Código de acesso do ConnectLife");
        // Só o refresh token vai para a TV; o nonce no logcat confirma que ela o recebeu.
        String nonce = Long.toString(System.nanoTime(), 36);
        // quote single-quotes each extra so spaces and quotes in the token survive the device
        // shell.
        String seen = adb.shell("am start -W -n " + AR + "/.ConfigActivity"
                + " --es refresh_token " + quote(refreshToken)
                + " --es puid " + quote(puid)
                + " --es teclas " + quote(teclas)
                + " --es nonce " + nonce + " >/dev/null 2>&1; sleep 1;"
                + " logcat -d -t 400 -s ArHisense:I");
        if (!seen.contains("login configurado " + nonce))
            throw new IOException("a TV não confirmou o login do ar. Tente de novo; se repetir, desligue e ligue a TV.");
        log.ok("A TV recebeu o login (a senha não vai: fica só o código, que a TV renova sozinha).");

        log.step("Botões do controle");
        List<String> a11y = new ArrayList<>();
        // Unlike apply, this starts from the current setting and skips blanks and the literal
        // "null".
        for (String s : adb.shell("settings get secure enabled_accessibility_services").trim().split(":"))
            if (!s.trim().isEmpty() && !s.equals("null")) a11y.add(s.trim());
        if (!a11y.contains(AR + "/com.velnelix.arhisense.ArKeyService"))
            a11y.add(AR + "/com.velnelix.arhisense.ArKeyService");
        adb.shell("settings put secure enabled_accessibility_services null; sleep 1; "
                + "settings put secure enabled_accessibility_services " + String.join(":", a11y)
                + "; settings put secure accessibility_enabled 1");
        // The literal "tcl" in teclas selects the first key-mapping message; any other value gets
        // the second.
        log.ok("tcl".equals(teclas)
                ? "Botão TV liga e desliga o ar; CH \u25b2 e CH \u25bc mudam a temperatura."
                : "CH \u25b2 e CH \u25bc mudam a temperatura; segurar CH por 1 segundo liga e desliga o ar.");

        log.step("Pronto!");
        log.ok("Teste no controle. Cada toque mostra um aviso no canto da tela.");
    }

    /** Desliga a depuração adb da TV; falhas são ignoradas. */
    public void closeAccess() {
        // Any IOException from the shell is swallowed, so this never throws.
        try { adb.shell("settings put global adb_enabled 0"); } catch (IOException ignored) {}
    }

    /** A cópia não se refaz: a primeira desta TV é a que vale para desfazer. */
    private JSONObject backup() throws Exception {
        // An existing file is returned unchanged, and the fields below are read only on the first
        // call for this serial.
        if (file().exists())
            return new JSONObject(Adb.readAll(new FileInputStream(file())));

        JSONObject b = new JSONObject();
        // Stores the current home, accessibility list, screensaver, DNS settings and the packages
        // already disabled, which together are what undo restores.
        b.put("serial", tv.serial).put("tv", tv.name()).put("home", tv.home)
         .put("data", new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR")).format(new Date()));
        b.put("a11y", adb.shell("settings get secure enabled_accessibility_services").trim());
        b.put("screensaver", adb.shell("settings get secure screensaver_components").trim());
        b.put("dnsMode", adb.shell("settings get global private_dns_mode").trim());
        b.put("dnsSpec", adb.shell("settings get global private_dns_specifier").trim());
        b.put("disabledBefore", new JSONArray(new ArrayList<>(tv.disabled)));
        // Starts empty; apply and takeHome append to it through addAll.
        b.put("desligados", new JSONArray());   // pacotes desligados pelo instalador
        save(b);
        return b;
    }

    private File file() { return new File(backups, tv.serial + ".json"); }

    /**
     * Creates the directory when needed and writes the JSON with an indent of 2; a JSONException
     * is rethrown as IOException.
     */
    private void save(JSONObject b) throws IOException {
        backups.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(b.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
    }

    /**
     * Removes duplicates against existing entries and within values, and skips nulls: existing
     * ["a"] plus values ["a","b","b"] gives ["a","b"].
     */
    private static void addAll(JSONObject b, String key, Iterable<String> values) throws JSONException {
        JSONArray a = b.optJSONArray(key);
        if (a == null) a = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < a.length(); i++) seen.add(a.getString(i));
        for (String v : values) if (v != null && seen.add(v)) a.put(v);
        b.put(key, a);
    }

    /**
     * Rebuilds the array without any copy of value; does nothing when the key is missing or value
     * is null.
     */
    private static void remove(JSONObject b, String key, String value) throws JSONException {
        JSONArray a = b.optJSONArray(key);
        if (a == null || value == null) return;
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) if (!value.equals(a.getString(i))) out.put(a.getString(i));
        b.put(key, out);
    }

    /**
     * The timer, screensaver and adblock steps default to on; a null list means no factory apps
     * are disabled.
     */
    public static final class Options {
        public List<String> shelf = new ArrayList<>();
        public String cityName; public double latitude, longitude;
        public String tmdbKey = "";
        public Lists.Entry list;
        public boolean adblock = true, timer = true, screensaver = true;
    }

    /**
     * city is added only when cityName is set, and tmdb_key only when the trimmed key is
     * non-blank; theme, unit and weather are fixed.
     */
    private String config(Options o) throws JSONException {
        JSONObject c = new JSONObject();
        c.put("shelf", new JSONArray(o.shelf)).put("hidden_apps", new JSONArray());
        if (o.cityName != null)
            c.put("city", new JSONObject().put("name", o.cityName)
                    .put("latitude", o.latitude).put("longitude", o.longitude));
        c.put("theme", "auto").put("temperature", "C").put("weather", true);
        if (o.tmdbKey != null && !o.tmdbKey.trim().isEmpty()) c.put("tmdb_key", o.tmdbKey.trim());
        return c.toString();
    }

    private void writeConfig(String name, String json) throws IOException {
        // Base64 keeps quotes and spaces in the JSON intact through echo. The text is decoded into
        // a temp file, fed to the provider by content write, and then the temp file is removed
        // even if the write fails.
        String b64 = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        String tmp = "/data/local/tmp/lightspeed-" + name;
        String out = adb.shell("echo " + b64 + " | base64 -d > " + tmp
                + " && content write --uri content://" + UI + ".config/" + name + " < " + tmp + "; rm -f " + tmp);
        // Failure is detected only by "error" appearing anywhere in the output, in any case.
        if (out.toLowerCase(Locale.ROOT).contains("error"))
            throw new IOException("não deu para gravar " + name + ": " + out.trim());
    }

    private byte[] asset(String path) throws IOException {
        InputStream in = assets.open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the asset in 64 KiB chunks (1 << 16 = 65536) into memory and returns all of its
        // bytes.
        byte[] buf = new byte[1 << 16];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String shellWord(String s) {
        // Values made only of these characters pass bare; anything else is single-quoted, with '
        // written as '\'' so that it's becomes 'it'\''s'.
        if (s.matches("[A-Za-z0-9_./:-]+")) return s;
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Always single-quotes, using the same escaping as shellWord; null becomes ''.
     */
    private static String quote(String s) { return "'" + (s == null ? "" : s.replace("'", "'\\''")) + "'"; }
}
