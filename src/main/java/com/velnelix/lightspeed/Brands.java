/*
 * Keeps a fixed offline table of TV brands, each with a support level, its system and a short
 * note, plus the display label for each level. Each row of ALL holds four strings: brand, support
 * code as a decimal digit, system and note. label takes the int value, so the second field must be
 * converted before it is passed in.
 */
package com.velnelix.lightspeed;

/** Tabela offline das marcas: nome, codigo de suporte (FULL..NO), sistema e observacao. */
final class Brands {

    /**
     * The support codes. Their values 0 to 3 are the digits stored in the second column of ALL.
     */
    static final int FULL = 0;       // tela nova + limpeza
    static final int DEPENDS = 1;    // depende do modelo
    static final int CLEAN = 2;      // so limpeza
    static final int NO = 3;         // nao da

    /**
     * Rows are grouped by support code in ascending order, FULL first and NO last. Nothing in the
     * code checks this grouping or that each code is a valid digit.
     */
    static final String[][] ALL = {
        {"TCL / Semp TCL", "0", "Google TV / Android TV", "Tela nova, limpeza automática, timer e tudo mais."},
        {"Sony Bravia", "0", "Google TV / Android TV", "Tela nova e limpeza automática."},
        {"Xiaomi / Redmi", "0", "Google TV / Android TV (PatchWall)", "Tela nova e limpeza automática."},
        {"Motorola", "0", "Google TV / Android TV", "Tela nova e limpeza automática."},
        {"AIWA", "0", "Google TV", "Tela nova e limpeza automática."},
        {"Multilaser", "0", "Android TV", "Tela nova e limpeza automática."},
        {"Positivo / Vizzion / HQ / Britânia", "0", "Android TV", "Na maioria dos modelos com Android TV."},
        {"Chromecast com Google TV", "0", "Google TV", "Tela nova e limpeza automática."},
        {"Mi Box / Mi TV Stick / TV box Android", "0", "Android TV", "TV box genérica: confira o modelo antes."},

        {"Philips", "1", "Google TV ou Roku TV", "Google TV: tudo. Roku TV: não dá."},
        {"AOC", "1", "Google TV ou Roku TV", "Google TV: tudo. Roku TV: não dá."},
        {"Philco", "1", "Android/Google TV ou Roku TV", "Android/Google TV: tudo. Roku: não dá."},
        {"Toshiba", "1", "Google TV ou VIDAA", "Google TV: tudo. VIDAA: só ajustes de privacidade e DNS."},
        {"Hisense", "1", "Google TV ou VIDAA", "Google TV: tudo. VIDAA: só ajustes de privacidade e DNS."},
        {"Panasonic", "1", "Android TV ou sistema próprio", "Android TV: tudo. Sistema próprio: não dá."},

        {"LG", "2", "webOS", "A tela inicial não troca. Limpeza guiada pelos ajustes."},
        {"Samsung", "2", "Tizen", "A tela inicial não troca. Limpeza guiada pelos ajustes."},
        {"Fire TV Stick (Amazon)", "2", "Fire OS", "Desliga apps de propaganda pelo modo Android; a tela da Amazon fica."},

        {"Roku TV (AOC, Philco, Semp)", "3", "Roku", "Sistema fechado e sem ajuste de DNS: quase nada a fazer."},
        {"Smart TV antiga (Linux, Netcast)", "3", "Sistema da marca", "Sem apps novos nem ajustes: não vale o serviço."},
    };

    private Brands() {}

    /**
     * Any code other than 0, 1 or 2, including negative or larger values, falls to the default and
     * reads the same as NO.
     */
    static String label(int code) {
        switch (code) {
            case FULL: return "Tela nova";
            case DEPENDS: return "Depende do modelo";
            case CLEAN: return "Só limpeza";
            default: return "Não dá";
        }
    }
}
