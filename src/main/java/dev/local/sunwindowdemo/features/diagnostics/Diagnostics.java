/*
 * Queues allowlisted event lines from any thread and sends them to the diagnostics provider from
 * one daemon worker. event() validates each event, keeps the first application context and source
 * it sees, and offers "source:event:exception" into a bounded queue. Every 500 ms, flush()
 * registers a change observer once and then drains up to 32 lines into one "events" call. The
 * provider's "recording" flag decides whether lines are sent or dropped; refresh() reads it at
 * startup and again whenever the observer fires.
 */
package dev.local.sunwindowdemo.features.diagnostics;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Non-blocking diagnostics emitter; events are batched to the provider. */
public final class Diagnostics {
  public static final Uri URI = Uri.parse(
      "content://dev.nativecomplements.module.diagnostics");
  public static final String SYSTEM = "system";
  public static final String SYSTEM_UI = "systemui";
  public static final String LAUNCHER = "launcher";
  public static final String APP = "app";
  private static volatile Context application;
  private static volatile boolean enabled;
  private static volatile boolean observing;
  private static volatile String processSource;
  /**
   * With a capacity of 64, offer() returns false when the queue is full, so a burst that flush
   * cannot drain is dropped and the caller never blocks.
   */
  private static final ArrayBlockingQueue<String> QUEUE =
      new ArrayBlockingQueue<>(64);
  private static final AtomicBoolean REFRESH_PENDING = new AtomicBoolean();

  private static final ScheduledExecutorService WORKER =
      Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "module-diagnostics");
        thread.setDaemon(true);
        return thread;
      });

  static {
    WORKER.scheduleWithFixedDelay(Diagnostics::flush, 500L, 500L,
        TimeUnit.MILLISECONDS);
  }

  private static void requestRefresh(Context context) {
    // Coalesces bursts of change notifications so that only one refresh is queued or running at a
    // time. The flag clears only after that refresh ends. Running it on WORKER keeps refresh
    // serialized with flush.
    if (REFRESH_PENDING.compareAndSet(false, true)) {
      WORKER.execute(() -> {
        try {
          refresh(context);
        } finally {
          REFRESH_PENDING.set(false);
        }
      });
    }
  }

  private Diagnostics() {
  }

  public static void initialize(Context context, String source) {
    event(context, source, "process_loaded");
  }

  public static void event(Context context, String source, String event) {
    event(context, source, event, "");
  }

  public static void event(Context context, String source, String event,
      String exception) {
    if (context == null || source == null || event == null
        || exception == null
        || !DiagnosticsBuffer.valid(source, event, exception)) {
      return;
    }
    // The first accepted event fixes the context and processSource for the life of the process.
    if (application == null) {
      Context app = context.getApplicationContext();
      processSource = source;
      application = app != null ? app : context;
    }
    QUEUE.offer(source + ":" + event + ":" + exception);
  }

  private static synchronized void refresh(Context context) {
    try {
      Bundle state = context.getContentResolver().call(URI, "state", null,
          null);
      boolean active = state != null && state.getBoolean("recording");
      // When recording switches from off to on, lines queued earlier are discarded and a
      // process_loaded marker is queued, so each new recording shows that this process is present.
      if (active && !enabled) {
        QUEUE.clear();
        QUEUE.offer(processSource + ":process_loaded:");
      }
      enabled = active;
    } catch (RuntimeException ignored) {
      enabled = false;
    }
  }

  private static void flush() {
    Context context = application;
    if (context == null) {
      return;
    }
    try {
      // If registration throws, observing stays false and the next tick tries again.
      if (!observing) {
        context.getContentResolver().registerContentObserver(URI, true,
            new ContentObserver(null) {
              @Override
              public void onChange(boolean selfChange) {
                requestRefresh(context);
              }
            });
        observing = true;
        refresh(context);
      }
      StringBuilder batch = new StringBuilder();
      // The 32 here matches the provider's batch limit. The longest valid line ("systemui", a
      // 20-character event, "UnsupportedOperationException", two colons and a newline) is 60
      // characters, so a full batch of 1,920 stays under the provider's 4 KB cap.
      for (int i = 0; i < 32; i++) {
        String line = QUEUE.poll();
        if (line == null) {
          break;
        }
        // Lines are still polled while disabled, so stale events drain away instead of being sent
        // later.
        if (enabled) {
          batch.append(line).append('\n');
        }
      }
      if (batch.length() != 0) {
        context.getContentResolver().call(URI, "events", batch.toString(),
            null);
      }
    } catch (RuntimeException ignored) {
      // Any failure drops everything queued and stops sending until a later refresh sees recording
      // on.
      QUEUE.clear();
      enabled = false;
    }
  }
}
