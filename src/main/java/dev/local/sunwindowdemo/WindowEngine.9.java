package dev.local.sunwindowdemo;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class WindowEngine {
    final FrameworkAccess a;
    private final Consumer<String> log;
    private Context context;
    private Handler handler;
    private Object root;
    private Object atm;
    private Object wms;
    private Object lock;
    final ThreadLocal<ShareLaunch> shareLaunch = new ThreadLocal<>();
    private final WindowHistory history = new WindowHistory();
    private final Map<Integer, Long> fullscreenSeen = new HashMap<>();
    private volatile boolean hideRecents;
    private volatile List<Session> sessions = List.of();
    private volatile Session active;
    private volatile SwitchStart pendingStart;
    private Session pendingRecovery;
    private boolean recoveryReadyRechecked;
    private int recoveryWaits;
    private boolean visibleResumeReady;
    private volatile boolean recovering;
    private final ThreadLocal<Object> resizeCandidate = new ThreadLocal<>();

    /**
     * Returns an empty array whenever hideRecents is off. Otherwise it lists every history entry
     * whose task can no longer be found or that hideRecent() currently hides. An entry that throws
     * is left out, so one bad task cannot hide the rest.
     */
    private int[] hiddenIds() {
        if (!hideRecents) {
            return new int[0];
        }
        var ids = new ArrayList<Integer>();
        synchronized (lock) {
            for (var entry : history.entries()) {
                try {
                    var task = find(entry.taskId());
                    if (task == null || hideRecent(task)) {
                        ids.add(entry.taskId());
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    // Polls the private history: drops finished tasks and marks tasks that stayed fullscreen long enough.
    private void historyTick() {
        try {
            synchronized (lock) {
                // The readiness recheck runs at most once per recovery, guarded by
                // recoveryReadyRechecked. It only restarts recovery when more than 100 waits have
                // already piled up, and it resets that counter first.
                if (recovering && !recoveryReadyRechecked && pendingRecovery != null
                        && recoveryStateReady(pendingRecovery)) {
                    recoveryReadyRechecked = true;
                    if (recoveryWaits > 100) {
                        recoveryWaits = 0;
                        recover("系统就绪后恢复");
                    }
                }
            }
        } catch (Exception error) {
            log.accept("RECOVERY_READINESS_FAILED " + FrameworkAccess.reason(error));
        }
        boolean changed = false;
        for (var entry : history.entries()) {
            try {
                synchronized (lock) {
                    var task = find(entry.taskId());
                    if (task == null) {
                        // A task missing from find() is dropped only if this second lookup also
                        // returns null. Otherwise the entry is kept and checked again on the next
                        // tick.
                        if (a.lookup.invoke(root, entry.taskId(), 1) == null) {
                            history.removed(entry.taskId());
                            changed = true;
                        }
                        continue;
                    }
                    if (!matches(task, entry)) {
                        history.removed(entry.taskId());
                        changed = true;
                        continue;
                    }
                    var owned = owns(task);
                    var top = a.call(task, "getTopVisibleAppMainWindow");
                    var focused = a.focused.invoke(root) == task;
                    // Every condition must hold on the same tick: the task is unowned, focused, in
                    // mode 1, visible-requested and not animating, and its top window is drawn and
                    // visible. Any miss clears the timer below.
                    var fullscreen = !owned && focused && a.integer(task, "getWindowingMode") == 1
                        && a.bool(task, "isVisibleRequested") && !a.animating(task)
                        && top != null && a.bool(top, "isDrawn") && a.bool(top, "isVisible");
                    if (fullscreen) {
                        var actual = (Configuration) a.call(a.field(top, "mLastReportedConfiguration"),
                                "getMergedConfiguration");
                        var desired = (Rect) a.call(task, "getBounds");
                        var real = (Rect) a.call(a.field(actual, "windowConfiguration"), "getBounds");
                        var frame = (Rect) a.call(top, "getFrame");
                        var windowConfiguration = a.field(actual, "windowConfiguration");
                        // This second pass checks what the window was last told, not what the task
                        // asks for. The reported mode must also be 1, and the frame must be
                        // non-empty and inside the task bounds.
                        fullscreen = a.integer(windowConfiguration, "getWindowingMode") == 1
                            && !frame.isEmpty() && desired.contains(frame) && !real.isEmpty();
                    }
                    if (!fullscreen) {
                        fullscreenSeen.remove(entry.taskId());
                        continue;
                    }
                    var now = SystemClock.elapsedRealtime();
                    // putIfAbsent keeps the first sighting, so the 120 ms counts from when the
                    // task first qualified without a break. The tick runs every 400 ms, so in
                    // practice a task becomes ready on its second qualifying tick.
                    var start = fullscreenSeen.putIfAbsent(entry.taskId(), now);
                    if (start == null || now - start < 120L) {
                        continue;
                    }
                    // A snapshot is recorded on every qualifying tick until fullscreenReady()
                    // accepts the entry. A failed snapshot is only logged and does not stop the
                    // readiness update.
                    try {
                        var snapshots = a.field(wms, "mTaskSnapshotController");
                        a.call(snapshots, "recordSnapshot",
                            new Class<?>[] { a.task }, task);
                    } catch (Exception error) {
                        log.accept("SNAPSHOT_REFRESH_FAILED task=" + entry.taskId() + " "
                            + FrameworkAccess.reason(error));
                    }
                    if (!history.fullscreenReady(entry.taskId(), false, true, true, true, false)) {
                        continue;
                    }
                    fullscreenSeen.remove(entry.taskId());
                    changed = true;
                    log.accept("HISTORY_FULLSCREEN_READY task=" + entry.taskId());
                }
            } catch (Exception error) {
                log.accept("HISTORY_CHECK_FAILED task=" + entry.taskId() + " " + FrameworkAccess.reason(error));
            }
        }
        // History is saved before recents are told, so the refresh sees the stored state.
        if (changed) {
            saveHistory();
            notifyRecents();
        }
        // Reschedules itself whatever happened above, so the poll keeps running after per-task
        // failures.
        handler.postDelayed(this::historyTick, 400);
    }

    private void notifyRecents() {
        // pushHistory runs outside the lock, before the stack-change notification that is made
        // under it.
        pushHistory();
        try {
            synchronized (lock) {
                var controller = a.field(atm, "mTaskChangeNotificationController");
                a.call(controller, "notifyTaskStackChanged");
            }
        } catch (Exception error) {
            log.accept("RECENTS_REFRESH_FAILED " + FrameworkAccess.reason(error));
        }
    }

    boolean hideRecent(Object task) {
        if (!hideRecents) {
            return false;
        }
        try {
            // The focused mode-1 task is never hidden, even when it matches a history entry,
            // unless a session owns it.
            if (!owns(task) && a.integer(task, "getWindowingMode") == 1 && a.focused.invoke(root) == task) {
                return false;
            }
            return matches(task, history.get((Integer) a.field(task, "mTaskId")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns true only when all of these hold: another task holds the display's top fullscreen
     * opaque window, the candidate is that window, an owned window or the system UI screenshot
     * overlay, and every visible unowned sibling task is in mode 1 or 2. Any error gives false.
     */
    boolean preserveImmersive(Object parent, Object candidate) {
        var session = active;
        if (session == null || session.restoring || candidate == null) {
            return false;
        }
        try {
            var display = a.field(parent, "mDisplayContent");
            if (display != a.call(session.task, "getDisplayContent")) {
                return false;
            }
            var policy = a.call(display, "getDisplayPolicy");
            var top = a.field(policy, "mTopFullscreenOpaqueWindowState");
            if (top == null || a.call(top, "getTask") == session.task) {
                return false;
            }
            var attrs = (WindowManager.LayoutParams) a.field(candidate, "mAttrs");
            var systemOverlay = "com.android.systemui".equals(attrs.packageName)
                && attrs.getTitle() != null && attrs.getTitle().toString().contains("Screenshot");
            if (candidate != top && !owns(a.call(candidate, "getTask"))
                && !systemOverlay) {
                return false;
            }
            for (var child : (List<?>) a.field(session.parent, "mChildren")) {
                if (owns(child) || !a.task.isInstance(child)
                    || !a.bool(child, "isVisible")) {
                    continue;
                }
                var mode = a.integer(child, "getWindowingMode");
                if (mode != 1 && mode != 2) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void gestureStart(Intent intent) {
        try {
            // When recovery is still running, this call is queued to run again and returns here.
            if (waitForRecovery(intent, () -> gestureStart(intent))) {
                return;
            }
            if (normalOccupied()) {
                throw new IllegalStateException("默认窗已被占用");
            }
            synchronized (lock) {
                var task = find(intent.getIntExtra("taskId", -1));
                if (task == null) {
                    throw new IllegalStateException("手势任务已结束");
                }
                var actual = (ComponentName) a.field(task, "realActivity");
                if (actual == null || !actual.getPackageName().equals(intent.getStringExtra("package"))) {
                    throw new IllegalStateException("手势任务已变化");
                }
            }
            command(new Intent(intent).putExtra("op", "START").putExtra("morphEntry", true));
        } catch (Exception error) {
            // Any failure cancels the back preparation and completes the open as failed, so the
            // token is not left pending.
            cancelBackPreparation(intent.getStringExtra("token"));
            completeOpen(intent, false);
            note("GESTURE_FAILED：" + FrameworkAccess.reason(error));
        }
    }

    /**
     * A session that is restoring no longer counts as owning its task.
     */
    boolean owns(Object task) {
        var session = sessionFor(task);
        return session != null && !session.restoring;
    }

    /**
     * resizeCandidate is per thread. It lets one window that no session owns yet through on the
     * thread that set it.
     */
    boolean allowResize(Object window) {
        return window != null && (window == resizeCandidate.get() || owns(window));
    }

    private void focusExpanded(Session session) throws Exception {
        // No focus change happens while the keyguard is locked.
        if (active != session || session.restoring || session.closing
            || context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
            return;
        }
        var activity = a.call(session.task, "topRunningActivity");
        if (activity == null) {
            return;
        }
        // The order matters. The activity moves to the top first, then becomes the display's
        // focused app, and only then is window focus recomputed.
        a.call(activity, "moveFocusableActivityToTop",
            new Class<?>[] { String.class }, "NativeComplements-expand");
        var display = a.call(session.task, "getDisplayContent");
        a.call(display, "setFocusedApp", new Class<?>[] { a.activity }, activity);
        a.call(wms, "updateFocusedWindowLocked",
            new Class<?>[] { int.class, boolean.class }, 0, true);
        log.accept("MINI_EXPAND_FOCUS task=" + session.taskId
            + " window=" + a.field(display, "mCurrentFocus"));
    }

    private void repairNormalFocus(Session session) {
        try {
            synchronized (lock) {
                // Focus is only repaired for a presented normal frame that is idle in every
                // respect listed here. Any transition, rotation, cover, pending start or dead
                // lease leaves focus alone.
                if (active != session || !"normal".equals(session.frame) || !session.presented
                    || session.restoring || session.closing || session.parked
                    || session.screenSuspended || session.transitioning || session.fullTransition
                    || session.cover != null || session.rotation.active()
                    || pendingStart != null || !session.lease.isBinderAlive()
                    || a.animating(session.task) || screenBlocked()) {
                    return;
                }
                var display = a.call(session.task, "getDisplayContent");
                var focused = display == null ? null : a.field(display, "mCurrentFocus");
                if (focused == null) {
                    return;
                }
                var task = a.call(focused, "getTask");
                if (task == null || task == session.task) {
                    return;
                }
                var params = (WindowManager.LayoutParams) a.field(focused, "mAttrs");
                var dimBehind = (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
                var mode = a.integer(task, "getWindowingMode");
                // WindowPolicy decides from the window type, dim-behind flag and task mode whether
                // this focused window may lose focus.
                if (!WindowPolicy.mayRestoreNormalFocus(params.type, dimBehind, mode)
                    || a.animating(task)) {
                    return;
                }
                focusExpanded(session);
                renderFrame(session);
                frameReport("NORMAL_FOCUS_REPAIRED");
                log.accept("NORMAL_FOCUS_REPAIRED task=" + session.taskId
                    + " backgroundTask=" + a.field(task, "mTaskId"));
            }
        } catch (Exception | LinkageError error) {
            log.accept("NORMAL_FOCUS_REPAIR_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
    }

    boolean keepVisibleResumed(Object child, Object top) {
        Session session;
        try {
            session = sessionFor(a.call(child, "getTask"));
        } catch (Exception ignored) {
            return false;
        }
        // These cheap checks run without the lock and are repeated under it, because the session
        // can change in between. Due to operator precedence, a suspended screen only blocks when
        // continueHidden() is false.
        if (!visible(session) || session.restoring || session.closing
            || session.fullTransition || session.parked
            || session.screenSuspended && !continueHidden(session)
            || lock == null
            || (!"mini".equals(session.frame) && !"normal".equals(session.frame))) {
            return false;
        }
        try {
            synchronized (lock) {
                if (!visible(session) || a.call(child, "getTask") != session.task
                    || !session.lease.isBinderAlive()
                    || context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                    && !continueHidden(session)
                    || a.bool(child, "shouldSleepOrShutDownActivities")) {
                    return false;
                }
                var current = a.call(child, "topRunningActivity");
                if (current == null || (boolean) a.field(current, "finishing")
                    || !a.bool(current, "isVisibleRequested")
                    || !a.bool(current, "attachedToProcess")) {
                    return false;
                }
                var visibility = (int) a.call(child, "getVisibility",
                    new Class<?>[] { a.activity }, top);
                // Only visibility 0 keeps the fragment resumed.
                return visibility == 0;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    boolean retainMiniActivity(Object current, Object top) {
        try {
            var session = sessionFor(a.call(current, "getTask"));
            if (!visible(session) || !"mini".equals(session.frame)) {
                return false;
            }
            var fragment = a.call(current, "getTaskFragment");
            // The activity must still be the top running one of its fragment, and the session must
            // still be visible after the check above.
            return keepVisibleResumed(fragment, top) && visible(session)
                && a.call(fragment, "topRunningActivity") == current;
        } catch (Exception ignored) {
            return false;
        }
    }

    boolean shouldResumeMiniActivity(Object current, Object top) {
        if (!retainMiniActivity(current, top)) {
            return false;
        }
        try {
            return (boolean) a.call(current, "shouldMakeActive",
                new Class<?>[] { a.activity }, top)
                && a.bool(current, "canResumeByCompat");
        } catch (Exception ignored) {
            return false;
        }
    }

    private void resumeMini(Session session) {
        if (!visibleResumeReady || !visible(session) || !"mini".equals(session.frame)
            || session.transitioning || session.backRequested
            || pendingStart != null) {
            return;
        }
        try {
            var current = a.call(session.task, "topRunningActivity");
            if (current == null) {
                return;
            }
            var state = String.valueOf(a.call(current, "getState"));
            // Only activities in one of these four states are resumed. Any other state, including
            // RESUMED, is left as is.
            if (!"PAUSED".equals(state) && !"STARTED".equals(state)
                && !"STOPPED".equals(state) && !"STOPPING".equals(state)) {
                return;
            }
            var fragment = a.call(current, "getTaskFragment");
            if (!shouldResumeMiniActivity(current, null)) {
                return;
            }
            a.call(fragment, "resumeTopActivity",
                new Class<?>[] { a.activity, ActivityOptions.class, boolean.class },
                null, null, false);
        } catch (Exception error) {
            // After the first failure, this method makes no further attempts until
            // visibleResumeReady is set again.
            visibleResumeReady = false;
            log.accept("MINI_RESUME_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
    }

    boolean ownsActivityToken(IBinder token) throws Exception {
        // Before the lock exists, no token is owned.
        if (lock == null) {
            return false;
        }
        synchronized (lock) {
            var activity = a.method(a.activity, "forTokenLocked", IBinder.class)
                .invoke(null, token);
            var pending = shareLaunch.get();
            // A pending share launch on this thread also counts, unless it is marked native
            // fullscreen.
            return activity != null && (owns(a.call(activity, "getTask"))
                || pending != null && !pending.nativeFullscreen() && pending.request() == activity);
        }
    }

    int clientMode(Object client, boolean token) throws Exception {
        synchronized (lock) {
            if (token) {
                var activity = a.method(a.activity, "forTokenLocked", IBinder.class)
                    .invoke(null, (IBinder) client);
                // Unknown tokens, and clients that are not binder interfaces, get mode 1.
                return activity == null ? 1
                    : WindowPolicy.clientMode((String) a.field(activity, "packageName"));
            }
            if (!(client instanceof IInterface callback)) {
                return 1;
            }
            var binder = callback.asBinder();
            var pkg = new String[1];
            for (var session : sessions) {
                if (!session.restoring) {
                    a.call(session.task, "forAllWindows",
                        new Class<?>[] { Consumer.class, boolean.class },
                        (Consumer<Object>) item -> {
                            try {
                                if (((IInterface) a.field(item, "mClient")).asBinder().equals(binder)) {
                                    pkg[0] = session.pkg;
                                }
                            } catch (Exception error) {
                                // Checked exceptions cannot leave a Consumer, so they are wrapped
                                // and rethrown out of the walk.
                                throw new IllegalStateException(error);
                            }
                        }, false);
                }
            }
            // If no window matched, pkg[0] is null. If several matched, the last one wins.
            return WindowPolicy.clientMode(pkg[0]);
        }
    }

    int activityClientMode(Object activity) throws Exception {
        return WindowPolicy.clientMode((String) a.field(activity, "packageName"));
    }

    boolean ownsClientWindow(Object client) throws Exception {
        // An empty session list, a missing lock or a client that is not a binder interface gives
        // false without taking the lock.
        if (sessions.isEmpty() || lock == null || !(client instanceof IInterface callback)) {
            return false;
        }
        var binder = callback.asBinder();
        var found = new boolean[1];
        synchronized (lock) {
            for (var session : sessions) {
                if (!session.restoring) {
                    a.call(session.task, "forAllWindows", new Class<?>[] {
                        Consumer.class, boolean.class
                    }, (Consumer<Object>) item -> {
                        try {
                            if (((IInterface) a.field(item, "mClient"))
                                .asBinder().equals(binder)) {
                                found[0] = true;
                            }
                        } catch (Exception error) {
                            throw new IllegalStateException(error);
                        }
                    }, false);
                }
            }
        }
        return found[0];
    }

    Object clientInsets(Object client, Object state) throws Exception {
        if (state == null || !(client instanceof IInterface callback)) {
            return state;
        }
        synchronized (lock) {
            var binder = callback.asBinder();
            var match = new Session[1];
            for (var session : sessions) {
                if (!session.restoring) {
                    a.call(session.task, "forAllWindows", new Class<?>[] {
                        Consumer.class, boolean.class
                    }, (Consumer<Object>) item -> {
                        try {
                            if (((IInterface) a.field(item, "mClient"))
                                .asBinder().equals(binder)) {
                                match[0] = session;
                            }
                        } catch (Exception error) {
                            throw new IllegalStateException(error);
                        }
                    }, false);
                }
            }
            var session = match[0];
            // The state passed in is returned as is when no live session owns the client or the
            // session has no placement.
            if (session == null || session.placement == null) {
                return state;
            }
            var constructor = state.getClass().getDeclaredConstructor(state.getClass(), boolean.class);
            var copy = constructor.newInstance(state, true);
            // Normal frames take their screen from normalForIme(). Other frames use the placement
            // directly.
            var screen = "normal".equals(session.frame) ? normalForIme(session) : session.placement;
            a.call(copy, "setDisplayFrame",
                new Class<?>[] { Rect.class }, new Rect(0, 0, screen.width(), screen.height()));
            a.call(copy, "setDisplayCutout",
                new Class<?>[] { DisplayCutout.class },
                a.field(DisplayCutout.class, "NO_CUTOUT").get(null));
            // System bars and cutout are hidden with empty frames, so the placed window reserves
            // no space for them. Only IME sources are kept and moved into window coordinates.
            var bars = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            var count = (int) a.integer(copy, "sourceSize");
            for (var index = 0; index < count; index++) {
                var source = a.call(copy, "sourceAt",
                    new Class<?>[] { int.class }, index);
                var type = (int) a.integer(source, "getType");
                if ((type & bars) != 0) {
                    a.call(source, "setVisible",
                        new Class<?>[] { boolean.class }, false);
                    a.call(source, "setFrame", new Class<?>[] { Rect.class }, new Rect());
                    a.call(source, "setVisibleFrame",
                        new Class<?>[] { Rect.class }, (Object) null);
                } else if (type == WindowInsets.Type.ime()) {
                    a.call(source, "setFrame", new Class<?>[] { Rect.class },
                        logicalInsets((Rect) a.call(source, "getFrame"), screen));
                    if (a.call(source, "getVisibleFrame") instanceof Rect visible) {
                        a.call(source, "setVisibleFrame",
                            new Class<?>[] { Rect.class }, logicalInsets(visible, screen));
                    }
                }
            }
            return copy;
        }
    }

    // Maps a screen rect into the unscaled coordinates of the placed window.
    private static Rect logicalInsets(Rect source, Geometry.Placement placement) {
        return new Rect(
            Math.round((source.left - placement.x()) / placement.scale()),
            Math.round((source.top - placement.y()) / placement.scale()),
            Math.round((source.right - placement.x()) / placement.scale()),
            Math.round((source.bottom - placement.y()) / placement.scale()));
    }

    boolean blockContentTouch(Object window) {
        try {
            var session = sessionFor(a.call(window, "getTask"));
            if (session == null) {
                return false;
            }
            // A mini frame always blocks content touches. Any other frame blocks only in the
            // listed states, or while the start mask is holding.
            if (session.parked || session.restoring || session.screenSuspended
                || session.rotation.active() || session.closing || "mini".equals(session.frame)) {
                return true;
            }
            return session.startMask != null && session.startMask.holding();
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean suppressTransition(Session session) {
        // A restoring session keeps its transition only for a foreground restore without a full
        // transition. Any other session keeps it only for a full transition that is not closing.
        return session.restoring ? !session.restoreForeground || session.fullTransition
            : !session.fullTransition || session.closing;
    }

}
