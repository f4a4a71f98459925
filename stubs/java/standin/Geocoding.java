// Geocoding stand-in: a small working replacement for Open-Meteo's geocoding API.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocoding stand-in: a small working replacement for Open-Meteo's geocoding API, which can't be had
 * here. GET /v1/search?name=…&count=…&language=…&format=json searches the places in
 * stubs/geocoding/places.tsv whose name starts with the given name, ignoring case and accents, and
 * answers {"results":[…]} with at most count of them, or no "results" when none matches.
 * Start: {@code java standin.Geocoding PORT} (on 127.0.0.1).
 */
public final class Geocoding implements AutoCloseable {

    private final HttpServer server;
    private final List<String> places;
    public final int port;

    public Geocoding(int port) throws IOException {
        places = Files.readAllLines(Paths.get("stubs/geocoding/places.tsv"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/search", this::search);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public static void main(String[] a) throws Exception {
        System.out.println("Geocoding stand-in on http://127.0.0.1:" + new Geocoding(Integer.parseInt(a[0])).port);
    }

    @Override public void close() { server.stop(0); }

    private static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private void search(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String name = plain(q.getOrDefault("name", "").trim());
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONObject answer = new JSONObject();
        try {
            JSONArray results = new JSONArray();
            String[] columns = places.get(0).split("\t");
            for (String line : places.subList(1, places.size())) {
                String[] f = line.split("\t");
                if (name.isEmpty() || !plain(f[0]).startsWith(name) || results.length() >= count) continue;
                // The id here is the result's position in this answer, 1, 2, and so on, unlike the
                // real API, whose id identifies the place itself.
                JSONObject place = new JSONObject().put("id", results.length() + 1);
                for (int i = 0; i < columns.length; i++)
                    place.put(columns[i], i >= 4 ? (Object) Double.valueOf(f[i]) : f[i]);
                results.put(place);
            }
            if (results.length() > 0) answer.put("results", results);
            answer.put("generationtime_ms", 0.1);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
