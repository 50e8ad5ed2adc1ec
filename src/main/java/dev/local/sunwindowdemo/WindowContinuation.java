/*
 * Keeps apps with hidden edge windows running. update receives the UID-to-package map of apps to
 * retain and drops the wake lock of each UID that left the map. For each retained app UID it
 * renews, at most every 30 s, a 60 s temporary power allow-list entry and a 90 s partial wake lock
 * lease. install hooks the window manager's sleep and visibility methods, so tasks and activities
 * the engine marks as continued neither sleep nor turn invisible. It unhooks everything if any
 * step fails.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Keeps apps of hidden edge windows running through temporary power allow-listing and wake locks. */
final class WindowContinuation {
    /**
     * Shorter than both holds below, so a caller that runs update at least this often keeps the
     * holds overlapping.
     */
    private static final long RENEW_AFTER_MS = 30_000L;
    private static final long LEASE_MS = 90_000L;
    private static final long FRAMEWORK_HOLD_MS = 60_000L;

    private final Context context;
    private final Consumer<String> log;
    private final Method allow;
    /**
     * PowerExemptionManager is looked up by name and called through allow, because
     * addToTemporaryAllowList is reached reflectively.
     */
    private final Object exemptions;
    /**
     * Reason code passed with every allow-list request.
     */
    private final int reason;
    /**
     * One wake lock per app UID, created on first renewal and removed when the UID leaves the
     * retained map or renewal fails.
     */
    private final Map<Integer, PowerManager.WakeLock> locks = new HashMap<>();
    private final Map<Integer, Long> renewed = new HashMap<>();

    WindowContinuation(Context context, Consumer<String> log) throws Exception {
        this.context = context;
        this.log = log;
        Class<?> type = Class.forName("android.os.PowerExemptionManager");
        allow = type.getDeclaredMethod("addToTemporaryAllowList",
                String.class, int.class, String.class, long.class);
        exemptions = context.getSystemService(type);
        reason = type.getField("REASON_OTHER").getInt(null);
        // Thrown after the reflective lookups, so a missing service fails construction and no
        // instance exists.
        if (exemptions == null) throw new IllegalStateException("power exemption service");
    }

    void update(Map<Integer, String> retained) {
        // Iterates over a copy because entries are removed from locks inside the loop.
        for (Integer uid : new ArrayList<>(locks.keySet())) {
            if (retained.containsKey(uid)) continue;
            PowerManager.WakeLock lock = locks.remove(uid);
            renewed.remove(uid);
            // Release errors are ignored, so one bad lock cannot stop the cleanup of others.
            try { if (lock.isHeld()) lock.release(); } catch (RuntimeException ignored) {}
            log.accept("EDGE_CONTINUATION_RELEASE uid=" + uid);
        }
        long now = SystemClock.elapsedRealtime();
        for (var entry : retained.entrySet()) {
            int uid = entry.getKey();
            // Only app UIDs, and at most once per renewal interval.
            if (uid < 10_000 ||
                    now - renewed.getOrDefault(uid, -RENEW_AFTER_MS * 3) < RENEW_AFTER_MS) continue;
            // Reached only when due: a never-renewed UID gets the default of -90 000 ms, so with
            // now = 5 000 ms the gap is 95 000 ≥ 30 000 and it renews at once.
            PowerManager.WakeLock lock = locks.get(uid);
            try {
                // Allow-lists the retained package for 60 s before taking the wake lock, so a
                // refusal here skips the lock entirely.
                allow.invoke(exemptions, entry.getValue(), reason,
                        "NativeComplements edge-hidden", FRAMEWORK_HOLD_MS);
                if (lock == null) {
                    lock = context.getSystemService(PowerManager.class)
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NativeComplements:edge:" + uid);
                    // Not reference counted, so each renewal's acquire sets a fresh timeout
                    // instead of stacking holds, and one release frees it.
                    lock.setReferenceCounted(false);
                    locks.put(uid, lock);
                }
                lock.acquire(LEASE_MS);
                renewed.put(uid, now);
                log.accept("EDGE_CONTINUATION_RENEW uid=" + uid);
            } catch (Exception | LinkageError e) {
                // A failed renewal leaves no lock behind; the next due renewal creates a new one.
                if (lock != null && lock.isHeld()) lock.release();
                locks.remove(uid);
                // Record the attempt so a refusal is not retried before the next renewal interval.
                renewed.put(uid, now);
                log.accept("EDGE_CONTINUATION_POWER_FAILED " + FrameworkAccess.reason(e));
            }
        }
    }

    static void install(XposedModule module, FrameworkAccess framework, WindowEngine engine,
                        Consumer<String> log) {
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            ClassLoader loader = framework.task.getClassLoader();
            Class<?> taskFragment = Class.forName("com.android.server.wm.TaskFragment", false, loader);
            Set<Method> shouldSleep = new HashSet<>();
            Set<Method> sleepIfPossible = new HashSet<>();
            // Lookups are made on both TaskFragment and Task; the sets keep one hook per distinct
            // Method when both return the same one.
            for (Class<?> owner : new Class<?>[]{taskFragment, framework.task}) {
                shouldSleep.add(framework.method(owner, "shouldSleepActivities"));
                sleepIfPossible.add(framework.method(owner, "sleepIfPossible", boolean.class));
            }
            Method shouldBeVisible = framework.method(framework.activity, "shouldBeVisibleUnchecked");
            // Return types are checked before any hook is added, so a changed signature aborts
            // with nothing hooked.
            for (Method method : shouldSleep) if (method.getReturnType() != boolean.class) throw new NoSuchMethodException("sleep predicate");
            for (Method method : sleepIfPossible) if (method.getReturnType() != boolean.class) throw new NoSuchMethodException("sleep completion");
            if (shouldBeVisible.getReturnType() != boolean.class) throw new NoSuchMethodException("visibility predicate");
            // Only a presence check; if it throws, installation stops before any hook exists.
            framework.field(Class.forName("com.android.server.wm.ActivityTaskManagerService", false, loader),
                    "mShuttingDown");

            // A continued task reports that its activities should not sleep; other tasks run the
            // original.
            for (Method method : shouldSleep) hooks.add(module.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> engine.continueHiddenTask(chain.getThisObject()) ? false : chain.proceed()));
            // For a continued task, sleepIfPossible returns true without running, as if sleep had
            // completed.
            for (Method method : sleepIfPossible) hooks.add(module.hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> engine.continueHiddenTask(chain.getThisObject()) ? true : chain.proceed()));
            // The original runs first; a continued activity counts as visible even when the
            // original says it is not.
            hooks.add(module.hook(shouldBeVisible).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> (boolean) chain.proceed() ||
                            engine.continueHiddenActivity(chain.getThisObject())));
            // Deoptimized so the hooked visibility check is not inlined away.
            module.deoptimize(framework.method(framework.activity, "updateAndCheckVisibility",
                    boolean.class, boolean.class));
            // The engine is told only after every hook is in place.
            engine.continuationReady();
            log.accept("EDGE_CONTINUATION_READY hooks=" + hooks.size());
        } catch (Throwable e) {
            // Removes any hooks added before the failure, so a partial install leaves nothing
            // active.
            for (var hook : hooks) try { hook.unhook(); } catch (Throwable ignored) {}
            log.accept("EDGE_CONTINUATION_UNAVAILABLE " + FrameworkAccess.reason(e));
        }
    }
}
