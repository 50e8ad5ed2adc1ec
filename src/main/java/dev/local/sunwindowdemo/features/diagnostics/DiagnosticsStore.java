/*
 * Keeps the recording state in the provider's process: one shared buffer, the sources that have
 * queried state since the last start, setting flags, and the wall and elapsed start times.
 * start(), stop() and clear() change the buffer and then send a change notification on the
 * diagnostics URI, which makes client processes re-read state. A once-per-second expiry task sends
 * the same notification when the buffer stops by itself. export() zips a text header and the
 * retained lines, but only while recording is stopped.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Manager-process state. It never stores free text or raw exceptions. */
public final class DiagnosticsStore {
  private static final DiagnosticsBuffer BUFFER = new DiagnosticsBuffer();
  private static final TreeSet<String> SEEN = new TreeSet<>();
  private static final Map<String, Boolean> SETTINGS =
      new LinkedHashMap<>();
  private static volatile Context application;
  private static volatile boolean previousActive;
  private static long startedWall;
  private static long startedElapsed;

  private static final ScheduledExecutorService EXPIRY =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "diagnostics-expiry");
        thread.setDaemon(true);
        return thread;
      });

  static {
    // BUFFER.active also runs expiry, so this tick turns a 10-minute timeout or a full buffer into
    // a notification within about a second. Only the change from active to inactive notifies.
    EXPIRY.scheduleWithFixedDelay(() -> {
      boolean active = BUFFER.active(now());
      if (previousActive && !active) {
        changed();
      }
      previousActive = active;
    }, 1, 1, TimeUnit.SECONDS);
  }

  static void connect(Context context) {
    application = context.getApplicationContext();
  }

  private static void changed() {
    Context context = application;
    if (context != null) {
      context.getContentResolver().notifyChange(Diagnostics.URI, null);
    }
  }

  private DiagnosticsStore() {
  }

  private static long now() {
    return SystemClock.elapsedRealtime();
  }

  static synchronized void seen(String source) {
    SEEN.add(source);
  }

  static void add(String source, String event, String exception) {
    // The stored time is when the provider received the event. An add that is invalid, made while
    // not recording, or over the size limit is dropped silently.
    BUFFER.add(now(), source, event, exception);
  }

  public static synchronized Bundle state() {
    Bundle bundle = new Bundle();
    bundle.putBoolean("recording", BUFFER.active(now()));
    bundle.putInt("bytes", BUFFER.size(now()));
    bundle.putString("seen", String.join(", ", SEEN));
    return bundle;
  }

  public static void start() {
    synchronized (DiagnosticsStore.class) {
      startedWall = System.currentTimeMillis();
      startedElapsed = now();
      SEEN.clear();
      // Scope starts unknown. A process is known again once it queries state.
      BUFFER.start(startedElapsed);
      // Marking the session active lets the expiry task notify clients once the buffer later stops
      // by itself.
      previousActive = true;
    }
    changed();
  }

  public static void stop() {
    // Because previousActive may still be true, the expiry tick can send a second notification
    // shortly afterward.
    BUFFER.stop(now());
    changed();
  }

  public static void clear() {
    synchronized (DiagnosticsStore.class) {
      BUFFER.clear();
      SEEN.clear();
      startedElapsed = 0;
      startedWall = 0;
    }
    changed();
  }

  public static synchronized void setting(String key, boolean value) {
    if (key == null || !DiagnosticsBuffer.SETTINGS.contains(key)) {
      throw new IllegalArgumentException("setting");
    }
    // LinkedHashMap keeps first-insertion order, so the export lists settings in the order they
    // were first set. Setting a key again updates its value in place.
    SETTINGS.put(key, value);
  }

  private static String safeSystemValue(String value) {
    if (value == null) {
      value = "unknown";
    }
    // Characters other than letters, digits, space, dot, underscore, plus and minus become "_",
    // and the result is cut to 80 characters. For example, "Model/X (2)" becomes "Model_X _2_".
    value = value.replaceAll("[^a-zA-Z0-9 ._+-]", "_");
    return value.substring(0, Math.min(value.length(), 80));
  }

  public static void export(Context context, Uri destination)
      throws IOException {
    if (!"content".equals(destination.getScheme())) {
      throw new IOException("SAF document required");
    }
    String batch;
    // Locking BUFFER takes the same monitor as its synchronized methods, so the active check and
    // the snapshot see one consistent state.
    synchronized (BUFFER) {
      if (BUFFER.active(now())) {
        throw new IOException("Stop recording before export");
      }
      batch = BUFFER.snapshot(now());
      if (batch.isEmpty()) {
        throw new IOException("No retained events");
      }
    }
    StringBuilder state = new StringBuilder()
        .append("Module events only; NOT logcat or LSPosed/system logs.\n")
        .append("No message bodies, phone numbers, clipboard, SSID, raw ")
        .append("exceptions or preferences.\n")
        .append("event_time=provider_receive_elapsed_since_start; ")
        .append("batching may delay events by about 0.5 seconds\n")
        .append("settings_snapshot=diagnostics_page_entry\n")
        .append("version=").append("0.9.19-signal-test1").append('\n')
        .append("versionCode=").append(96).append('\n')
        .append("sdk=").append(Build.VERSION.SDK_INT).append('\n')
        .append("model=").append(safeSystemValue(Build.MODEL)).append('\n')
        .append("manufacturer=").append(safeSystemValue(Build.MANUFACTURER))
        .append('\n')
        .append("recording_started_wall_ms=");
    // The start times and the seen set are read under the class lock that start() and clear() hold
    // while changing them.
    synchronized (DiagnosticsStore.class) {
      state.append(startedWall).append('\n')
          .append("recording_started_elapsed_ms=").append(startedElapsed)
          .append('\n')
          .append("observed_module_processes=").append(String.join(",", SEEN))
          .append('\n')
          .append("Unlisted processes/settings are unknown, not disabled.\n");
      SETTINGS.forEach((key, value) ->
          state.append(key).append('=').append(value).append('\n'));
    }
    // The "wt" mode opens the document for writing with truncation, so any existing content is
    // replaced.
    OutputStream raw = context.getContentResolver()
        .openOutputStream(destination, "wt");
    if (raw == null) {
      throw new IOException("Cannot open document");
    }
    // Closing the zip also closes the document stream, and each entry is written as UTF-8 text.
    try (ZipOutputStream zip = new ZipOutputStream(raw)) {
      entry(zip, "scope-and-state.txt", state.toString());
      entry(zip, "module-events.tsv",
          "elapsed_ms\tsource\tevent\texception\n" + batch);
    }
  }

  private static void entry(ZipOutputStream zip, String name, String content)
      throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(content.getBytes(StandardCharsets.UTF_8));
    zip.closeEntry();
  }
}
