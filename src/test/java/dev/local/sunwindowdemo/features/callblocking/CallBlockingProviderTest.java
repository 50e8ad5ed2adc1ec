package dev.local.sunwindowdemo.features.callblocking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import androidx.test.core.app.ApplicationProvider;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** Who may use the call-blocking bridge, and what backend and contacts hand back. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockingProviderTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final ContentResolver resolver = app.getContentResolver();

    private Bundle call(int uid, String method, String arg, Bundle extras) {
        ShadowBinder.setCallingUid(uid);
        return resolver.call(CallBlockingProvider.CONFIG, method, arg, extras);
    }

    /** A contacts provider holding two spellings of one number, one empty and one other number. */
    public static class Contacts extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String n : new String[]{"138 0013 8000", "+8613800138000", "", "10086"}) cursor.addRow(new Object[]{n});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void onlyTheSystemAndTheAppGetThroughAndOnlyTheSystemWritesBackendState() {
        int own = Process.myUid();
        assertThrows(SecurityException.class, () -> call(12_345, "read", null, null));
        assertThrows(SecurityException.class, () -> call(own, "backend", "1", null));
        assertThrows(SecurityException.class, () -> call(own, "contacts", null, null));
        assertThrows(IllegalArgumentException.class, () -> call(own, "record", null, null));
        assertThrows(IllegalArgumentException.class, () -> call(Process.SYSTEM_UID, "write", null, null));
        assertEquals(1, call(own, "read", null, null).getInt("schema"));

        Bundle error = new Bundle();
        error.putString("error", "hook missing");
        call(Process.SYSTEM_UID, "backend", "0.9", error);
        Bundle config = call(own, "read", null, null);
        assertEquals("0.9", config.getString("backend_version"));
        assertEquals("hook missing", config.getString("backend_error"));
    }

    @Test
    public void contactsSnapshotNeedsThePermissionAndCollapsesSpellings() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Bundle denied = call(Process.SYSTEM_UID, "contacts", null, null);
        assertFalse(denied.containsKey("numbers"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Bundle snapshot = call(Process.SYSTEM_UID, "contacts", null, null);
        String[] numbers = snapshot.getStringArray("numbers");
        Arrays.sort(numbers);
        assertArrayEquals(new String[]{"+8613800138000", "10086"}, numbers);
        assertEquals(Process.myUid(), snapshot.getInt("permission_uid"));
    }
}
