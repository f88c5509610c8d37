package com.zenvemex.iyc.model.gson;

/**
 * One language of the app settings: key is the label shown to the user and value the locale
 * code, e.g. {"key":"English","value":"en"}.
 */
public class GsonLanguage {
    private String key;

    private String value;

    public GsonLanguage() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
