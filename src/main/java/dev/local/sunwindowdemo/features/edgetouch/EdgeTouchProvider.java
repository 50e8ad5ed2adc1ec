/*
 * Serves edge-touch settings to other processes through ContentProvider.call with a single read
 * method that returns EdgeTouchStore.read. Only this app's own uid and the SystemUI package's uid
 * may call it. Every query, insert, delete and update operation throws.
 */
package dev.local.sunwindowdemo.features.edgetouch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

public final class EdgeTouchProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The caller's uid is read from Binder before any other work, so the check applies to the
        // remote process making the call.
        int caller = Binder.getCallingUid();
        try {
            if (caller != getContext().getApplicationInfo().uid
                    && caller != getContext().getPackageManager()
                    .getApplicationInfo(EdgeTouchStore.SYSTEM_UI, 0).uid) {
                throw new SecurityException("edge touch reader");
            }
        } catch (PackageManager.NameNotFoundException error) {
            // If SystemUI can't be found, no second uid can be matched, so the call is refused.
            throw new SecurityException(error);
        }
        // Any method name other than read is rejected after the uid check passes.
        if (!"read".equals(method)) throw new IllegalArgumentException("method");
        return EdgeTouchStore.read(getContext());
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
