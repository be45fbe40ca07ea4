/*
 * 宿主平台（kd.bos）的替身：多语言文本，按语言保存，取当前语言的文本，没有时取 GLang 项。
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setItem(Lang.get().name(), value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString localeString = new LocaleString();
        localeString.putAll(map);
        return localeString;
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null ? value : get("GLang");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
