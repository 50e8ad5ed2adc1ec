/*
 * Acts as the one entry point where module processes report events and read recording state. Each
 * call first maps the calling UID to a source name or throws. It then either returns the store's
 * state or parses an "events" batch, in which every line must be allowlisted and carry the
 * caller's own source. Query, insert, delete and update are rejected.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.UserHandle;

/** Validates policy before events or state cross processes. */
public final class DiagnosticsProvider extends ContentProvider {
  @Override
  public boolean onCreate() {
    DiagnosticsStore.connect(getContext());
    return true;
  }

  private boolean packageUid(int uid, String packageName) {
    try {
      return getContext().getPackageManager()
          .getApplicationInfo(packageName, 0).uid == uid;
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  private String source(int uid) {
    // The app's own UID is accepted before the user check. Any other caller must run under the
    // same user and own one of three fixed packages.
    if (uid == getContext().getApplicationInfo().uid) {
      return "app";
    }
    if (!UserHandle.getUserHandleForUid(uid)
        .equals(android.os.Process.myUserHandle())) {
      throw new SecurityException("diagnostics caller");
    }
    if (packageUid(uid, "android")) {
      return "system";
    }
    if (packageUid(uid, "com.android.systemui")) {
      return "systemui";
    }
    if (packageUid(uid, "com.google.android.apps.nexuslauncher")) {
      return "launcher";
    }
    throw new SecurityException("diagnostics caller");
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    // Because the source is resolved before the arguments are checked, a caller that is not
    // accepted gets SecurityException whatever it sends.
    String source = source(Binder.getCallingUid());
    if (extras != null) {
      throw new IllegalArgumentException("extras unsupported");
    }
    // A state query also marks the caller's source as seen for the export header. A non-null arg
    // falls through to the method error.
    if ("state".equals(method) && arg == null) {
      DiagnosticsStore.seen(source);
      return DiagnosticsStore.state();
    }
    if (!"events".equals(method)) {
      throw new IllegalArgumentException("method");
    }
    if (arg == null || arg.length() > 4 * 1024) {
      throw new IllegalArgumentException("events");
    }
    // split drops trailing empty strings, so the sender's final newline adds no line. An empty arg
    // still yields one empty line, which then fails the policy check.
    String[] lines = arg.split("\n");
    if (lines.length == 0 || lines.length > 32) {
      throw new IllegalArgumentException("batch size");
    }
    String[][] parsed = new String[lines.length][];
    for (int i = 0; i < lines.length; i++) {
      // The -1 limit keeps a trailing empty exception, so "app:enabled:" splits into three fields.
      String[] fields = lines[i].split(":", -1);
      // Each line is source:event:exception; every part must be allowlisted
      // and the source must match the caller.
      if (fields.length != 3 || !source.equals(fields[0])
          || !DiagnosticsBuffer.valid(fields[0], fields[1], fields[2])) {
        throw new IllegalArgumentException("event policy");
      }
      parsed[i] = fields;
    }
    // Lines are stored only after all of them have passed, so a batch is accepted or rejected as a
    // whole.
    for (String[] fields : parsed) {
      DiagnosticsStore.add(fields[0], fields[1], fields[2]);
    }
    return Bundle.EMPTY;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
