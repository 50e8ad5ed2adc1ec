/*
 * Keeps the call blocking settings and the blocked-call records in one SharedPreferences file in
 * device protected storage. Settings writers go through save, which stamps updated_at and notifies
 * observers of CONFIG_URI; readConfig turns the stored values into the bundle the provider
 * returns. Records are a JSON array, newest first and capped at MAX_RECORDS. recordBlocked writes
 * them, and a successful write is announced on RECORDS_URI. Backend status from updateBackend is
 * read back by readConfig but is neither stamped nor announced.
 */
package dev.local.sunwindowdemo.features.callblocking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CallBlockingStore {
    /**
     * Same uri as the provider's config uri; here it is used only for change notifications.
     */
    public static final Uri CONFIG_URI = CallBlockingProvider.CONFIG;

    public static final Uri RECORDS_URI = Uri.parse("content://" + CallBlockingProvider.AUTHORITY + "/records");
    /**
     * Caps the record list on both read and write.
     */
    private static final int MAX_RECORDS = 200;
    private CallBlockingStore() {}

    public static SharedPreferences preferences(Context context) {
        // 设备保护存储在用户解锁前即可读取。
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("call_blocking", Context.MODE_PRIVATE);
    }

    public static Bundle readConfig(Context context) {
        SharedPreferences p = preferences(context);
        Bundle b = new Bundle();
        b.putInt("schema", 1);
        b.putBoolean("enabled", p.getBoolean("enabled", false));
        b.putBoolean("sim1_reject_all", p.getBoolean("sim1_reject_all", false));
        // Each slot's patterns are one JSON array string under the key key(slot, "patterns")
        // builds.
        b.putStringArray("sim1_patterns", patterns(p, "sim1_patterns"));
        b.putBoolean("sim2_follow_sim1", p.getBoolean("sim2_follow_sim1", false));
        b.putBoolean("sim2_reject_all", p.getBoolean("sim2_reject_all", false));
        b.putStringArray("sim2_patterns", patterns(p, "sim2_patterns"));
        // Yields sim1_ and sim2_ keys for reject_strangers and allow_repeat, both defaulting to
        // false.
        for (int slot = 0; slot < 2; slot++) {
            b.putBoolean(key(slot, "reject_strangers"), p.getBoolean(key(slot, "reject_strangers"), false));
            b.putBoolean(key(slot, "allow_repeat"), p.getBoolean(key(slot, "allow_repeat"), false));
        }
        b.putLong("updated_at", p.getLong("updated_at", 0));
        b.putLong("backend_seen_at", p.getLong("backend_seen_at", 0));
        b.putString("backend_version", p.getString("backend_version", ""));
        b.putString("backend_error", p.getString("backend_error", ""));
        return b;
    }

    /**
     * A missing key reads as "[]" and an unparseable value as an empty array, so a bad entry drops
     * that slot's patterns instead of failing the whole read.
     */
    private static String[] patterns(SharedPreferences p, String key) {
        try {
            JSONArray array = new JSONArray(p.getString(key, "[]"));
            List<String> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
            return result.toArray(new String[0]);
        } catch (Exception unused) {
            return new String[0];
        }
    }

    public static void setEnabled(Context context, boolean value) { save(context, preferences(context).edit().putBoolean("enabled", value)); }

    /**
     * Maps a zero-based slot to the 1-based names in preferences, e.g. key(1, "patterns") is
     * "sim2_patterns"; any other slot throws.
     */
    private static String key(int zeroBasedSlot, String field) {
        if (zeroBasedSlot < 0 || zeroBasedSlot > 1) throw new IllegalArgumentException("仅支持 SIM 1 和 SIM 2");
        return "sim" + (zeroBasedSlot + 1) + "_" + field;
    }

    public static void setRejectAll(Context context, int zeroBasedSlot, boolean value) {
        save(context, preferences(context).edit().putBoolean(key(zeroBasedSlot, "reject_all"), value));
    }

    public static void setRejectStrangers(Context context, int zeroBasedSlot, boolean value) {
        save(context, preferences(context).edit().putBoolean(key(zeroBasedSlot, "reject_strangers"), value));
    }

    public static void setAllowRepeat(Context context, int zeroBasedSlot, boolean value) {
        save(context, preferences(context).edit().putBoolean(key(zeroBasedSlot, "allow_repeat"), value));
    }

    public static void setFollowSim1(Context context, boolean value) {
        save(context, preferences(context).edit().putBoolean("sim2_follow_sim1", value));
    }

    /**
     * normalizePattern throws on the first invalid value before anything is saved. Duplicates
     * after normalization collapse while keeping first-seen order, e.g. "+86138*" and "138**"
     * count once. The 100 limit is checked after that.
     */
    public static void setPatterns(Context context, int zeroBasedSlot, String[] values) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String value : values) normalized.add(CallBlockingRules.normalizePattern(value));
        if (normalized.size() > 100) throw new IllegalArgumentException("每张卡最多保存 100 条规则");
        save(context, preferences(context).edit().putString(key(zeroBasedSlot, "patterns"),
                new JSONArray(normalized).toString()));
    }

    private static void save(Context context, SharedPreferences.Editor editor) {
        // apply updates the in-memory values at once and writes to disk later, so observers
        // notified next already read the new values.
        editor.putLong("updated_at", System.currentTimeMillis()).apply();
        context.getContentResolver().notifyChange(CONFIG_URI, null);
    }

    /**
     * Null version or error is stored as an empty string; skipping save leaves updated_at
     * unchanged and sends no CONFIG_URI change.
     */
    public static void updateBackend(Context context, String version, String error) {
        preferences(context).edit().putLong("backend_seen_at", System.currentTimeMillis())
                .putString("backend_version", version == null ? "" : version)
                .putString("backend_error", error == null ? "" : error).apply();
    }

    /**
     * Synchronized on the class together with recordBlocked and clearRecords, so a read never
     * overlaps a record rewrite in this process. A parse failure keeps the records built so far,
     * possibly none.
     */
    public static synchronized ArrayList<Bundle> readRecords(Context context) {
        ArrayList<Bundle> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences(context).getString("records", "[]"));
            for (int i = 0; i < Math.min(array.length(), MAX_RECORDS); i++) {
                JSONObject item = array.getJSONObject(i);
                Bundle bundle = new Bundle();
                // Fields missing from a stored item fall back to 0, -1 or an empty string.
                bundle.putLong("time", item.optLong("time"));
                bundle.putInt("slot_index", item.optInt("slot_index", -1));
                bundle.putInt("subscription_id", item.optInt("subscription_id", -1));
                for (String key : new String[]{"number", "sim_label", "reason", "matched_pattern"}) {
                    bundle.putString(key, item.optString(key, ""));
                }
                values.add(bundle);
            }
        } catch (Exception ignored) {}
        return values;
    }

    private static String bounded(Bundle event, String key, int max) {
        String value = event.getString(key, "");
        // A missing value becomes empty and a long one is cut, e.g. a 150-character number keeps
        // its first 128.
        return value.substring(0, Math.min(value.length(), max));
    }

    /**
     * Writes the new record first, followed by at most 199 older ones, so the list holds 200 and
     * the oldest is dropped.
     */
    public static synchronized boolean recordBlocked(Context context, Bundle event) {
        if (event == null) return false;
        try {
            JSONObject item = new JSONObject()
                    .put("time", event.getLong("time", System.currentTimeMillis()))
                    .put("slot_index", event.getInt("slot_index", -1))
                    .put("subscription_id", event.getInt("subscription_id", -1))
                    .put("number", bounded(event, "number", 128))
                    .put("sim_label", bounded(event, "sim_label", 80))
                    .put("reason", bounded(event, "reason", 128))
                    .put("matched_pattern", bounded(event, "matched_pattern", 64));
            JSONArray current = new JSONArray(preferences(context).getString("records", "[]"));
            JSONArray updated = new JSONArray().put(item);
            for (int i = 0; i < Math.min(current.length(), MAX_RECORDS - 1); i++) updated.put(current.get(i));
            // commit 同步写入，返回值即保存结果。
            boolean stored = preferences(context).edit().putString("records", updated.toString()).commit();
            // Observers are told about records only when the commit reported success.
            if (stored) context.getContentResolver().notifyChange(RECORDS_URI, null);
            return stored;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Uses apply, unlike recordBlocked, so it returns before the disk write completes; in-memory
     * reads already miss the records.
     */
    public static synchronized void clearRecords(Context context) {
        preferences(context).edit().remove("records").apply();
        context.getContentResolver().notifyChange(RECORDS_URI, null);
    }
}
