package dev.local.sunwindowdemo.features.motion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Motion settings in one device-protected preferences file. Every user change notifies URI, which
 * MotionAccess in system_server observes; backend reports do not.
 */
public final class MotionStore {
    public static final Uri URI = Uri.parse("content://dev.nativecomplements.module.motion");

    private MotionStore() {
    }

    /**
     * Device-protected storage lets system_server read the settings before the user first unlocks.
     */
    public static SharedPreferences prefs(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("motion_access", Context.MODE_PRIVATE);
    }

    /**
     * Every key is always present. "packages" and "modes" are parallel arrays of the apps whose
     * mode differs from "default_mode".
     */
    public static Bundle read(Context context) {
        SharedPreferences p = prefs(context);
        JSONObject explicit = modes(p);
        String[] packages = new String[explicit.length()];
        int[] modes = new int[explicit.length()];
        int index = 0;
        for (Iterator<String> names = explicit.keys(); names.hasNext(); index++) {
            packages[index] = names.next();
            modes[index] = explicit.optInt(packages[index], MotionPolicy.ALLOW);
        }
        Bundle b = new Bundle();
        b.putBoolean("enabled", p.getBoolean("enabled", false));
        b.putInt("default_mode", p.getInt("default_mode", MotionPolicy.ALLOW));
        b.putStringArray("packages", packages);
        b.putIntArray("modes", modes);
        b.putString("backend_error", p.getString("backend_error", ""));
        b.putLong("backend_seen", p.getLong("backend_seen", 0));
        b.putString("backend_version", p.getString("backend_version", ""));
        return b;
    }

    public static void enabled(Context context, boolean value) {
        prefs(context).edit().putBoolean("enabled", value).apply();
        changed(context);
    }

    /**
     * Sets one app's mode (0 allow, 1 first 7 seconds, 2 always). A mode equal to the default is
     * stored as no entry, since only all() changes the default and it clears every entry.
     */
    public static void mode(Context context, String packageName, int mode) {
        if (packageName == null || mode < MotionPolicy.ALLOW || mode > MotionPolicy.ALWAYS)
            throw new IllegalArgumentException("motion mode");
        SharedPreferences p = prefs(context);
        JSONObject explicit = modes(p);
        explicit.remove(packageName);
        try {
            if (mode != p.getInt("default_mode", MotionPolicy.ALLOW)) explicit.put(packageName, mode);
        } catch (Exception impossible) {
            throw new IllegalArgumentException("motion mode", impossible);
        }
        p.edit().putString("modes", explicit.toString()).apply();
        changed(context);
    }

    /** Gives every app the same mode: it becomes the default and per-app modes are dropped. */
    public static void all(Context context, int mode) {
        if (mode < MotionPolicy.ALLOW || mode > MotionPolicy.ALWAYS)
            throw new IllegalArgumentException("motion mode");
        prefs(context).edit().putInt("default_mode", mode).remove("modes").apply();
        changed(context);
    }

    /**
     * What a limited app gets, shown under the switch: SensorCommand puts its uid in the idle
     * state, in which sensorservice delivers it no events.
     */
    public static String limitedByteSummary() {
        return "应用收不到传感器事件";
    }

    /**
     * Records a report from the system backend. This neither notifies URI nor touches the
     * settings, because MotionAccess reports after every pass and re-reads on each notify.
     */
    public static void updateBackend(Context context, String version, String error) {
        prefs(context).edit().putLong("backend_seen", System.currentTimeMillis())
                .putString("backend_version", version == null ? "" : version)
                .putString("backend_error", error == null ? "" : error).apply();
    }

    private static JSONObject modes(SharedPreferences p) {
        try {
            return new JSONObject(p.getString("modes", "{}"));
        } catch (Exception malformed) {
            // A malformed value reads as no per-app modes.
            return new JSONObject();
        }
    }

    private static void changed(Context context) {
        context.getContentResolver().notifyChange(URI, null);
    }
}
