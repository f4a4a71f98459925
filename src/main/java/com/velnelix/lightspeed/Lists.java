package com.velnelix.lightspeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * O catálogo (assets/listas.json): para cada marca ou modelo, os apps de propaganda de fábrica
 * que saem e, quando há, os botões do controle para a tela nova. Uma entrada sem marca serve
 * para qualquer Android TV ou Google TV.
 */
public final class Lists {

    /**
     * Read once, in the constructor, through the Source given there.
     */
    static final String FILE = "listas.json";

    /** De onde vem o catálogo: o app passa getAssets()::open. */
    public interface Source {
        InputStream open(String name) throws IOException;
    }

    public static final class Entry {
        public final String name;
        final String maker, model;
        final List<String> packages = new ArrayList<>();
        final String remote;

        /**
         * "name" and "packages" are required, so a missing one throws JSONException. "maker",
         * "model" and "remote" may be absent.
         */
        private Entry(JSONObject e) throws JSONException {
            name = e.getString("name");
            // A missing maker or model becomes "", which means any TV. Both are lower-cased so
            // matching ignores case.
            maker = e.optString("maker").toLowerCase(Locale.ROOT);
            model = e.optString("model").toLowerCase(Locale.ROOT);
            JSONArray p = e.getJSONArray("packages");
            for (int i = 0; i < p.length(); i++) packages.add(p.getString(i));
            JSONObject r = e.optJSONObject("remote");
            // Kept as JSON text and handed on as is; null when the entry has no "remote" object.
            remote = r == null ? null : r.toString();
        }

        /** 0 serve para qualquer TV; a marca vale 1 e o modelo 2. */
        private int specificity() { return (maker.isEmpty() ? 0 : 1) + (model.isEmpty() ? 0 : 2); }

        /**
         * The maker matches anywhere in the TV's maker, but the model must be a prefix of the TV's
         * model. An entry with both empty fits every TV.
         */
        private boolean fits(TvInfo tv) {
            return (maker.isEmpty() || tv.maker.toLowerCase(Locale.ROOT).contains(maker))
                    && (model.isEmpty() || tv.model.toLowerCase(Locale.ROOT).startsWith(model));
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    /**
     * One bad entry makes the whole catalogue fail. The stream is closed either way.
     */
    public Lists(Source source) throws IOException, JSONException {
        try (InputStream in = source.open(FILE)) {
            JSONArray all = new JSONObject(Adb.readAll(in)).getJSONArray("lists");
            for (int i = 0; i < all.length(); i++) entries.add(new Entry(all.getJSONObject(i)));
        }
    }

    /** As entradas que servem para esta TV, a mais específica primeiro. */
    public List<Entry> match(TvInfo tv) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) if (e.fits(tv)) out.add(e);
        // Descending specificity: model and maker 3, model 2, maker 1, generic 0. List.sort is
        // stable, so ties keep their file order.
        out.sort((a, b) -> b.specificity() - a.specificity());
        return out;
    }

    /** Os apps de fábrica que a entrada desliga. */
    public List<String> packages(Entry e) { return e.packages; }

    /** O remote.json da tela nova, ou null quando a entrada não tem. */
    public String remote(Entry e) { return e.remote; }
}
