/*
 * Owns the edge-touch preferences: the fixed key names, the allowed range for each number, and the
 * defaults. Writers call setBoolean or setNumber, which validate the key, store the value and
 * broadcast CHANGED to SystemUI. Readers get a Bundle from read, with numbers clamped to the same
 * ranges, which EdgeTouchProvider hands out. The broadcast shares the sender's identity so the
 * receiver can verify its uid.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class EdgeTouchStore {
    public static final String AUTHORITY = "dev.nativecomplements.module.edgetouch";
    public static final String CHANGED = "dev.nativecomplements.module.EDGE_TOUCH_CHANGED";
    public static final String SYSTEM_UI = "com.android.systemui";

    private EdgeTouchStore() {
    }

    /**
     * Device-protected storage lets the preferences be read before the user first unlocks the
     * device.
     */
    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext()
                .getSharedPreferences("edge_touch", Context.MODE_PRIVATE);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Defaults match those EdgeTouchHost falls back to. Numbers are clamped again here, so a value
     * written past the ranges still comes out in 1..48, 20..100 or 0..100.
     */
    public static Bundle read(Context context) {
        SharedPreferences preferences = preferences(context);
        Bundle result = new Bundle();
        result.putBoolean("enabled", preferences.getBoolean("enabled", false));
        result.putBoolean("show_regions", preferences.getBoolean("show_regions", false));
        result.putBoolean("left_enabled", preferences.getBoolean("left_enabled", true));
        result.putBoolean("right_enabled", preferences.getBoolean("right_enabled", true));
        result.putInt("left_width_dp", clamp(preferences.getInt("left_width_dp", 8), 1, 48));
        result.putInt("right_width_dp", clamp(preferences.getInt("right_width_dp", 8), 1, 48));
        result.putInt("height_percent", clamp(preferences.getInt("height_percent", 80), 20, 100));
        result.putInt("position_percent", clamp(preferences.getInt("position_percent", 50), 0, 100));
        return result;
    }

    public static void setBoolean(Context context, String key, boolean value) {
        // Only the four known boolean keys are accepted; anything else throws before a write
        // happens.
        if (
                !key.equals("enabled") &&
                !key.equals("show_regions") &&
                !key.equals("left_enabled") &&
                !key.equals("right_enabled")
        ) {
            throw new IllegalArgumentException("edge touch preference");
        }
        preferences(context).edit().putBoolean(key, value).apply();
        changed(context);
    }

    public static void setNumber(Context context, String key, int value) {
        int minimum;
        int maximum;
        switch (key) {
            case "left_width_dp":
            case "right_width_dp":
                minimum = 1;
                maximum = 48;
                break;
            case "height_percent":
                minimum = 20;
                maximum = 100;
                break;
            case "position_percent":
                minimum = 0;
                maximum = 100;
                break;
            default:
                throw new IllegalArgumentException("edge touch preference");
        }
        // Out-of-range input is clamped rather than rejected; for example, height_percent 5 is
        // stored as 20.
        preferences(context).edit().putInt(key, clamp(value, minimum, maximum)).apply();
        changed(context);
    }

    /**
     * The broadcast is limited to the SystemUI package and shares the sender's identity, which the
     * host's receiver needs for its uid check.
     */
    public static void changed(Context context) {
        context.sendBroadcast(
                new Intent(CHANGED).setPackage(SYSTEM_UI),
                null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle()
        );
    }
}
