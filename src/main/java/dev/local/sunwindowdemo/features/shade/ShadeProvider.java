/*
 * Serves the shade settings to SystemUI through its call method; query, insert, delete and update
 * all refuse with UnsupportedOperationException.
 */
package dev.local.sunwindowdemo.features.shade;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class ShadeProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        int uid = Binder.getCallingUid();
        try {
            if (uid != getContext().getApplicationInfo().uid && uid != getContext().getPackageManager().getApplicationInfo(ShadeStore.SYSTEM_UI, 0).uid)
                throw new SecurityException("shade reader");
        } catch (PackageManager.NameNotFoundException e) {
            throw new SecurityException(e);
        }
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return ShadeStore.read(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported because no URI serves data.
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
