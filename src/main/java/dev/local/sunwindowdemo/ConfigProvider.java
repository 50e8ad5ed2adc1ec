package dev.local.sunwindowdemo;

import android.app.BroadcastOptions;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the floating-window settings to SystemUI only through call(): "read" returns the Config
 * values, "targets" stores the fan targets SystemUI's panel saved. Every other provider operation
 * is unsupported.
 */
public final class ConfigProvider extends ContentProvider {
    static final String CHANGED = "dev.nativecomplements.module.SETTINGS_CHANGED";
    static final String SYSTEM_UI = "com.android.systemui";
    private static final String[] BOOLEANS = {"enabled", "hideTopHint", "showHeat", "menuBlur",
            "landscape", "keyboard", "hideRecents", "doubleClose", "notificationWindow",
            "landscapeShareWindow", "autoMinimizeOnOpen", "endOnClose", "keepEdgeAwake"};
    private static final String[] NUMBERS = {"heat", "selectionDistance", "distance", "radius",
            "icon", "fanCount", "windowDim"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only this package and SystemUI may call. If SystemUI's package can't be found, every
        // call is refused.
        int caller = Binder.getCallingUid();
        try {
            if (caller != getContext().getApplicationInfo().uid
                    && caller != getContext().getPackageManager()
                    .getApplicationInfo(SYSTEM_UI, 0).uid) {
                throw new SecurityException("settings reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        Config config = new Config(getContext());
        // Before the first unlock the preferences can't be read; SystemUI retries later.
        if (config.prefs == null) throw new IllegalStateException("settings locked");
        switch (method) {
            case "read":
                return read(config);
            case "targets":
                if (extras == null) throw new IllegalArgumentException("targets");
                ArrayList<String> keys = extras.getStringArrayList("targets");
                ArrayList<String> labels = extras.getStringArrayList("labels");
                Config.validateTargets(keys, labels);
                Bundle result = new Bundle();
                boolean saved = config.targets(keys, labels);
                if (saved) changed(getContext());
                result.putBoolean("saved", saved);
                return result;
            default:
                throw new IllegalArgumentException("method");
        }
    }

    /**
     * Booleans and numbers go under their preference keys, with defaults applied and numbers
     * clamped; "targets" and "labels" are parallel lists, "blocked" a list of packages.
     */
    private static Bundle read(Config config) {
        Bundle values = new Bundle();
        values.putBoolean("enabled", config.enabled());
        values.putBoolean("hideTopHint", config.hideTopHint());
        values.putBoolean("showHeat", config.showHeat());
        values.putBoolean("menuBlur", config.menuBlur());
        values.putBoolean("landscape", config.landscapeOff());
        values.putBoolean("keyboard", config.keyboardOff());
        values.putBoolean("hideRecents", config.hideRecents());
        values.putBoolean("doubleClose", config.doubleClose());
        values.putBoolean("notificationWindow", config.notificationWindow());
        values.putBoolean("landscapeShareWindow", config.landscapeShareWindow());
        values.putBoolean("autoMinimizeOnOpen", config.autoMinimizeOnOpen());
        values.putBoolean("endOnClose", config.endOnClose());
        values.putBoolean("keepEdgeAwake", config.keepEdgeAwake());
        values.putInt("heat", config.heat());
        values.putInt("selectionDistance", config.selectionDistance());
        values.putInt("distance", config.distance());
        values.putInt("radius", config.radius());
        values.putInt("icon", config.icon());
        values.putInt("fanCount", config.fanCount());
        values.putInt("windowDim", config.windowDim());
        values.putStringArrayList("blocked", new ArrayList<>(config.blocked()));
        ArrayList<String> keys = new ArrayList<>(config.targets());
        ArrayList<String> labels = new ArrayList<>();
        Map<String, String> named = config.targetLabels();
        for (String key : keys) labels.add(named.getOrDefault(key, ""));
        values.putStringArrayList("targets", keys);
        values.putStringArrayList("labels", labels);
        return values;
    }

    /**
     * Writes a "read" Bundle into prefs under the keys Config reads, so a Config over prefs gives
     * the same values. A key missing from the Bundle is removed, so its default applies.
     */
    static void copy(Bundle values, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : BOOLEANS) {
            if (values.containsKey(key)) editor.putBoolean(key, values.getBoolean(key));
            else editor.remove(key);
        }
        for (String key : NUMBERS) {
            if (values.containsKey(key)) editor.putInt(key, values.getInt(key));
            else editor.remove(key);
        }
        ArrayList<String> blocked = values.getStringArrayList("blocked");
        if (blocked == null) editor.remove("blocked");
        else editor.putStringSet("blocked", new HashSet<>(blocked));
        List<String> keys = values.getStringArrayList("targets");
        List<String> labels = values.getStringArrayList("labels");
        if (keys == null) keys = List.of();
        Map<String, String> named = new LinkedHashMap<>();
        for (int i = 0; labels != null && i < Math.min(keys.size(), labels.size()); i++) {
            named.put(keys.get(i), labels.get(i));
        }
        Config.putTargets(editor, keys, named).apply();
    }

    /**
     * Tells SystemUI to read the settings again. The broadcast goes only to SystemUI and carries
     * the sender identity, which the host checks against the module's uid.
     */
    static void changed(Context context) {
        context.sendBroadcast(new Intent(CHANGED).setPackage(SYSTEM_UI), null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
