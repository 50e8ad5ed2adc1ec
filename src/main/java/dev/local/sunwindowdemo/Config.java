package dev.local.sunwindowdemo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Floating-window settings. In the module app they live in the credential-protected preferences
 * file "corner" that WindowPreferenceStore writes; inside SystemUI, hostPreferences is the mirror
 * that ConfigProvider.copy fills. Defaults match WindowPreferences, and numbers are clamped to the
 * ranges WindowPreferenceStore stores, so FanView and Rules never get a value they reject.
 */
final class Config {
    /** Set in SystemUI before the first Config is made there. */
    static volatile SharedPreferences hostPreferences;
    /** Null while credential-protected storage is still locked; getters then give defaults. */
    final SharedPreferences prefs;

    Config(Context context) {
        SharedPreferences host = hostPreferences;
        if (host == null) {
            try {
                host = context.getSharedPreferences("corner", Context.MODE_PRIVATE);
            } catch (IllegalStateException locked) {
                // Credential-protected preferences throw until the user first unlocks.
            }
        }
        prefs = host;
    }

    /**
     * Throws IllegalArgumentException unless keys and labels line up, there are at most 12 keys,
     * every key is a valid distinct ShortcutTarget key and every label has at most 200 characters.
     */
    static void validateTargets(List<String> keys, List<String> labels) {
        if (keys == null || labels == null || keys.size() != labels.size()
                || keys.size() > 12) throw new IllegalArgumentException("targets");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < keys.size(); i++) {
            String label = labels.get(i);
            if (!ShortcutTarget.validKey(keys.get(i)) || !seen.add(keys.get(i))
                    || label == null || label.length() > 200)
                throw new IllegalArgumentException("targets");
        }
    }

    boolean enabled() { return bool("enabled", true); }
    boolean hideTopHint() { return bool("hideTopHint", false); }
    boolean showHeat() { return bool("showHeat", false); }
    boolean menuBlur() { return bool("menuBlur", false); }
    boolean landscapeOff() { return bool("landscape", true); }
    boolean keyboardOff() { return bool("keyboard", true); }
    boolean autoMinimizeOnOpen() { return bool("autoMinimizeOnOpen", true); }
    boolean endOnClose() { return bool("endOnClose", false); }
    boolean keepEdgeAwake() { return bool("keepEdgeAwake", false); }
    boolean hideRecents() { return bool("hideRecents", false); }
    boolean doubleClose() { return bool("doubleClose", false); }
    boolean notificationWindow() { return bool("notificationWindow", true); }
    boolean landscapeShareWindow() { return bool("landscapeShareWindow", true); }

    int heat() { return number("heat", 36, 36, 72); }
    int distance() { return number("distance", 42, 24, 100); }
    int selectionDistance() { return number("selectionDistance", 90, 50, 100); }
    int radius() { return number("radius", 180, 120, 260); }
    int icon() { return number("icon", 44, 32, 56); }
    int fanCount() { return number("fanCount", 4, 1, 5); }
    int windowDim() { return number("windowDim", 20, 0, 100); }

    Set<String> blocked() {
        return prefs == null ? Set.of() : new HashSet<>(prefs.getStringSet("blocked", Set.of()));
    }

    /** Target keys in their saved order. A malformed stored value reads as no targets. */
    List<String> targets() {
        List<String> keys = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs == null ? "[]" : prefs.getString("targets", "[]"));
            for (int i = 0; i < array.length(); i++) keys.add(array.getString(i));
        } catch (Exception malformed) {
            keys.clear();
        }
        return keys;
    }

    /** The labels SystemUI saved with the targets, by key. */
    Map<String, String> targetLabels() {
        Map<String, String> labels = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(
                    prefs == null ? "{}" : prefs.getString("targetLabels", "{}"));
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String key = names.next();
                labels.put(key, object.getString(key));
            }
        } catch (Exception malformed) {
            labels.clear();
        }
        return labels;
    }

    /** Replaces the target keys; labels of keys that stay are kept. */
    void targets(List<String> keys) {
        Map<String, String> labels = targetLabels();
        labels.keySet().retainAll(keys);
        putTargets(prefs.edit(), keys, labels).commit();
    }

    /** Replaces the targets and their labels; true once the write reached disk. */
    boolean targets(List<String> keys, List<String> labels) {
        Map<String, String> named = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) named.put(keys.get(i), labels.get(i));
        return putTargets(prefs.edit(), keys, named).commit();
    }

    static SharedPreferences.Editor putTargets(SharedPreferences.Editor editor, List<String> keys,
            Map<String, String> labels) {
        return editor.putString("targets", new JSONArray(keys).toString())
                .putString("targetLabels", new JSONObject(labels).toString());
    }

    private boolean bool(String key, boolean fallback) {
        return prefs == null ? fallback : prefs.getBoolean(key, fallback);
    }

    private int number(String key, int fallback, int minimum, int maximum) {
        return Rules.clamp(prefs == null ? fallback : prefs.getInt(key, fallback), minimum, maximum);
    }
}
