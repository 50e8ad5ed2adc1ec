/*
 * Holds one recording session in memory. start() resets it, and add() appends tab-separated lines
 * stamped with milliseconds since the start. Every reader calls expire() first, so the time-based
 * stop and deletion happen lazily on access. Times come from the caller's elapsed clock, and all
 * state changes go through this object's monitor.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Pure recording state and RAM-only event store. */
final class DiagnosticsBuffer {
  static final long MAX_DURATION_MS = 10 * 60 * 1000L;
  static final long RETENTION_MS = 24 * 60 * 60 * 1000L;
  static final int MAX_BYTES = 256 * 1024;
  static final Set<String> SOURCES = Set.of("app", "system", "systemui",
      "launcher");
  static final Set<String> EVENTS = Set.of("process_loaded", "hook_installed",
      "hook_failed", "enabled", "disabled", "operation_ok", "operation_failed",
      "rotation_proposed", "rotation_shown", "rotation_cancelled",
      "rotation_clicked", "window_opened", "window_closed", "call_allowed",
      "call_blocked", "contacts_unavailable", "fan_shown");
  static final Set<String> EXCEPTIONS = Set.of("", "SecurityException",
      "IllegalStateException", "IllegalArgumentException",
      "NoSuchMethodException", "ClassNotFoundException",
      "UnsupportedOperationException", "RuntimeException", "OtherException");
  static final Set<String> SETTINGS = Set.of("floating_window", "barrage",
      "call_blocking", "edge_touch", "suggestions", "motion",
      "icon_layers", "shade");

  private final StringBuilder lines = new StringBuilder();
  private boolean recording;
  private long startedElapsed;
  private long stoppedElapsed;
  private int bytes;

  static boolean valid(String source, String event, String exception) {
    return SOURCES.contains(source) && EVENTS.contains(event)
        && EXCEPTIONS.contains(exception);
  }

  synchronized void start(long nowElapsed) {
    lines.setLength(0);
    bytes = 0;
    startedElapsed = nowElapsed;
    stoppedElapsed = 0;
    recording = true;
  }

  synchronized void stop(long nowElapsed) {
    if (recording) {
      recording = false;
      stoppedElapsed = nowElapsed;
    }
  }

  synchronized void clear() {
    lines.setLength(0);
    bytes = 0;
    recording = false;
    startedElapsed = 0;
    stoppedElapsed = 0;
  }

  synchronized void expire(long nowElapsed) {
    // The automatic stop is dated at the 10-minute mark rather than at now, so retention counts
    // from the cap. Example: a session started at 5,000 and first checked at 700,000 stops at
    // 605,000 and is cleared by any check from 87,005,000 on.
    if (recording && nowElapsed - startedElapsed >= MAX_DURATION_MS) {
      stop(startedElapsed + MAX_DURATION_MS);
    }
    // A session that was never started, or has already been cleared, has stoppedElapsed 0 and is
    // skipped here.
    if (!recording && stoppedElapsed != 0
        && nowElapsed - stoppedElapsed >= RETENTION_MS) {
      clear();
    }
  }

  synchronized boolean active(long nowElapsed) {
    expire(nowElapsed);
    return recording;
  }

  synchronized int size(long nowElapsed) {
    expire(nowElapsed);
    return bytes;
  }

  boolean add(long nowElapsed, String source, String event,
      String exception) {
    synchronized (this) {
      if (!valid(source, event, exception) || !active(nowElapsed)) {
        return false;
      }
      // Example: a session started at 1,000,000 and written at 1,000,250 gives
      // "250\tapp\tenabled\t\n"; an empty exception leaves the last column blank.
      String line = nowElapsed - startedElapsed + "\t" + source + "\t" + event
          + "\t" + exception + "\n";
      int encoded = line.getBytes(StandardCharsets.UTF_8).length;
      // Bytes are counted in UTF-8. The first line that would pass 256 KiB ends recording and is
      // not stored, so the buffer never exceeds the limit.
      if (bytes + encoded > MAX_BYTES) {
        stop(nowElapsed);
        return false;
      }
      lines.append(line);
      bytes += encoded;
      return true;
    }
  }

  synchronized String snapshot(long nowElapsed) {
    expire(nowElapsed);
    return lines.toString();
  }
}
