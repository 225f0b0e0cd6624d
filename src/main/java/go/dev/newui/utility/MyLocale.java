/*
 * Lists each supported language by its code and keeps the display name that getLanguage() returns
 * for it, written in that language.
 */
package go.dev.newui.utility;

public enum MyLocale {
    ar("العربية"),
    tr("Türkçe"),
    en("English"),
    es("Español"),
    de("Deutsch"),
    ru("R\u0443\u0441\u0441\u043a\u0438\u0439"),
    fr("Français"),
    pt("Português"),
    it("Italiano"),
    uk("український");

    private String name;

    private MyLocale(String value) {
        name = value;
    }

    public String getLanguage() {
        return name;
    }
}
