/*
 * Serves a single call-based interface: only the provider's own uid or SystemUI's uid may call it.
 * The rotation_status method validates the incoming bundle and stores it with a timestamp in
 * device-protected shared preferences. The read method returns whatever SuggestionStore.read
 * builds, and every cursor-style operation throws.
 */
package dev.local.sunwindowdemo.features.suggestions;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.Set;

public final class SuggestionProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] arguments, String order) {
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
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            // Inside call this is the uid of the IPC client, which the check compares against.
            int caller = Binder.getCallingUid();
            int local = getContext().getApplicationInfo().uid;
            if (caller != local && caller != getContext().getPackageManager()
                    .getApplicationInfo("com.android.systemui", 0).uid) {
                throw new SecurityException("suggestion reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new SecurityException(error);
        }
        if ("rotation_status".equals(method)) {
            // A null bundle is rejected; an empty one stores only the timestamp.
            if (extras == null) throw new IllegalArgumentException("status");
            // Device-protected storage keeps these values readable before the user first unlocks
            // the device.
            SharedPreferences.Editor writer = getContext().createDeviceProtectedStorageContext()
                    .getSharedPreferences("rotation_status", Context.MODE_PRIVATE).edit();
            // Throwing partway leaves the editor unapplied, so a bundle with one bad key or value
            // writes nothing at all.
            for (var key : extras.keySet()) {
                if (!Set.of("version", "hook", "launcher_hook", "request", "host", "settings",
                        "window", "click").contains(key)) {
                    throw new IllegalArgumentException("status key");
                }
                Object value = extras.get(key);
                // Only strings of at most 200 characters are stored.
                if (!(value instanceof String text) || text.length() > 200) {
                    throw new IllegalArgumentException("status value");
                }
                writer.putString(key, text);
            }
            // Epoch milliseconds of the last accepted write.
            writer.putLong("updated", System.currentTimeMillis()).apply();
            return Bundle.EMPTY;
        }
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return SuggestionStore.read(getContext());
    }
}
