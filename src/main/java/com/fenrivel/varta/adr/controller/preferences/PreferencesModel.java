package com.fenrivel.varta.adr.controller.preferences;

/**
 * One default preference of assets/varta_preferences.xml: its key, its default value as text and
 * its type (AppConstants PREFERENCE_KEYTYPE_*: "Boolean", "Float", "Integer", "Long", "String").
 */
public class PreferencesModel {
    private String id;
    private String key;
    private String defaultValue;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
