/*
 * Each constant builds its Locale from its own name, and get() resolves the current language
 * through one process-wide holder set by setHolder.
 */
package kd.bos.lang;

import java.util.Locale;

/**
 * 语言代码，默认 zh_CN；当前语言由登记的 LangHolder 提供
 */
public enum Lang {
    zh_CN, zh_TW, en_US;

    private static volatile LangHolder holder;

    private final Locale locale;

    Lang() {
        // Splits the constant name at the underscore, so zh_TW gives Locale("zh", "TW"); a
        // constant without an underscore would fail class initialization.
        String[] parts = name().split("_");
        this.locale = new Locale(parts[0], parts[1]);
    }

    public Locale getLocale() {
        return locale;
    }

    public static void setHolder(LangHolder langHolder) {
        holder = langHolder;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** 当前语言：由 holder 提供，未登记或取不到时为默认语言 */
    public static Lang get() {
        // Reads the volatile field once, so a concurrent setHolder cannot swap it between the null
        // check and the call.
        LangHolder h = holder;
        Lang lang = h == null ? null : h.get();
        return lang == null ? defaultLang() : lang;
    }

    /**
     * 按代码取语言，忽略大小写，- 与 _ 等同；null 或未知代码返回 null
     */
    public static Lang from(String code) {
        if (code == null) {
            return null;
        }
        // Example: " EN-us " is trimmed to "EN-us", then becomes "EN_us", which matches en_US
        // ignoring case.
        String normalized = code.trim().replace('-', '_');
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(normalized)) {
                return lang;
            }
        }
        return null;
    }
}
