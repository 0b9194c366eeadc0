// Stand-in of the host platform: a text with one value for the current language.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {

    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /**
     * Keeps one text, zh_CN else the map's first value; the platform's LocaleString keeps a value
     * per language.
     */
    public static LocaleString fromMap(Map<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return new LocaleString();
        }
        Object zh = map.containsKey("zh_CN") ? map.get("zh_CN") : map.values().iterator().next();
        return new LocaleString(zh == null ? null : zh.toString());
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
