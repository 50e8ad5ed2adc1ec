/*
 * Keeps the shade settings in device-protected shared preferences, so they can be read before the
 * user unlocks, and announces each change to SystemUI. Every setter saves with apply and then
 * sends CHANGED only to the SystemUI package with the sender identity shared, which lets the
 * receiver there check the sender UID before reloading.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public final class ShadeStore {
    public static final String AUTHORITY = "dev.nativecomplements.module.shade";
    public static final String CHANGED = "dev.nativecomplements.module.SHADE_CHANGED";
    public static final String SYSTEM_UI = "com.android.systemui";

    private ShadeStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences("landscape_shade", Context.MODE_PRIVATE);
    }

    /**
     * Bundle keys are enabled, statusBarOffset and signalDisplay; missing values read as false or
     * 0.
     */
    public static Bundle read(Context context) {
        Bundle result = new Bundle();
        result.putBoolean("enabled", preferences(context).getBoolean("enabled", false));
        result.putInt("statusBarOffset", offset(context));
        result.putBoolean("signalDisplay", preferences(context).getBoolean("signal_display", false));
        return result;
    }

    public static void setSignalDisplay(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("signal_display", enabled).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    /**
     * Clamped to -32..32 on read as well, so a stored 50 returns 32.
     */
    public static int offset(Context context) {
        int value = preferences(context).getInt("status_bar_offset", 0);
        return Math.max(-32, Math.min(32, value));
    }

    /**
     * For example setOffset(-40) stores -32.
     */
    public static void setOffset(Context context, int dp) {
        preferences(context).edit().putInt("status_bar_offset", Math.max(-32, Math.min(32, dp))).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    public static void setEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("enabled", enabled).apply();
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }
}
