/*
 * Keeps icon layer settings and launcher status in a device-protected SharedPreferences file, so
 * they are readable before the user unlocks, and exposes them as a Bundle snapshot. Each setter
 * writes with apply() and then broadcasts the refresh action to a fixed list of packages so they
 * reload. report only stores status and sends no broadcast. read gives every key a default, so a
 * first-run snapshot is still complete.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public final class IconLayerStore {
    public static final Uri URI = Uri.parse(
        "content://dev.nativecomplements.module.iconlayers/config");
    public static final String TARGET = "dev.local.nativecomplements.lab";
    public static final String LAUNCHER = "com.google.android.apps.nexuslauncher";
    public static final String SYSTEM_UI = "com.android.systemui";
    public static final String REFRESH = "dev.nativecomplements.module.ICON_LAYERS_REFRESH";
    public static final String CONTROL = "dev.nativecomplements.module.CONTROL";

    /**
     * Every method here and the provider use this same "icon_layers" file through a fresh
     * device-protected context.
     */
    public static SharedPreferences prefs(Context c) {
        return c.createDeviceProtectedStorageContext()
            .getSharedPreferences("icon_layers", Context.MODE_PRIVATE);
    }

    /**
     * String sets are copied into ArrayLists; the provider later narrows these lists in place,
     * which leaves the stored sets unchanged.
     */
    public static Bundle read(Context c) {
        SharedPreferences p = prefs(c);
        Bundle values = new Bundle();
        values.putInt("mode", p.getInt("mode", 0));
        values.putBoolean("enabled", p.getBoolean("enabled", false));
        values.putBoolean("notifications", p.getBoolean("notifications", false));
        values.putString("policies", p.getString("policies", "{}"));
        values.putString("generation", p.getString("generation", ""));
        values.putString("title", p.getString("title", ""));
        values.putInt("count", p.getInt("count", 0));
        values.putStringArrayList("originals", new ArrayList<>(
            p.getStringSet("originals", Collections.<String>emptySet())));
        values.putStringArrayList("restore", new ArrayList<>(
            p.getStringSet("restore", Collections.<String>emptySet())));
        values.putString("version", p.getString("version", ""));
        values.putString("status", p.getString("status", "等待桌面连接"));
        values.putString("error", p.getString("error", ""));
        values.putInt("replacements", p.getInt("replacements", 0));
        values.putInt("animations", p.getInt("animations", 0));
        values.putInt("loaded", p.getInt("loaded", 0));
        values.putInt("loadFailures", p.getInt("loadFailures", 0));
        values.putLong("seen", p.getLong("seen", 0));
        return values;
    }

    public static void save(Context c, int mode) {
        // Only 0, 1 or 2 is accepted; anything else throws before any write or broadcast.
        if (mode < 0 || mode > 2) throw new IllegalArgumentException("icon mode");
        prefs(c).edit().putInt("mode", mode).apply();
        refresh(c);
    }

    public static void refresh(Context c) {
        broadcast(c, false);
    }

    public static void refreshAll(Context c) {
        broadcast(c, true);
    }

    /**
     * One explicit broadcast per package via setPackage, so only these four packages receive it;
     * the "all" extra carries whether refreshAll was used, and the foreground flag gives receivers
     * foreground priority.
     */
    private static void broadcast(Context c, boolean all) {
        for (String p : new String[] { LAUNCHER, SYSTEM_UI, "android",
                "dev.nativecomplements.module" })
            c.sendBroadcast(new Intent(REFRESH).setPackage(p)
                .putExtra("all", all)
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
    }

    public static void enabled(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("enabled", enabled).apply();
        refresh(c);
    }

    public static void notifications(Context c, boolean enabled) {
        prefs(c).edit().putBoolean("notifications", enabled).apply();
        refresh(c);
    }

    public static void original(Context c, String pkg, boolean included) {
        if (!IconArchive.validPackage(pkg)) throw new IllegalArgumentException("package");
        // Copied because the set returned by getStringSet must not be modified; adding a present
        // package or removing an absent one still writes and broadcasts.
        HashSet<String> copy = new HashSet<>(prefs(c).getStringSet(
            "originals", Collections.<String>emptySet()));
        if (included) copy.add(pkg); else copy.remove(pkg);
        prefs(c).edit().putStringSet("originals", copy).apply();
        refresh(c);
    }

    /**
     * Missing int keys in the bundle store as 0; "seen" is stamped with elapsedRealtime, which
     * restarts from zero at boot.
     */
    static void report(Context c, Bundle value) {
        prefs(c).edit()
            .putString("version", value.getString("version", ""))
            .putString("status", limit(value.getString("status", "")))
            .putString("error", limit(value.getString("error", "")))
            .putInt("replacements", value.getInt("replacements"))
            .putInt("animations", value.getInt("animations"))
            .putInt("loaded", value.getInt("loaded"))
            .putInt("loadFailures", value.getInt("loadFailures"))
            .putLong("seen", SystemClock.elapsedRealtime())
            .apply();
    }

    private static String limit(String value) {
        // Caps text at 240 characters; shorter strings pass through unchanged.
        return value.substring(0, Math.min(value.length(), 240));
    }
}
