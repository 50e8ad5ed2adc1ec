package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.AtomicFile;

import java.io.File;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

final class WindowEngine {
    private Context context;
    private Handler handler;
    private Object lock;
    private Object root;
    private IBinder uiLease;
    private boolean uiReady;
    private long uiSeen;
    private final AtomicFile journal = new AtomicFile(new File("/data/system/sunwindow-demo5.json"));
    private volatile List<Session> sessions = List.of();
    private volatile Session active;
    private volatile Session pinned;
    private volatile boolean recovering;
    private volatile SwitchStart pendingStart;
    private volatile long openGeneration;
    final ThreadLocal<ShareLaunch> shareLaunch = new ThreadLocal<>();
    final ThreadLocal<NativeForeground> launchForeground = new ThreadLocal<>();
    // A share start that found its task already held by an existing window.
    private record ShareReused(Session target) {
    }
    private volatile boolean landscapeShareWindow;
    private final WindowHistory history = new WindowHistory();
    final FrameworkAccess a;
    private final Consumer<String> log;
    final EntryTrace trace;
    ShareLaunch prepareShare(Object dispatcher, Object request, ActivityOptions options, int callerUid) throws Exception {
        // Share windows are offered only while the UI side has reported ready and the share-window
        // setting is on; otherwise the framework starts the activity as usual.
        if (lock == null || handler == null || context == null || dispatcher == null || !landscapeShareWindow || !uiReady) return null;
        IBinder lease = uiLease;
        // The UI lease must be alive and heard from within 3000 ms. For example, uiSeen 10_000 and
        // now 13_500 gives a gap of 3500, so the launch is left alone.
        if (lease == null || !lease.isBinderAlive() || SystemClock.elapsedRealtime() - uiSeen > 3000L) return null;
        synchronized (lock) {
            // No share window is opened during recovery, while a linked start is pending, while
            // any session is restoring, or while the screen is locked or not interactive.
            if (recovering || pendingStart != null || anyRestoring() || screenBlocked()) return null;
            Object starter = launchSource(dispatcher, request, callerUid);
            if (starter == null) return null;
            // Resolver or delegate targets and uids below 10000 are skipped, so only app uids can
            // open as a share window.
            if ((Boolean) a.call(dispatcher, "isResolverOrDelegateActivity") || a.integer(dispatcher, "getUid") < 10000) return null;
            String packageName = (String) a.field(dispatcher, "packageName");
            // The target must be in the same user as this process.
            if (!Wire.allowedPackage(packageName) || "dev.nativecomplements.module".equals(packageName) || "com.android.systemui".equals(packageName) || "com.google.android.apps.nexuslauncher".equals(packageName) || !UserHandle.getUserHandleForUid(a.integer(dispatcher, "getUid")).equals(android.os.Process.myUserHandle())) return null;
            Intent intent = (Intent) a.field(dispatcher, "intent");
            // A resolver or delegate starter skips the starter uid and package checks below.
            boolean permissionController = (Boolean) a.call(starter, "isResolverOrDelegateActivity");
            String starterPackage = (String) a.field(starter, "packageName");
            if (!permissionController && (a.integer(starter, "getUid") < 10000 || "dev.nativecomplements.module".equals(starterPackage) || "com.android.systemui".equals(starterPackage) || "com.google.android.apps.nexuslauncher".equals(starterPackage))) return null;
            // The permission controller is never opened as a share window.
            if (packageName.equals(a.call(context.getPackageManager(), "getPermissionControllerPackageName"))) return null;
            // Launches that clear their task, and starters launching their own package, stay
            // native.
            if (!ShareWindow.eligibleIntent(intent, permissionController) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || packageName.equals(a.field(starter, "packageName"))) return null;
            Object source = a.call(starter, "getTask");
            // The source must be the focused task, be visible, and be in windowing mode 1, the
            // mode releaseToFullscreen restores.
            if (source == null || source != a.focused.invoke(root) || !a.bool(source, "isVisibleRequested") || a.integer(source, "getWindowingMode") != 1) return null;
            Object display = a.call(source, "getDisplayContent");
            Rect fullscreen = (Rect) a.call(display, "getBounds");
            if ((Integer) a.field(display, "mDisplayId") != 0 || a.integer(source, "getActivityType") != 1) return null;
            if (options != null) {
                int mode = (Integer) a.call(options, "getLaunchWindowingMode");
                // Only an unset or fullscreen launch mode is accepted; any other caller-requested
                // mode is respected.
                if (mode != 0 && mode != 1) return null;
            }
            NativeForeground sourceForeground = launchForeground.get();
            // Dividing the uid by 100000 gives the user id; for example, uid 1010123 is user 10.
            if (sourceForeground != null && keepNativeForeground(sourceForeground, sourceForeground.task, packageName, a.integer(dispatcher, "getUid") / 100000, display)) return null;
            boolean landscape = initialLandscape(dispatcher, packageName, 0);
            // Sizing uses the shorter screen side, so rotation does not change the window size.
            int minimum = Math.min(fullscreen.width(), fullscreen.height());
            Geometry.Placement placement = Geometry.place(minimum, landscape, 0, 0, fullscreen.width(), fullscreen.height(), 0);
            ActivityOptions shared = ShareWindow.launchOptions(options, new Rect(0, 0, placement.width(), placement.height()));
            log.accept("SHARE_WINDOW_PREPARE package=" + packageName + " landscape=" + landscape);
            return new ShareLaunch(dispatcher, shared, uiLease, source, false);
        }
    }
    private Object startShare(Object dispatcher, Object record, ShareLaunch launch) throws Exception {
        Object owner = a.call(record, "getTask");
        if (owner == null || !launch.lease.isBinderAlive()) return null;
        Session existing = sessionFor(owner);
        // A task that already has a session is reused rather than given a second one.
        if (existing != null) return new ShareReused(existing);
        String packageName = (String) a.field(dispatcher, "packageName");
        Session target;
        try {
            target = snapshot((int) a.field(owner, "mTaskId"), packageName, Wire.token(), true);
        } catch (Exception failure) {
            // Only a floating task this engine does not own is put back, so a failed snapshot does
            // not strand it in mode 5.
            if (a.integer(owner, "getWindowingMode") == 5 && !owns(owner)) releaseToFullscreen(owner);
            throw failure;
        }
        target.entryFade = true;
        try {
            // If binding or saving fails, the task is returned to fullscreen before rethrowing.
            bindAndSave(target, launch.lease);
        } catch (Exception failure) {
            releaseToFullscreen(owner);
            throw failure;
        }
        Session previous = active, previousPinned = pinned;
        // When the normal slot is occupied, its session is displaced; otherwise the old active
        // window becomes pinned and the slot is cleared.
        Session displaced = normalOccupied() ? previous : null;
        if (displaced == null) {
            if (previous != null) pinned = previous;
            active = null;
        }
        try {
            // Raising the generation makes any older SwitchStart fail the generation check in
            // activityStartResult.
            long generation = ++openGeneration;
            trace.arm(packageName, generation);
            maskAndActivate(target, owner, null);
            log.accept("SHARE_WINDOW_ACQUIRED task=" + target.taskId + " package=" + packageName);
            return new ShareStarted(target, displaced, previous, previousPinned);
        } catch (Exception failure) {
            // A failed activation restores active and pinned as they were before the swap.
            rollbackDefault(target, previous, previousPinned);
            retire(target);
            throw failure;
        }
    }
    private void presentShared(Session target, int attempt) {
        try {
            if (!sessions.contains(target) || target.restoring) return;
            if (presentExisting(target, false)) {
                report("SHARE_WINDOW_REUSED");
            } else if (attempt < 100) {
                handler.postDelayed(() -> presentShared(target, attempt + 1), 32L);
            } else {
                log.accept("SHARE_WINDOW_REUSE_PENDING task=" + target.taskId);
            }
        } catch (Exception failure) {
            log.accept("SHARE_WINDOW_REUSE_FAILED " + FrameworkAccess.reason(failure));
        }
    }
    private void maskAndActivate(Session target, Object record, Geometry.Placement placement) throws Exception {
        // The task is hidden before activation so it does not show unframed; the mask is later
        // transferred on success or cancel.
        target.startMask = new TaskVisibilityGuard(a, record);
        target.startMask.hide();
        activate(target, placement);
        a.call(a.field(record, "mTransitionController"), "setNoAnimation", new Class<?>[]{a.wc}, record);
    }
    private boolean anyRestoring() { return sessions.stream().anyMatch(session -> session.restoring); }
    private boolean screenBlocked() {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // This assumes the keyguard service is present, unlike requireUnlocked, which treats a
        // missing service as locked.
        return keyguard.isKeyguardLocked() || !context.getSystemService(PowerManager.class).isInteractive();
    }
    private void requireUnlocked(String reason) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        if (keyguard == null || keyguard.isKeyguardLocked()) throw new IllegalStateException(reason);
    }
    private boolean unrecoveredJournal() {
        // A journal file with no live sessions means state from an earlier run has not been
        // recovered.
        return sessions.isEmpty() && journal.getBaseFile().exists();
    }
    private void bindLease(Session target, IBinder lease) throws Exception {
        target.lease = lease;
        // Lease death triggers recovery only if the session is still listed.
        target.death = () -> handler.post(() -> { if (sessions.contains(target)) recover("控制进程退出"); });
        lease.linkToDeath(target.death, 0);
    }
    private void bindAndSave(Session target, IBinder lease) throws Exception {
        bindLease(target, lease);
        // If saving fails, the death link is removed so an unsaved session cannot trigger
        // recovery.
        try { save(target); } catch (Exception failure) { lease.unlinkToDeath(target.death, 0); throw failure; }
    }
    private void releaseToFullscreen(Object task) throws Exception {
        a.call(task, "setWindowingMode", new Class<?>[] {Integer.TYPE}, 1);
        // An empty Rect clears the task bounds.
        a.call(task, "setBounds", new Class<?>[] {Rect.class}, new Rect());
        // A failed compat restore is only logged, so the fullscreen reset still stands.
        try { restoreFloatingCompat(task); } catch (Exception compatFailure) {
            log.accept("FULLSCREEN_COMPAT_RELEASE_FAILED " + FrameworkAccess.reason(compatFailure));
        }
    }
    void shareFinished(ShareLaunch launch, Object from) {
        try {
            synchronized (lock) {
                Object returned = a.field(from, "mLastStartActivityRecord");
                Object task = returned == null ? null : a.call(returned, "getTask");
                // Only a floating task in mode 5 that this engine does not own, left by the share
                // start, is returned to fullscreen.
                if (task == null || owns(task) || a.integer(task, "getWindowingMode") != 5) return;
                ComponentName real = (ComponentName) a.field(task, "realActivity");
                if (real == null || !real.getPackageName().equals(a.field(launch.request, "packageName"))) return;
                releaseToFullscreen(task);
                log.accept("SHARE_WINDOW_NATIVE_FALLBACK task=" + a.field(task, "mTaskId"));
            }
        } catch (Exception failure) {
            log.accept("SHARE_WINDOW_FALLBACK_FAILED " + FrameworkAccess.reason(failure));
        }
    }
    private void rollbackDefault(Session target, Session previous, Session previousPinned) throws Exception {
        active = previous;
        pinned = previousPinned;
        // With no earlier active window there is nothing to re-show.
        if (previous == null) return;
        previous.parked = false;
        previous.opacity = 1f;
        previous.entering = false;
        previous.transitioning = false;
        // The dim moves back to the previous window only when both have decorations.
        if (target.decoration != null && previous.decoration != null) target.decoration.transferDimTo(previous.decoration, previous.task);
        endCover(previous);
        // Only a normal-framed window takes focus again.
        a.call(previous.task, "setFocusable", new Class<?>[] {Boolean.TYPE}, "normal".equals(previous.frame));
        renderFrame(previous);
        a.call(previous.task, "moveToFront", new Class<?>[] {String.class}, "NativeComplements-rollback");
        a.call(root, "ensureActivitiesVisible");
        a.call(root, "resumeFocusedTasksTopActivities");
    }
    private void shareResult(ShareStarted started, boolean started_ok) {
        handler.post(() -> {
            try {
                synchronized (lock) {
                    Session target = started.target;
                    // A session retired or restoring since the start is left alone.
                    if (!sessions.contains(target) || target.restoring) return;
                    if (started_ok) {
                        if (target.startMask != null) target.startMask.transfer();
                        a.call(target.task, "moveToFront", new Class<?>[] {String.class}, "NativeComplements-share");
                        a.call(root, "ensureActivitiesVisible");
                        a.call(root, "resumeFocusedTasksTopActivities");
                        focusExpanded(target);
                        renderFrame(target);
                        settleNewDefault(started.displaced, target);
                        history.windowed(new WindowHistory.Entry(
                                target.taskId, target.userId, target.pkg, target.component, target.baseId));
                        saveHistory();
                        notifyRecents();
                        handler.postDelayed(() -> tick(target), 250L);
                        report("SHARE_WINDOW_ACTIVE");
                    } else {
                        rollbackDefault(target, started.previous, started.previousPinned);
                        retire(target);
                    }
                }
            } catch (Throwable failure) {
                // Any failure, including Errors, falls back to full recovery.
                recover("分享小窗启动失败：" + FrameworkAccess.reason(failure));
            }
        });
    }
    Object activityStarting(Object starter, Object request, Object task, int flags, int sourceUid) {
        if (request == null || task == null || handler == null || lock == null || (flags & 0x8000) != 0) return null;
        Session target = null;
        Object targetTask = null;
        try {
            synchronized (lock) {
                ShareLaunch shared = shareLaunch.get();
                // The share launch for this exact request is handled here; nativeFullscreen
                // returns null so the framework starts it normally.
                if (shared != null && shared.request == request) return shared.nativeFullscreen ? null : startShare(request, task, shared);
                Session before = active;
                // Linked starts only happen from an active, normal-framed window that is settled,
                // unlocked and has no start pending.
                if (before == null || recovering || before.restoring || before.closing || before.fullTransition
                        || before.screenSuspended || context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                        || pendingStart != null || !"normal".equals(before.frame)) return null;
                if (!ShareWindow.eligibleIntent((Intent) a.field(request, "intent"), false)) return null;
                Object sourceTask = starter == null ? null : a.call(starter, "getTask");
                targetTask = a.call(task, "getTask");
                if (targetTask == null || targetTask == before.task) return null;
                if (starter != null) {
                    // With a starter, the launch must come from the active window's own task.
                    if (sourceTask != before.task) return null;
                } else {
                    // Without a starter, the caller has to match the visible top activity of the active window.
                    Object topActivity = a.call(before.task, "topRunningActivity");
                    if (topActivity == null || !a.bool(before.task, "isVisibleRequested")) return null;
                    Integer callerUid = (Integer) a.field(request, "launchedFromUid");
                    String callerPackage = (String) a.field(request, "launchedFromPackage");
                    String activityPackage = (String) a.field(topActivity, "packageName");
                    if (!WindowPolicy.sameWindowCaller(callerUid, sourceUid, a.integer(topActivity, "getUid"), callerPackage, activityPackage)) return null;
                }
                // The target task must share the active window's user and display.
                if ((Integer) a.field(targetTask, "mUserId") != before.userId
                        || a.call(targetTask, "getDisplayContent") != a.call(before.task, "getDisplayContent")) return null;
                ComponentName component = (ComponentName) a.field(targetTask, "realActivity");
                if (component == null || !Wire.allowedPackage(component.getPackageName())
                        || "dev.nativecomplements.module".equals(component.getPackageName())) return null;
                NativeForeground nativeForeground = launchForeground.get();
                if (keepNativeForeground(nativeForeground, targetTask,
                        (String) a.field(request, "packageName"),
                        (Integer) a.field(targetTask, "mUserId"),
                        a.call(targetTask, "getDisplayContent"))) return null;
                Session found = sessionFor(targetTask);
                boolean created = found == null;
                if (created) {
                    // At most 8 sessions are kept; going past this fails the start and goes
                    // through the catch below.
                    if (sessions.size() >= 8) throw new IllegalStateException("关联小窗数量已达上限");
                    target = snapshot((int) a.field(targetTask, "mTaskId"),
                            component.getPackageName(), before.token, true);
                    // The new session remembers its origin so closing it can return there.
                    target.returnTo = before;
                    // The new session shares the origin's lease, so that lease's death recovers
                    // both.
                    bindAndSave(target, before.lease);
                    found = target;
                } else if (found.restoring) {
                    return null;
                }
                SwitchStart start = new SwitchStart(before, found, created, openGeneration);
                pendingStart = start;
                maskAndActivate(found, targetTask, before.placement);
                // If the start is still pending after 10 s, it is cancelled and recovery runs; a
                // start that already finished is ignored.
                handler.postDelayed(() -> {
                    if (pendingStart != start) return;
                    cancelStart("start-timeout");
                    recover("关联任务启动超时");
                }, 10_000L);
                log.accept("LINKED_START from=" + before.taskId + " to=" + found.taskId
                        + " retained=" + sessions.size() + " created=" + created);
                return start;
            }
        } catch (Exception failure) {
            // The pending start is read before cancelStart clears it, so recovery runs whenever a
            // session was created or a start was pending.
            SwitchStart start = pendingStart;
            cancelStart("start-failed");
            if (target != null || start != null) handler.post(() -> recover("关联任务接管失败"));
            log.accept("LINKED_START_FAILED " + FrameworkAccess.reason(failure));
        }
        return null;
    }
    void activityStartResult(Object startedRecord, boolean started) {
        // Results are dispatched on the record type returned from activityStarting.
        if (startedRecord instanceof ShareReused reused) {
            if (started) handler.post(() -> presentShared(reused.target(), 0));
            return;
        }
        if (startedRecord instanceof ShareStarted shared) { shareResult(shared, started); return; }
        if (!(startedRecord instanceof SwitchStart start)) return;
        handler.post(() -> {
            try {
                synchronized (lock) {
                    if (pendingStart != start) return;
                    pendingStart = null;
                    Session target = start.target();
                    // On a failed start, a newer generation, or a dead lease, the origin is
                    // reactivated; the target is retired only if this start created it.
                    if (!started || start.generation() != openGeneration || !target.lease.isBinderAlive()) {
                        activate(start.from(), target.placement);
                        if (start.created()) retire(target);
                        return;
                    }
                    if (target.startMask != null) target.startMask.transfer();
                    a.call(target.task, "moveToFront", new Class<?>[] {String.class}, "NativeComplements-linked");
                    a.call(root, "ensureActivitiesVisible");
                    a.call(root, "resumeFocusedTasksTopActivities");
                    focusExpanded(target);
                    renderFrame(target);
                    if (start.created()) {
                        history.windowed(new WindowHistory.Entry(
                                target.taskId, target.userId, target.pkg, target.component, target.baseId));
                        saveHistory();
                        notifyRecents();
                        handler.postDelayed(() -> tick(target), 250L);
                    }
                    report("LINKED_ACTIVE");
                }
            } catch (Throwable failure) {
                recover("关联小窗切换失败：" + FrameworkAccess.reason(failure));
            }
        });
    }
    private void cancelStart(String cause) {
        SwitchStart start = pendingStart;
        // This is cleared before the lock is taken, so a late result or timeout for the same start
        // becomes a no-op.
        pendingStart = null;
        if (start == null) return;
        try {
            synchronized (lock) {
                if (start.target().startMask != null) start.target().startMask.transfer();
                if (active == start.target()) renderFrame(start.target());
            }
        } catch (Exception failure) {
            log.accept("LINKED_CANCEL_FAILED " + FrameworkAccess.reason(failure));
        }
        log.accept("LINKED_CANCEL " + cause);
    }
    private Session sessionFor(Object task) {
        if (task == null) return null;
        // Tasks are matched by identity, not by task id.
        for (Session session : sessions) if (session.task == task) return session;
        return null;
    }
    private boolean live(Session session) throws Exception {
        // A session counts as live only if its task id still maps to the same task object and that
        // task has a running top activity.
        return session != null && !session.restoring && find(session.taskId) == session.task
                && a.call(session.task, "topRunningActivity") != null;
    }
    private Session returnTarget(Session session) throws Exception {
        if (session.returnTo == null) return null;
        Set<Session> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The identity set stops the walk if the returnTo links loop.
        for (Session candidate = session.returnTo; candidate != null && seen.add(candidate);
                candidate = candidate.returnTo) {
            if (live(candidate)) return candidate;
        }
        // If no session in the chain is live, any other live session with the same token is used.
        for (Session candidate : sessions) {
            if (candidate != session && candidate.token.equals(session.token) && live(candidate)) return candidate;
        }
        return null;
    }
}
