package dev.local.sunwindowdemo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.Choreographer;
import android.view.SurfaceControl;
import android.view.animation.PathInterpolator;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class WindowEngine {
    static final String HISTORY = "dev.nativecomplements.module.HISTORY";

    static final String HISTORY_QUERY = "dev.nativecomplements.module.HISTORY_QUERY";

    private static final int MAX_LINKED_TASKS = 8;

    private final AtomicFile journal = new AtomicFile(new File("/data/system/sunwindow-demo5.json"));

    private final WindowOrientation orientations =
            new WindowOrientation(new File("/data/system/nativecomplements-window-orientation.json"));

    private final AtomicBoolean orientationSaveQueued = new AtomicBoolean();

    private volatile int clientUid = -1;

    private volatile int uiUid = -1;

    private volatile boolean autoMinimizeOnOpen = true;

    final ThreadLocal<ShareLaunch> shareLaunch = new ThreadLocal<>();

    final ThreadLocal<NativeForeground> launchForeground = new ThreadLocal<>();

    private String uiTouch = "尚未收到角落触摸";

    private final WindowHistory history = new WindowHistory();

    private final AtomicFile historyFile =
            new AtomicFile(new File("/data/system/sunwindow-hidden-tasks.json"));

    /**
     * Compared with each open's "generation" extra to tell whether a newer open has replaced it.
     */
    private volatile long openGeneration;

    // Code 1 carries window control commands; codes 2, 3 and 4 prepare, cancel and finish a back preview.
    private final Binder controlChannel =
            new Binder() {
                @Override
                protected boolean onTransact(
                        int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // Codes 2-4 accept only the UI process uid; -1 means no UI uid is registered
                    // yet. A false return tells the caller the transaction was not handled.
                    if (code == 2) {
                        if (uiUid < 0 || Binder.getCallingUid() != uiUid) {
                            return false;
                        }

                        // The reads below must stay in this exact order and types, and
                        // enforceNoDataAvail rejects any trailing data.
                        data.enforceInterface("dev.nativecomplements.module.frames.v16");

                        int taskId = data.readInt();
                        String packageName = data.readString();
                        String token = data.readString();
                        RectF finger = data.readTypedObject(RectF.CREATOR);
                        float radius = data.readFloat();
                        SurfaceControl source = data.readTypedObject(SurfaceControl.CREATOR);

                        data.enforceNoDataAvail();

                        boolean prepared = prepareBack(taskId, packageName, token, finger, radius, source);

                        // prepareBack has made its own copy if it needed one, so the parceled
                        // snapshot is always released here, whether or not preparation succeeded.
                        if (source != null) {
                            source.release();
                        }

                        if (reply != null) {
                            reply.writeNoException();
                            reply.writeBoolean(prepared);
                        }
                        return true;
                    }

                    if (code == 3) {
                        if (uiUid < 0 || Binder.getCallingUid() != uiUid) {
                            return false;
                        }

                        data.enforceInterface("dev.nativecomplements.module.frames.v16");

                        String token = data.readString();

                        data.enforceNoDataAvail();

                        // Cancellation runs later on the handler thread and sends no reply.
                        handler.post(
                                () -> {
                                    cancelBackPreparation(token);
                                });

                        return true;
                    }

                    if (code == 4) {
                        if (uiUid < 0 || Binder.getCallingUid() != uiUid) {
                            return false;
                        }

                        data.enforceInterface("dev.nativecomplements.module.frames.v16");

                        String token = data.readString();

                        data.enforceNoDataAvail();

                        // A finish request without a reply parcel (one-way) is refused, because
                        // the result is the transaction itself.
                        if (reply == null) {
                            return false;
                        }

                        // The local transaction is closed once it has been written into the reply.
                        // A null result from backFinishMask is written as a null typed object.
                        try (SurfaceControl.Transaction frame = backFinishMask(token)) {
                            reply.writeNoException();
                            reply.writeTypedObject(frame, 0);
                        }

                        return true;
                    }

                    if (code != 1) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    if (!controlUid(Binder.getCallingUid())) {
                        return false;
                    }

                    data.enforceInterface("dev.nativecomplements.module.frames.v16");

                    Intent command = Intent.CREATOR.createFromParcel(data);

                    data.enforceNoDataAvail();

                    String operation = command.getStringExtra("op");

                    Set<String> allowed =
                            Set.of(
                                    "RESIZE",
                                    "END_RESIZE",
                                    "MOVE",
                                    "RELEASE",
                                    "DOCK",
                                    "MINI",
                                    "NORMAL",
                                    "FULL",
                                    "CLOSE",
                                    "MINI_SIZE",
                                    "MUTE",
                                    "RESTORE_MINI",
                                    "MINI_DRAG",
                                    "MINI_DRAG_CANCEL",
                                    "EDGE_DRAG",
                                    "EDGE_DOCK",
                                    "EDGE_BAR_DRAG",
                                    "EDGE_BAR_DOCK",
                                    "EDGE_DRAG_CANCEL");

                    // Set.of(...).contains(null) throws NullPointerException, so a missing "op" is
                    // mapped to "", which is never in the set and gets the command rejected.
                    if (!allowed.contains(operation == null ? "" : operation)) {
                        return false;
                    }

                    // The command is accepted as soon as the op name passes; target lookup and
                    // token checks happen later in enqueueControl on the handler thread.
                    handler.post(
                            () -> {
                                enqueueControl(command);
                            });

                    return true;
                }
            };

    private Object lock;

    private Object root;

    private Object wms;

    private Object atm;

    private WindowAudio audio;

    private Context context;

    private Handler handler;

    private Choreographer frames;

    private boolean attached;

    private boolean uiReady;

    private boolean launchRoutingReady;

    private boolean visibleResumeReady;

    private boolean continuationReady;

    private WindowContinuation continuation;

    private Intent recoveryOpen;

    private long uiSeen;

    private volatile Session pinned;

    private Session pendingRecovery;

    private volatile boolean recovering;

    private boolean recoveryReadyRechecked;

    private Runnable recoveryRetry;

    private int recoveryWaits;

    private volatile List<Session> sessions = List.of();

    private volatile Session active;

    private final ThreadLocal<Object> resizeCandidate = new ThreadLocal<>();

    /**
     * Keyed by the identity of framework task objects, not by equals().
     */
    private final Map<Object, Session> coverTasks = new IdentityHashMap<>();

    private volatile SwitchStart pendingStart;

    private volatile boolean refreshQueued;

    private volatile int windowDim = 20;

    private volatile boolean endOnClose;

    private IBinder frameSink;

    private IBinder uiLease;

    private volatile boolean keepEdgeAwake;

    private volatile boolean landscapeShareWindow;

    private volatile boolean hideRecents;

    private final Map<Integer, Long> fullscreenSeen = new HashMap<>();

    private final PathInterpolator modeCurve = new PathInterpolator(0.20f, 0.00f, 0.00f, 1.00f);

    private SuggestionInput suggestionInput;

    private int endedTaskId = -1;

    private final AtomicReference<WindowNavigation.Launch> pendingShortcutLaunch =
            new AtomicReference<>();

    private long frameSequence;

    private String last = "后端正在初始化";

    private BackPreparation backPreparation;

    final FrameworkAccess a;

    private final Consumer<String> log;

    final EntryTrace trace;

    WindowEngine(FrameworkAccess frameworkAccess, Consumer<String> log) {
        this.a = frameworkAccess;
        this.log = log;
        this.trace = new EntryTrace(frameworkAccess, log);
    }

    void launchRoutingReady() {
        launchRoutingReady = true;
    }

    void visibleResumeReady() {
        visibleResumeReady = true;
    }

    void continuationReady() {
        continuationReady = true;
    }

    /**
     * Returns null until lock and root exist, or when nothing is focused or running. Fields are
     * read under the framework lock.
     */
    NativeForeground nativeForeground() throws Exception {
        Object self = lock;
        if (self == null || root == null) {
            return null;
        }

        synchronized (self) {
            Object target = a.focused.invoke(root);
            if (target == null) {
                return null;
            }

            Object top = a.call(target, "topRunningActivity");
            if (top == null) {
                return null;
            }

            return new NativeForeground(
                    target,
                    (String) a.field(top, "packageName"),
                    (Integer) a.field(target, "mUserId"),
                    a.call(target, "getDisplayContent"),
                    a.integer(target, "getWindowingMode"),
                    owns(target));
        }
    }

    private boolean keepNativeForeground(
            NativeForeground foreground,
            Object candidateTask,
            String candidatePackage,
            int candidateUser,
            Object candidateDisplay) {
        // With no native foreground, the candidate is never kept.
        return foreground != null
                && WindowPolicy.nativeForeground(
                        foreground.task,
                        candidateTask,
                        foreground.pkg,
                        candidatePackage,
                        foreground.userId,
                        candidateUser,
                        foreground.display,
                        candidateDisplay,
                        foreground.mode,
                        foreground.owned);
    }

    /**
     * The uids start at -1, and a negative calling uid is rejected, so an unregistered slot can
     * never match.
     */
    private boolean controlUid(int callingUid) {
        return callingUid >= 0 && (callingUid == clientUid || callingUid == uiUid);
    }

    /**
     * Commands must declare protocol 16 and resolve to a visible session whose token matches.
     * Commands for a session that is restoring are dropped.
     */
    private void enqueueControl(Intent command) {
        if (command.getIntExtra("protocol", 0) != 16) {
            return;
        }

        Session target = controlled(command);
        if (target == null || target.restoring) {
            return;
        }

        command.getStringExtra("op");

        command(command);
    }

    private boolean prepareBack(
            int taskId,
            String packageName,
            String token,
            RectF finger,
            float cornerRadius,
            SurfaceControl snapshot) {
        Object self = lock;
        if (self == null
                || handler == null
                || context == null
                || !Wire.allowedPackage(packageName)
                || !Wire.validToken(token)) {
            return false;
        }

        synchronized (self) {
            TaskCover cover = null;
            TaskVisibilityGuard mask = null;

            try {
                if (!uiReady) {
                    return false;
                }

                IBinder lease = uiLease;
                if (lease == null || !lease.isBinderAlive()) {
                    return false;
                }

                // The UI must have been seen within the last 3000 ms.
                if (SystemClock.elapsedRealtime() - uiSeen > 3000) {
                    return false;
                }

                if (normalOccupied() || pendingStart != null || screenBlocked()) {
                    return false;
                }

                Object task = find(taskId);
                // The task must be the focused task, must not already belong to a session, and
                // must be in windowing mode 1 (fullscreen).
                if (task == null
                        || task != a.focused.invoke(root)
                        || sessionFor(task) != null
                        || a.integer(task, "getWindowingMode") != 1) {
                    return false;
                }

                ComponentName component = (ComponentName) a.field(task, "realActivity");
                if (component == null || !packageName.equals(component.getPackageName())) {
                    return false;
                }

                // Only one back preparation exists at a time. A null token releases any earlier
                // one, whoever prepared it.
                cancelBackPreparation(null);

                Object parent = a.call(task, "getParent");
                Object display = a.call(task, "getDisplayContent");
                Rect displayBounds = (Rect) a.call(display, "getBounds");
                boolean snapshotReady =
                        validBackPose(finger, displayBounds)
                                && Float.isFinite(cornerRadius)
                                && cornerRadius >= 0;

                // An unusable pose or radius does not fail preparation. The cover instead starts
                // at the full display bounds with a zero radius.
                RectF start =
                        snapshotReady ? new RectF(finger) : new RectF(displayBounds);
                float radius = snapshotReady ? cornerRadius : 0;

                cover =
                        new TaskCover(
                                a,
                                context,
                                task,
                                parent,
                                packageName,
                                start,
                                start,
                                radius,
                                radius,
                                1f,
                                false);

                mask = cover.mask;

                // The record is stored before any step that can throw, so the catch block's
                // cancelBackPreparation(token) finds it and closes the cover and mask.
                BackPreparation record =
                        backPreparation =
                                new BackPreparation(task, token, mask, cover, lease);

                mask.preserveBackdrop();

                a.call(root, "ensureActivitiesVisible");
                a.call(wms, "requestTraversal");

                if (snapshot != null && snapshot.isValid()) {
                    try (SurfaceControl.Transaction frame = new SurfaceControl.Transaction()) {
                        // The preview is a new SurfaceControl built from the snapshot, so the
                        // caller can release its own snapshot right after this call returns.
                        Constructor<SurfaceControl> constructor =
                                SurfaceControl.class.getDeclaredConstructor(
                                        SurfaceControl.class, String.class);

                        SurfaceControl preview =
                                constructor.newInstance(snapshot, "NativeComplements-back-preview");

                        handler.postDelayed(preview::release, 5000L);

                        mask.inTransaction(frame, preview);
                        frame.apply();
                    }
                }

                // Only the record created by this call is cancelled after 6500 ms; a newer
                // preparation, even with the same token, is left alone. The preview copy has
                // already been released at 5000 ms by then.
                handler.postDelayed(() -> {
                    synchronized (lock) {
                        if (backPreparation == record) {
                            cancelBackPreparation(token);
                        }
                    }
                }, 6500L);

                log.accept(
                        "BACK_PREPARED task="
                                + taskId
                                + " preview="
                                + snapshotReady
                                + " from="
                                + start);

                return true;
            } catch (Throwable exception) {
                cancelBackPreparation(token);
                log.accept("BACK_PREPARE_FAILED " + FrameworkAccess.reason(exception));
                return false;
            }
        }
    }

    /**
     * Width and height may exceed the display by up to 5%, so a 1080 x 2400 display accepts bounds
     * up to 1134 x 2520. The bounds must also overlap the display on both axes.
     */
    private static boolean validBackPose(RectF bounds, Rect display) {
        return bounds != null
                && Float.isFinite(bounds.left)
                && Float.isFinite(bounds.top)
                && Float.isFinite(bounds.right)
                && Float.isFinite(bounds.bottom)
                && bounds.width() > 0
                && bounds.height() > 0
                && bounds.width() <= display.width() * 1.05f
                && bounds.height() <= display.height() * 1.05f
                && bounds.right > display.left
                && bounds.left < display.right
                && bounds.bottom > display.top
                && bounds.top < display.bottom;
    }

    private SurfaceControl.Transaction backFinishMask(String token) {
        Object self = lock;
        if (self == null) {
            return null;
        }

        synchronized (self) {
            BackPreparation record = backPreparation;
            // No transaction is returned when the token differs, the UI lease has been replaced or
            // has died, or the mask no longer holds. The caller then receives null.
            if (record == null
                    || !record.token.equals(token)
                    || record.lease != uiLease
                    || !record.lease.isBinderAlive()
                    || !record.mask.holding()) {
                return null;
            }

            // The caller owns the returned transaction. It is closed here only if building it
            // fails.
            SurfaceControl.Transaction frame = new SurfaceControl.Transaction();

            try {
                record.mask.inTransaction(frame, null);
                Handler source = handler;
                // repairBackMask runs on the handler thread once the caller's transaction is
                // committed, not on the binder thread that returns it.
                frame.addTransactionCommittedListener(source::post, () -> repairBackMask(record));
                return frame;
            } catch (RuntimeException exception) {
                frame.close();
                throw exception;
            }
        }
    }

    /**
     * If the mask still holds after the finish transaction commits, it is hidden. If a session now
     * owns the task and its mask holds, this mask hands over to it. Otherwise it fades using that
     * session's alpha, or 1 when no session owns the task.
     */
    private void repairBackMask(BackPreparation record) {
        synchronized (lock) {
            if (record.mask.holding()) {
                try {
                    record.mask.hide();
                } catch (Exception ignored) {
                }
                return;
            }

            Session newSession = sessionFor(record.task);
            TaskVisibilityGuard current =
                    newSession == null ? null : presentationMask(newSession);

            if (current != null && current.holding()) {
                record.mask.continueWith(current);
                return;
            }

            record.mask.afterTransaction(
                    newSession == null ? 1f : presentationAlpha(newSession));
        }
    }

    /**
     * A null token cancels whatever preparation exists; otherwise the token must match. When a
     * cover exists, closing it releases the mask; a bare mask is released directly.
     */
    private void cancelBackPreparation(String token) {
        Object self = lock;
        if (self == null) {
            return;
        }

        synchronized (self) {
            BackPreparation record = backPreparation;

            if (record == null || (token != null && !record.token.equals(token))) {
                return;
            }

            backPreparation = null;

            if (record.cover != null) {
                record.cover.close();
            } else {
                try {
                    record.mask.release();
                } catch (Exception ignored) {
                }
            }

            // After the cover goes away, visibility and traversal are requested again so the
            // backdrop held during preparation is restored.
            try {
                a.call(root, "ensureActivitiesVisible");
                a.call(wms, "requestTraversal");
            } catch (Exception exception) {
                log.accept("BACK_BACKDROP_RESTORE_FAILED " + FrameworkAccess.reason(exception));
            }

            log.accept("BACK_PREPARATION_RELEASED");
        }
    }

    /**
     * A session counts as visible only when it is the active or the pinned one.
     */
    private boolean visible(Session target) {
        return target != null && (target == active || target == pinned);
    }

    private boolean normalOccupied() {
        return active != null && !active.restoring && "normal".equals(active.frame);
    }

    private boolean entryInputPending(Session target) {
        return visible(target)
                && !target.restoring
                && !target.closing
                && !target.fullTransition
                && !target.screenSuspended
                && !target.rotation.active()
                && "normal".equals(target.frame)
                && (target.entering
                        || (target.cover != null && !target.coverFullscreen));
    }

    /**
     * Queued entry control runs only once input is no longer pending. It is cleared before
     * posting, so it runs at most once. It is checked again when it runs, because the session may
     * have closed or started restoring in between.
     */
    private void completeEntryInput(Session target) throws Exception {
        if (!visible(target)
                || target.restoring
                || target.closing
                || target.fullTransition
                || target.screenSuspended
                || entryInputPending(target)) {
            return;
        }

        if ("normal".equals(target.frame)) {
            focusExpanded(target);
        }

        Intent pending = target.entryControl;
        target.entryControl = null;

        frameReport("ENTRY_INPUT_READY");

        if (pending != null) {
            handler.post(
                    () -> {
                        if (visible(target) && !target.restoring && !target.closing) {
                            command(pending);
                        }
                    });
        }
    }

    /**
     * A negative or missing taskId targets the active session. The token must match exactly, so a
     * missing "token" extra matches nothing.
     */
    private Session controlled(Intent command) {
        int explicitTask = command.getIntExtra("taskId", -1);
        Session target =
                explicitTask < 0
                        ? active
                        : sessions.stream()
                                .filter(item -> item.taskId == explicitTask)
                                .findFirst()
                                .orElse(null);

        return visible(target) && target.token.equals(command.getStringExtra("token"))
                ? target
                : null;
    }

    /**
     * Both tokens being null also counts as a match and ends the recovery wait.
     */
    private void completeOpen(Intent open, boolean dispatched) {
        if (recoveryOpen != null
                && Objects.equals(
                        recoveryOpen.getStringExtra("token"), open.getStringExtra("token"))) {
            recoveryOpen = null;
            report("OPEN_WAIT_END");
        }

        ResultReceiver receiver = open.getParcelableExtra("openReply", ResultReceiver.class);
        // The receiver is taken out of the intent so later handling of the same intent cannot
        // reply a second time.
        open.removeExtra("openReply");

        if (receiver != null) {
            Bundle result = new Bundle();
            result.putBoolean("dispatched", open.getBooleanExtra("launchDispatched", false));

            // An open is superseded when its generation no longer equals openGeneration; a missing
            // generation reads as -1.
            result.putBoolean(
                    "superseded", open.getLongExtra("generation", -1) != openGeneration);

            WindowNavigation.Launch pendingLaunch = pendingShortcutLaunch.get();

            // A pending shortcut launch supplies the taskId only when it belongs to this open's
            // generation.
            result.putInt(
                    "taskId",
                    pendingLaunch != null
                                    && pendingLaunch.generation
                                            == open.getLongExtra("generation", -1)
                            ? pendingLaunch.taskId
                            : open.getIntExtra("taskId", -1));

            // Result code 1 means dispatched, 0 means not.
            receiver.send(dispatched ? 1 : 0, result);
        }
    }

}
