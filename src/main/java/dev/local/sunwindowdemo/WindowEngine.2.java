package dev.local.sunwindowdemo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.Choreographer;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;
import dev.local.sunwindowdemo.features.iconlayers.IconAssets;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Drives the small-window sessions inside the window manager. Framework state is changed only
 * while holding its global lock, taken from the service in attach.
 */
final class WindowEngine {
    final FrameworkAccess frameworkAccess;
    private final AtomicFile journal = new AtomicFile(new File("/data/system/sunwindow-demo5.json"));
    private final WindowOrientation orientations =
            new WindowOrientation(new File("/data/system/nativecomplements-window-orientation.json"));
    private final Consumer<String> log;
    private Context context;
    private Handler handler;
    private Choreographer frames;
    private SuggestionInput suggestionInput;
    private boolean attached;
    /**
     * -1 until the first command broadcast resolves the package uids.
     */
    private volatile int clientUid = -1;
    private volatile int uiUid = -1;
    private volatile Session active;
    private volatile Session pinned;
    private volatile boolean recovering;
    private int recoveryWaits;
    private boolean uiReady;
    private volatile boolean landscapeShareWindow;
    private volatile boolean autoMinimizeOnOpen = true;
    private volatile boolean endOnClose;
    private volatile boolean keepEdgeAwake;
    private long uiSeen;
    private String uiTouch = "尚未收到角落触摸";
    private WindowAudio audio;
    private final WindowHistory history = new WindowHistory();
    private WindowContinuation continuation;
    private volatile boolean hideRecents;
    private volatile List<Session> sessions = List.of();
    /**
     * Keys are framework task objects, so they are compared by reference.
     */
    private final Map<Object, Session> coverTasks =
            new IdentityHashMap<Object, Session>();
    /**
     * Percent, 0..100, clamped when received.
     */
    private volatile int windowDim = 20;
    private volatile long openGeneration;
    private IBinder frameSink;
    final EntryTrace trace;
    private Object wms;
    private Object root;
    private Object lock;
    private Object atm;
    private IBinder uiLease;
    private BackPreparation backPreparation;

    /**
     * Does nothing after a successful attach. Framework handles are read by field name from the
     * window manager service.
     */
    void attach(Object service) {
        if (attached) {
            return;
        }
        try {
            wms = service;
            context = (Context) frameworkAccess.field(wms, "mContext");
            Diagnostics.initialize(context, "system");
            root = frameworkAccess.field(wms, "mRoot");
            lock = frameworkAccess.field(wms, "mGlobalLock");
            atm = frameworkAccess.field(wms, "mAtmService");
            trace.attach(lock);
            HandlerThread thread = new HandlerThread("SunWindowDemo5", Process.THREAD_PRIORITY_DISPLAY);
            thread.start();
            handler = new Handler(thread.getLooper());
            // Optional parts start on the engine thread. Each failure is logged and the rest
            // continue.
            handler.post(() -> {
                try {
                    IconAssets.connect(context);
                } catch (RuntimeException failure) {
                    log.accept("ICON_ASSETS_UNAVAILABLE "
                            + failure.getClass().getSimpleName());
                }
                audio = WindowAudio.create(context, handler, log);
                try {
                    suggestionInput = new SuggestionInput(
                            frameworkAccess, context, root, lock, handler);
                    log.accept("SUGGESTIONS_INPUT_READY");
                } catch (Exception e) {
                    log.accept("SUGGESTIONS_INPUT_UNAVAILABLE "
                            + e.getClass().getSimpleName());
                }
                try {
                    // The SurfaceFlinger-paced Choreographer is reached by reflection. The normal
                    // instance is the fallback.
                    frames = (Choreographer) Choreographer.class
                            .getDeclaredMethod("getSfInstance").invoke(null);
                } catch (Exception e) {
                    frames = Choreographer.getInstance();
                    log.accept("SF_CLOCK_FALLBACK " + e.getClass().getSimpleName());
                }
            });
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (!"dev.nativecomplements.module.COMMAND".equals(intent.getAction())) {
                        return;
                    }
                    try {
                        clientUid = context.getPackageManager()
                                .getApplicationInfo("dev.nativecomplements.module", 0).uid;
                        uiUid = context.getPackageManager()
                                .getApplicationInfo("com.android.systemui", 0).uid;
                        // Both uids are resolved again on every broadcast, and senders that fail
                        // controlUid are dropped.
                        if (!controlUid(getSentFromUid())) {
                            return;
                        }
                        Bundle extra = intent.getExtras();
                        // Only SystemUI with protocol 16 may update the UI lease and preferences.
                        // The dim value is clamped to 0..100.
                        if (getSentFromUid() == uiUid
                                && intent.getIntExtra("protocol", 0) == 16 && extra != null) {
                            uiLease = extra.getBinder("lease");
                            uiSeen = SystemClock.elapsedRealtime();
                            uiReady = intent.getBooleanExtra("hostReady", false);
                            landscapeShareWindow = intent.getBooleanExtra("landscapeShareWindow", false);
                            autoMinimizeOnOpen = intent.getBooleanExtra("autoMinimizeOnOpen", true);
                            endOnClose = intent.getBooleanExtra("endOnClose", false);
                            keepEdgeAwake = intent.getBooleanExtra("keepEdgeAwake", false);
                            windowDim = Rules.clamp(
                                    intent.getIntExtra("windowDim", 20), 0, 100);
                            handler.post(WindowEngine.this::updateContinuation);
                            uiTouch = intent.getStringExtra("lastTouch");
                            // A missing frame channel keeps the previously received one.
                            if (extra.getBinder("frameChannel") != null) {
                                frameSink = extra.getBinder("frameChannel");
                            }
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                    String operation = intent.getStringExtra("op");
                    // Continuous drag and resize operations are queued through enqueueControl.
                    // Everything else runs directly.
                    if ("RESIZE".equals(operation) || "END_RESIZE".equals(operation)
                            || "MOVE".equals(operation) || "RELEASE".equals(operation)
                            || "DOCK".equals(operation)) {
                        enqueueControl(intent);
                    } else {
                        command(intent);
                    }
                }
            }, new IntentFilter("dev.nativecomplements.module.COMMAND"), null, handler,
                    Context.RECEIVER_EXPORTED);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    try {
                        int launcherUid = context.getPackageManager()
                                .getApplicationInfo("com.google.android.apps.nexuslauncher", 0).uid;
                        // History is pushed only to the launcher package's uid.
                        if (getSentFromUid() == launcherUid) pushHistory();
                    } catch (Exception ignored) {
                    }
                }
            }, new IntentFilter("dev.nativecomplements.module.HISTORY_QUERY"), null, handler,
                    Context.RECEIVER_EXPORTED);
            try {
                continuation = new WindowContinuation(context, log);
            } catch (Exception failure) {
                log.accept("EDGE_CONTINUATION_UNAVAILABLE " + FrameworkAccess.reason(failure));
            }
            // Set only after the command receivers are registered. An exception before this point
            // leaves attached false.
            attached = true;
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    // Turning the screen off also cancels any pending recovery open.
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        cancelRecoveryOpen(null);
                    }
                    for (Session session : sessions) {
                        // Hidden and restoring sessions keep their current screen state.
                        if (!visible(session) || session.restoring) {
                            continue;
                        }
                        try {
                            synchronized (lock) {
                                updateScreenState(session);
                            }
                        } catch (Exception failure) {
                            failure(session, failure);
                        }
                    }
                }
            }, screenFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
            handler.post(() -> {
                try {
                    orientations.load();
                } catch (Exception failure) {
                    log.accept("ORIENTATION_MEMORY_LOAD_FAILED "
                            + FrameworkAccess.reason(failure));
                }
                loadHistory();
                historyTick();
                pushHistory();
                note("READY: Android " + Build.VERSION.SDK_INT
                        + "；仅系统框架；默认无窗口改动\n" + capabilities());
                // A journal left on disk means windows were altered before this start, so they are
                // recovered once initialization finishes.
                if (journal.getBaseFile().exists()) {
                    recover("初始化恢复");
                }
            });
        } catch (Throwable failure) {
            log.accept("ATTACH_FAILED " + FrameworkAccess.reason(failure));
        }
    }

    /**
     * Read under the global lock. It returns an error text instead of throwing, because it is also
     * used while reporting failures.
     */
    private String capabilities() {
        try {
            synchronized (lock) {
                return "multiWindow=" + frameworkAccess.field(atm, "mSupportsMultiWindow")
                        + "\nfreeform=" + frameworkAccess.field(atm, "mSupportsFreeformWindowManagement")
                        + "\n恢复记录=" + journal.getBaseFile().exists();
            }
        } catch (Exception failure) {
            return "能力读取失败：" + FrameworkAccess.reason(failure);
        }
    }

    private void command(Intent intent) {
        try {
            String operation = intent.getStringExtra("op");
            // The hideRecents toggle and STATUS are handled before the protocol check, so they
            // work from any protocol. All other operations require protocol 16.
            if (intent.getIntExtra("protocol", 0) == 16
                    && intent.hasExtra("hideRecents")) {
                boolean request = intent.getBooleanExtra("hideRecents", false);
                if (request != hideRecents) {
                    hideRecents = request;
                    saveHistory();
                    notifyRecents();
                }
            }
            if ("STATUS".equals(operation)) {
                pushHistory();
                report("STATUS");
                return;
            }
            if (intent.getIntExtra("protocol", 0) != 16) {
                throw new IllegalStateException("请重启加载 0.2.0 后端");
            }
            if ("OTP_INPUT".equals(operation)) {
                if (suggestionInput != null) suggestionInput.start(intent);
                else {
                    // Without suggestion input, the reply receiver is still answered, with code 0
                    // and no data.
                    ResultReceiver result = intent.getParcelableExtra(
                            "inputReply", ResultReceiver.class);
                    if (result != null) result.send(0, null);
                }
                return;
            }
            if ("CANCEL_OPEN".equals(operation)) {
                cancelRecoveryOpen(intent.getStringExtra("token"));
                return;
            }
            if ("GESTURE".equals(operation)) {
                // Each OPEN, GESTURE or RESTORE bumps the generation, and the copied intent
                // carries the new value. Work from an earlier request can then tell it has been
                // superseded.
                openGeneration++;
                cancelRecoveryOpen(null);
                cancelStart("gesture");
                trace.stop();
                // A copy is sent so the generation extra is not written into the caller's intent.
                gestureStart(new Intent(intent).putExtra("generation", openGeneration));
                return;
            }
            if ("OPEN".equals(operation)) {
                openGeneration++;
                cancelRecoveryOpen(null);
                cancelStart("open");
                trace.stop();
                open(new Intent(intent).putExtra("generation", openGeneration), 0);
                return;
            }
            if ("CLOSE".equals(operation) || "NORMAL".equals(operation)
                    || "MINI".equals(operation) || "FULL".equals(operation)
                    || "RESIZE".equals(operation) || "END_RESIZE".equals(operation)
                    || "RELEASE".equals(operation)
                    || "MOVE".equals(operation) || "DOCK".equals(operation)
                    || "MINI_SIZE".equals(operation)
                    || "MUTE".equals(operation)
                    || "RESTORE_MINI".equals(operation)
                    || "MINI_DRAG".equals(operation)
                    || "MINI_DRAG_CANCEL".equals(operation)
                    || "EDGE_DRAG".equals(operation)
                    || "EDGE_DOCK".equals(operation)
                    || "EDGE_BAR_DRAG".equals(operation)
                    || "EDGE_BAR_DOCK".equals(operation)
                    || "EDGE_DRAG_CANCEL".equals(operation)) {
                control(intent);
                return;
            }
            if ("RESTORE".equals(operation)) {
                openGeneration++;
                cancelRecoveryOpen(null);
                cancelStart("manual-restore");
                trace.stop();
                recoveryWaits = 0;
                Session current = active;
                if (current != null) {
                    // Bumping animationRev lets running animations of the current session see that
                    // a restore has started.
                    current.restoring = true;
                    current.animationRev++;
                    current.closing = false;
                }
                synchronized (lock) {
                    // When a recovery is already running, its sessions are relabelled as a manual
                    // restore.
                    if (recovering) {
                        for (Session value : sessions) {
                            value.recoveryReason = "手动恢复";
                        }
                    }
                }
                recover("手动恢复");
                return;
            }
            if ("CANVAS".equals(operation)) {
                Session current = active;
                // CANVAS applies only to the active session with the same token, and never while
                // it is restoring.
                if (current == null || current.restoring || !current.token.equals(intent.getStringExtra("token"))) {
                    throw new IllegalStateException("没有对应测试任务");
                }
                current.landscape = intent.getBooleanExtra("landscape", false);
                refresh(current);
                note("CANVAS：逻辑画布已切换");
                return;
            }
            if ("START".equals(operation)) {
                // True means the START was deferred until recovery ends and will re-enter command
                // later. Nothing else runs now.
                if (waitForRecovery(intent, () -> command(intent))) return;
                // START is accepted only on API 37.
                if (Build.VERSION.SDK_INT != 37) {
                    throw new IllegalStateException("首版仅验证 Android 17 / API 37");
                }
                requireUnlocked("先解锁屏幕");
                String requestedPackage = intent.getStringExtra("package");
                String requestedToken = intent.getStringExtra("token");
                if (!Wire.allowedPackage(requestedPackage) || !Wire.validToken(requestedToken)) {
                    throw new IllegalArgumentException("目标或标识不匹配");
                }
                intent.getExtras();
                IBinder candidate = uiLease;
                if (candidate == null || !candidate.isBinderAlive()) {
                    throw new IllegalStateException("控制进程已退出");
                }
                Session previous = active;
                Session preparedPinned = pinned;
                Session occupied;
                // Computed before anything changes. If a normal window already occupies the
                // screen, the previous session is parked below; otherwise it becomes the pinned
                // session.
                if (normalOccupied()) {
                    occupied = active;
                } else {
                    occupied = null;
                }
                rememberOrientation(previous);
                Session session;
                synchronized (lock) {
                    // A negative or absent taskId means the currently focused task.
                    Object task = intent.getIntExtra("taskId", -1) < 0
                            ? frameworkAccess.focused.invoke(root)
                            : find(intent.getIntExtra("taskId", -1));
                    // A task that already has a session is shown again rather than snapshotted. If
                    // it cannot be presented yet, waitStart retries; otherwise EntryNotReady is
                    // thrown.
                    Session reused = sessionFor(task);
                    if (reused != null) {
                        if (!presentExisting(reused, false)) {
                            if (!waitStart(intent)) {
                                throw new EntryNotReady();
                            }
                            return;
                        }
                        completeOpen(intent, true);
                        return;
                    }
                    try {
                        session = snapshot(intent.getIntExtra("taskId", -1), requestedPackage,
                                requestedToken, intent.getBooleanExtra("allowInheritedFreeform", false));
                    } catch (EntryNotReady retry) {
                        if (!waitStart(intent)) throw retry;
                        return;
                    }
                    if (intent.hasExtra("entryBegan")) {
                        log.accept("ENTRY_READY task=" + session.taskId
                                + " waitedMs=" + (SystemClock.elapsedRealtime()
                                        - intent.getLongExtra("entryBegan", 0L)));
                    }
                    if (intent.getBooleanExtra("morphEntry", false)) {
                        session.landscape = WindowPolicy.currentLandscape(
                                frameworkAccess.config(session.task, false).orientation,
                                session.orientationRequest, session.landscape);
                        log.accept("CONVERT_ORIENTATION task=" + session.taskId
                                + " landscape=" + session.landscape);
                    }
                }
                trace.arm(requestedPackage, openGeneration);
                // The fade is used for predictive entries and for every entry that is not a morph.
                session.entryFade = intent.getBooleanExtra("predictiveEntry", false)
                        || !intent.getBooleanExtra("morphEntry", false);
                bindLease(session, candidate);
                try {
                    save(session);
                    synchronized (lock) {
                        // The global lock was released between building the session and this
                        // block, and save ran in between. The task, its identity and the lease are
                        // checked again before any window state changes.
                        if (find(session.taskId) != session.task || !identity(session.task, session)
                                || !candidate.isBinderAlive()) {
                            throw new IllegalStateException("准备期间任务或控制进程已改变");
                        }
                        validate(session.task);
                        // Every deferWindowLayout is matched by continueWindowLayout, also on failure.
                        frameworkAccess.call(atm, "deferWindowLayout");
                        try {
                        prepareGeometry(session);
                        session.decoration = new TaskDecoration(frameworkAccess);
                        session.entering = true;
                        session.transitioning = true;
                        session.opacity = 0;
                        session.barAlpha = 0;
                        if (previous != null) {
                            if (occupied == null) {
                                pinned = previous;
                            } else {
                                // Park the previous window out of sight and out of focus.
                                previous.parked = true;
                                previous.opacity = 0;
                                frameworkAccess.opacity(previous.task, 0);
                                frameworkAccess.call(previous.task, "setFocusable",
                                        new Class<?>[]{boolean.class}, false);
                                if (previous.decoration != null) {
                                    previous.decoration.hide(previous.task);
                                }
                            }
                        }
                        active = session;
                        frameReport("ENTRY_TOUCH_GUARD");
                        Object transition = frameworkAccess.field(session.task, "mTransitionController");
                        frameworkAccess.call(transition, "setNoAnimation",
                                new Class<?>[]{frameworkAccess.wc}, session.task);
                        BackPreparation prepared = backPreparation;
                        // A prepared back gesture is adopted only when task, token and lease all
                        // match this start. It is consumed here so it cannot be reused by a later
                        // start.
                        if (prepared != null
                                && prepared.task == session.task
                                && prepared.token.equals(session.token)
                                && prepared.lease == candidate) {
                            prepared.mask.adoptBackdrop();
                            backPreparation = null;
                            if (prepared.cover != null) {
                                session.entryFade = false;
                                session.cover = prepared.cover;
                                session.coverDrawn = false;
                                session.coverFullscreen = false;
                                session.cover.entryDecorations(true);
                                // densityDpi / 160 converts the dp corner radius to pixels. For
                                // example, at 440 dpi a 12 dp radius becomes 33 px.
                                session.cover.resumeTo(visualBounds(session.placement),
                                        frameworkAccess.config(session.task, false)
                                                .densityDpi / 160f
                                                * MotionStyle.radius(
                                                        session.placement.scale(),
                                                        session.defaultScale));
                                coverTasks.put(session.task, session);
                                pollCover(session, session.cover);
                            } else {
                                session.startMask = prepared.mask;
                            }
                        }
                        // With entryFade the cover starts at the final placement. Otherwise it
                        // grows from a full-display placement (scale 1, offset 0) to the final
                        // one.
                        beginCover(session, session.entryFade ? session.placement
                                : new Geometry.Placement(session.displayW, session.displayH,
                                        1f, 0f, 0f), session.placement, false);
                        // The task stays fully transparent until the cover has been drawn over it.
                        frameworkAccess.opacity(session.task, 0);
                        frameworkAccess.call(session.task, "setForceTranslucent",
                                new Class<?>[]{boolean.class}, true);
                        // Force-translucent keeps the content under the small window visible. If
                        // the system refuses it, the start is aborted.
                        if (!frameworkAccess.bool(session.task, "isForceTranslucent")) {
                            throw new IllegalStateException("系统未保留小窗下方的内容");
                        }
                        // 5 is the freeform windowing mode.
                        frameworkAccess.call(session.task, "setWindowingMode",
                                new Class<?>[]{int.class}, 5);
                        if (frameworkAccess.integer(session.task, "getWindowingMode") != 5) {
                            throw new IllegalStateException("系统未进入 freeform");
                        }
                        frameworkAccess.call(session.task, "setAlwaysOnTop",
                                new Class<?>[]{boolean.class}, true);
                        refresh(session);
                        frameworkAccess.call(session.task, "moveToFront",
                                new Class<?>[]{String.class}, "SunWindowDemo8.2");
                        frameworkAccess.call(root, "ensureActivitiesVisible");
                        frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
                        } finally {
                            frameworkAccess.call(atm, "continueWindowLayout");
                        }
                    }
                    history.windowed(new WindowHistory.Entry(session.taskId, session.userId,
                            session.pkg, session.component, session.baseId));
                    saveHistory();
                    notifyRecents();
                    settleNewDefault(occupied, session);
                    completeOpen(intent, true);
                    note("ACTIVE：小窗已开启，无定时退出");
                    // Status reports are limited to one per second per session.
                    if (SystemClock.elapsedRealtime() >= session.nextStatus) {
                        session.nextStatus = SystemClock.elapsedRealtime() + 1000;
                        report("TICK");
                    }
                    // The first tick runs 250 ms after the window opens.
                    handler.postDelayed(() -> tick(session), 250);
                    return;
                } catch (Throwable failure) {
                    // Rollback for any failure after the previous session was touched: restore the
                    // active and pinned references captured before the attempt and un-park the
                    // previous window. It regains focus only when its frame is "normal". The
                    // failure is then rethrown to the outer handler.
                    completeOpen(intent, false);
                    synchronized (lock) {
                        active = previous;
                        pinned = preparedPinned;
                        if (previous != null) {
                            previous.parked = false;
                            previous.opacity = 1;
                            frameworkAccess.call(previous.task, "setFocusable",
                                    new Class<?>[]{boolean.class}, "normal".equals(previous.frame));
                            renderFrame(previous);
                            frameworkAccess.call(root, "ensureActivitiesVisible");
                            frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
                        }
                    }
                    // A session registered in sessions is torn down through finishGroup. One that
                    // never got that far only needs its death link removed from the lease.
                    if (sessions.contains(session)) finishGroup(session, false, "启动未完成");
                    else candidate.unlinkToDeath(session.death, 0);
                    throw failure;
                }
            }
        } catch (Throwable failure) {
            // Every failed command lands here. Any back preparation for the token is dropped and
            // the caller gets a negative completion.
            cancelBackPreparation(intent.getStringExtra("token"));
            completeOpen(intent, false);
            Throwable t = failure;
            note("BLOCKED：" + FrameworkAccess.reason(t) + "\n" + capabilities());
        }
    }

    /**
     * A distinct type, so the start path can catch just this case and retry instead of failing.
     */
    private static final class EntryNotReady extends IllegalStateException {
        EntryNotReady() {
            super("等待当前任务转场结束后再试");
        }
    }
}
