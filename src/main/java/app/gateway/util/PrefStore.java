/*
 * Wraps one lazily loaded SharedPreferences in a singleton, with string and boolean getters and
 * setters. While no application context is set, the getters return the defaults and the setters do
 * nothing. The first accessor call after the context appears caches the preferences in the public
 * field. A null result is not cached, so every later call tries again until a context exists.
 */
package app.gateway.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, in one SharedPreferences file of the application context, loaded on first
 * use. A missing string reads as "", a missing boolean as false.
 */
public class PrefStore {

    private static final PrefStore INSTANCE = new PrefStore();

    /**
     * Setting this to null makes the next accessor reload from whatever application context is set
     * at that time.
     */
    public SharedPreferences preferences;

    public static PrefStore getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null while the application context is not set.
     */
    public SharedPreferences loadPreferences() {
        if (GatewayUtils.appContext == null) {
            return null;
        }
        return GatewayUtils.appContext.getSharedPreferences("tcm_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Every getter and setter goes through here, so none of them touches the preferences before a
     * context exists.
     */
    private SharedPreferences loaded() {
        if (preferences == null) {
            preferences = loadPreferences();
        }
        return preferences;
    }

    public String getString(String key) {
        SharedPreferences sp = loaded();
        return sp == null ? "" : sp.getString(key, "");
    }

    public void putString(String key, String value) {
        SharedPreferences sp = loaded();
        if (sp != null) {
            // apply() writes to disk in the background, but the new value is readable from these
            // preferences at once.
            sp.edit().putString(key, value).apply();
        }
    }

    public boolean getBoolean(String key) {
        SharedPreferences sp = loaded();
        return sp != null && sp.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences sp = loaded();
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }
}
