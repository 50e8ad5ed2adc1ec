package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.UserHandle;
import dev.local.sunwindowdemo.features.iconlayers.IconAssets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class WindowEngine {
    private static final long OPEN_TIMEOUT = 12000L;
    private static final long RECOVERY_TIMEOUT = 4000L;
    private static final long REFRESH_DELAY = 32L;
    private static final String MODULE = "dev.nativecomplements.module";

    final FrameworkAccess frameworkAccess;
    final EntryTrace trace;
    private Context context;
    private Handler handler;
    private Object lock;
    private Object root;
    private volatile List<Session> sessions = List.of();
    private volatile long openGeneration;
    private volatile boolean recovering;
    private final AtomicReference<WindowNavigation.Launch> pendingShortcutLaunch = new AtomicReference<>();
    private boolean launchRoutingReady;
    private int recoveryWaits;
    private Intent recoveryOpen;
    private IBinder uiLease;
    private final Consumer<String> log;

    /**
     * Runs once per attempt and reschedules itself with the same Intent, so the extras ("began",
     * "phase", "launched", "taskId") carry state between attempts. Any throw ends the request
     * through the catch at the bottom.
     */
    private void open(Intent start, int wait) {
        var target = start.getStringExtra("package");
        var generation = start.getLongExtra("generation", -1L);
        try {
            // A newer open bumped openGeneration, so this retry is stale. Only a shortcut launch
            // from this same generation is cleared, which leaves the newer request's launch alone.
            if (generation != openGeneration) {
                clearShortcutLaunch(generation);
                completeOpen(start, false);
                return;
            }
            // Stored on the first attempt only, so OPEN_TIMEOUT (12000 ms) counts from the first
            // attempt, not from each retry.
            var began = start.getLongExtra("began", 0L);
            if (began == 0L) {
                began = SystemClock.elapsedRealtime();
                start.putExtra("began", began);
            }
            if (SystemClock.elapsedRealtime() - began > OPEN_TIMEOUT) {
                throw new IllegalStateException("等待应用/转场超时，phase=" + start.getStringExtra("phase"));
            }
            if (!Wire.allowedPackage(target) || MODULE.equals(target)) {
                throw new IllegalArgumentException("请选择可启动应用");
            }
            requireUnlocked("请先解锁");
            // While old windows are being restored, the retry goes through waitForRecovery's 64 ms
            // poll instead of continuing here.
            if (waitForRecovery(start, () -> open(start, wait + 1))) {
                return;
            }
            var shortcut = start.hasExtra("shortcutLaunch");
            var shortcutSender = start.getParcelableExtra(
                "shortcutLaunch",
                PendingIntent.class
            );
            // A shortcut must carry an activity PendingIntent and name the same user as this
            // process, or the whole request is refused.
            if (shortcut && (shortcutSender == null
                || !shortcutSender.isActivity()
                || !android.os.Process.myUserHandle().equals(start.getParcelableExtra(
                    "shortcutUser",
                    UserHandle.class
                )))) {
                throw new IllegalArgumentException("shortcut identity");
            }
            var shortcutUser = shortcut
                ? (int) frameworkAccess.call(
                    start.getParcelableExtra("shortcutUser", UserHandle.class),
                    "getIdentifier"
                )
                : -1;
            // Ordinary opens reuse the first live session for the package, in list order, instead
            // of starting another.
            if (!shortcut) {
                Session existing = null;
                synchronized (lock) {
                    for (var session : sessions) {
                        if (!target.equals(session.pkg) || !live(session)) continue;
                        existing = session;
                        break;
                    }
                }
                if (existing != null) {
                    if (!presentExisting(
                        existing,
                        start.getBooleanExtra("wakeStep", false)
                    )) {
                        waitOpen(start, wait, "wait-session", existing.taskId);
                        return;
                    }
                    start.putExtra("taskId", existing.taskId);
                    completeOpen(start, true);
                    report("REOPEN");
                    return;
                }
            }
            // Single-element arrays so the forAllTasks lambda below can write its result back.
            final var task = new Object[]{null};
            var bestMoment = new long[]{Long.MIN_VALUE};
            if (shortcut) {
                if (start.getBooleanExtra("launched", false)) {
                    var dispatched = pendingShortcutLaunch.get();
                    if (dispatched == null
                        || dispatched.generation != generation
                        || !target.equals(dispatched.hint)
                        || shortcutUser != dispatched.userId) {
                        throw new IllegalStateException("快捷功能启动请求已失效");
                    }
                    // A task is taken only after the send callback marked the launch dispatched
                    // and shortcutActivityStarted bound a task id. The record found by that id
                    // must still be the same object, user, package, and a root leaf task. If no
                    // record is found, task stays null and the open waits for it.
                    if (dispatched.dispatched && dispatched.taskId >= 0) {
                        synchronized (lock) {
                            var record = find(dispatched.taskId);
                            var candidate = record == null
                                ? null
                                : (ComponentName) frameworkAccess.field(
                                    record,
                                    "realActivity"
                                );
                            if (record != null
                                && (record != dispatched.task
                                || (int) frameworkAccess.field(record, "mUserId")
                                != dispatched.userId
                                || candidate == null
                                || !candidate.getPackageName().equals(dispatched.targetPackage)
                                || !frameworkAccess.bool(record, "isRootTask")
                                || !frameworkAccess.bool(record, "isLeafTask"))) {
                                throw new IllegalStateException("快捷功能目标任务已改变");
                            }
                            task[0] = record;
                        }
                    }
                }
            } else {
                // Picks the root leaf task of the target in user 0 with the largest
                // mLastTimeMoved. Because the comparison is strict, the first task seen wins a
                // tie.
                synchronized (lock) {
                    frameworkAccess.call(root, "forAllTasks", new Class[]{Consumer.class}, new Object[]{
                        (Consumer<Object>) record -> {
                            try {
                                var candidate = (ComponentName) frameworkAccess.field(
                                    record,
                                    "realActivity"
                                );
                                if (candidate != null
                                    && target.equals(candidate.getPackageName())
                                    && (int) frameworkAccess.field(record, "mUserId") == 0
                                    && frameworkAccess.bool(record, "isRootTask")
                                    && frameworkAccess.bool(record, "isLeafTask")) {
                                    var moment = (long) frameworkAccess.field(record, "mLastTimeMoved");
                                    if (moment > bestMoment[0]) {
                                        bestMoment[0] = moment;
                                        task[0] = record;
                                    }
                                }
                            } catch (Exception error) {
                                // Consumer cannot throw checked exceptions, so they are wrapped
                                // and reach the outer catch.
                                throw new IllegalStateException(error);
                            }
                        }
                    });
                }
            }
            Object found = task[0];
            var focusTask = found == null
                ? -1
                : (int) frameworkAccess.field(found, "mTaskId");
            // When policy allows converting the task already on screen, it is marked launched and
            // no activity is started.
            if (!start.getBooleanExtra("launched", false) && task[0] != null) {
                synchronized (lock) {
                    if (WindowPolicy.morphEntry(
                        shortcut,
                        task[0] == frameworkAccess.focused.invoke(root),
                        frameworkAccess.bool(task[0], "isVisibleRequested"),
                        frameworkAccess.integer(task[0], "getWindowingMode")
                    )) {
                        start.putExtra("morphEntry", true).putExtra("launched", true);
                        log.accept("OPEN_CONVERT task=" + focusTask + " package=" + target);
                    }
                }
            }
            if (!start.getBooleanExtra("launched", false)) {
                var options = ActivityOptions.makeBasic();
                // Starting the launch must not bring the task to the front by itself.
                frameworkAccess.call(options, "setAvoidMoveToFront");
                if (shortcut || start.hasExtra("openReply")) {
                    // Background activity start mode 3: always allow.
                    options.setPendingIntentBackgroundActivityStartMode(3);
                }
                start.putExtra("launched", true);
                openPhase(start, "launch", focusTask);
                trace.arm(target, openGeneration);
                if (shortcut) {
                    // shortcutActivityStarted can only bind the started task once routing is
                    // ready, so sending earlier would wait until OPEN_TIMEOUT.
                    if (!launchRoutingReady) {
                        throw new IllegalStateException("原始跳转任务识别尚未就绪");
                    }
                    String notificationSource = null;
                    if (start.getBooleanExtra("notificationLaunch", false)) {
                        synchronized (lock) {
                            var front = frameworkAccess.focused.invoke(root);
                            var activity = front == null
                                ? null
                                : frameworkAccess.call(front, "topRunningActivity");
                            notificationSource = activity == null
                                ? null
                                : (String) frameworkAccess.field(activity, "packageName");
                        }
                    }
                    // Notification launches pass no package hint, because the activity they open
                    // may belong to another package.
                    final var launch = new WindowNavigation.Launch(
                        generation,
                        target,
                        start.getBooleanExtra("notificationLaunch", false) ? null : target,
                        shortcutUser,
                        ShortcutStarter.sender(shortcutSender),
                        SystemClock.elapsedRealtime(),
                        notificationSource
                    );
                    if (start.getBooleanExtra("notificationLaunch", false)) {
                        launch.foreground = nativeForeground();
                    }
                    // Set before sending, so shortcutLaunchTicket and shortcutActivityStarted can
                    // already match it while the send is in progress.
                    pendingShortcutLaunch.set(launch);
                    var sent = ShortcutStarter.send(
                        shortcutSender,
                        context,
                        start.getParcelableExtra("launchFillIn", Intent.class),
                        (sender, intent, code, data, extras) -> {
                            // Same monitor as the binding in shortcutActivityStarted. A finish
                            // callback for a replaced or stale launch leaves dispatched false.
                            synchronized (launch) {
                                if (pendingShortcutLaunch.get() == launch
                                    && launch.generation == openGeneration) {
                                    launch.dispatched = true;
                                }
                            }
                        },
                        handler,
                        options
                    );
                    // Accepted start results range from 0 to 3.
                    if (sent < 0 || sent > 3) {
                        throw new IllegalStateException(
                            "快捷功能启动未获系统接受，result=" + sent
                        );
                    }
                    start.putExtra("launchDispatched", true);
                } else {
                    var launch = context.getPackageManager().getLaunchIntentForPackage(target);
                    if (launch == null) throw new IllegalStateException("没有启动入口");
                    if (focusTask >= 0) {
                        frameworkAccess.call(
                            options,
                            "setLaunchTaskId",
                            new Class[]{int.class},
                            focusTask
                        );
                    }
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle());
                }
                // After starting, attempts poll every REFRESH_DELAY (32 ms) until a task appears
                // or OPEN_TIMEOUT passes.
                handler.postDelayed(() -> open(start, wait + 1), REFRESH_DELAY);
                return;
            }
            if (shortcut) {
                var pendingLaunch = pendingShortcutLaunch.get();
                if (pendingLaunch == null || pendingLaunch.generation != generation) {
                    throw new IllegalStateException("快捷功能启动请求已失效");
                }
                // Waits until the shortcut's finish callback has run.
                if (!pendingLaunch.dispatched) {
                    waitOpen(start, wait, "wait-shortcut", -1);
                    return;
                }
            }
            if (task[0] == null) {
                waitOpen(start, wait, "wait-task", -1);
                return;
            }
            var startedLaunch = pendingShortcutLaunch.get();
            // The notification target stays as a normal foreground task. The open completes
            // without creating a session.
            if (shortcut && startedLaunch != null && startedLaunch.keepNativeForeground()) {
                synchronized (lock) {
                    frameworkAccess.call(
                        task[0],
                        "moveToFront",
                        new Class[]{String.class},
                        "NativeComplements-notification-native"
                    );
                    frameworkAccess.call(root, "ensureActivitiesVisible");
                    frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
                }
                completeOpen(start, true);
                clearShortcutLaunch(generation);
                log.accept("NOTIFICATION_NATIVE_FOREGROUND package="
                    + startedLaunch.targetPackage
                    + " task="
                    + focusTask);
                return;
            }
            // If the task is busy with a native entry, the open polls instead of starting a
            // session on it.
            synchronized (lock) {
                if (frameworkAccess.entryBusy(
                    task[0],
                    false
                )) {
                    waitOpen(start, wait, "wait-native", focusTask);
                    return;
                }
            }
            start.putExtra("taskId", focusTask);
            final var existing = sessionFor(task[0]);
            // A session that is still restoring is not reused; a new START is sent for the task.
            if (existing != null && !existing.restoring) {
                if (!presentExisting(existing, false)) {
                    waitOpen(start, wait, "wait-session", focusTask);
                    return;
                }
                completeOpen(start, true);
                clearShortcutLaunch(generation);
                report("INTENT_REUSED");
                return;
            }
            // The bound package can differ from the requested one, because a shortcut may open
            // another app. The session uses the package actually started.
            final var startedPackage = shortcut
                && startedLaunch != null
                && startedLaunch.targetPackage != null
                ? startedLaunch.targetPackage
                : target;
            clearShortcutLaunch(generation);
            openPhase(start, "start", focusTask);
            // A copy, so the extras added for START are not written onto the request Intent.
            command(new Intent(start)
                .putExtra("package", startedPackage)
                .putExtra("op", "START")
                .putExtra("taskId", focusTask)
                .putExtra("fadeEntry", true)
                .putExtra("allowInheritedFreeform", shortcut));
        } catch (Throwable startupError) {
            // Any failure ends the request as unsuccessful and drops its shortcut launch. Nothing
            // is retried.
            completeOpen(start, false);
            clearShortcutLaunch(generation);
            note("OPEN_FAILED：" + target + "：" + FrameworkAccess.reason(startupError));
        }
    }

    private void clearShortcutLaunch(long generation) {
        var value = pendingShortcutLaunch.get();
        if (value != null && value.generation == generation) {
            // compareAndSet leaves alone a launch that another thread replaced after the get.
            pendingShortcutLaunch.compareAndSet(value, null);
        }
    }

    private boolean recoveryPending() {
        return recovering || anyRestoring() || unrecoveredJournal();
    }

    /**
     * Returns true when the caller must stop: the request is stale or a retry is scheduled. It
     * throws when the screen is blocked or the UI lease binder is dead.
     */
    private boolean waitForRecovery(Intent start, Runnable retry) throws Exception {
        if (!start.hasExtra("generation")) {
            start.putExtra("generation", openGeneration);
        }
        if (start.getLongExtra("generation", -1L) != openGeneration) {
            completeOpen(start, false);
            return true;
        }
        if (!recoveryPending()) return false;
        var lease = uiLease;
        if (screenBlocked() || lease == null || !lease.isBinderAlive()) {
            throw new IllegalStateException("打开请求已取消");
        }
        var moment = SystemClock.elapsedRealtime();
        // Recovery is started once per request. Later polls only check RECOVERY_TIMEOUT (4000 ms)
        // from that first moment.
        if (!start.hasExtra("recoveryBegan")) {
            start.putExtra("recoveryBegan", moment);
            recoveryOpen = start;
            recoveryWaits = 0;
            log.accept("OPEN_AUTO_RECOVERY_BEGIN package="
                + start.getStringExtra("package"));
            recover("自动恢复后续接");
            report("OPEN_RECOVERING");
        }
        if (moment - start.getLongExtra(
            "recoveryBegan",
            moment
        ) >= RECOVERY_TIMEOUT) {
            throw new IllegalStateException("等待旧窗口恢复超时");
        }
        handler.postDelayed(retry, 64L);
        return true;
    }

    private void cancelRecoveryOpen(String token) {
        var waitingOpen = recoveryOpen;
        // A null token cancels whichever open is waiting. Otherwise only the open with a matching
        // token is cancelled.
        if (waitingOpen == null
            || token != null && !token.equals(waitingOpen.getStringExtra("token"))) {
            return;
        }
        // Bumping the generation makes the next scheduled retry of that open end at the stale
        // check.
        if (waitingOpen.getLongExtra("generation", -1L) == openGeneration) {
            openGeneration = openGeneration + 1;
        }
        clearShortcutLaunch(waitingOpen.getLongExtra("generation", -1L));
        cancelBackPreparation(waitingOpen.getStringExtra("token"));
        completeOpen(waitingOpen, false);
    }

    private void fillOpenWait(Intent status) {
        var waitingOpen = recoveryOpen;
        // Reports a waiting open only while its generation is still current.
        var waiting = waitingOpen != null
            && waitingOpen.getLongExtra("generation", -1L) == openGeneration;
        status.putExtra("waitingOpen", waiting);
        if (waiting) {
            status.putExtra("waitingPackage", waitingOpen.getStringExtra("package"))
                .putExtra("waitingToken", waitingOpen.getStringExtra("token"));
        }
    }

    /**
     * Returns the pending Launch when it accepts this lane token and source task, otherwise null.
     * A pending launch from an older generation is dropped first.
     */
    Object shortcutLaunchTicket(Object laneToken, Object source) {
        var pending = pendingShortcutLaunch.get();
        if (pending != null && pending.generation != openGeneration) {
            pendingShortcutLaunch.compareAndSet(pending, null);
            pending = null;
        }
        if (pending == null) return null;
        try {
            var token = laneToken instanceof IBinder value ? value : null;
            var captured = source == null ? null : frameworkAccess.call(source, "getTask");
            return pending.accepts(openGeneration, token, captured) ? pending : null;
        } catch (Exception error) {
            log.accept("WINDOW_LAUNCH_MATCH_FAILED " + FrameworkAccess.reason(error));
            return null;
        }
    }

    void shortcutActivityStarted(Object ticket, Object activity) {
        if (!(ticket instanceof WindowNavigation.Launch launch) || activity == null || lock == null) {
            return;
        }
        try {
            synchronized (lock) {
                if (pendingShortcutLaunch.get() != launch
                    || launch.generation != openGeneration) {
                    return;
                }
                var taskObject = frameworkAccess.call(activity, "getTask");
                // Only a task in the launch's user can be bound.
                if (taskObject == null
                    || (int) frameworkAccess.field(taskObject, "mUserId") != launch.userId) {
                    return;
                }
                var component = (ComponentName) frameworkAccess.field(
                    taskObject,
                    "realActivity"
                );
                // Activity type 1 is the standard application type.
                if (component == null
                    || !launch.targetAllowed(
                    component.getPackageName(),
                    (int) frameworkAccess.field(taskObject, "mUserId")
                )
                    || MODULE.equals(component.getPackageName())
                    || "com.android.systemui".equals(component.getPackageName())
                    || "com.google.android.apps.nexuslauncher".equals(component.getPackageName())
                    || frameworkAccess.integer(taskObject, "getActivityType") != 1) {
                    return;
                }
                // Checked again under the launch monitor, so the send callback cannot interleave
                // with these field writes.
                synchronized (launch) {
                    if (pendingShortcutLaunch.get() != launch
                        || launch.generation != openGeneration) {
                        return;
                    }
                    launch.task = taskObject;
                    launch.taskId = (int) frameworkAccess.field(taskObject, "mTaskId");
                    launch.targetPackage = component.getPackageName();
                    launch.nativeTarget = keepNativeForeground(
                        launch.foreground,
                        taskObject,
                        launch.targetPackage,
                        launch.userId,
                        frameworkAccess.call(taskObject, "getDisplayContent")
                    );
                }
                log.accept("WINDOW_LAUNCH_BOUND generation="
                    + launch.generation
                    + " source="
                    + launch.hint
                    + " package="
                    + launch.targetPackage
                    + " task="
                    + launch.taskId);
            }
        } catch (Exception error) {
            log.accept("SHORTCUT_TASK_BIND_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Keeps the same wait counter progression as the launch path and re-enters after
     * REFRESH_DELAY.
     */
    private void waitOpen(Intent start, int wait, String phase, int task) {
        openPhase(start, phase, task);
        handler.postDelayed(() -> open(start, wait + 1), REFRESH_DELAY);
    }

    private void openPhase(Intent start, String phase, int task) {
        // Logged only when the phase changes, so repeated 32 ms polls in one phase log once.
        if (phase.equals(start.getStringExtra("phase"))) return;
        start.putExtra("phase", phase);
        log.accept(
            "OPEN_PHASE package="
                + start.getStringExtra("package")
                + " phase="
                + phase
                + " task="
                + task
        );
    }

    void iconAppResumed(IBinder token) {
        if (lock == null) return;
        try {
            synchronized (lock) {
                // forTokenLocked is static, hence the null receiver, and is called while holding
                // the lock.
                var record = frameworkAccess.method(frameworkAccess.activity, "forTokenLocked", IBinder.class).invoke(null, token);
                if (record != null) {
                    IconAssets.started(
                        (String)frameworkAccess.field(
                            record,
                            "packageName"
                        )
                    );
                }
            }
        } catch (Exception error) {
            log.accept("ICON_LAUNCH_OBSERVER_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * An explicit source wins. Otherwise the focused top activity is used only if sameWindowCaller
     * ties it to the launch's caller.
     */
    private Object launchSource(Object record, Object source, int callerUid) throws Exception {
        if (source != null) return source;
        var activity = frameworkAccess.focused.invoke(root);
        var front = activity == null ? null : frameworkAccess.call(activity, "topRunningActivity");
        return front != null && WindowPolicy.sameWindowCaller(
            (int) frameworkAccess.field(record, "launchedFromUid"),
            callerUid,
            frameworkAccess.integer(front, "getUid"),
            (String) frameworkAccess.field(record, "launchedFromPackage"),
            (String) frameworkAccess.field(front, "packageName")
        ) ? front : null;
    }

    /**
     * Returns null unless the intent is an installer intent opened from a live, visible session
     * that is neither restoring nor closing, while no recovery is running and the screen is not
     * blocked.
     */
    ShareLaunch prepareInstaller(
        Object record,
        Object source,
        ActivityOptions options,
        int callerUid
    ) throws Exception {
        if (lock == null
            || context == null
            || record == null
            || !ShareWindow.installerIntent((Intent) frameworkAccess.field(record, "intent"))) {
            return null;
        }
        synchronized (lock) {
            var caller = launchSource(record, source, callerUid);
            var task = caller == null ? null : frameworkAccess.call(caller, "getTask");
            var parent = sessionFor(task);
            if (parent != null
                && !parent.restoring
                && !parent.closing
                && !recovering
                && !screenBlocked()
                && frameworkAccess.bool(task, "isVisibleRequested")) {
                log.accept("INSTALLER_NATIVE_FULLSCREEN source=" + parent.taskId);
                return new ShareLaunch(
                    record,
                    ShareWindow.installerOptions(options),
                    null,
                    task,
                    true
                );
            }
        }
        return null;
    }

}
