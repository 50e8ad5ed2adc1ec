/*
 * Keeps the barrage on/off flag, the selected package set and a notification history in
 * device-protected shared preferences. Before settings are read or changed, they are copied once
 * from the older "game_mode" file. Each settings change then sends a broadcast to SystemUI.
 * History is a JSON array kept as a single string, newest entry first, capped at `HISTORY_LIMIT`
 * entries.
 */
package dev.local.sunwindowdemo.features.barrage;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import dev.local.sunwindowdemo.Rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BarrageStore {
    public static final String AUTHORITY = "dev.nativecomplements.module.barrage";
    public static final String CHANGED = "dev.nativecomplements.module.BARRAGE_CHANGED";

    public static final int HISTORY_LIMIT = 100;

    /**
     * Device-protected storage stays readable before the user unlocks the device after boot.
     */
    public static SharedPreferences prefs(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences("barrage", Context.MODE_PRIVATE);
    }

    private static void migrate(Context context) {
        SharedPreferences current = prefs(context);
        // The "migrated" key marks that the copy has already run, so later edits are never
        // overwritten by old values.
        if (current.contains("migrated")) return;
        SharedPreferences old = context.createDeviceProtectedStorageContext()
                .getSharedPreferences("game_mode", Context.MODE_PRIVATE);
        // Barrage counts as on only if both old flags were true. `commit` writes at once, so the
        // marker is stored before any read that follows.
        current.edit()
                .putBoolean("enabled", old.getBoolean("enabled", false) && old.getBoolean("barrage", false))
                .putStringSet("apps", new HashSet<>(old.getStringSet("games", Set.of())))
                .putBoolean("migrated", true)
                .commit();
    }

    public static Bundle read(Context context) {
        migrate(context);
        SharedPreferences current = prefs(context);
        Bundle result = new Bundle();
        result.putBoolean("enabled", current.getBoolean("enabled", false));
        result.putStringArrayList("apps", new ArrayList<>(current.getStringSet("apps", Set.of())));
        return result;
    }

    public static void enabled(Context context, boolean enabled) {
        migrate(context);
        prefs(context).edit().putBoolean("enabled", enabled).apply();
        changed(context);
    }

    public static void select(Context context, String packageName, boolean selected) {
        if (!Rules.validPackage(packageName)) throw new IllegalArgumentException("barrage package");
        migrate(context);
        // The set from `getStringSet` must not be changed in place, so it is copied first.
        Set<String> current = new HashSet<>(prefs(context).getStringSet("apps", Set.of()));
        if (selected) current.add(packageName); else current.remove(packageName);
        // The limit is checked after the change, so adding a 513th package throws and nothing is
        // saved.
        if (current.size() > 512) throw new IllegalArgumentException("barrage app limit");
        prefs(context).edit().putStringSet("apps", current).apply();
        changed(context);
    }

    public static int historyCount(Context context) { return history(context).length(); }

    /**
     * Entries that are not objects or have an invalid package are skipped. Missing fields become 0
     * or "".
     */
    public static ArrayList<Bundle> readHistory(Context context) {
        JSONArray source = history(context);
        ArrayList<Bundle> result = new ArrayList<Bundle>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            String packageName = item.optString("package", "");
            if (!Rules.validPackage(packageName)) continue;
            Bundle bundle = new Bundle();
            bundle.putString("package", packageName);
            bundle.putLong("time", item.optLong("time", 0L));
            bundle.putString("app", item.optString("app", ""));
            bundle.putString("source", item.optString("source", ""));
            bundle.putString("text", item.optString("text", ""));
            result.add(bundle);
        }
        return result;
    }

    public static void addHistory(Context context, Bundle notification) {
        String packageName = notification.getString("package", "");
        if (!Rules.validPackage(packageName)) throw new IllegalArgumentException("barrage history package");
        long time = notification.getLong("time", 0L);
        // A missing or non-positive time is replaced by the current time.
        if (time <= 0L) time = System.currentTimeMillis();
        String app = trim(notification.getString("app", ""), 80);
        String source = trim(notification.getString("source", ""), 80);
        String text = trim(notification.getString("text", ""), 240);
        // An entry needs a source or text after trimming; the app name alone is not enough.
        if (source.isEmpty() && text.isEmpty()) throw new IllegalArgumentException("barrage history content");
        try {
            JSONObject item = new JSONObject()
                    .put("package", packageName)
                    .put("time", time)
                    .put("app", app)
                    .put("source", source)
                    .put("text", text);
            JSONArray existing = history(context);
            // The new item goes first, then old entries in order until 100 are held. With 100
            // already stored, the oldest one is dropped.
            JSONArray updated = new JSONArray().put(item);
            for (int index = 0; index < existing.length() && updated.length() < HISTORY_LIMIT; index++) {
                JSONObject old = existing.optJSONObject(index);
                if (old != null) updated.put(old);
            }
            // Saved with `commit`, so the write finishes before the provider replies "saved".
            prefs(context).edit().putString("history", updated.toString()).commit();
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    public static void clearHistory(Context context) {
        prefs(context).edit().remove("history").apply();
    }

    private static JSONArray history(Context context) {
        try {
            return new JSONArray(prefs(context).getString("history", "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    private static String trim(String value, int limit) {
        // Line breaks become spaces, and the ends are trimmed before cutting. A 300-character text
        // keeps its first 240 characters.
        String result = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
        return result.length() > limit ? result.substring(0, limit) : result;
    }

    private static void changed(Context context) {
        // The broadcast goes only to the SystemUI package and shares this app's identity so the
        // receiver can check the sender.
        context.sendBroadcast(new Intent(CHANGED).setPackage("com.android.systemui"), null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }
}
