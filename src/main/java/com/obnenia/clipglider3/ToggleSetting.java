/*
 * Integer settings stored in SharedPreferences under their key. Each instance adds itself to a
 * static registry. This lets load reread every setting once preferences exist, and lets
 * applyFromJson overwrite them from JSON. Non-numeric settings act as booleans stored as 0 or 1.
 * Instances built before load start at their default, and setValue and applyFromJson need load to
 * have run first.
 */
package com.obnenia.clipglider3;

import settings.PrefsProvider;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ToggleSetting {
    private String key;
    private int defaultValue;
    private int value;
    /**
     * Only settings with this flag count toward the number applyFromJson returns.
     */
    private boolean reported;
    protected boolean numeric;
    /**
     * Locked settings are skipped entirely by applyFromJson.
     */
    protected boolean locked;

    static private SharedPreferences prefs = null;
    /**
     * Nothing removes entries, so every instance ever constructed stays here for the life of the
     * process.
     */
    static private List registry = new ArrayList();
    ToggleSetting(String name, int defaultValue, boolean reported) {
        this.numeric = false;
        this.locked = false;
        this.key = name;
        this.defaultValue = defaultValue;
        this.value = prefs == null ? defaultValue : prefs.getInt(name, defaultValue);
        this.reported = reported;
        registry.add(this);
    }

    ToggleSetting(String name, int defaultValue, boolean updatableByServer, boolean numeric)
    {
        this.locked = false;
        this.key = name;
        this.defaultValue = defaultValue;
        this.value = prefs == null ? defaultValue : prefs.getInt(name, defaultValue);
        this.reported = updatableByServer;
        this.numeric = numeric;
        registry.add(this);
    }

    public static void load(Application app) {
        prefs = PrefsProvider.getPreferences(app);
        for (ToggleSetting item : (List<ToggleSetting>) registry) {
            item.value = prefs.getInt(item.key, item.defaultValue);
        }
    }

    /**
     * Returns how many reported settings changed, and writes all changes in one apply.
     */
    public static int applyFromJson(JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        int nset = 0;
        for (ToggleSetting item: (List<ToggleSetting>)registry) {

            if (item.locked) continue;
            int val = json.optInt(item.key, item.defaultValue);
            // A key missing from the JSON falls back to the default, so absent keys reset
            // settings. For example, a toggle with default 0 and current value 1 becomes 0.
            boolean cval = json.optBoolean(item.key, item.defaultValue != 0);
            if (item.numeric) {
                if (val != item.value) {
                    item.value = val;
                    if (item.reported) nset++;
                    editor.putInt(item.key, val);
                }
            } else {
                // Any non-zero stored value counts as true when compared with the JSON boolean.
                if (cval != ((item.value == 0) ? false : true)) {
                    item.value = cval ? 1 : 0;
                    if (item.reported) nset++;
                    editor.putInt(item.key, cval ? 1 : 0);
                }
            }

        }
        editor.apply();
        return nset;
    }

    public boolean isEnabled() {
        return (this.value != 0x0);
    }
    public int getValue() { return this.value;}
    public void setValue(int value) {
        // Preferences are written only when the value actually changes.
        if (value != this.value) {
            this.value = value;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(this.key, value);
            editor.apply();
        }
    }

}
