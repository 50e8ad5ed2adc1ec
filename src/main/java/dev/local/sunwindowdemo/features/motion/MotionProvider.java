package dev.local.sunwindowdemo.features.motion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

/**
 * The bridge MotionAccess in system_server uses, only through call(). Every other provider
 * operation is unsupported.
 */
public final class MotionProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Only system_server, where MotionAccess runs, may use the bridge.
        if (Binder.getCallingUid() != Process.SYSTEM_UID) throw new SecurityException("motion bridge");
        switch (method) {
            case "read": return MotionStore.read(getContext());
            case "backend":
                // arg is the backend version, extras "error" its error.
                MotionStore.updateBackend(getContext(), arg, extras == null ? "" : extras.getString("error", ""));
                return Bundle.EMPTY;
            default: throw new IllegalArgumentException("method");
        }
    }
}
