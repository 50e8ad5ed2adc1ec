/*
 * Keeps the suggestion settings in a SharedPreferences file in device-protected storage, so they
 * can be read before the user first unlocks the device. read turns the file into a Bundle with
 * defaults filled in and numbers clamped, and each setter checks or clamps its input, writes it
 * with apply, then calls changed so SystemUI is told to reload.
 */
package dev.local.sunwindowdemo.features.suggestions;

import android.app.BroadcastOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Set;

public final class SuggestionStore {
    public static final String AUTHORITY = "dev.nativecomplements.module.suggestions";
    public static final String CHANGED = "dev.nativecomplements.module.SUGGESTIONS_CHANGED";
    public static final String SMS = "dev.nativecomplements.module.SUGGESTION_SMS";
    public static final String AWAKE = "dev.nativecomplements.module.SUGGESTION_AWAKE";

    public static SharedPreferences preferences(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences("suggestions", Context.MODE_PRIVATE);
    }

    public static Bundle read(Context context) {
        var value = preferences(context);
        var reply = new Bundle();
        for (var key : new String[] {"enabled", "torch", "bluetooth", "otp", "links", "maps", "awake", "hide_sms", "window", "rotate"})
            reply.putBoolean(key, value.getBoolean(key, !key.equals("enabled") && !key.equals("hide_sms") && !key.equals("window")));
        // Clamping here as well as in the setters keeps out-of-range stored values in range: 20
        // reads as 50, 900 as 500, and a missing value as 100.
        reply.putInt("delay", Math.max(50, Math.min(500, value.getInt("delay", 100))));
        reply.putInt("duration", Math.max(5, Math.min(300, value.getInt("duration", 60))));
        reply.putInt("size", Math.max(32, Math.min(80, value.getInt("size", 48))));
        // "right" is read outside the loop above but still defaults to true; setBoolean accepts it
        // too.
        reply.putBoolean("right", value.getBoolean("right", true));
        reply.putString("bluetooth_app", value.getString("bluetooth_app", ""));
        return reply;
    }

    public static void setBoolean(Context context, String key, boolean enabled) {
        // Unknown keys throw before anything is written or broadcast.
        if (!Set.of("enabled", "torch", "bluetooth", "otp", "links", "maps", "awake", "hide_sms", "window", "right", "rotate").contains(key))
            throw new IllegalArgumentException("suggestion setting");
        preferences(context).edit().putBoolean(key, enabled).apply();
        changed(context);
    }

    public static void setDelay(Context context, int milliseconds) {
        preferences(context).edit().putInt("delay", Math.max(50, Math.min(500, milliseconds))).apply();
        changed(context);
    }

    public static void setDuration(Context context, int seconds) {
        preferences(context).edit().putInt("duration", Math.max(5, Math.min(300, seconds))).apply();
        changed(context);
    }

    public static void setSize(Context context, int dp) {
        preferences(context).edit().putInt("size", Math.max(32, Math.min(80, dp))).apply();
        changed(context);
    }

    public static void setApp(Context context, String packageName) {
        // The pattern needs at least two dot-separated parts, so "com.example" passes and
        // "example" fails; the package must also have a launcher entry.
        if (packageName == null || !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+") ||
                context.getPackageManager().getLaunchIntentForPackage(packageName) == null)
            throw new IllegalArgumentException("launchable application");
        preferences(context).edit().putString("bluetooth_app", packageName).apply();
        changed(context);
    }

    private static void changed(Context context) {
        // The broadcast reaches only the SystemUI package, and the sender's identity is shared so
        // the receiver can see which app sent it.
        context.sendBroadcast(new Intent(CHANGED).setPackage("com.android.systemui"), null, BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }
}
