package com.velnelix.lightspeed;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * O que o app sabe da TV conectada: série, marca, modelo, versão do Android, o Início atual e
 * os pacotes instalados e desligados, lidos pelo adb.
 */
public final class TvInfo {

    /**
     * Each value is trimmed shell output. A property the TV lacks comes back as "".
     */
    public final String serial, maker, model, home;
    public final int sdk;
    public final Set<String> installed = new HashSet<>();
    public final Set<String> disabled = new HashSet<>();

    private TvInfo(String serial, String maker, String model, String home, int sdk) {
        this.serial = serial; this.maker = maker; this.model = model; this.home = home; this.sdk = sdk;
    }

    public static TvInfo read(Adb adb) throws IOException {
        int sdk;
        // An empty or non-numeric version becomes 0.
        try { sdk = Integer.parseInt(prop(adb, "ro.build.version.sdk")); }
        catch (NumberFormatException e) { sdk = 0; }
        TvInfo tv = new TvInfo(prop(adb, "ro.serialno"), prop(adb, "ro.product.manufacturer"),
                prop(adb, "ro.product.model"), lastLine(adb.shell(
                "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME")),
                sdk);
        // The two sets are filled after construction, from "package:" lines only.
        packages(adb.shell("pm list packages"), tv.installed);
        packages(adb.shell("pm list packages -d"), tv.disabled);
        return tv;
    }

    private static String prop(Adb adb, String name) throws IOException {
        return adb.shell("getprop " + name).trim();
    }

    /** Marca e modelo, como "TCL 55C635"; o modelo sozinho quando já traz a marca. */
    public String name() {
        // An empty maker matches any model, so only the model is returned. "TCL" with "55C635"
        // gives "TCL 55C635".
        if (model.toLowerCase().startsWith(maker.toLowerCase())) return model;
        return (maker + " " + model).trim();
    }

    public boolean has(String pkg) { return installed.contains(pkg); }

    /** Lê as linhas "package:NOME" da saída do pm. */
    static void packages(String pmOutput, Set<String> into) {
        for (String line : pmOutput.split("\n")) {
            // Trimming also drops a trailing "\r" from shell line endings.
            line = line.trim();
            if (line.startsWith("package:")) into.add(line.substring("package:".length()));
        }
    }

    /** A última linha com texto, sem espaços nas pontas. */
    static String lastLine(String text) {
        // Empty output gives "", because the split then yields one empty line.
        String[] lines = text.trim().split("\n");
        return lines[lines.length - 1].trim();
    }
}
