/*
 * A single-activity wizard that connects to an Android TV over ADB across Wi-Fi, collects the
 * user's choices, asks an Installer for a plan, applies or undoes it, and finally turns off the
 * TV's debugging access. Each screen is a Runnable that redraws one shared LinearLayout, and a
 * history deque lets the system back button step through earlier screens. Network and ADB work
 * runs on the single-thread executor "work", and every result is posted back through the "main"
 * handler before it touches views. mDNS discovery fills two host-to-port maps, resolving one
 * service at a time, and each new entry calls the onServices hook of the screen on show. The Adb
 * connection, TvInfo and Installer are created together after a successful connect, and one shared
 * Options object carries the choices from the choices screen to the plan and the apply step.
 */
package com.velnelix.lightspeed;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O assistente, em português: conectar a TV, escolher as opções, aplicar (com cópia de
 * segurança) e depois desfazer ou fechar o acesso da TV.
 */
public class ClienteActivity extends Activity {

    /**
     * These are the two DNS-SD service types startDiscovery browses; a resolved service whose type
     * contains "pairing" goes into pairingSeen, and every other one goes into connectSeen.
     */
    private static final String PAIRING = "_adb-tls-pairing._tcp";
    private static final String CONNECT = "_adb-tls-connect._tcp";

    /** Quantos passos a barra de progresso mostra. */
    private static final int STEPS = 5;

    /**
     * Background threads post through this handler for every view change, because Android views
     * may only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so pairing, connecting, planning, applying, undoing and closing
     * access run one after another in the order they were submitted and never use the shared
     * connection at the same time.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    // A tela atual e as anteriores: o voltar percorre o que o usuário viu, em vez de sair do app.
    private final ArrayDeque<Runnable> history = new ArrayDeque<>();
    /**
     * The screen now drawn. Callers set it to null before a show(..., true) when the screen being
     * left should not go into history, such as the waiting screen in review or the failing screen
     * in problem.
     */
    private Runnable current;

    // Conexão viva e a TV conectada.
    private Adb adb;
    /**
     * tv and installer are set together with adb in connect's success post, and disconnect clears
     * them; installer is built on that same connection.
     */
    private TvInfo tv;
    private Installer installer;
    private String host;

    // Catálogo de apps e o estilo visual.
    private Lists lists;
    private Style ui;

    // Vista e escolhas.
    private ScrollView scroll;
    private LinearLayout page;
    /**
     * A single Options instance is kept for the life of the activity, so choices survive going
     * back to the choices screen and are what plan and apply receive.
     */
    private final Installer.Options options = new Installer.Options();
    /**
     * Keeps the cleanup switch's state between visits; options.list is derived from it only when
     * Continue is pressed.
     */
    private boolean cleanup = true;
    /**
     * True while a background step runs, and onBackPressed ignores back during that time. Each
     * success and failure post of those steps sets it back to false.
     */
    private boolean busy;

    // Descoberta na rede (mDNS) dos serviços de pareamento e de conexão.
    private NsdManager nsd;
    /**
     * Keyed by IPv4 host text with the resolved port as value, so a host announced again keeps
     * only its latest port; insertion order makes the first entry the earliest host seen.
     */
    private final Map<String, Integer> pairingSeen = new LinkedHashMap<>();
    private final Map<String, Integer> connectSeen = new LinkedHashMap<>();
    /**
     * Holds the listeners actually registered. A non-empty list means discovery is already
     * running, which is how startDiscovery avoids registering twice.
     */
    private final List<NsdManager.DiscoveryListener> discoveries = new ArrayList<>();
    /** Resolução em fila, uma de cada vez. */
    private final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    /**
     * True while a resolveService call is pending; queueResolve starts a new resolve only when
     * this is false.
     */
    private boolean resolving;
    /** Quem quer opinar quando a descoberta enxerga um serviço novo. */
    private Runnable onServices;

    /**
     * Builds the view tree once: a FrameLayout holding a ScrollView that holds page. Every screen
     * afterwards only refills page.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new Style(this);
        // Barras de status e de navegação escuras.
        getWindow().setStatusBarColor(0xFF0B0B0D);
        getWindow().setNavigationBarColor(0xFF0B0B0D);

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(ui.dp(20), ui.dp(26), ui.dp(20), ui.dp(48));
        FrameLayout root = new FrameLayout(this);
        root.setBackground(Style.background());
        scroll.addView(page);
        root.addView(scroll);
        setContentView(root);

        // O catálogo vem dos assets do app.
        try { lists = new Lists(name -> getAssets().open(name)); } catch (Exception e) { lists = null; }
        // Sem chave do TMDB.
        options.tmdbKey = "";
        // May be null if the service is unavailable; startDiscovery checks for that before using
        // it.
        nsd = (NsdManager) getSystemService(NSD_SERVICE);

        // Passing false leaves the welcome screen as the bottom of history, so back from it falls
        // through to the system default.
        show(this::showWelcome, false);
    }

    // --- navegação simples, que o voltar do sistema percorre

    @Override public void onBackPressed() {
        // Example: welcome, then preparation, then find leaves history holding preparation on top
        // of welcome. Back pops preparation, renders it and drops find.
        if (busy) return;                      // não interrompe um passo em curso
        // Empty history means this is the root screen, so the default back behaviour applies.
        if (history.isEmpty()) { super.onBackPressed(); return; }
        current = history.pop();
        render(current);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Discovery listeners are unregistered and the connection closed before shutdownNow
        // interrupts whatever the worker is still doing.
        stopDiscovery();
        disconnect();
        work.shutdownNow();
    }

    /** Mostra uma tela; `remember` guarda a atual no histórico (forward comum). */
    private void show(Runnable screen, boolean remember) {
        // The screen being left is pushed only when there is one and the caller asks for it;
        // current == null means nothing is pushed.
        if (remember && current != null) history.push(current);
        current = screen;
        render(screen);
    }

    /**
     * Every draw starts from an empty page scrolled to the top with the keyboard hidden. Running
     * the same Runnable again, as "Procurar de novo" does, rebuilds that screen from scratch.
     */
    private void render(Runnable screen) {
        page.removeAllViews();
        scroll.scrollTo(0, 0);
        hideKeyboard();
        // Clears the discovery hook, so only a screen that sets it again (find or pair) receives
        // service updates and a hook never writes into views that are no longer shown.
        onServices = null;
        screen.run();
    }

    // --- blocos de interface

    private void header(boolean backable, int activeStep) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (backable) {
            TextView back = ui.text("\u2039", 30, 0xFFF5F5F7, ui.titleFace());
            back.setPadding(0, 0, ui.dp(14), ui.dp(4));
            back.setOnClickListener(v -> onBackPressed());
            row.addView(back);
        }
        // The logo mark gets a fixed 32 dp square to the left of the name.
        row.addView(new LogoMark(this), new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)));
        TextView name = ui.title("TVLeve", 21);
        name.setPadding(ui.dp(10), 0, 0, 0);
        row.addView(name);
        // A screen without progress (activeStep -1) gets the larger 26 dp gap under the header,
        // and a screen with progress gets 18 dp.
        row.setLayoutParams(ui.block(activeStep >= 0 ? 18 : 26));
        page.addView(row);
        // activeStep is 0-based here: the preparation screen passes 0 and the apply screen passes
        // 4, out of STEPS segments.
        if (activeStep >= 0) page.addView(ui.progress(STEPS, activeStep));
    }

    /**
     * A null paragraph leaves out the body text, so only the kicker and headline are shown.
     */
    private void heading(String kicker, String headline, String paragraph) {
        page.addView(ui.eyebrow(kicker));
        TextView h = ui.display(headline);
        h.setPadding(0, 0, 0, ui.dp(10));
        page.addView(h);
        if (paragraph != null) {
            TextView p = ui.body(paragraph);
            p.setPadding(0, 0, 0, ui.dp(20));
            page.addView(p);
        }
    }

    // --- boas-vindas

    private void showWelcome() {
        // The root screen: no back arrow and no progress bar.
        header(false, -1);
        heading("Bem-vindo", "Sua TV leve, limpa e sem propaganda",
                "Em uns 10 minutos, pelo Wi-Fi, este app troca a tela inicial da sua TV por uma tela limpa, só com os seus apps.");

        LinearLayout card = ui.card();
        card.addView(ui.title("O que muda na TV", 17));
        card.addView(numbered(1, "Tela inicial nova: seus apps de streaming, relógio grande e o clima da sua cidade."));
        card.addView(numbered(2, "Os apps de propaganda da fábrica são desligados (nada é apagado)."));
        card.addView(numbered(3, "Timer para a TV desligar sozinha e bloqueio de anúncios."));
        card.addView(numbered(4, "Botões do controle abrindo Netflix, YouTube e Prime de qualquer tela."));
        card.addView(numbered(5, "Arrependeu? O botão \"Desfazer tudo\" volta a TV como era."));
        page.addView(card);

        LinearLayout scope = ui.card();
        scope.addView(ui.title("Funciona na sua TV?", 17));
        TextView scopeText = ui.body(
                "Funciona em TVs com Android TV ou Google TV: TCL, Philco, Sony, Xiaomi, Motorola, "
                + "AIWA, Multilaser, Philips e AOC com Google TV, e TV box com Android TV. Para saber, "
                + "olhe em Configurações › Sobre: tem que aparecer \"Android TV\" ou \"Google TV\".\n\n"
                + "Não funciona em LG (webOS), Samsung (Tizen) nem Roku.");
        scopeText.setPadding(0, ui.dp(6), 0, 0);
        scope.addView(scopeText);
        page.addView(scope);

        note("Você vai precisar: o controle da TV, este celular e os dois no mesmo Wi-Fi.");
        // true so that back from the preparation screen returns here.
        page.addView(ui.primary("Começar", v -> show(this::showPrepare, true)));
    }

    // --- liberar a TV

    private void showPrepare() {
        // The first step with progress, so index 0 of the bar is active.
        header(true, 0);
        heading("Passo 1 de 5", "Libere a TV para o app",
                "A TV só aceita mudanças de um app autorizado. São dois ajustes rápidos, feitos uma vez, no controle.");

        LinearLayout dev = ui.card();
        dev.addView(ui.title("1. Ative o modo desenvolvedor", 17));
        dev.addView(numbered(1, "Na TV, abra Configurações › Sistema › Sobre."));
        dev.addView(numbered(2, "Desça até \"Build do sistema operacional do Android TV\" (ou \"Build\") e aperte OK 7 vezes seguidas."));
        dev.addView(numbered(3, "Aparece \"Você agora é um desenvolvedor\". Se pedir o PIN, digite o da TV."));
        page.addView(dev);

        LinearLayout adb = ui.card();
        adb.addView(ui.title("2. Ligue a depuração", 17));
        adb.addView(numbered(1, "Volte em Configurações › Sistema › Opções do desenvolvedor."));
        adb.addView(numbered(2, "Ligue \"Depuração USB\". Se aparecer um aviso, confirme."));
        adb.addView(numbered(3, "Se existir \"Depuração por Wi-Fi\" (ou \"Depuração sem fio\"), "
                + "ative também e aperte Permitir."));
        page.addView(adb);

        note("Em algumas TVs, Opções do desenvolvedor fica em Configurações › Preferências do "
                + "dispositivo. É seguro: o app desliga esse acesso no final.");
        page.addView(ui.primary("Pronto, procurar minha TV", v -> show(this::showFind, true)));
    }

    // --- achar a TV na rede

    private void showFind() {
        // Shows two sources in one list: a TCP sweep of the local /24 on port 5555 fills hosts,
        // and mDNS connect services fill connectSeen.
        header(true, 1);
        heading("Passo 2 de 5", "Procurando sua TV", "Deixe o celular no mesmo Wi-Fi da TV.");

        LinearLayout found = new LinearLayout(this);
        found.setOrientation(LinearLayout.VERTICAL);
        page.addView(found);
        TextView status = ui.body("Procurando no Wi-Fi…");
        status.setPadding(ui.dp(4), 0, ui.dp(4), ui.dp(10));
        page.addView(status);

        // Draws this same screen again, which starts a new sweep; startDiscovery does nothing if
        // discovery is already running.
        page.addView(ui.secondary("Procurar de novo", v -> render(current)));

        page.addView(ui.secondary("Minha TV mostra um código de pareamento",
                v -> show(this::showPair, true)));
        TextView manual = ui.text("Digitar o endereço da TV", 15, 0xFFFF6B3D, ui.titleFace());
        manual.setPadding(ui.dp(4), ui.dp(14), 0, ui.dp(10));
        manual.setOnClickListener(v -> show(this::showManual, true));
        page.addView(manual);

        // Starts the mDNS browse before the sweep, so even without a Wi-Fi prefix the list can
        // still fill from announced services.
        startDiscovery();
        // Synchronized because up to 48 pool threads add to it while the main thread copies it in
        // refresh.
        List<String> hosts = Collections.synchronizedList(new ArrayList<>());
        // refresh is also installed as onServices, so both a sweep hit and a newly resolved mDNS
        // service redraw the list.
        Runnable refresh = onServices = () -> {
            found.removeAllViews();
            // TVs achadas pela varredura (sem mDNS) aparecem junto, com toque direto em 5555.
            List<String> shown = new ArrayList<>(hosts);
            for (String h : connectSeen.keySet()) if (!shown.contains(h)) shown.add(h);
            for (String h : shown) {
                // wireless is true only for hosts known from mDNS alone; those use the advertised
                // port and take the pairedByCode path.
                boolean wireless = !hosts.contains(h);
                LinearLayout row = ui.tapCard(v -> {
                    if (wireless) connect(h, connectSeen.get(h), true);
                    else connect(h, 5555, false);
                });
                row.addView(ui.title("TV em " + h + "  ›", 18));
                TextView sub = ui.small(wireless ? "Depuração por Wi-Fi" : "Depuração USB pela rede");
                sub.setPadding(0, ui.dp(4), 0, 0);
                row.addView(sub);
                found.addView(row);
            }
        };

        // A prefix such as "192.168.0." taken from subnet(); null means there is no non-cellular
        // IPv4 link.
        String prefix = subnet();
        if (prefix == null) {
            status.setText("O celular não está num Wi-Fi. Conecte no mesmo Wi-Fi da TV e procure de novo.");
            // The sweep is skipped, but discovery started above can still fill the list through
            // onServices.
            return;
        }
        // Captures the screen Runnable so that posts from a sweep that ends after the user has
        // left do nothing to this screen's views.
        Runnable thisScreen = current;
        // Varre a sub-rede inteira na porta 5555, além da descoberta mDNS.
        new Thread(() -> {
            // Probes the 254 addresses ending in 1 to 254 (leaving out 0 and 255) with 48 worker
            // threads.
            ExecutorService ex = Executors.newFixedThreadPool(48);
            for (int i = 1; i < 255; i++) {
                String h = prefix + i;
                ex.execute(() -> {
                    if (Adb.reachable(h, 5555, 500)) {
                        hosts.add(h);
                        main.post(() -> { if (current == thisScreen) refresh.run(); });
                    }
                });
            }
            // shutdown lets the queued probes finish; the wait is then capped at 20 seconds, and
            // the status is updated even if that limit or an interrupt cuts it short.
            ex.shutdown();
            try { ex.awaitTermination(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            main.post(() -> {
                if (current != thisScreen) return;
                refresh.run();
                // The count includes mDNS hosts drawn by refresh, so the success text can appear
                // even when the sweep found nothing.
                status.setText(found.getChildCount() > 0
                        ? "Toque na sua TV para conectar."
                        : "Nenhuma TV apareceu. Confira o Passo 1 (em algumas TVs é preciso desligar e "
                        + "ligar a depuração de novo) e se o celular está no mesmo Wi-Fi. Se a sua TV "
                        + "tem \"Depuração por Wi-Fi\", use o botão do código de pareamento.");
            });
        }).start();
    }

    private void showManual() {
        header(true, 1);
        heading("Passo 2 de 5", "Endereço da TV",
                "Na TV: Configurações › Rede e Internet › (sua rede) mostra o endereço IP, algo como "
                + "192.168.0.20. Se a TV tem \"Depuração por Wi-Fi\", use o \"Endereço IP e porta\" que "
                + "aparece lá, como 192.168.0.20:41601.");
        EditText input = field("192.168.0.20", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        page.addView(input);
        page.addView(ui.primary("Conectar", v -> {
            String raw = input.getText().toString().trim();
            if (raw.isEmpty()) return;
            int colon = raw.lastIndexOf(':');
            // A colon at index 0 would leave an empty host, so input such as ":41601" falls into
            // the plain-address branch.
            if (colon > 0) {                          // IP:porta, como aparece em Depuração por Wi-Fi
                try {
                    connect(raw.substring(0, colon), Integer.parseInt(raw.substring(colon + 1)), true);
                } catch (NumberFormatException e) {
                    toastProblem("Endereço inválido", "Digite só números, como 192.168.0.20:41601.");
                }
            } else {                                  // só o IP: ADB clássico na porta 5555
                connect(raw, 5555, false);
            }
        }));
    }

    // --- pareamento por código: a TV mostra o código e o usuário o digita aqui

    private void showPair() {
        // Pairs using the six-digit code the TV shows, with the pairing address taken from mDNS
        // or, failing that, typed by hand.
        header(true, 1);
        heading("Passo 2 de 5", "Parear com o código",
                "Na TV: Configurações › Sistema › Opções do desenvolvedor › Depuração por Wi-Fi › "
                        + "\"Parear o dispositivo com um código de pareamento\". A TV mostra um código "
                        + "de 6 números: digite aqui com a tela da TV aberta.");
        // Also started here because this screen can be the user's first use of discovery; the
        // guard in startDiscovery makes a repeat call harmless.
        startDiscovery();
        EditText code = field("Código de 6 números", InputType.TYPE_CLASS_NUMBER);
        page.addView(code);
        // Se a TV não anunciar pela rede, o usuário digita o "endereço IP e porta" que a TV
        // mostra do lado do código.
        TextView status = ui.small(" ");
        status.setPadding(ui.dp(4), 0, ui.dp(4), ui.dp(8));
        page.addView(status);
        EditText manual = field("IP e porta do pareamento (só se pedir)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        manual.setVisibility(View.GONE);
        page.addView(manual);

        // Shows the first pairing service found, or, when none is known, shows the manual address
        // field and a hint.
        onServices = () -> {
            if (!pairingSeen.isEmpty()) {
                Map.Entry<String, Integer> any = pairingSeen.entrySet().iterator().next();
                status.setText("TV achada: " + any.getKey() + ":" + any.getValue());
                manual.setVisibility(View.GONE);
            } else {
                status.setText("Procurando a TV… Se não achar, digite o \"Endereço IP e porta\" que "
                        + "aparece embaixo do código.");
                manual.setVisibility(View.VISIBLE);
            }
        };
        // Runs once right away, so services resolved before this screen opened are reflected at
        // once.
        onServices.run();

        // A one-element array lets the click listener reach its own button, which does not yet
        // exist when the lambda is created.
        Button[] self = new Button[1];
        self[0] = ui.primary("Parear", v -> {
            String digits = code.getText().toString().trim();
            if (digits.length() != 6) { status.setText("O código tem 6 números."); return; }
            String h;
            int p;
            // An advertised pairing service takes priority, and the manual field is read only when
            // pairingSeen is empty.
            if (!pairingSeen.isEmpty()) {
                Map.Entry<String, Integer> any = pairingSeen.entrySet().iterator().next();
                h = any.getKey();
                p = any.getValue();
            } else {
                String raw = manual.getText().toString().trim();
                int colon = raw.lastIndexOf(':');
                if (colon <= 0) {
                    status.setText("Digite o endereço com a porta, como 192.168.0.20:37541.");
                    return;
                }
                h = raw.substring(0, colon);
                try { p = Integer.parseInt(raw.substring(colon + 1)); }
                catch (NumberFormatException e) { status.setText("A porta tem só números."); return; }
            }
            hideKeyboard();
            // Disabled to stop a second pairing attempt while one runs; the button is enabled
            // again only on failure, because success moves to another screen.
            self[0].setEnabled(false);
            status.setText("Pareando…");
            busy = true;
            // Final copies of h and p, which are assigned in branches, so the background lambda
            // can capture them.
            final String hh = h;
            final int pp = p;
            work.execute(() -> {
                try {
                    // keys() runs on the worker too, so key creation and file I/O stay off the
                    // main thread. WrongCode is caught before the general Exception so it gets its
                    // own message.
                    AdbPair.pair(hh, pp, digits, keys());
                    main.post(() -> {
                        busy = false;
                        status.setText("Pareado! Conectando…");
                        connectAfterPairing(hh);
                    });
                } catch (AdbPair.WrongCode wrong) {
                    main.post(() -> {
                        busy = false;
                        self[0].setEnabled(true);
                        status.setText("A TV não aceitou o código. Confira os 6 números (um código "
                                + "novo aparece cada vez que a tela de pareamento abre).");
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        busy = false;
                        self[0].setEnabled(true);
                        status.setText("Não pareou: " + friendly(e));
                    });
                }
            });
        });
        page.addView(self[0]);
    }

    /**
     * The port used for pairing is not the port used for connecting; the connect port comes from
     * connectSeen for the same host once discovery resolves it.
     */
    private void connectAfterPairing(String host) {
        Integer port = connectSeen.get(host);
        if (port != null) { connect(host, port, true); return; }
        // Pareou, mas o serviço de conexão ainda não apareceu na rede: espera um pouco. Se
        // aparecer, conecta sozinho; se não, deixa digitar a porta.
        main.postDelayed(() -> {
            // After a single 2.5-second wait, a port that has arrived is used directly; otherwise
            // a screen asks the user to type it.
            Integer found = connectSeen.get(host);
            if (found != null) { connect(host, found, true); return; }
            // Pushed with history, so back returns to the pairing screen.
            show(() -> {
                header(true, 1);
                heading("Passo 2 de 5", "Quase lá",
                        "Pareou! Feche a tela do código na TV. Em Depuração por Wi-Fi, a TV mostra "
                                + "\"Endereço IP e porta\" (como " + host + ":41601). Digite aqui:");
                EditText p = field(host + ":", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                p.setText(host + ":");
                page.addView(p);
                page.addView(ui.primary("Conectar", v -> {
                    String raw = p.getText().toString().trim();
                    try {
                        // Only the digits after the last colon are used and the host stays the
                        // paired one even if the user edits the part before the colon. A missing
                        // or empty port throws and shows a toast.
                        connect(host, Integer.parseInt(raw.substring(raw.lastIndexOf(':') + 1)), true);
                    } catch (Exception bad) {
                        toastProblem("Porta inválida",
                                "Digite o endereço completo, com a porta depois dos dois-pontos.");
                    }
                }));
            }, true);
        }, 2500);
    }

    // --- conexão

    private void connect(String h, int port, boolean pairedByCode) {
        // The connecting screen hides the back arrow and sets busy, so the user cannot leave while
        // the worker is connecting.
        show(() -> {
            header(false, 1);
            heading("Passo 2 de 5", "Conectando", null);
            LinearLayout panel = ui.card();
            TextView hint = ui.body(pairedByCode
                    ? "Falando com a TV…"
                    : "Se a TV perguntar \"Permitir depuração USB?\", marque \"Sempre permitir deste "
                    + "computador\" e aperte OK no controle.");
            panel.addView(hint);
            page.addView(panel);
            busy = true;
            work.execute(() -> {
                try {
                    // The Runnable is handed to Adb.connect along with 90_000; whenever that
                    // Runnable runs, it posts a hint change asking the user to allow debugging on
                    // the TV.
                    Adb a = Adb.connect(h, port, keys(), () -> main.post(() ->
                            hint.setText("Olhe a TV: apareceu \"Permitir depuração USB?\". Marque "
                                    + "\"Sempre permitir\" e aperte OK. Esperando…")), 90_000);
                    TvInfo info;
                    // A connection whose TV can't be read is closed here; nothing else holds it.
                    try { info = TvInfo.read(a); } catch (Exception e) { a.close(); throw e; }
                    main.post(() -> {
                        busy = false;
                        // Discovery stops once connected, and any earlier connection is closed
                        // before the new one replaces it, so only one Adb stays open.
                        stopDiscovery();
                        if (adb != null) adb.close();
                        adb = a;
                        tv = info;
                        host = h;
                        // Backups go to the "copias" folder under the app's files directory, next
                        // to the key file.
                        installer = new Installer(a, info, lists, n -> getAssets().open(n),
                                new File(getFilesDir(), "copias"));
                        // History is reset to just the find screen and current set to null so the
                        // connecting screen is not pushed; back from the choices screen returns to
                        // the search.
                        history.clear();
                        history.push(this::showFind);    // "voltar" da escolha leva à busca
                        current = null;
                        show(this::showChoices, false);
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        busy = false;
                        // The pairing hint is added only when the failed attempt was a wireless
                        // one (pairedByCode true).
                        problem("Não conectou", friendly(e) + (pairedByCode
                                ? "\n\nSe a TV tem Depuração por Wi-Fi, use \"Parear com o código\" primeiro."
                                : ""));
                    });
                }
            });
        }, true);
    }

    /** A identidade deste celular: gerada uma vez, guardada na pasta do app (some ao remover). */
    private AdbKeys keys() throws Exception {
        // The file holds PKCS#8 key bytes. The first call generates and writes a key, and later
        // calls load it again with the same name, so the TV sees the same phone identity after
        // pairing.
        File f = new File(getFilesDir(), "adbkey");
        // Spaces in the model become underscores, so a model "ABC 12" yields the name
        // "tvleve@ABC_12".
        String name = "tvleve@" + Build.MODEL.replace(' ', '_');
        if (f.exists()) return AdbKeys.fromPkcs8(Files.readAllBytes(f.toPath()), name);
        AdbKeys fresh = AdbKeys.generate(name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(fresh.pkcs8()); }
        return fresh;
    }

    // --- descoberta mDNS

    private void startDiscovery() {
        // Registers one listener per service type; a type whose discoverServices call throws is
        // left out of discoveries. Callbacks arrive off the main thread, so each one posts before
        // touching the maps.
        if (nsd == null || !discoveries.isEmpty()) return;
        for (String type : new String[] {PAIRING, CONNECT}) {
            NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                @Override public void onStartDiscoveryFailed(String t, int code) { }
                @Override public void onStopDiscoveryFailed(String t, int code) { }
                @Override public void onDiscoveryStarted(String t) { }
                @Override public void onDiscoveryStopped(String t) { }
                @Override public void onServiceLost(NsdServiceInfo info) {
                    // Only lost pairing services are handled; entries in connectSeen stay after
                    // their service disappears.
                    if (info.getServiceType() != null && info.getServiceType().contains("pairing")) {
                        // O serviço de pareamento sumiu: sem limpar o mapa, "pairingSeen" guardaria
                        // um endereço morto e o app tentaria parear num servidor que já não está lá.
                        main.post(() -> {
                            pairingSeen.clear();
                            if (onServices != null) onServices.run();
                        });
                    }
                }
                @Override public void onServiceFound(NsdServiceInfo info) {
                    main.post(() -> queueResolve(info));
                }
            };
            try {
                // A listener is added to discoveries only after discoverServices returns without
                // throwing.
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
                discoveries.add(listener);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Each stop failure is ignored, and the list is cleared so that startDiscovery can register
     * fresh listeners later. With nsd null the list is always empty, so the loop never runs.
     */
    private void stopDiscovery() {
        for (NsdManager.DiscoveryListener l : discoveries) {
            try { nsd.stopServiceDiscovery(l); } catch (Exception ignored) { }
        }
        discoveries.clear();
    }

    /**
     * Called only through main.post, so toResolve and resolving are touched only on the main
     * thread.
     */
    private void queueResolve(NsdServiceInfo info) {
        toResolve.add(info);
        if (!resolving) resolveNext();
    }

    /**
     * Each resolve callback, success or failure, posts resolveNext, so the next service starts
     * only after the previous one has finished. An empty queue clears resolving and stops the
     * chain.
     */
    private void resolveNext() {
        NsdServiceInfo next = toResolve.poll();
        if (next == null) { resolving = false; return; }
        resolving = true;
        nsd.resolveService(next, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo info, int code) {
                main.post(ClienteActivity.this::resolveNext);
            }
            @Override public void onServiceResolved(NsdServiceInfo info) {
                main.post(() -> {
                    // Only IPv4 hosts are stored, the same family the sweep and the typed
                    // addresses use; other results are skipped, but the queue still moves on.
                    if (info.getHost() instanceof Inet4Address) {
                        String h = info.getHost().getHostAddress();
                        Map<String, Integer> bucket = info.getServiceType() != null
                                && info.getServiceType().contains("pairing") ? pairingSeen : connectSeen;
                        // put replaces any earlier port for the same host.
                        bucket.put(h, info.getPort());
                        if (onServices != null) onServices.run();
                    }
                    resolveNext();
                });
            }
        });
    }

    // --- escolhas

    private void showChoices() {
        // Lists the choices for the connected TV; it reads tv and installer, which connect or
        // reconnect set before showing it.
        header(true, 2);
        heading("Passo 3 de 5", "Do seu jeito",
                "Conectado na " + tv.name() + ".");

        // A backup already kept for this TV offers undo before the other options.
        if (installer.hasBackup()) {
            LinearLayout resume = ui.card();
            resume.addView(ui.title("Esta TV já passou pelo TVLeve", 17));
            TextView text = ui.body("Dá para refazer (trocar a cidade ou os apps) ou voltar a TV como era.");
            text.setPadding(0, ui.dp(4), 0, ui.dp(6));
            resume.addView(text);
            resume.addView(ui.secondary("Desfazer tudo", v -> runUndo()));
            page.addView(resume);
        }

        section("Apps na barra (até 8)");
        // Os 8 primeiros apps começam marcados; ao voltar, ficam os escolhidos da última vez.
        List<CheckBox> shelfPicks = new ArrayList<>();
        LinearLayout shelf = new LinearLayout(this);
        shelf.setOrientation(LinearLayout.VERTICAL);
        // app[0] is the id that is stored as the tag and in options.shelf, and app[1] is the label
        // shown.
        for (String[] app : installer.streamingApps()) {
            CheckBox c = check(app[1]);
            c.setTag(app[0]);
            // Until Continue has saved picks, boxes are checked while the list still holds fewer
            // than 8, so only the first 8 catalogue apps start checked.
            c.setChecked(options.shelf.isEmpty() ? shelfPicks.size() < 8 : options.shelf.contains(app[0]));
            // Ao passar de 8, desmarca o que acabou de ser marcado.
            c.setOnCheckedChangeListener((b, on) -> {
                // The listener is attached after the initial setChecked, so the starting marks
                // never trigger it. The box just changed is already counted, so a ninth check
                // gives 9 and is undone.
                int sel = 0;
                for (CheckBox cc : shelfPicks) if (cc.isChecked()) sel++;
                // Unchecking fires the listener again with 8 checked, which changes nothing.
                if (sel > 8) b.setChecked(false);
            });
            shelfPicks.add(c);
            shelf.addView(c);
        }
        // With no known streaming apps the list is empty and Continue saves an empty shelf.
        if (shelfPicks.isEmpty()) shelf.addView(ui.body(
                "Nenhum app de streaming conhecido: a barra mostra os apps da TV. Instale os seus "
                        + "apps pela Play Store da TV e depois rode o app de novo."));
        page.addView(wrap(shelf));

        // Clima por nome de cidade: a cidade pesquisada vira nome + coordenadas.
        section("Sua cidade (para o clima)");
        LinearLayout wc = new LinearLayout(this);
        wc.setOrientation(LinearLayout.VERTICAL);
        EditText cityBox = field("Ex.: Belo Horizonte", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        wc.addView(cityBox);
        // Shows the city already chosen when returning, because options persists across visits.
        TextView cityStatus = ui.small(options.cityName == null
                ? "Sem cidade: a TV usa a da internet."
                : "Clima de " + options.cityName + ".");
        RadioGroup choices = new RadioGroup(this);
        // Each search clears the previous results before filling choices again.
        wc.addView(ui.secondary("Buscar cidade", v ->
                searchCity(cityBox.getText().toString().trim(), choices, cityStatus)));
        wc.addView(choices);
        wc.addView(cityStatus);
        page.addView(wrap(wc));

        section("Extras");
        Switch tClean = toggle("Desligar os apps de propaganda da fábrica (recomendado)", cleanup);
        Switch tTimer = toggle("Timer para a TV desligar sozinha", options.timer);
        Switch tAd = toggle("Bloqueio de anúncios", options.adblock);
        Switch tSaver = toggle("Proteção de tela com relógio e clima", options.screensaver);
        LinearLayout extras = new LinearLayout(this);
        extras.setOrientation(LinearLayout.VERTICAL);
        extras.addView(tClean);
        extras.addView(tTimer);
        extras.addView(tAd);
        extras.addView(tSaver);
        page.addView(wrap(extras));
        note("Os apps de streaming, a Play Store, a voz, o Chromecast, as entradas HDMI e as "
                + "atualizações nunca são desligados.");

        // Choices are copied into options only here, so leaving the screen with back keeps the old
        // values.
        page.addView(ui.primary("Continuar", v -> {
            options.shelf.clear();
            for (CheckBox c : shelfPicks) if (c.isChecked()) options.shelf.add((String) c.getTag());
            cleanup = tClean.isChecked();
            // lists is null when the catalogue failed to load from assets, and then no cleanup
            // list is chosen.
            List<Lists.Entry> matches = lists == null ? new ArrayList<>() : lists.match(tv);
            // Only the first list that matches this TV is used, and only when cleanup is on.
            options.list = cleanup && !matches.isEmpty() ? matches.get(0) : null;
            options.timer = tTimer.isChecked();
            options.adblock = tAd.isChecked();
            options.screensaver = tSaver.isChecked();
            review();
        }));
    }

    /** Busca a cidade no geocoding da Open-Meteo e lista os resultados para escolher. */
    private void searchCity(String q, RadioGroup choices, TextView status) {
        // Uses a plain Thread rather than work, so a slow web lookup never waits behind or delays
        // the ADB jobs.
        hideKeyboard();
        if (q.isEmpty()) return;
        choices.removeAllViews();
        new Thread(() -> {
            try {
                // Asks for at most 6 matches with Portuguese names; the query is URL-encoded, so
                // "Belo Horizonte" is sent as "Belo+Horizonte".
                HttpURLConnection c = (HttpURLConnection)
                        new URL("https://geocoding-api.open-meteo.com/v1/search?count=6&language=pt"
                                + "&format=json&name=" + URLEncoder.encode(q, "UTF-8")).openConnection();
                c.setConnectTimeout(8_000);
                c.setReadTimeout(8_000);
                // Any failure here, whether network, timeout or bad JSON, ends in the catch and
                // shows the no-internet message.
                JSONObject r = new JSONObject(Adb.readAll(c.getInputStream()));
                JSONArray results = r.optJSONArray("results");
                main.post(() -> {
                    // A missing or empty "results" array means no match, and any earlier selection
                    // in options is left untouched.
                    if (results == null || results.length() == 0) {
                        status.setText("Não achei \"" + q + "\". Tente outro nome.");
                        return;
                    }
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject p = results.optJSONObject(i);
                        String name = p.optString("name");
                        // Labels read "name · admin1", with ", country" added only when
                        // country_code is not "BR", e.g. "Belo Horizonte · Minas Gerais".
                        RadioButton rb = radio(name + " · " + p.optString("admin1")
                                + (p.optString("country_code").equals("BR") ? "" : ", " + p.optString("country")));
                        // A unique id for each button lets the RadioGroup keep exactly one
                        // checked.
                        rb.setId(View.generateViewId());
                        // The listener is set before the button is added, and the first result is
                        // checked after the loop, so the top match becomes the city without a tap.
                        rb.setOnCheckedChangeListener((b, on) -> {
                            if (!on) return;
                            // Guarda o nome e as coordenadas da cidade escolhida.
                            options.cityName = name;
                            options.latitude = p.optDouble("latitude");
                            options.longitude = p.optDouble("longitude");
                            status.setText("Clima de " + name + ".");
                        });
                        choices.addView(rb);
                    }
                    ((RadioButton) choices.getChildAt(0)).setChecked(true);
                });
            } catch (Exception e) {
                main.post(() -> status.setText("Sem internet no celular para buscar a cidade."));
            }
        }).start();
    }

    // --- conferir e executar

    private void review() {
        // The waiting screen pushes the choices screen onto history, so back from the plan returns
        // to the choices.
        show(() -> { header(false, 3); heading("Passo 4 de 5", "Conferindo a TV…", null); }, true);
        busy = true;
        work.execute(() -> {
            try {
                // Builds the plan on the worker from the options saved by Continue.
                Installer.Plan plan = installer.plan(options);
                // current is set to null so the waiting screen is not pushed and back from the
                // plan skips it.
                main.post(() -> { busy = false; current = null; show(() -> showPlan(plan), true); });
            } catch (Exception e) {
                main.post(() -> { busy = false; problem("A conexão caiu", friendly(e)); });
            }
        });
    }

    /**
     * Summarises the plan using the saved options; the only plan fields it reads are stock and
     * disable.
     */
    private void showPlan(Installer.Plan plan) {
        header(true, 3);
        heading("Passo 4 de 5", "Tudo certo para começar", null);
        LinearLayout summary = ui.card();
        summary.addView(line("✓", "Tela inicial nova, com " + options.shelf.size() + " apps na barra"
                + (options.cityName != null ? " e o clima de " + options.cityName : ""), 0xFF3DDC84));
        // The line about the old home screen is shown only when the plan has a stock entry.
        if (plan.stock != null) summary.addView(line("✓", "A tela antiga é desligada, não apagada", 0xFF3DDC84));
        if (options.list != null) summary.addView(line("✓", plan.disable.isEmpty()
                ? "Os apps de propaganda já estão desligados"
                : plan.disable.size() + " apps de propaganda desligados (nenhum apagado)", 0xFF3DDC84));
        if (options.timer) summary.addView(line("✓", "Timer na tela inicial", 0xFF3DDC84));
        summary.addView(line("✓", "Netflix, YouTube e Prime nos botões do controle", 0xFF3DDC84));
        if (options.adblock) summary.addView(line("✓", "Bloqueio de anúncios", 0xFF3DDC84));
        if (options.screensaver) summary.addView(line("✓", "Proteção de tela com relógio e clima", 0xFF3DDC84));
        summary.addView(line("↺", "Antes de tudo, uma cópia de segurança fica neste celular: "
                + "\"Desfazer tudo\" volta a TV como era.", 0xFFFF6B3D));
        page.addView(summary);

        note("Leva de 1 a 3 minutos. Não desligue a TV nem feche o app enquanto isso.");
        page.addView(ui.primary("Deixar minha TV leve", v -> run(plan)));
    }

    // --- execução e encerramento

    private void run(Installer.Plan plan) {
        // progressPage sets busy and draws the log card before the worker starts, so the log box
        // exists when the first line arrives.
        LinearLayout log = progressPage("Deixando sua TV leve");
        work.execute(() -> {
            try {
                installer.apply(options, plan, logger(log));
                main.post(() -> finished(log, true));
            } catch (Exception e) {
                // An error is added as the last log line before the result card.
                main.post(() -> { log.addView(line("⚠", friendly(e), 0xFFFFB340)); finished(log, false); });
            }
        });
    }

    /**
     * Same flow as run, but calls installer.undo instead of apply.
     */
    private void runUndo() {
        LinearLayout log = progressPage("Desfazendo tudo");
        work.execute(() -> {
            try {
                installer.undo(logger(log));
                main.post(() -> finished(log, true));
            } catch (Exception e) {
                main.post(() -> { log.addView(line("⚠", friendly(e), 0xFFFFB340)); finished(log, false); });
            }
        });
    }

    /**
     * The holder works because show runs render, which runs the screen Runnable synchronously, so
     * holder[0] is set before the return. busy is cleared later in finished.
     */
    private LinearLayout progressPage(String title) {
        busy = true;
        LinearLayout[] holder = new LinearLayout[1];
        show(() -> {
            header(false, 4);
            heading("Passo 5 de 5", title, null);
            LinearLayout box = ui.card();
            holder[0] = box;
            page.addView(box);
        }, true);
        return holder[0];
    }

    /**
     * The Log callbacks are called from the worker thread, so each one posts to main before adding
     * a row.
     */
    private Installer.Log logger(LinearLayout box) {
        return new Installer.Log() {
            public void step(String l) { main.post(() -> add(box, "›", l, 0xFFFF6B3D)); }
            public void ok(String l) { main.post(() -> add(box, "✓", l, 0xFF3DDC84)); }
            public void warn(String l) { main.post(() -> add(box, "⚠", l, 0xFFFFB340)); }
        };
    }

    /**
     * A row whose color is not the step color gets gray text, so only step lines keep bright text
     * while their marks keep their color.
     */
    private void add(LinearLayout box, String mark, String text, int color) {
        View line = line(mark, text, color);
        // Child index 1 is the text view that line() adds after the mark.
        if (color != 0xFFFF6B3D) ((TextView) ((LinearLayout) line).getChildAt(1))
                .setTextColor(0xFFA3A3AD);
        box.addView(line);
        // Posted so the scroll runs after the new row has been laid out.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Adds the result card under the log on the same screen.
     */
    private void finished(LinearLayout box, boolean ok) {
        busy = false;
        // History is reset to only the welcome screen, so back from the result returns to the
        // start.
        history.clear();
        history.push(this::showWelcome);
        LinearLayout done = ui.card();
        done.addView(ui.title(ok ? "Pronto! Teste na TV" : "Algo não saiu", 18));
        TextView next = ui.body(ok
                ? "Aperte o botão Início do controle. Teste os seus apps, os botões da Netflix e do "
                + "YouTube, uma entrada HDMI e o Timer.\n\n"
                + "Gostou? Feche o acesso: a TV desliga a depuração e nenhum outro aparelho "
                + "consegue mexer nela. Para desfazer um dia, é só ligar a depuração de novo "
                + "(Passo 1) e abrir este app."
                : "A cópia de segurança está guardada neste celular: dá para tentar de novo ou desfazer tudo.");
        next.setPadding(0, ui.dp(6), 0, ui.dp(8));
        done.addView(next);
        // Fechar o acesso desliga a depuração na TV e encerra a conexão.
        done.addView(ui.primary("Fechar o acesso da TV", v -> work.execute(() -> {
            installer.closeAccess();
            main.post(() -> { disconnect(); show(this::showDone, false); });
        })));
        // Goes back to the choices over the still-open connection.
        done.addView(ui.secondary("Voltar para as opções", v -> reconnect()));
        page.addView(done);
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /** Acesso fechado: ensina como voltar um dia. */
    private void showDone() {
        // history is emptied on each draw, so back from this screen uses the system default.
        history.clear();
        header(false, -1);
        heading("Tudo pronto", "Aproveite sua TV nova", "O acesso da TV está fechado. Se um dia "
                + "quiser mudar algo ou desfazer, ligue a depuração de novo (Configurações › Sistema "
                + "› Opções do desenvolvedor) e abra este app.");
        page.addView(ui.secondary("Começar de novo", v -> show(this::showWelcome, false)));
    }

    /**
     * Reuses the open adb without reconnecting, reads the TV again and builds a new Installer
     * before showing the choices.
     */
    private void reconnect() {
        work.execute(() -> {
            try {
                TvInfo info = TvInfo.read(adb);
                main.post(() -> {
                    tv = info;
                    installer = new Installer(adb, info, lists, n -> getAssets().open(n),
                            new File(getFilesDir(), "copias"));
                    history.clear();
                    show(this::showChoices, false); // a conexão ainda está viva
                });
            } catch (Exception e) {
                main.post(() -> problem("A conexão caiu", friendly(e)));
            }
        });
    }

    // --- mensagens

    private void problem(String title, String message) {
        // current is set to null so the failing screen, such as the connecting screen, is not
        // pushed. Back then returns to the screen before it, such as the manual address screen.
        current = null;
        show(() -> {
            header(true, -1);
            page.addView(ui.eyebrow("Opa"));
            page.addView(ui.display(title));
            LinearLayout card = ui.card();
            LinearLayout.LayoutParams p = ui.block(14);
            p.topMargin = ui.dp(18);
            card.setLayoutParams(p);
            card.addView(ui.body(message));
            page.addView(card);
            page.addView(ui.primary("Tentar de novo", v -> {
                // Retry empties history, so the find screen becomes the root.
                history.clear();
                show(this::showFind, false);
            }));
        }, true);
    }

    private void toastProblem(String title, String body) {
        Toast.makeText(this, title + ": " + body, Toast.LENGTH_LONG).show();
    }

    /**
     * Only these four exception types get fixed Portuguese text; for anything else the exception
     * message is used, or toString when there is no message.
     */
    private static String friendly(Exception e) {
        String raw = e.getMessage() == null ? e.toString() : e.getMessage();
        if (e instanceof SocketTimeoutException)
            return "A TV não respondeu a tempo (o aviso para permitir pode ter ficado sem resposta). "
                    + "Tente de novo.";
        if (e instanceof ConnectException)
            return "Nada respondeu nesse endereço. Confira o endereço e se a depuração está ligada na TV.";
        if (e instanceof EOFException)
            return "A TV fechou a conexão (talvez tenha recusado). Tente de novo e aceite na TV.";
        if (e instanceof SSLException)
            return "A TV não reconheceu este celular. Faça o pareamento com o código de novo.";
        return raw;
    }

    /**
     * Leaves host as it was; only the connection, TV info and installer are cleared.
     */
    private void disconnect() {
        if (adb != null) adb.close();
        adb = null;
        tv = null;
        installer = null;
    }

    /**
     * Returns the first non-loopback IPv4 address cut after its last dot, which treats the network
     * as a /24. It returns null when there is no service, no link properties, a cellular
     * transport, or no IPv4 address.
     */
    private String subnet() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        // Both are read for the same network, so the address and the transport agree.
        Network active = cm.getActiveNetwork();
        LinkProperties lp = cm.getLinkProperties(active);
        NetworkCapabilities nc = cm.getNetworkCapabilities(active);
        // On mobile data the address is the carrier's, with no TV to scan.
        if (lp == null || nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return null;
        for (LinkAddress la : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof Inet4Address && !la.getAddress().isLoopbackAddress()) {
                String ip = la.getAddress().getHostAddress();
                return ip.substring(0, ip.lastIndexOf('.') + 1);
            }
        }
        return null;
    }

    // --- átomos de UI

    private View numbered(int number, String text) {
        // A 24 dp round badge holding the number, followed by the text at weight 1 so it fills the
        // rest of the row and wraps.
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, ui.dp(8), 0, 0);
        TextView n = ui.text(String.valueOf(number), 13, 0xFF1A0A04, ui.titleFace());
        n.setGravity(Gravity.CENTER);
        n.setBackground(ui.round(0xFFFF6B3D, 12));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24));
        np.rightMargin = ui.dp(12);
        np.topMargin = ui.dp(1);
        row.addView(n, np);
        row.addView(ui.body(text), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /**
     * The mark column has a fixed width of 26 dp and the text is the second child, which add()
     * relies on.
     */
    private View line(String mark, String text, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, ui.dp(5), 0, ui.dp(5));
        TextView m = ui.text(mark, 15, color, ui.titleFace());
        m.setGravity(Gravity.CENTER_HORIZONTAL);
        // A fixed mark width keeps the text of every log line aligned at the same left edge.
        row.addView(m, new LinearLayout.LayoutParams(ui.dp(26),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(ui.text(text, 15, 0xFFF5F5F7, ui.bodyFace()),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private void section(String title) {
        TextView t = ui.title(title, 17);
        t.setPadding(ui.dp(4), ui.dp(12), 0, ui.dp(10));
        page.addView(t);
    }

    private void note(String text) {
        TextView t = ui.small(text);
        t.setPadding(ui.dp(4), 0, ui.dp(4), ui.dp(14));
        page.addView(t);
    }

    private LinearLayout wrap(View content) {
        LinearLayout card = ui.card();
        card.addView(content);
        return card;
    }

    /**
     * A single-line input styled for the dark theme, with an 8 dp block margin below it.
     */
    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setSingleLine(true);
        e.setTextColor(0xFFF5F5F7);
        e.setHintTextColor(0xFF6E6E78);
        e.setTypeface(ui.bodyFace());
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        e.setBackground(ui.outlined(0xFF16161A, 0x14FFFFFF, 18));
        e.setPadding(ui.dp(18), ui.dp(15), ui.dp(18), ui.dp(15));
        e.setLayoutParams(ui.block(8));
        return e;
    }

    private RadioButton radio(String text) {
        RadioButton b = new RadioButton(this);
        b.setText(text);
        b.setTextColor(0xFFF5F5F7);
        b.setTypeface(ui.bodyFace());
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setButtonTintList(ColorStateList.valueOf(0xFFFF6B3D));
        b.setPadding(ui.dp(6), ui.dp(8), 0, ui.dp(8));
        return b;
    }

    private CheckBox check(String text) {
        CheckBox b = new CheckBox(this);
        b.setText(text);
        b.setTextColor(0xFFF5F5F7);
        b.setTypeface(ui.bodyFace());
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setButtonTintList(ColorStateList.valueOf(0xFFFF6B3D));
        b.setPadding(ui.dp(6), ui.dp(6), 0, ui.dp(6));
        return b;
    }

    private Switch toggle(String text, boolean on) {
        Switch s = new Switch(this);
        s.setText(text);
        s.setTextColor(0xFFF5F5F7);
        s.setTypeface(ui.bodyFace());
        s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        s.setChecked(on);
        s.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        // The checked state is listed first and the empty state set second as a fallback, because
        // a ColorStateList takes the first entry that matches.
        s.setTrackTintList(new ColorStateList(
                new int[][] {{android.R.attr.state_checked}, {}},
                new int[] {0xFFFF6B3D, 0xFF48484A}));
        s.setPadding(0, ui.dp(10), 0, ui.dp(10));
        return s;
    }

    /**
     * Does nothing when no view has focus or the input service is missing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null && focus != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
