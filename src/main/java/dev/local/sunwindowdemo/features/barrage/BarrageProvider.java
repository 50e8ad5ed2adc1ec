/*
 * Serves barrage settings and history to other processes only through `call`, since every query,
 * insert, update and delete throws. The caller's UID must be this app's own or the UID of the
 * `com.android.systemui` package, and only SystemUI may add history. Reads and writes go to
 * `BarrageStore`.
 */
package dev.local.sunwindowdemo.features.barrage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class BarrageProvider extends ContentProvider {
    @Override public Bundle call(String method, String arg, Bundle extras) {
        int caller = Binder.getCallingUid(), systemUi = -1;
        // For calls from this app, the SystemUI lookup is skipped and `systemUi` stays -1.
        if (caller != getContext().getApplicationInfo().uid) {
            // If the SystemUI package cannot be found, the call is refused, not let through.
            try { systemUi = getContext().getPackageManager().getApplicationInfo("com.android.systemui", 0).uid; }
            catch (PackageManager.NameNotFoundException error) { throw new SecurityException(error); }
            if (caller != systemUi) throw new SecurityException("barrage reader");
        }
        if ("addHistory".equals(method)) {
            // Only SystemUI may write, so this app's own calls are refused here, since `caller`
            // never equals -1.
            if (caller != systemUi || extras == null) throw new SecurityException("barrage history writer");
            BarrageStore.addHistory(getContext(), extras);
            Bundle result = new Bundle(); result.putBoolean("saved", true);
            return result;
        }
        if ("history".equals(method)) {
            Bundle result = new Bundle();
            result.putParcelableArrayList("entries", BarrageStore.readHistory(getContext()));
            return result;
        }
        // Any method name other than the three handled ones is rejected.
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return BarrageStore.read(getContext());
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
