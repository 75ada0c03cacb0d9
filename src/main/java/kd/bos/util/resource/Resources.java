/*
 * Looks up localized text for the current language, falls back to a caller-supplied default, and
 * fills in placeholders.
 */
package kd.bos.util.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import kd.bos.lang.Lang;

/**
 * 多语言文本：从资源包 &lt;project&gt;（按当前语言）取文本，取不到时用默认文本
 */
public class Resources {

    private Resources() {
    }

    /**
     * 有参数时按 MessageFormat 填入 {0}、{1}…
     */
    public static String getString(String defaultText, String key, String project, Object... args) {
        String text = defaultText;
        try {
            // Lang.get() supplies the locale. A missing bundle or key leaves defaultText in place.
            text = ResourceBundle.getBundle(project, Lang.get().getLocale()).getString(key);
        } catch (MissingResourceException e) {
            // 没有资源包或键时用默认文本
        }
        // MessageFormat treats single quotes as escapes, so an apostrophe in the text must be
        // doubled to appear. Without args, the text is returned unformatted.
        return args == null || args.length == 0 || text == null ? text : MessageFormat.format(text, args);
    }
}
