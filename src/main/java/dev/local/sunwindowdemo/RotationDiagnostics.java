/*
 * Keeps a bundle of string status entries and sends a snapshot of it through a content provider
 * call on one background thread. update stores only changed values and, once connect has supplied
 * a context, queues at most one send at a time. The send copies the state under the class lock, so
 * several updates made before it runs go out together.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 在单独线程中异步回传诊断状态文本。 */
final class RotationDiagnostics {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Bundle state = new Bundle();
    private static Context context;
    private static boolean queued;

    static synchronized void connect(Context context) {
        RotationDiagnostics.context = context.getApplicationContext();
        update("version", "0.9.19-signal-test1");
    }

    static synchronized void update(String key, String value) {
        if (value == null || value.equals(state.getString(key))) return;
        state.putString(key, value);
        // Before connect, changes only accumulate here and go out with the first send after it.
        if (context == null || queued) return;
        queued = true;
        worker.execute(() -> {
            Bundle snapshot;
            Context send;
            synchronized (RotationDiagnostics.class) {
                snapshot = new Bundle(state);
                send = context;
                queued = false;
            }
            try {
                send.getContentResolver().call(Uri.parse("content://dev.nativecomplements.module.suggestions"),
                        "rotation_status", null, snapshot);
            } catch (RuntimeException ignored) {
                // ContentProvider 不可用时，本地状态仍保留。
            }
        });
    }
}
