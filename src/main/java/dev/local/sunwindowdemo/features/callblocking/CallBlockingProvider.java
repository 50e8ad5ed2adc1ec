/*
 * Exposes the call blocking settings through call() only, because query, insert, delete and update
 * all throw. call() checks the caller's uid and then dispatches on a method name to
 * CallBlockingStore. Both the system uid and this app's own uid may read the config or record a
 * blocked call. Only the system uid may report backend status or fetch the contacts snapshot. The
 * snapshot reads phone numbers as this app and passes them through
 * CallBlockingRules.normalizeNumber, so they come out in the same form the blocking rules compare.
 */
package dev.local.sunwindowdemo.features.callblocking;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;

import java.util.HashSet;

/**
 * 管理器、电话拒接服务和系统服务的唯一沟通入口。
 */
public final class CallBlockingProvider extends ContentProvider {
    /**
     * Authority shared with the store's config and records uris, which carry the change
     * notifications.
     */
    public static final String AUTHORITY = "dev.nativecomplements.module.callblocking";
    public static final Uri CONFIG = Uri.parse("content://" + AUTHORITY + "/config");

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { throw new UnsupportedOperationException(); }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        int caller = Binder.getCallingUid();
        // The uid check runs before the switch, so an unknown method from any other uid gets
        // SecurityException, not IllegalArgumentException.
        if (caller != Process.SYSTEM_UID && caller != getContext().getApplicationInfo().uid) throw new SecurityException("call blocking bridge");
        switch (method) {
            case "read": return CallBlockingStore.readConfig(getContext());
            case "backend":
                if (caller != Process.SYSTEM_UID) throw new SecurityException("system backend");
                // Missing extras report an empty error string, which overwrites any earlier
                // backend error in the store.
                CallBlockingStore.updateBackend(getContext(), arg, extras == null ? "" : extras.getString("error", ""));
                return Bundle.EMPTY;
            case "record":
                // A record needs its fields in extras; the store fills in defaults for keys that
                // are absent.
                if (extras == null) throw new IllegalArgumentException("record");
                Bundle result = new Bundle();
                result.putBoolean("stored", CallBlockingStore.recordBlocked(getContext(), extras));
                return result;
            case "contacts":
                if (caller != Process.SYSTEM_UID) throw new SecurityException("system contacts snapshot");
                Bundle snapshot = new Bundle();
                // Without the contacts permission, the caller gets an empty bundle that holds
                // neither permission_uid nor numbers.
                if (getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) return snapshot;
                // Drops the system caller's identity so the contacts query runs as this app; the
                // finally block restores it on every exit from the try, early returns included.
                long token = Binder.clearCallingIdentity();
                final HashSet<String> numbers = new HashSet<>();
                try (Cursor cursor = getContext().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, null)) {
                    if (cursor == null) return snapshot;
                    while (cursor.moveToNext()) {
                        String phone = CallBlockingRules.normalizeNumber(cursor.getString(0));
                        if (!phone.isEmpty()) numbers.add(phone);
                        // 联系人号码过多时不提供快照
                        if (numbers.size() > 4000) return snapshot;
                    }
                    // permission_uid is set only on a finished list, so its presence marks a
                    // complete snapshot apart from the empty bundles returned above.
                    snapshot.putInt("permission_uid", getContext().getApplicationInfo().uid);
                    snapshot.putStringArray("numbers", numbers.toArray(new String[0]));
                    return snapshot;
                } catch (RuntimeException ignored) {
                    // Any runtime failure while querying gives the same empty result as having no
                    // snapshot.
                    return Bundle.EMPTY;
                } finally {
                    Binder.restoreCallingIdentity(token);
                }
            default: throw new IllegalArgumentException("method");
        }
    }
}
