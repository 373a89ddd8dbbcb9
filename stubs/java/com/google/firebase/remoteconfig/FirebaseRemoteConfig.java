// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): not Google's library.
// One instance per running Application. Defaults come from an XML resource (defaultsMap/entry/
// key/value); the "server" is a map in this process that a test fills with setServerValues.
// fetch copies it (unless the last fetch is younger than the given age), activate makes the
// fetched values the active ones. Every Task succeeds; nothing goes over the network.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private final Map<String, String> server = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private long fetchTimeMillis = -1;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseRemoteConfig(app);
        return instance;
    }

    /** Test hook (not in Google's API): the values the "server" hands out to the next fetch. */
    public static void setServerValues(Map<String, ?> values) {
        FirebaseRemoteConfig config = getInstance();
        synchronized (config) {
            config.server.clear();
            for (Map.Entry<String, ?> e : values.entrySet()) config.server.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        FirebaseRemoteConfigSettings current = settings;
        return () -> current;
    }

    /** Reads entries of key and value from the XML resource (a defaultsMap) as the defaults. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser xml = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                    if ("entry".equals(tag)) key = value = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) key = xml.getText().trim();
                    else if ("value".equals(tag)) value = xml.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(xml.getName()) && key != null) read.put(key, value == null ? "" : value);
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** Copies the server's values unless the last fetch is younger than the given number of seconds. */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        long now = System.currentTimeMillis();
        if (fetched == null || now - fetchTimeMillis >= minimumFetchIntervalInSeconds * 1000L) {
            fetched = new HashMap<>(server);
            fetchTimeMillis = now;
        }
        return Tasks.forResult(null);
    }

    /** True when fetched values were made active, false when there was nothing new to activate. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetched.equals(active)) return Tasks.forResult(false);
        active = new HashMap<>(fetched);
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String value = value(key, v -> v);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        Long value = value(key, v -> {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        });
        return value == null ? 0L : value;
    }

    public boolean getBoolean(String key) {
        Boolean value = value(key, v -> {
            String s = v.trim().toLowerCase(Locale.ROOT);
            if (s.matches("1|true|t|yes|y|on")) return true;
            if (s.matches("0|false|f|no|n|off|")) return false;
            return null;
        });
        return value != null && value;
    }

    private interface Parse<T> {
        T parse(String value);
    }

    /** The active value if it parses, else the default if it parses, else null. */
    private synchronized <T> T value(String key, Parse<T> parse) {
        for (Map<String, String> source : new Map[]{active, defaults}) {
            String raw = source.get(key);
            T parsed = raw == null ? null : parse.parse(raw);
            if (parsed != null) return parsed;
        }
        return null;
    }
}
