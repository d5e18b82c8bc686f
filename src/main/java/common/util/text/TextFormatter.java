package common.util.text;

import java.util.Map;

/**
 * Formats texts for display.
 */
public class TextFormatter {
    private TextFormatter() {
    }

    /**
     * Same as String.format, in the default locale.
     */
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * Replaces every "{key}" in template by the value of key in params (as a string).
     * A null template gives null; keys missing from params are left as they are.
     */
    public static String fillTemplate(String template, Map<String, ?> params) {
        if (template == null || params == null)
            return template;
        String result = template;
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return result;
    }
}
