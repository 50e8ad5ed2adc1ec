/*
 * Applies per-app motion sensor restrictions from within the system server. install hooks
 * ActivityRecord.setState so that each resumed, focused activity reports its uid and pid to a
 * MotionPolicy. All further work is posted to one background HandlerThread. connect waits for boot
 * to complete, gets the system context and a SensorCommand, and subscribes to config changes and
 * package adds and removals, each of which calls reload. reload turns the store's per-package
 * modes into per-uid rules. reconcile compares what the policy blocks with what is already applied
 * and calls restrict or restore only where they differ, retrying any that failed.
 */
package dev.local.sunwindowdemo.features.motion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class MotionAccess {
    private final MotionPolicy policy = new MotionPolicy();
    /**
     * Maps each uid whose resolved mode is not ALLOW to a package name; it is replaced on every
     * reload.
     */
    private final Map<Integer, String> targets = new HashMap<>();
    /**
     * Maps each uid that is currently restricted to the package name used for the restriction, so
     * the restore can use the same name.
     */
    private final Map<Integer, String> applied = new HashMap<>();
    /**
     * Holds uids whose last restrict or restore threw; reconcile retries them even when their
     * blocked state seems unchanged.
     */
    private final Set<Integer> retry = new HashSet<>();
    private final Consumer<String> log;
    private final Handler worker;
    /**
     * Uses a single Runnable instance so that removeCallbacks can cancel every pending expiry
     * check before new ones are scheduled.
     */
    private final Runnable expiry = this::reconcile;
    private Context context;
    private SensorCommand sensors;
    /**
     * Set only after the SensorCommand probe succeeds; until then reconcile does nothing.
     */
    private boolean ready;
    private boolean enabled;
    private long lastFailure;

    private MotionAccess(Consumer<String> log) {
        this.log = log;
        HandlerThread thread = new HandlerThread("NativeComplements-Motion", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    public static void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        try {
            Class<?> record = Class.forName("com.android.server.wm.ActivityRecord", false, loader);
            Class<?> state = Class.forName(record.getName() + "$State", false, loader);
            Method setState = record.getDeclaredMethod("setState", state, String.class);
            Method getUid = record.getDeclaredMethod("getUid");
            Method getPid = record.getDeclaredMethod("getPid");
            Method focused = record.getDeclaredMethod("isFocusedActivityOnDisplay");
            setState.setAccessible(true);
            getUid.setAccessible(true);
            getPid.setAccessible(true);
            focused.setAccessible(true);
            // Return types are checked so that a changed platform signature fails here with
            // NoSuchMethodException, not later inside the hook.
            if (setState.getReturnType() != void.class
                    || getUid.getReturnType() != int.class
                    || getPid.getReturnType() != int.class
                    || focused.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("motion foreground signatures");
            }
            MotionAccess access = new MotionAccess(log);
            module.hook(setState).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                // The original setState runs first. Any reflection error afterwards is swallowed,
                // so the state change itself is never affected.
                Object result = chain.proceed();
                try {
                    // The state argument is compared by its string form, and only a RESUMED
                    // activity that is focused on its display counts.
                    boolean resumed = "RESUMED".equals(String.valueOf(chain.getArg(0)));
                    if (resumed && (Boolean) focused.invoke(chain.getThisObject())) {
                        int uid = (Integer) getUid.invoke(chain.getThisObject());
                        int pid = (Integer) getPid.invoke(chain.getThisObject());
                        // The time is taken on the hooking thread, so the policy window starts
                        // when the activity resumed, not when the worker gets to the task.
                        long now = SystemClock.elapsedRealtime();
                        access.worker.post(() -> {
                            access.policy.foreground(uid, pid, now);
                            access.reconcile();
                        });
                    }
                } catch (Exception ignored) {
                }
                return result;
            });
            // The first connect attempt comes after 5 seconds; connect reschedules itself until
            // boot has completed.
            access.worker.postDelayed(access::connect, 5000);
            log.accept("MOTION_FOREGROUND_HOOK_READY");
        } catch (Throwable failure) {
            log.accept("MOTION_UNAVAILABLE " + failure.getClass().getSimpleName());
        }
    }

    private void connect() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            boolean boot = (Boolean) properties.getDeclaredMethod(
                    "getBoolean", String.class, boolean.class)
                    .invoke(null, "sys.boot_completed", false);
            // Until sys.boot_completed is true, connect tries again every 5 seconds.
            if (!boot) {
                worker.postDelayed(this::connect, 5000);
                return;
            }
            Class<?> thread = Class.forName("android.app.ActivityThread");
            Object current = thread.getDeclaredMethod("currentActivityThread").invoke(null);
            context = (Context) thread.getDeclaredMethod("getSystemContext").invoke(current);
            sensors = new SensorCommand();
            // A probe command: if it throws, ready stays false and the whole connect is retried
            // after 10 seconds.
            sensors.execute("get-uid-state", "android");
            ready = true;
            // The observer and the receiver both deliver on the worker handler, so their reload
            // calls run on the same thread as everything else.
            context.getContentResolver().registerContentObserver(
                    MotionStore.URI,
                    true,
                    new ContentObserver(worker) {
                        @Override
                        public void onChange(boolean selfChange) {
                            reload();
                        }
                    });
            context.registerReceiver(
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context receivedContext, Intent intent) {
                            reload();
                        }
                    },
                    packageFilter(),
                    null,
                    worker,
                    Context.RECEIVER_NOT_EXPORTED);
            // poll reloads now and then every 30 seconds, so the config is read again even without
            // change notifications.
            poll();
        } catch (Exception failure) {
            failure(failure);
            status("系统传感器接口未就绪：" + reason(failure));
            worker.postDelayed(this::connect, 10_000);
        }
    }

    private static IntentFilter packageFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        return filter;
    }

    private void poll() {
        reload();
        worker.postDelayed(this::poll, 30_000);
    }

    private void reload() {
        // Clears the calling identity so that the provider call is made under the system server's
        // own identity.
        long identity = Binder.clearCallingIdentity();
        try {
            Bundle bundle = context.getContentResolver().call(
                    MotionStore.URI, "read", null, null);
            if (bundle == null) throw new IllegalStateException("motion config missing");
            enabled = bundle.getBoolean("enabled");
            Map<Integer, Integer> resolved = new HashMap<>();
            Map<Integer, String> lookup = new HashMap<>();
            String[] packages = bundle.getStringArray("packages");
            int[] modes = bundle.getIntArray("modes");
            Map<String, Integer> explicit = new HashMap<>();
            // Only the first 300 pairs are read, and pairs past the end of the shorter array are
            // ignored. Entries with a null package or a mode outside 0..2 are dropped. For
            // example, 400 packages with 350 modes give at most 300 entries.
            if (packages != null && modes != null) {
                int count = Math.min(
                        300,
                        Math.min(packages.length, modes.length));
                for (int index = 0; index < count; index++) {
                    String packageName = packages[index];
                    int mode = modes[index];
                    if (packageName != null && mode >= 0 && mode <= 2) {
                        explicit.put(packageName, mode);
                    }
                }
            }
            // When disabled, resolved and lookup stay empty, so configure clears every rule and
            // reconcile restores every uid that was restricted.
            if (enabled) {
                int defaultMode = MotionPolicy.resolve(
                        bundle.getInt("default_mode", 0), null);
                List<ApplicationInfo> applications =
                        context.getPackageManager().getInstalledApplications(0);
                Set<Integer> sharedSystemUids = new HashSet<>();
                for (ApplicationInfo application : applications) {
                    // Uids below FIRST_APPLICATION_UID, persistent apps and three named packages
                    // are collected first, so that every app sharing one of these uids is skipped
                    // as well.
                    if (application.uid < Process.FIRST_APPLICATION_UID
                            || (application.flags & ApplicationInfo.FLAG_PERSISTENT) != 0
                            || Set.of(
                            "dev.nativecomplements.module",
                            "com.android.systemui",
                            "com.google.android.apps.nexuslauncher").contains(
                            application.packageName)) {
                        sharedSystemUids.add(application.uid);
                    }
                }
                for (ApplicationInfo application : applications) {
                    if (sharedSystemUids.contains(application.uid)) continue;
                    int mode = MotionPolicy.resolve(
                            defaultMode, explicit.get(application.packageName));
                    if (mode == MotionPolicy.ALLOW) continue;
                    // Apps that share a uid are merged by taking the highest mode, so ALWAYS (2)
                    // beats FIRST_SCREEN (1); lookup keeps the last package seen for that uid.
                    resolved.merge(application.uid, mode, Math::max);
                    lookup.put(application.uid, application.packageName);
                }
            }
            targets.clear();
            targets.putAll(lookup);
            policy.configure(resolved, SystemClock.elapsedRealtime());
            reconcile();
        } catch (Exception failure) {
            // On any failure the rules are emptied, and reconcile then lifts all current
            // restrictions.
            enabled = false;
            policy.configure(Map.of(), SystemClock.elapsedRealtime());
            reconcile();
            failure(failure);
            status("配置暂不可用，已释放限制");
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private void reconcile() {
        // Does nothing until connect has succeeded; foreground reports made before that only
        // update the policy.
        if (!ready) return;
        worker.removeCallbacks(expiry);
        long now = SystemClock.elapsedRealtime();
        String currentError = "";
        // Looks at both applied and targeted uids, so a uid that has been dropped from the config
        // still gets restored.
        Set<Integer> all = new HashSet<>(applied.keySet());
        all.addAll(targets.keySet());
        for (int uid : all) {
            boolean blocked = enabled && policy.blocked(uid, now);
            // A uid is skipped when its blocked state already matches what is applied, unless its
            // last attempt failed.
            if (blocked == applied.containsKey(uid) && !retry.contains(uid)) continue;
            try {
                // Restrict uses the target name and restore uses the name the restriction was
                // applied with. If that name no longer belongs to the uid, the uid's first package
                // is used instead, and a uid with no packages is skipped.
                String packageName = blocked ? targets.get(uid) : applied.get(uid);
                String[] packages = context.getPackageManager().getPackagesForUid(uid);
                if (packages == null || packages.length == 0) continue;
                if (!Arrays.asList(packages).contains(packageName)) {
                    packageName = packages[0];
                }
                if (blocked) {
                    applied.put(uid, packageName);
                    sensors.restrict(packageName);
                } else {
                    sensors.restore(packageName);
                    applied.remove(uid);
                }
                retry.remove(uid);
                log.accept("MOTION_UID " + (blocked ? "BLOCK" : "RESTORE") + " uid=" + uid);
            } catch (Exception failure) {
                retry.add(uid);
                currentError = "部分应用设置失败：" + reason(failure);
                failure(failure);
            }
        }
        // Schedules the next check for the earliest FIRST_SCREEN window end, with a delay of at
        // least 1 ms. For example, with now at 1000 and the earliest end at 8000, the check is
        // posted 7000 ms later.
        long next = policy.nextExpiry(now);
        if (next > 0) {
            worker.postDelayed(expiry, Math.max(1, next - now));
        }
        if (!currentError.isEmpty()) {
            // After a failure, a check also runs in 5 seconds. Both posts use the same Runnable,
            // so whichever runs first cancels the other when reconcile starts.
            worker.postDelayed(expiry, 5000);
        }
        // Status is sent on every pass, which replaces an earlier error message when this pass had
        // none.
        status(currentError);
    }

    private void status(String error) {
        if (context == null) return;
        long identity = Binder.clearCallingIdentity();
        try {
            Bundle bundle = new Bundle();
            bundle.putString("error", error);
            context.getContentResolver().call(
                    MotionStore.URI,
                    "backend",
                    "0.9.19-signal-test1",
                    bundle);
        } catch (Exception ignored) {
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    private void failure(Exception failure) {
        long now = SystemClock.elapsedRealtime();
        // At most one error is logged per 10 seconds; any errors in between are dropped from the
        // log.
        if (now - lastFailure > 10_000) {
            lastFailure = now;
            log.accept("MOTION_ERROR " + reason(failure));
        }
    }

    private static String reason(Throwable failure) {
        // Unwraps chains of InvocationTargetException from reflection, so the message names the
        // underlying exception.
        while (failure instanceof InvocationTargetException && failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure.getClass().getSimpleName() + ": " + failure.getMessage();
    }
}
