package com.velnelix.lightspeed;

import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import standin.Tv;

/** Drives ClienteActivity as a person would: reads the texts on screen and taps them. */
final class Screen {

    /**
     * setup() runs create, start and resume, so the views exist before anything is read.
     */
    final ClienteActivity activity = Robolectric.buildActivity(ClienteActivity.class).setup().get();

    /** The TV stand-in on loopback, with a fresh copy of the example TV and the pairing code 123456. */
    static Tv tv(int classicPort) throws Exception {
        // Each test gets its own copy of the state, so keys one test writes to adb_keys never
        // reach another.
        Path dir = Files.createTempDirectory("tv");
        Path example = Paths.get("stubs/tv/state");
        try (var files = Files.walk(example)) {
            // Files.walk gives a folder before its contents, and copying a folder makes it empty
            // at the target, so files always find their parent.
            for (Path f : (Iterable<Path>) files::iterator)
                if (!f.equals(example)) Files.copy(f, dir.resolve(example.relativize(f).toString()));
        }
        return new Tv(dir, "127.0.0.1", classicPort, 0, 0, "123456");
    }

    /**
     * Points the app's fixed geocoding URL at the stand-in on this port of 127.0.0.1; the handler
     * factory can be set once per JVM, so later calls only change the port.
     */
    static void geocoding(int port) throws IOException {
        // URL.setURLStreamHandlerFactory throws an Error on a second call in one JVM. This
        // property marks that it was already done.
        System.setProperty("tvleve.geocoding", String.valueOf(port));
        if (System.getProperty("tvleve.factory") != null) return;
        System.setProperty("tvleve.factory", "set");
        // Made before the factory is set, so it keeps the JDK's https handler. new URL(https, …)
        // reuses that handler for https specs, which avoids looping back into this factory.
        URL https = new URL("https://localhost/");
        // Returning null leaves every other protocol to the JDK's own handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().equals("geocoding-api.open-meteo.com")) return new URL(https, u.toString()).openConnection();
                // The port is read at each connection, so a later geocoding(port) takes effect.
                // getFile keeps the path and query, sent over plain http.
                return new URL("http", "127.0.0.1", Integer.getInteger("tvleve.geocoding"), u.getFile()).openConnection();
            }
        });
    }

    /** mDNS finds a service of this type, and it resolves to this port on loopback. */
    void announce(String type, int port) throws Exception {
        NsdManager nsd = activity.getSystemService(NsdManager.class);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("adb-TCL55C635BR0001");
        info.setServiceType(type);
        // The found callbacks run and the looper idles first, so the app has asked to resolve
        // before its resolve listeners are looked up.
        for (NsdManager.DiscoveryListener l : shadowOf(nsd).getDiscoveryListeners(type)) l.onServiceFound(info);
        shadowOf(Looper.getMainLooper()).idle();
        info.setHost(InetAddress.getByName("127.0.0.1"));
        info.setPort(port);
        for (NsdManager.ResolveListener l : shadowOf(nsd).getResolveListeners(info)) l.onServiceResolved(info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the welcome screen to the address typed on the manual screen, then Conectar. */
    void typeAddress(String address) {
        tap("Começar");
        tap("Pronto, procurar minha TV");
        tap("Digitar o endereço da TV");
        type("192.168.0.20", address);
        tap("Conectar");
    }

    /** Every TextView (buttons, checkboxes, fields) shown, in order. */
    List<TextView> views() {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        // A hidden view is skipped with all its children, so text on a screen not shown never
        // matches.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    String text() {
        StringBuilder s = new StringBuilder();
        for (TextView t : views()) s.append(t.getText()).append('\n');
        return s.toString();
    }

    /** Runs the main looper until a view shows this text, for at most 60 s. */
    TextView waitFor(String text) {
        // This is wall-clock time. Each round advances Robolectric's clock by 50 ms, and the sleep
        // gives socket threads time to answer.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            TextView part = null;
            for (TextView t : views()) {
                // An exact match anywhere wins. Otherwise the first view containing the text is
                // used.
                if (t.getText().toString().equals(text)) return t;
                if (part == null && t.getText().toString().contains(text)) part = t;
            }
            if (part != null) return part;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("never showed \"" + text + "\"; the screen has:\n" + text());
    }

    void tap(String text) {
        View v = waitFor(text);
        // A row of a tap card is clicked through its card.
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        // Runs what the click posted before the next step reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint starts with this text. */
    void type(String hint, String value) {
        // Only the first field whose hint matches is filled.
        for (TextView t : views())
            if (t.getHint() != null && t.getHint().toString().startsWith(hint)) { t.setText(value); return; }
        throw new AssertionError("no field \"" + hint + "\"");
    }
}
