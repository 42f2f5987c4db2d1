// Stand-in for grandcentrix Tray's TrayPreferences (the library is not served here): a versioned
// preferences module kept in one SharedPreferences file ("tray_" + module), values stored as
// strings. onCreate runs when the module is first made, onUpgrade when its version grows, and
// listeners hear every change that any instance of the module writes.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.OnTrayPreferenceChangeListener;
import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.core.TrayStorage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrayPreferences {
    private static final String VERSION_KEY = "tray.version";
    private final Context context;
    private final SharedPreferences prefs;
    private final Map<OnTrayPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener> listeners =
            new HashMap<OnTrayPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener>();

    /**
     * The TrayStorage.Type argument is ignored in this stub, and every value goes to one
     * SharedPreferences file; Tray keeps its values in its own ContentProvider database instead,
     * with the type choosing between user and device storage.
     */
    public TrayPreferences(Context context, String module, int version, TrayStorage.Type type) {
        this.context = context;
        prefs = context.getSharedPreferences("tray_" + module, Context.MODE_PRIVATE);
        final int stored = Integer.parseInt(prefs.getString(VERSION_KEY, "0"));
        if (stored != version) {
            if (stored == 0) {
                onCreate(version);
            } else {
                // Any other stored version, lower or higher, reaches onUpgrade here, while Tray
                // sends a lower one to onDowngrade instead.
                onUpgrade(stored, version);
            }
            prefs.edit().putString(VERSION_KEY, Integer.toString(version)).commit();
        }
    }

    protected void onCreate(int initialVersion) {
    }

    protected void onUpgrade(int oldVersion, int newVersion) {
    }

    public Context getContext() {
        return context;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        final String value = prefs.getString(key, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        final String value = prefs.getString(key, null);
        try {
            return value == null ? defaultValue : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        final String value = prefs.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void put(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).commit();
        } else {
            prefs.edit().putString(key, value).commit();
        }
    }

    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(String key, float value) {
        put(key, Float.toString(value));
    }

    public void put(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    public void registerOnTrayPreferenceChangeListener(final OnTrayPreferenceChangeListener listener) {
        final SharedPreferences.OnSharedPreferenceChangeListener relay = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key != null && !VERSION_KEY.equals(key)) {
                    listener.onTrayPreferenceChanged(
                            Collections.singletonList(new TrayItem(key, sharedPreferences.getString(key, null))));
                }
            }
        };
        listeners.put(listener, relay);
        prefs.registerOnSharedPreferenceChangeListener(relay);
    }

    public void unregisterOnTrayPreferenceChangeListener(OnTrayPreferenceChangeListener listener) {
        final SharedPreferences.OnSharedPreferenceChangeListener relay = listeners.remove(listener);
        if (relay != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(relay);
        }
    }
}
