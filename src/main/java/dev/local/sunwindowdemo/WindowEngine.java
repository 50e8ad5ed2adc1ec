package dev.local.sunwindowdemo;

import android.animation.TimeInterpolator;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Choreographer;
import android.view.DisplayCutout;
import android.view.SurfaceControl;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;

import dev.local.sunwindowdemo.features.diagnostics.Diagnostics;
import dev.local.sunwindowdemo.features.iconlayers.IconAssets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the small-window sessions inside the window manager. Framework state is changed only
 * while holding its global lock, taken from the service in attach.
 *
 * Drives one default session (active) and one mini session (pinned), animates changes between
 * their forms on Choreographer frames, and decides when a back gesture on the default window is
 * handled here.
 */
final class WindowEngine {
    /**
     * Action of the broadcast that pushHistory sends to the launcher package, carrying the ids of
     * windowed tasks to hide from recents.
     */
    static final String HISTORY = "dev.nativecomplements.module.HISTORY";

    /**
     * Action the launcher package broadcasts to ask for that list again; attach registers a
     * receiver for it and answers only that package's uid.
     */
    static final String HISTORY_QUERY = "dev.nativecomplements.module.HISTORY_QUERY";

    private static final int MAX_LINKED_TASKS = 8;

    /**
     * An OPEN request gives up once this many milliseconds have passed since the 'began' time
     * stamped on its first pass.
     */
    private static final long OPEN_TIMEOUT = 12000L;
    /**
     * waitForRecovery throws after this many milliseconds, counted from the 'recoveryBegan' time
     * stamped on the request's first wait.
     */
    private static final long RECOVERY_TIMEOUT = 4000L;
    /**
     * Delay in milliseconds between passes of the open() poll loop while it waits for a launch, a
     * task, a shortcut dispatch or a busy transition.
     */
    private static final long REFRESH_DELAY = 32L;
    /**
     * The controlling app's own package: open() refuses it as a target, and shortcut binding never
     * takes its tasks.
     */
    private static final String MODULE = "dev.nativecomplements.module";

    private static final String ORIENTATION_MEMORY = "/data/system/nativecomplements-window-orientation.json";
    /**
     * waitStart re-posts a START every 32 ms and gives up once 1800 ms have passed since the
     * 'entryBegan' time of the first wait.
     */
    private static final long ENTRY_POLL = 32, ENTRY_LIMIT = 1800;
    /**
     * Always-on-top state that snapshot writes into the rebuilt original configuration of an
     * inherited freeform task; snapshot and decode accept this value or 0 as an original top
     * state.
     */
    private static final int ALWAYS_ON_TOP_OFF = 2;
    /**
     * Base animation lengths in milliseconds for animate(), scaled by the animator duration
     * setting: ENTERING for fullscreen or bar-alpha changes, LEAVING for moves within one form.
     */
    private static final long ENTERING = 320, LEAVING = 336;

    /**
     * Path of the recovery journal; the journal field below opens the same file.
     */
    private static final String RECORD = "/data/system/sunwindow-demo5.json";
    private static final String ACTION_RESULT = "dev.nativecomplements.module.RESULT";
    /**
     * Receivers of the first broadcast in report() must hold this permission; the copy sent to
     * SystemUI names no permission.
     */
    private static final String PERMISSION = "dev.nativecomplements.module.CONTROL";
    /**
     * Protocol stamped on every outgoing report and frame; incoming commands are checked against
     * the same value, 16.
     */
    private static final int PROTOCOL = 16;

    /**
     * Holds the original task configuration of every session. save and forget rewrite it before
     * sessions changes, recover reads it when no sessions are in memory, and while it exists with
     * no sessions, open and start requests wait for recovery first.
     */
    private final AtomicFile journal = new AtomicFile(new File("/data/system/sunwindow-demo5.json"));

    /**
     * Remembered landscape choice per user, package and activity; loaded on the handler after
     * attach, updated by rememberOrientation and flushed from a posted task.
     */
    private final WindowOrientation orientations =
            new WindowOrientation(new File("/data/system/nativecomplements-window-orientation.json"));

    /**
     * True while a flush is posted, so a burst of orientation changes queues a single write.
     */
    private final AtomicBoolean orientationSaveQueued = new AtomicBoolean();

    /**
     * Uid of the module package, looked up again on every COMMAND broadcast; it stays -1 until
     * then, a value controlUid never accepts.
     */
    private volatile int clientUid = -1;

    /**
     * SystemUI's uid, looked up together with clientUid; the back-preview binder codes accept only
     * this caller, and its status broadcasts carry the lease and settings.
     */
    private volatile int uiUid = -1;

    /**
     * SystemUI setting that settleNewDefault passes to WindowPolicy.autoMini when a new default
     * window replaces a normal one.
     */
    private volatile boolean autoMinimizeOnOpen = true;

    /**
     * Share launch prepared for the activity start running on this thread; activityStarting and
     * ownsActivityToken compare its request with the record being started.
     */
    final ThreadLocal<ShareLaunch> shareLaunch = new ThreadLocal<>();

    /**
     * Foreground captured for the start running on this thread; prepareShare and activityStarting
     * leave a start alone when WindowPolicy says it should stay in that native foreground.
     */
    final ThreadLocal<NativeForeground> launchForeground = new ThreadLocal<>();

    /**
     * Last touch description from SystemUI's status broadcast, echoed in each report as lastTouch.
     */
    private String uiTouch = "尚未收到角落触摸";

    /**
     * Tasks that have been shown as windows; hiddenIds, hideRecent and historyTick read it, and
     * saveHistory persists it.
     */
    private final WindowHistory history = new WindowHistory();

    /**
     * JSON file behind history, holding its entries and the hideRecents switch.
     */
    private final AtomicFile historyFile =
            new AtomicFile(new File("/data/system/sunwindow-hidden-tasks.json"));

    /**
     * Request generation: OPEN, GESTURE, RESTORE, CLOSE, FULL, share starts and cancelRecoveryOpen
     * advance it, and an open, start, shortcut launch or linked start stamped with an older value
     * is treated as superseded.
     */
    private volatile long openGeneration;

    // Code 1 carries window control commands; codes 2, 3 and 4 prepare, cancel and finish a back preview.
    private final Binder controlChannel =
            new Binder() {
                @Override
                protected boolean onTransact(
                        int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // Back-preview preparation: SystemUI passes the task, its package, a token,
                    // the finger rect, a corner radius and an optional snapshot surface, and the
                    // reply says whether a mask now covers the task.
                    if (code == 2) {
                        if (uiUid < 0 || Binder.getCallingUid() != uiUid) {
                            return false;
                        }

                        // The interface token must match the one the caller wrote first; a
                        // mismatch throws back to the caller.
                        data.enforceInterface("dev.nativecomplements.module.frames.v16");

                        int taskId = data.readInt();
                        String packageName = data.readString();
                        String token = data.readString();
                        RectF finger = data.readTypedObject(RectF.CREATOR);
                        float radius = data.readFloat();
                        SurfaceControl source = data.readTypedObject(SurfaceControl.CREATOR);

                        // Rejects a parcel carrying more data than the fields read above.
                        data.enforceNoDataAvail();

                        boolean prepared = prepareBack(taskId, packageName, token, finger, radius, source);

                        // The received surface is released as soon as prepareBack returns;
                        // prepareBack keeps a separate SurfaceControl built from it for the
                        // preview.
                        if (source != null) {
                            source.release();
                        }

                        if (reply != null) {
                            reply.writeNoException();
                            reply.writeBoolean(prepared);
                        }
                        return true;
                    }

                    // Cancel is posted to the handler, so the binder call returns without waiting
                    // for the framework lock.
                    if (code == 3) {
                        if (uiUid < 0 || Binder.getCallingUid() != uiUid) {
                            return false;
                        }

                        data.enforceInterface("dev.nativecomplements.module.frames.v16");

                        String token = data.readString();

                        data.enforceNoDataAvail();

                        handler.post(
                                () -> {
                                    cancelBackPreparation(token);
                                });

                        return true;
                    }

                    // Finish hands back a transaction that applies the prepared mask, or a null
                    // one when backFinishMask finds no matching preparation that still holds.
                    if (code == 4) {
                        if (uiUid < 0 || Binder.getCallingUid() != uiUid) {
                            return false;
                        }

                        data.enforceInterface("dev.nativecomplements.module.frames.v16");

                        String token = data.readString();

                        data.enforceNoDataAvail();

                        // A one-way call has no reply to carry the transaction, so it is refused.
                        if (reply == null) {
                            return false;
                        }

                        // try-with-resources closes this side's transaction once it has been
                        // written into the reply.
                        try (SurfaceControl.Transaction frame = backFinishMask(token)) {
                            reply.writeNoException();
                            reply.writeTypedObject(frame, 0);
                        }

                        return true;
                    }

                    // Codes other than 1 to 4 get Binder's default handling.
                    if (code != 1) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    // Code 1 accepts the module or SystemUI; with no uids looked up yet both are
                    // -1 and the call is refused.
                    if (!controlUid(Binder.getCallingUid())) {
                        return false;
                    }

                    data.enforceInterface("dev.nativecomplements.module.frames.v16");

                    // The command travels as a whole Intent, so the same command() code serves
                    // broadcasts and binder calls.
                    Intent command = Intent.CREATOR.createFromParcel(data);

                    data.enforceNoDataAvail();

                    String operation = command.getStringExtra("op");

                    // Only window-control operations pass the binder; OPEN, START, STATUS, RESTORE
                    // and the other commands arrive through the COMMAND broadcast.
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

                    // A missing op becomes the empty string, which is not in the set.
                    if (!allowed.contains(operation == null ? "" : operation)) {
                        return false;
                    }

                    // The command runs later on the handler thread, in order with every other
                    // change to session state.
                    handler.post(
                            () -> {
                                enqueueControl(command);
                            });

                    return true;
                }
            };

    /**
     * The window manager's global lock, read in attach; null before that, and most entry points
     * return early on null.
     */
    private Object lock;

    /**
     * Root window container, used for task lookup, focus queries and the visibility and resume
     * passes.
     */
    private Object root;

    /**
     * The window manager service object given to attach.
     */
    private Object wms;

    /**
     * Activity task manager service read from the window manager; used for layout deferral, the
     * multi-window support flags, recents and shutdown state.
     */
    private Object atm;

    /**
     * Per-app mute control created on the handler thread; every use checks it for null first.
     */
    private WindowAudio audio;

    private Context context;

    /**
     * Handler of the display-priority thread started in attach; commands, retries, ticks and every
     * posted step run on it in post order.
     */
    private Handler handler;

    /**
     * Choreographer for animation callbacks, created on the handler thread so callbacks run there;
     * it is the SurfaceFlinger-clock instance when the hidden getter exists, else the thread's own
     * instance.
     */
    private Choreographer frames;

    /**
     * Set once attach has registered the command receivers, so a second attach returns at once.
     */
    private boolean attached;

    /**
     * SystemUI's hostReady flag from its latest status broadcast; back and share preparation need
     * it.
     */
    private boolean uiReady;

    /**
     * Set from outside once shortcut launch routing is in place; shortcut opens throw until then.
     */
    private boolean launchRoutingReady;

    /**
     * Enables resumeMini; resumeMini clears it again when resuming a mini activity throws.
     */
    private boolean visibleResumeReady;

    /**
     * Set from outside; continueHidden also requires it before an edge-hidden window keeps
     * running.
     */
    private boolean continuationReady;

    /**
     * Edge-hidden continuation helper; null when it could not be created in attach, and
     * updateContinuation then does nothing.
     */
    private WindowContinuation continuation;

    /**
     * The open request currently waiting for recovery; completeOpen clears it, cancelRecoveryOpen
     * fails it and fillOpenWait reports it.
     */
    private Intent recoveryOpen;

    /**
     * elapsedRealtime of SystemUI's latest status broadcast; back and share preparation refuse
     * when it is more than 3 s old.
     */
    private long uiSeen;

    /**
     * Session in the mini slot next to active, or null.
     */
    private volatile Session pinned;

    /**
     * Session that recover is restoring first; historyTick checks its readiness and report names
     * its package.
     */
    private Session pendingRecovery;

    /**
     * True from the moment recover marks all sessions restoring until the last of them is
     * forgotten.
     */
    private volatile boolean recovering;

    /**
     * Lets historyTick restart recovery at most once per recovery after the system becomes ready.
     */
    private boolean recoveryReadyRechecked;

    /**
     * The recover retry currently posted; each recover call removes it first, so retries never
     * stack.
     */
    private Runnable recoveryRetry;

    /**
     * Failed restore attempts in the current recovery; above 100, recover stops retrying on its
     * own.
     */
    private int recoveryWaits;

    /**
     * Every session that holds a task, including retained linked ones outside the slots; replaced
     * by a new immutable list on each change, so it can be iterated without the lock.
     */
    private volatile List<Session> sessions = List.of();

    /**
     * Session in the default slot, in either form, or null.
     */
    private volatile Session active;

    // Task currently being checked for resizable freeform support.
    private final ThreadLocal<Object> resizeCandidate = new ThreadLocal<>();

    /**
     * Keyed by the identity of framework task objects, not by equals().
     * Keys are framework task objects, so they are compared by reference.
     */
    private final Map<Object, Session> coverTasks = new IdentityHashMap<>();

    /**
     * Linked start in flight between activityStarting and activityStartResult; while set, back
     * preparation, presenting, returning and further linked starts are refused.
     */
    private volatile SwitchStart pendingStart;

    /**
     * Coalesces configurationChanged calls into one posted refresh of all visible sessions.
     */
    private volatile boolean refreshQueued;

    /**
     * Dim amount behind the window, clamped to 0..100 from SystemUI's broadcast and applied to the
     * decoration in apply.
     */
    private volatile int windowDim = 20;

    /**
     * SystemUI setting copied onto a session when it closes; endClosedApplications force-stops
     * that app afterwards.
     */
    private volatile boolean endOnClose;

    /**
     * Binder that frameReport sends frames through; dropped when a send fails, until SystemUI
     * sends a new one.
     */
    private IBinder frameSink;

    /**
     * SystemUI's lease binder; sessions link their death recipient to it, and back and share
     * preparation need it alive.
     */
    private IBinder uiLease;

    /**
     * SystemUI setting that continueHidden needs before an edge-hidden mini window keeps running.
     */
    private volatile boolean keepEdgeAwake;

    /**
     * SystemUI setting that prepareShare needs before it turns a share start into a window.
     */
    private volatile boolean landscapeShareWindow;

    /**
     * Whether windowed tasks are hidden from recents; persisted with history and changed through
     * the hideRecents extra.
     */
    private volatile boolean hideRecents;

    /**
     * Task id to the time historyTick first saw it steady in fullscreen; the task must stay that
     * way 120 ms before its snapshot is refreshed.
     */
    private final Map<Integer, Long> fullscreenSeen = new HashMap<>();

    /**
     * Curve for visibility changes and for animations that change fullscreen state or bar alpha.
     */
    private final PathInterpolator modeCurve = new PathInterpolator(0.20f, 0.00f, 0.00f, 1.00f);

    /**
     * Input suggestion helper built on the handler; null when it could not be built, and OTP_INPUT
     * then answers its receiver with 0.
     */
    private SuggestionInput suggestionInput;

    /**
     * Task id of the last forgotten session, included in every report.
     */
    private int endedTaskId = -1;

    /**
     * Shortcut launch of the current open, set just before the PendingIntent is sent and cleared
     * when the open finishes or a newer one replaces it.
     */
    private final AtomicReference<WindowNavigation.Launch> pendingShortcutLaunch =
            new AtomicReference<>();

    /**
     * Sequence number shared by reports and frames, incremented on each send so SystemUI can order
     * them.
     */
    private long frameSequence;

    /**
     * Text of the latest note, included in each report's detail.
     */
    private String last = "后端正在初始化";

    /**
     * The single back preview in progress; START adopts it when task, token and lease match, and
     * cancelBackPreparation releases it otherwise.
     */
    private BackPreparation backPreparation;

    final FrameworkAccess frameworkAccess;

    private final Consumer<String> log;

    /**
     * Entry trace, armed with the package and generation on each start and stopped when a new
     * request begins.
     */
    final EntryTrace trace;

    WindowEngine(FrameworkAccess frameworkAccess, Consumer<String> log) {
        this.frameworkAccess = frameworkAccess;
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
     * Captures the focused task with its top package, user, display, windowing mode and whether a
     * session owns it, all under the lock, so a later launch can be compared with what was in
     * front; returns null before attach or when nothing runs in front.
     */
    NativeForeground nativeForeground() throws Exception {
        Object self = lock;
        if (self == null || root == null) {
            return null;
        }

        synchronized (self) {
            Object target = frameworkAccess.focused.invoke(root);
            if (target == null) {
                return null;
            }

            Object top = frameworkAccess.call(target, "topRunningActivity");
            if (top == null) {
                return null;
            }

            return new NativeForeground(
                    target,
                    (String) frameworkAccess.field(top, "packageName"),
                    (Integer) frameworkAccess.field(target, "mUserId"),
                    frameworkAccess.call(target, "getDisplayContent"),
                    frameworkAccess.integer(target, "getWindowingMode"),
                    owns(target));
        }
    }

    /**
     * A null capture means there is no native foreground to keep; otherwise WindowPolicy compares
     * the captured values with the candidate's.
     */
    private boolean keepNativeForeground(
            NativeForeground foreground,
            Object candidateTask,
            String candidatePackage,
            int candidateUser,
            Object candidateDisplay) {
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
     * Accepts only the module or SystemUI; negative uids never match, which covers both lookups
     * not having run yet.
     */
    private boolean controlUid(int callingUid) {
        return callingUid >= 0 && (callingUid == clientUid || callingUid == uiUid);
    }

    /**
     * Entry for pointer controls: commands with another protocol, without a visible session
     * matching task and token, or whose session is restoring are dropped without an answer.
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

    /**
     * Puts a cover and mask over the focused fullscreen task ahead of a back gesture, so a
     * following START for the same task, token and lease can take them over instead of building
     * new ones; returns true only when every check passes and the cover is in place.
     */
    private boolean prepareBack(
            int taskId,
            String packageName,
            String token,
            RectF finger,
            float cornerRadius,
            SurfaceControl snapshot) {
        Object self = lock;
        // Nothing is prepared before attach or for a package or token that Wire rejects.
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

                // SystemUI's lease must still be alive, since the record keeps it for matching in
                // START and in finish.
                IBinder lease = uiLease;
                if (lease == null || !lease.isBinderAlive()) {
                    return false;
                }

                // SystemUI must have sent a status broadcast within the last 3 s.
                if (SystemClock.elapsedRealtime() - uiSeen > 3000) {
                    return false;
                }

                // Refused while the default slot holds a normal window, a linked start is pending,
                // or the screen is locked or off.
                if (normalOccupied() || pendingStart != null || screenBlocked()) {
                    return false;
                }

                // The task must be the focused one, not already windowed, and in windowing mode 1
                // (fullscreen).
                Object task = find(taskId);
                if (task == null
                        || task != frameworkAccess.focused.invoke(root)
                        || sessionFor(task) != null
                        || frameworkAccess.integer(task, "getWindowingMode") != 1) {
                    return false;
                }

                // The task's real activity must belong to the package SystemUI named.
                ComponentName component = (ComponentName) frameworkAccess.field(task, "realActivity");
                if (component == null || !packageName.equals(component.getPackageName())) {
                    return false;
                }

                // Only one preparation exists at a time, so an earlier one is released first.
                cancelBackPreparation(null);

                Object parent = frameworkAccess.call(task, "getParent");
                Object display = frameworkAccess.call(task, "getDisplayContent");
                Rect displayBounds = (Rect) frameworkAccess.call(display, "getBounds");
                // The finger rect is used only when it is a plausible on-screen rect and the
                // radius is finite and non-negative; otherwise the cover starts square-cornered at
                // the full display.
                boolean snapshotReady =
                        validBackPose(finger, displayBounds)
                                && Float.isFinite(cornerRadius)
                                && cornerRadius >= 0;

                RectF start =
                        snapshotReady ? new RectF(finger) : new RectF(displayBounds);
                float radius = snapshotReady ? cornerRadius : 0;

                // Source and target are the same rect, so the cover holds still until START
                // retargets it with resumeTo.
                cover =
                        new TaskCover(
                                frameworkAccess,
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

                // The record is kept both in the field and in a local, so the expiry timer can
                // tell whether this exact preparation is still current.
                BackPreparation record =
                        backPreparation =
                                new BackPreparation(task, token, mask, cover, lease);

                mask.preserveBackdrop();

                frameworkAccess.call(root, "ensureActivitiesVisible");
                frameworkAccess.call(wms, "requestTraversal");

                // The preview is a new SurfaceControl built from the snapshot through its hidden
                // (SurfaceControl, String) constructor, because the binder code releases the
                // received one right after this returns; the new one is released 5 s later.
                if (snapshot != null && snapshot.isValid()) {
                    try (SurfaceControl.Transaction frame = new SurfaceControl.Transaction()) {
                        Constructor<SurfaceControl> constructor =
                                SurfaceControl.class.getDeclaredConstructor(
                                        SurfaceControl.class, String.class);

                        SurfaceControl preview =
                                constructor.newInstance(snapshot, "NativeComplements-back-preview");

                        handler.postDelayed(preview::release, 5000L);

                        // The mask shows the preview in this transaction, which is applied at
                        // once.
                        mask.inTransaction(frame, preview);
                        frame.apply();
                    }
                }

                // An unclaimed preparation expires after 6.5 s; the identity check keeps this
                // timer from cancelling a later preparation that reuses the token.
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
     * Accepts a finite, non-empty rect at most 5% larger than the display on each axis that
     * overlaps the display. Example: on a 1080×2400 display a width up to 1134 passes, while a
     * rect with left 1100 fails since it lies right of the display.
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

    /**
     * Builds the transaction SystemUI applies when the back gesture finishes: it applies the
     * mask's hidden state and, once committed, runs repairBackMask on the handler. Returns null
     * when no preparation has this token, its lease is not SystemUI's current live lease, or the
     * mask no longer holds.
     */
    private SurfaceControl.Transaction backFinishMask(String token) {
        Object self = lock;
        if (self == null) {
            return null;
        }

        synchronized (self) {
            BackPreparation record = backPreparation;
            if (record == null
                    || !record.token.equals(token)
                    || record.lease != uiLease
                    || !record.lease.isBinderAlive()
                    || !record.mask.holding()) {
                return null;
            }

            // The caller owns the returned transaction; on failure it is closed here instead.
            SurfaceControl.Transaction frame = new SurfaceControl.Transaction();

            try {
                record.mask.inTransaction(frame, null);
                Handler source = handler;
                // The committed listener runs on the handler, so repairBackMask takes the lock on
                // that thread.
                frame.addTransactionCommittedListener(source::post, () -> repairBackMask(record));
                return frame;
            } catch (RuntimeException exception) {
                frame.close();
                throw exception;
            }
        }
    }

    /**
     * After the finish transaction commits: a mask that still holds is hidden again; if the task
     * has since become a session whose presentation mask holds, the old mask hands over to it;
     * otherwise the mask releases at the session's presentation alpha, or at 1 when no session
     * took the task.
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
     * Releases the back preview; a null token releases any preparation, a non-null one only a
     * matching one. Closing the cover also releases its mask; a record without a cover releases
     * its mask directly.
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

            // The field is cleared before the cover closes, so the expiry timer and START no
            // longer see it.
            backPreparation = null;

            if (record.cover != null) {
                record.cover.close();
            } else {
                try {
                    record.mask.release();
                } catch (Exception ignored) {
                }
            }

            // Visibility and traversal are requested again so the content under the task is
            // recomputed once the mask is gone; failures here are only logged.
            try {
                frameworkAccess.call(root, "ensureActivitiesVisible");
                frameworkAccess.call(wms, "requestTraversal");
            } catch (Exception exception) {
                log.accept("BACK_BACKDROP_RESTORE_FAILED " + FrameworkAccess.reason(exception));
            }

            log.accept("BACK_PREPARATION_RELEASED");
        }
    }

    /**
     * A session is on screen only while it holds one of the two slots; retained linked sessions
     * keep their tasks but are not visible.
     */
    private boolean visible(Session target) {
        return target != null && (target == active || target == pinned);
    }

    /**
     * The default slot is taken when its session shows the normal form and is not being restored.
     */
    private boolean normalOccupied() {
        return active != null && !active.restoring && "normal".equals(active.frame);
    }

    /**
     * True while a visible, steady normal window is still entering or is still under a cover that
     * is not heading to fullscreen; controls that arrive meanwhile are deferred into entryControl.
     */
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
     * Finishes entry once entryInputPending turns false: focuses a normal window, reports
     * ENTRY_INPUT_READY and replays the single deferred control, if any, on the handler provided
     * the session is still visible and not closing.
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

        // Only the latest deferred control is kept, since control() overwrites entryControl each
        // time.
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
     * Without a taskId extra the active session is meant; with one, the session holding that task.
     * Either way it must be visible and carry the command's token, else null.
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
     * Ends an open or start request: clears it as the recovery waiter and answers its
     * ResultReceiver. The receiver extra is removed first, so repeated calls for the same Intent
     * answer only once.
     */
    private void completeOpen(Intent open, boolean dispatched) {
        if (recoveryOpen != null
                && Objects.equals(
                        recoveryOpen.getStringExtra("token"), open.getStringExtra("token"))) {
            recoveryOpen = null;
            report("OPEN_WAIT_END");
        }

        ResultReceiver receiver = open.getParcelableExtra("openReply", ResultReceiver.class);
        open.removeExtra("openReply");

        if (receiver != null) {
            Bundle result = new Bundle();
            // dispatched tells whether a shortcut PendingIntent was accepted, and superseded
            // whether a newer generation began since this request.
            result.putBoolean("dispatched", open.getBooleanExtra("launchDispatched", false));

            result.putBoolean(
                    "superseded", open.getLongExtra("generation", -1) != openGeneration);

            WindowNavigation.Launch pendingLaunch = pendingShortcutLaunch.get();

            // The task id comes from the pending shortcut launch of the same generation when there
            // is one, since that launch learns its task from the start hooks.
            result.putInt(
                    "taskId",
                    pendingLaunch != null
                                    && pendingLaunch.generation
                                            == open.getLongExtra("generation", -1)
                            ? pendingLaunch.taskId
                            : open.getIntExtra("taskId", -1));

            // Result code 1 means the request reached its window, 0 that it ended without one.
            receiver.send(dispatched ? 1 : 0, result);
        }
    }

    /**
     * Runs once with the window manager service: reads context, root, lock and task manager from
     * it, starts the handler thread, registers the command, history-query and screen receivers,
     * and posts the initial load. Any failure is logged.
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
            // Work that needs the handler's looper is posted there; a Choreographer belongs to the
            // thread that asks for it, so frames is created on this thread.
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
                    frames = (Choreographer) Choreographer.class
                            .getDeclaredMethod("getSfInstance").invoke(null);
                } catch (Exception e) {
                    frames = Choreographer.getInstance();
                    log.accept("SF_CLOCK_FALLBACK " + e.getClass().getSimpleName());
                }
            });
            // Command receiver, running on the handler. Both uids are looked up on every broadcast
            // and the sender must be one of them; getSentFromUid is known only when the sender
            // shared its identity.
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
                        if (!controlUid(getSentFromUid())) {
                            return;
                        }
                        Bundle extra = intent.getExtras();
                        // A protocol-16 broadcast from SystemUI is its status: it refreshes the
                        // lease, the liveness time and every setting before its op is handled.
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
                            // The continuation set is recomputed, since keepEdgeAwake may have
                            // changed.
                            handler.post(WindowEngine.this::updateContinuation);
                            uiTouch = intent.getStringExtra("lastTouch");
                            // The frame channel is replaced only when one is sent; a broadcast
                            // without it keeps the current sink.
                            if (extra.getBinder("frameChannel") != null) {
                                frameSink = extra.getBinder("frameChannel");
                            }
                        }
                    } catch (Exception ignored) {
                        // Any lookup failure drops the whole broadcast.
                        return;
                    }
                    // The five pointer operations go through enqueueControl for its protocol,
                    // token and restoring checks; everything else goes to command, which checks
                    // the protocol itself.
                    String operation = intent.getStringExtra("op");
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
            // History query receiver: answers with pushHistory only when the sender is the
            // launcher package's uid; lookup failures are ignored.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    try {
                        int launcherUid = context.getPackageManager()
                                .getApplicationInfo("com.google.android.apps.nexuslauncher", 0).uid;
                        if (getSentFromUid() == launcherUid) pushHistory();
                    } catch (Exception ignored) {
                    }
                }
            }, new IntentFilter("dev.nativecomplements.module.HISTORY_QUERY"), null, handler,
                    Context.RECEIVER_EXPORTED);
            // The continuation helper is optional; without it continueHidden is always false.
            try {
                continuation = new WindowContinuation(context, log);
            } catch (Exception failure) {
                log.accept("EDGE_CONTINUATION_UNAVAILABLE " + FrameworkAccess.reason(failure));
            }
            // From here on a failure still leaves attached true, so a repeated attach does not
            // register the receivers above a second time.
            attached = true;
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            // Screen receiver: screen-off cancels an open waiting for recovery, and every screen
            // change re-evaluates suspension of each visible session under the lock; a failure
            // hands that session to failure().
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        cancelRecoveryOpen(null);
                    }
                    for (Session session : sessions) {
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
            // Initial load on the handler: orientation memory, history, the 400 ms historyTick
            // loop, a first history publish, the READY note, and recovery when a journal survives
            // from an earlier run.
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
                if (journal.getBaseFile().exists()) {
                    recover("初始化恢复");
                }
            });
        } catch (Throwable failure) {
            log.accept("ATTACH_FAILED " + FrameworkAccess.reason(failure));
        }
    }

    /**
     * Reads the framework's multi-window and freeform support flags and whether a journal exists,
     * for notes and reports; a failure becomes part of the text instead of throwing.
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

    /**
     * Central dispatcher on the handler thread. STATUS is answered for any protocol; other ops
     * need protocol 16. Every Throwable ends the same way: the back preview for the token is
     * cancelled, the open is answered as failed and a BLOCKED note is sent.
     */
    private void command(Intent intent) {
        try {
            String operation = intent.getStringExtra("op");
            // A hideRecents change is applied, saved and published before any op, STATUS included.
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
            // Past STATUS, a sender speaking another protocol is refused with a restart hint.
            if (intent.getIntExtra("protocol", 0) != 16) {
                throw new IllegalStateException("请重启加载 0.2.0 后端");
            }
            // Without the suggestion helper the caller's receiver is answered with 0 and no data.
            if ("OTP_INPUT".equals(operation)) {
                if (suggestionInput != null) suggestionInput.start(intent);
                else {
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
            // GESTURE and OPEN start a new generation, which supersedes any open waiting on
            // recovery, any pending linked start and the entry trace.
            if ("GESTURE".equals(operation)) {
                openGeneration++;
                cancelRecoveryOpen(null);
                cancelStart("gesture");
                trace.stop();
                // The request travels as a copy stamped with the new generation, so each later
                // retry can see whether it has been superseded.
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
            // Manual restore: a new generation supersedes pending work, and the active window is
            // marked restoring with a new animation revision so its running animations stop at
            // their next frame.
            if ("RESTORE".equals(operation)) {
                openGeneration++;
                cancelRecoveryOpen(null);
                cancelStart("manual-restore");
                trace.stop();
                recoveryWaits = 0;
                Session current = active;
                if (current != null) {
                    current.restoring = true;
                    current.animationRev++;
                    current.closing = false;
                }
                // A recovery already running keeps going; its sessions are only relabelled with
                // the manual reason.
                synchronized (lock) {
                    if (recovering) {
                        for (Session value : sessions) {
                            value.recoveryReason = "手动恢复";
                        }
                    }
                }
                // With no recovery running, this reason makes recover bring the active window back
                // in front rather than sending it behind.
                recover("手动恢复");
                return;
            }
            // CANVAS switches the logical canvas orientation of the active window with the
            // matching token and rebuilds its geometry.
            if ("CANVAS".equals(operation)) {
                Session current = active;
                if (current == null || current.restoring || !current.token.equals(intent.getStringExtra("token"))) {
                    throw new IllegalStateException("没有对应测试任务");
                }
                current.landscape = intent.getBooleanExtra("landscape", false);
                refresh(current);
                note("CANVAS：逻辑画布已切换");
                return;
            }
            // START turns a task into the default window. It waits out recovery, then requires API
            // 37, an unlocked screen, an allowed package, a valid token and a live SystemUI lease.
            if ("START".equals(operation)) {
                if (waitForRecovery(intent, () -> command(intent))) return;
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
                // Both slots are captured for rollback. occupied is the active window when it
                // shows the normal form; it is displaced, while any other previous active window
                // moves to the mini slot instead.
                Session previous = active;
                Session preparedPinned = pinned;
                Session occupied;
                if (normalOccupied()) {
                    occupied = active;
                } else {
                    occupied = null;
                }
                // The outgoing window's orientation is stored before it loses the default slot.
                rememberOrientation(previous);
                Session session;
                synchronized (lock) {
                    // Without taskId the focused task is taken.
                    Object task = intent.getIntExtra("taskId", -1) < 0
                            ? frameworkAccess.focused.invoke(root)
                            : find(intent.getIntExtra("taskId", -1));
                    // A task that already has a session is presented again; while it is busy,
                    // START is re-posted through waitStart and fails once ENTRY_LIMIT has passed.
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
                    // snapshot throws EntryNotReady while the task is mid-transition; START is
                    // then re-posted until ENTRY_LIMIT.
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
                    // A morph entry keeps the orientation the task currently has instead of the
                    // initial choice.
                    if (intent.getBooleanExtra("morphEntry", false)) {
                        session.landscape = WindowPolicy.currentLandscape(
                                frameworkAccess.config(session.task, false).orientation,
                                session.orientationRequest, session.landscape);
                        log.accept("CONVERT_ORIENTATION task=" + session.taskId
                                + " landscape=" + session.landscape);
                    }
                }
                trace.arm(requestedPackage, openGeneration);
                // The window fades in unless it morphs from the task's current form; predictive
                // entries always fade.
                session.entryFade = intent.getBooleanExtra("predictiveEntry", false)
                        || !intent.getBooleanExtra("morphEntry", false);
                // The lease death recipient is linked before the journal is written, so a SystemUI
                // death from here on triggers recovery.
                bindLease(session, candidate);
                try {
                    // The journal is written before any framework change, so every later step can
                    // be undone by recover; save also adds the session to sessions.
                    save(session);
                    synchronized (lock) {
                        // The lock was released between snapshot and here, so task identity and
                        // the lease are checked again.
                        if (find(session.taskId) != session.task || !identity(session.task, session)
                                || !candidate.isBinderAlive()) {
                            throw new IllegalStateException("准备期间任务或控制进程已改变");
                        }
                        validate(session.task);
                        // Every deferWindowLayout is matched by continueWindowLayout, also on failure.
                        frameworkAccess.call(atm, "deferWindowLayout");
                        try {
                        // Geometry is computed and a fresh decoration made before the task changes
                        // mode; the session starts invisible and in transition.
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
                        // The session takes the default slot before the mode change, so visible()
                        // is already true for it when hooks run during the change.
                        active = session;
                        frameReport("ENTRY_TOUCH_GUARD");
                        // The framework's own animation for the task is switched off; the cover
                        // supplies the motion.
                        Object transition = frameworkAccess.field(session.task, "mTransitionController");
                        frameworkAccess.call(transition, "setNoAnimation",
                                new Class<?>[]{frameworkAccess.wc}, session.task);
                        // A back preview for this same task, token and lease is adopted: its cover
                        // is retargeted to the window's placement with the corner radius converted
                        // from dp to pixels, or, without a cover, its mask becomes the start mask.
                        BackPreparation prepared = backPreparation;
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
                        // A fade entry covers from the placement itself; a morph entry covers from
                        // the full display at scale 1 and moves to the placement.
                        beginCover(session, session.entryFade ? session.placement
                                : new Geometry.Placement(session.displayW, session.displayH,
                                        1f, 0f, 0f), session.placement, false);
                        // The task goes to opacity 0 and force-translucent so content below stays
                        // drawn; the check catches a framework that ignored the request and aborts
                        // into rollback.
                        frameworkAccess.opacity(session.task, 0);
                        frameworkAccess.call(session.task, "setForceTranslucent",
                                new Class<?>[]{boolean.class}, true);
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
                        // refresh applies the logical bounds and surface transform in freeform,
                        // then the task is brought to front and resumed.
                        refresh(session);
                        frameworkAccess.call(session.task, "moveToFront",
                                new Class<?>[]{String.class}, "SunWindowDemo8.2");
                        frameworkAccess.call(root, "ensureActivitiesVisible");
                        frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
                        } finally {
                            frameworkAccess.call(atm, "continueWindowLayout");
                        }
                    }
                    // History, recents and slot cleanup happen only after the layout block
                    // succeeded.
                    history.windowed(new WindowHistory.Entry(session.taskId, session.userId,
                            session.pkg, session.component, session.baseId));
                    saveHistory();
                    notifyRecents();
                    // The displaced window is pinned, minimized or restored, depending on its form
                    // and WindowPolicy.autoMini.
                    settleNewDefault(occupied, session);
                    completeOpen(intent, true);
                    note("ACTIVE：小窗已开启，无定时退出");
                    // A TICK report is sent at most once a second per session.
                    if (SystemClock.elapsedRealtime() >= session.nextStatus) {
                        session.nextStatus = SystemClock.elapsedRealtime() + 1000;
                        report("TICK");
                    }
                    // The per-session tick loop starts 250 ms after entry.
                    handler.postDelayed(() -> tick(session), 250);
                    return;
                } catch (Throwable failure) {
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
                    // When save already added the session, its whole token group is restored;
                    // otherwise only the death link is undone. The failure then reaches the outer
                    // catch.
                    if (sessions.contains(session)) finishGroup(session, false, "启动未完成");
                    else candidate.unlinkToDeath(session.death, 0);
                    throw failure;
                }
            }
        } catch (Throwable failure) {
            cancelBackPreparation(intent.getStringExtra("token"));
            completeOpen(intent, false);
            Throwable t = failure;
            note("BLOCKED：" + FrameworkAccess.reason(t) + "\n" + capabilities());
        }
    }

    /**
     * OPEN poll loop: each pass re-checks generation and OPEN_TIMEOUT, then reuses a live window
     * of the package, or finds or launches the target task, and ends by handing it to START. Every
     * wait re-posts this method REFRESH_DELAY ms later with the same Intent, whose extras carry
     * the state between passes.
     */
    private void open(Intent start, int wait) {
        var target = start.getStringExtra("package");
        var generation = start.getLongExtra("generation", -1L);
        try {
            // A superseded request clears its shortcut launch and is answered as failed.
            if (generation != openGeneration) {
                clearShortcutLaunch(generation);
                completeOpen(start, false);
                return;
            }
            // The first pass stamps 'began'; later passes measure OPEN_TIMEOUT from it.
            var began = start.getLongExtra("began", 0L);
            if (began == 0L) {
                began = SystemClock.elapsedRealtime();
                start.putExtra("began", began);
            }
            if (SystemClock.elapsedRealtime() - began > OPEN_TIMEOUT) {
                throw new IllegalStateException("等待应用/转场超时，phase=" + start.getStringExtra("phase"));
            }
            // A package Wire does not allow, or the module itself, cannot be opened.
            if (!Wire.allowedPackage(target) || MODULE.equals(target)) {
                throw new IllegalArgumentException("请选择可启动应用");
            }
            requireUnlocked("请先解锁");
            // While recovery is pending, this pass ends and waitForRecovery posts the next one.
            if (waitForRecovery(start, () -> open(start, wait + 1))) {
                return;
            }
            var shortcut = start.hasExtra("shortcutLaunch");
            var shortcutSender = start.getParcelableExtra(
                "shortcutLaunch",
                PendingIntent.class
            );
            // A shortcut must come with an activity PendingIntent and the current user's handle.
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
            // A plain open reuses a live window of the same package instead of starting another.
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
                    // presentExisting returns false while that window is busy, so the open keeps
                    // polling.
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
            // Arrays let the lambdas below write the task found and its move time.
            final var task = new Object[]{null};
            var bestMoment = new long[]{Long.MIN_VALUE};
            if (shortcut) {
                // After dispatch, the task bound to the shortcut launch must still be the same
                // root leaf task for the same user and target package; a changed task fails the
                // open, a missing one keeps it waiting.
                if (start.getBooleanExtra("launched", false)) {
                    var dispatched = pendingShortcutLaunch.get();
                    if (dispatched == null
                        || dispatched.generation != generation
                        || !target.equals(dispatched.hint)
                        || shortcutUser != dispatched.userId) {
                        throw new IllegalStateException("快捷功能启动请求已失效");
                    }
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
                // A plain open takes the root leaf task of the package for user 0 that moved most
                // recently, by mLastTimeMoved.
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
            // Before any launch, a found task that WindowPolicy.morphEntry accepts is converted in
            // place: it is marked launched and morphEntry, and no activity is started.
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
            // Launch step, run once per request; the options ask the framework not to move the
            // task to front.
            if (!start.getBooleanExtra("launched", false)) {
                var options = ActivityOptions.makeBasic();
                frameworkAccess.call(options, "setAvoidMoveToFront");
                if (shortcut || start.hasExtra("openReply")) {
                    // Background activity start mode 3: always allow.
                    options.setPendingIntentBackgroundActivityStartMode(3);
                }
                // launched is stamped before dispatching, so later passes wait for the task
                // instead of launching again.
                start.putExtra("launched", true);
                openPhase(start, "launch", focusTask);
                trace.arm(target, openGeneration);
                if (shortcut) {
                    if (!launchRoutingReady) {
                        throw new IllegalStateException("原始跳转任务识别尚未就绪");
                    }
                    // For a notification launch, the package in front is recorded as the source,
                    // and the native foreground is captured below.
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
                    // The launch record carries the generation, the target package as hint (none
                    // for notifications), the user, the sender identity and the send time;
                    // shortcutActivityStarted later binds the started task to it.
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
                    // It is published before send, so both the send callback and the start hooks
                    // find it.
                    pendingShortcutLaunch.set(launch);
                    var sent = ShortcutStarter.send(
                        shortcutSender,
                        context,
                        start.getParcelableExtra("launchFillIn", Intent.class),
                        (sender, intent, code, data, extras) -> {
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
                    // A plain open starts the package's launcher activity as a new task, into the
                    // found task when there is one.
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
                // The next pass runs REFRESH_DELAY ms later and looks for the launched task.
                handler.postDelayed(() -> open(start, wait + 1), REFRESH_DELAY);
                return;
            }
            // A shortcut waits until its PendingIntent was accepted.
            if (shortcut) {
                var pendingLaunch = pendingShortcutLaunch.get();
                if (pendingLaunch == null || pendingLaunch.generation != generation) {
                    throw new IllegalStateException("快捷功能启动请求已失效");
                }
                if (!pendingLaunch.dispatched) {
                    waitOpen(start, wait, "wait-shortcut", -1);
                    return;
                }
            }
            // No task yet: keep polling.
            if (task[0] == null) {
                waitOpen(start, wait, "wait-task", -1);
                return;
            }
            var startedLaunch = pendingShortcutLaunch.get();
            // When the shortcut target should stay in the native foreground, the task is brought
            // to front as a plain task and the open ends without a window.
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
            // A task mid-transition is waited out before START.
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
            // If the task already has a session, it is presented again instead of restarted.
            final var existing = sessionFor(task[0]);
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
            // A shortcut may land in another package than its hint; START then uses the package
            // its task was bound to.
            final var startedPackage = shortcut
                && startedLaunch != null
                && startedLaunch.targetPackage != null
                ? startedLaunch.targetPackage
                : target;
            clearShortcutLaunch(generation);
            openPhase(start, "start", focusTask);
            // START runs at once on this thread; allowInheritedFreeform lets snapshot accept a
            // task a shortcut start already placed in freeform.
            command(new Intent(start)
                .putExtra("package", startedPackage)
                .putExtra("op", "START")
                .putExtra("taskId", focusTask)
                .putExtra("fadeEntry", true)
                .putExtra("allowInheritedFreeform", shortcut));
        } catch (Throwable startupError) {
            completeOpen(start, false);
            clearShortcutLaunch(generation);
            note("OPEN_FAILED：" + target + "：" + FrameworkAccess.reason(startupError));
        }
    }

    /**
     * Clears the shortcut launch only if it belongs to this generation; compareAndSet keeps a
     * launch that a newer request set meanwhile.
     */
    private void clearShortcutLaunch(long generation) {
        var value = pendingShortcutLaunch.get();
        if (value != null && value.generation == generation) {
            pendingShortcutLaunch.compareAndSet(value, null);
        }
    }

    /**
     * Recovery is pending while it runs, while any session is restoring, or while a journal exists
     * with no sessions in memory.
     */
    private boolean recoveryPending() {
        return recovering || anyRestoring() || unrecoveredJournal();
    }

    /**
     * Returns true when the caller must stop: a stale request is answered as failed, and during
     * pending recovery a retry is posted 64 ms later. The first wait stamps recoveryBegan,
     * registers the request as recoveryOpen and starts recovery; after RECOVERY_TIMEOUT it throws.
     */
    private boolean waitForRecovery(Intent start, Runnable retry) throws Exception {
        // A request without a generation is stamped with the current one.
        if (!start.hasExtra("generation")) {
            start.putExtra("generation", openGeneration);
        }
        if (start.getLongExtra("generation", -1L) != openGeneration) {
            completeOpen(start, false);
            return true;
        }
        if (!recoveryPending()) return false;
        var lease = uiLease;
        // There is no waiting with a locked or dark screen or without a live SystemUI lease.
        if (screenBlocked() || lease == null || !lease.isBinderAlive()) {
            throw new IllegalStateException("打开请求已取消");
        }
        var moment = SystemClock.elapsedRealtime();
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

    /**
     * Fails the open waiting for recovery; a null token cancels any, a token only a matching one.
     * Advancing the generation makes the retries already posted for that request end as
     * superseded.
     */
    private void cancelRecoveryOpen(String token) {
        var waitingOpen = recoveryOpen;
        if (waitingOpen == null
            || token != null && !token.equals(waitingOpen.getStringExtra("token"))) {
            return;
        }
        if (waitingOpen.getLongExtra("generation", -1L) == openGeneration) {
            openGeneration = openGeneration + 1;
        }
        clearShortcutLaunch(waitingOpen.getLongExtra("generation", -1L));
        cancelBackPreparation(waitingOpen.getStringExtra("token"));
        completeOpen(waitingOpen, false);
    }

    /**
     * Adds the waiting open, if still current, to a report or frame so SystemUI can show it.
     */
    private void fillOpenWait(Intent status) {
        var waitingOpen = recoveryOpen;
        var waiting = waitingOpen != null
            && waitingOpen.getLongExtra("generation", -1L) == openGeneration;
        status.putExtra("waitingOpen", waiting);
        if (waiting) {
            status.putExtra("waitingPackage", waitingOpen.getStringExtra("package"))
                .putExtra("waitingToken", waitingOpen.getStringExtra("token"));
        }
    }

    /**
     * For a start in progress: returns the pending shortcut launch as a ticket when it belongs to
     * the current generation and accepts the start's lane token and source task, else null. A
     * launch from an older generation is dropped here.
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

    /**
     * Binds the task of a started activity to the shortcut launch named by the ticket. The task
     * must be of the launch's user, an allowed target for the launch, not the module, SystemUI or
     * the launcher package, and a standard application task. The launch object is also locked,
     * because the send callback writes dispatched under that lock.
     */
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
                synchronized (launch) {
                    if (pendingShortcutLaunch.get() != launch
                        || launch.generation != openGeneration) {
                        return;
                    }
                    launch.task = taskObject;
                    launch.taskId = (int) frameworkAccess.field(taskObject, "mTaskId");
                    launch.targetPackage = component.getPackageName();
                    // nativeTarget records whether this task should stay in the foreground
                    // captured before the launch.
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
     * Logs the new phase and re-posts the open pass.
     */
    private void waitOpen(Intent start, int wait, String phase, int task) {
        openPhase(start, phase, task);
        handler.postDelayed(() -> open(start, wait + 1), REFRESH_DELAY);
    }

    /**
     * Logs a phase only when it changes, so repeated waiting passes stay quiet.
     */
    private void openPhase(Intent start, String phase, int task) {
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

    /**
     * Tells IconAssets which package a resumed activity token belongs to; failures are only
     * logged.
     */
    void iconAppResumed(IBinder token) {
        if (lock == null) return;
        try {
            synchronized (lock) {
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
     * Returns the given source activity; without one, the focused top activity when WindowPolicy
     * finds the record was started by that same caller, else null.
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
     * For an installer intent started from a visible, steady window with no recovery and an
     * unlocked screen, returns a launch that keeps the installer in native fullscreen with the
     * installer options; null leaves the start unchanged.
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

    /**
     * Decides whether an activity start opens as a share window. It needs the SystemUI setting, a
     * fresh live lease, no recovery, pending start or locked screen, an app activity started from
     * another app's focused fullscreen task on display 0, and a fullscreen or undefined requested
     * mode. The returned launch carries options bounded to the window's logical size.
     */
    ShareLaunch prepareShare(Object dispatcher, Object request, ActivityOptions options, int callerUid) throws Exception {
        if (lock == null || handler == null || context == null || dispatcher == null || !landscapeShareWindow || !uiReady) return null;
        IBinder lease = uiLease;
        if (lease == null || !lease.isBinderAlive() || SystemClock.elapsedRealtime() - uiSeen > 3000L) return null;
        synchronized (lock) {
            if (recovering || pendingStart != null || anyRestoring() || screenBlocked()) return null;
            Object starter = launchSource(dispatcher, request, callerUid);
            if (starter == null) return null;
            // Resolver or delegate activities and uids below 10000, the first application uid, are
            // left alone.
            if ((Boolean) frameworkAccess.call(dispatcher, "isResolverOrDelegateActivity") || frameworkAccess.integer(dispatcher, "getUid") < 10000) return null;
            String packageName = (String) frameworkAccess.field(dispatcher, "packageName");
            // The target must be an allowed package, not the module, SystemUI or the launcher
            // package, and run as the current user.
            if (!Wire.allowedPackage(packageName) || "dev.nativecomplements.module".equals(packageName) || "com.android.systemui".equals(packageName) || "com.google.android.apps.nexuslauncher".equals(packageName) || !UserHandle.getUserHandleForUid(frameworkAccess.integer(dispatcher, "getUid")).equals(android.os.Process.myUserHandle())) return null;
            Intent intent = (Intent) frameworkAccess.field(dispatcher, "intent");
            // A starter that is a resolver or delegate activity skips the starter checks, and
            // eligibleIntent is told about it.
            boolean permissionController = (Boolean) frameworkAccess.call(starter, "isResolverOrDelegateActivity");
            String starterPackage = (String) frameworkAccess.field(starter, "packageName");
            if (!permissionController && (frameworkAccess.integer(starter, "getUid") < 10000 || "dev.nativecomplements.module".equals(starterPackage) || "com.android.systemui".equals(starterPackage) || "com.google.android.apps.nexuslauncher".equals(starterPackage))) return null;
            // The permission controller is never opened as a share window.
            if (packageName.equals(frameworkAccess.call(context.getPackageManager(), "getPermissionControllerPackageName"))) return null;
            // The intent must be eligible, must not clear its task, and must target another
            // package than the starter.
            if (!ShareWindow.eligibleIntent(intent, permissionController) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || packageName.equals(frameworkAccess.field(starter, "packageName"))) return null;
            Object source = frameworkAccess.call(starter, "getTask");
            // The source task must be the focused, visible one in windowing mode 1.
            if (source == null || source != frameworkAccess.focused.invoke(root) || !frameworkAccess.bool(source, "isVisibleRequested") || frameworkAccess.integer(source, "getWindowingMode") != 1) return null;
            Object display = frameworkAccess.call(source, "getDisplayContent");
            Rect fullscreen = (Rect) frameworkAccess.call(display, "getBounds");
            if ((Integer) frameworkAccess.field(display, "mDisplayId") != 0 || frameworkAccess.integer(source, "getActivityType") != 1) return null;
            if (options != null) {
                int mode = (Integer) frameworkAccess.call(options, "getLaunchWindowingMode");
                if (mode != 0 && mode != 1) return null;
            }
            NativeForeground sourceForeground = launchForeground.get();
            // uid / 100000 yields the user id, following UserHandle's per-user uid range.
            if (sourceForeground != null && keepNativeForeground(sourceForeground, sourceForeground.task, packageName, frameworkAccess.integer(dispatcher, "getUid") / 100000, display)) return null;
            boolean landscape = initialLandscape(dispatcher, packageName, 0);
            // The window is sized from the display's short side; on a 1080×2400 display, place
            // gets 1080 and the chosen orientation.
            int minimum = Math.min(fullscreen.width(), fullscreen.height());
            Geometry.Placement placement = Geometry.place(minimum, landscape, 0, 0, fullscreen.width(), fullscreen.height(), 0);
            ActivityOptions shared = ShareWindow.launchOptions(options, new Rect(0, 0, placement.width(), placement.height()));
            log.accept("SHARE_WINDOW_PREPARE package=" + packageName + " landscape=" + landscape);
            return new ShareLaunch(dispatcher, shared, uiLease, source, false);
        }
    }
    /**
     * Creates the session for a share launch's new task and activates it in the default slot;
     * returns a ShareStarted for activityStartResult, a ShareReused when a session already holds
     * the task, or null when the task or lease is gone.
     */
    private Object startShare(Object dispatcher, Object record, ShareLaunch launch) throws Exception {
        Object owner = frameworkAccess.call(record, "getTask");
        if (owner == null || !launch.lease.isBinderAlive()) return null;
        Session existing = sessionFor(owner);
        if (existing != null) return new ShareReused(existing);
        String packageName = (String) frameworkAccess.field(dispatcher, "packageName");
        Session target;
        try {
            target = snapshot((int) frameworkAccess.field(owner, "mTaskId"), packageName, Wire.token(), true);
        } catch (Exception failure) {
            // A task the framework already placed in freeform and no session holds is put back to
            // fullscreen before the failure propagates.
            if (frameworkAccess.integer(owner, "getWindowingMode") == 5 && !owns(owner)) releaseToFullscreen(owner);
            throw failure;
        }
        target.entryFade = true;
        try {
            bindAndSave(target, launch.lease);
        } catch (Exception failure) {
            releaseToFullscreen(owner);
            throw failure;
        }
        // A normal active window is displaced later by settleNewDefault; otherwise the previous
        // active window moves to the mini slot and the default slot is cleared for activation.
        Session previous = active, previousPinned = pinned;
        Session displaced = normalOccupied() ? previous : null;
        if (displaced == null) {
            if (previous != null) pinned = previous;
            active = null;
        }
        try {
            // A share start opens a new generation, which supersedes pending opens.
            long generation = ++openGeneration;
            trace.arm(packageName, generation);
            maskAndActivate(target, owner, null);
            log.accept("SHARE_WINDOW_ACQUIRED task=" + target.taskId + " package=" + packageName);
            return new ShareStarted(target, displaced, previous, previousPinned);
        } catch (Exception failure) {
            // On failure the slots go back and the new session is retired.
            rollbackDefault(target, previous, previousPinned);
            retire(target);
            throw failure;
        }
    }
    /**
     * Presents a reused share window, retrying every 32 ms while it is busy, up to 100 attempts
     * (about 3.2 s).
     */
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
    /**
     * A start mask hides the task first, then activation runs, then the task's framework animation
     * is disabled, so the window is not seen half-placed.
     */
    private void maskAndActivate(Session target, Object record, Geometry.Placement placement) throws Exception {
        target.startMask = new TaskVisibilityGuard(frameworkAccess, record);
        target.startMask.hide();
        activate(target, placement);
        frameworkAccess.call(frameworkAccess.field(record, "mTransitionController"), "setNoAnimation", new Class<?>[]{frameworkAccess.wc}, record);
    }
    private boolean anyRestoring() { return sessions.stream().anyMatch(session -> session.restoring); }
    /**
     * True while the keyguard is locked or the device is not interactive.
     */
    private boolean screenBlocked() {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        return keyguard.isKeyguardLocked() || !context.getSystemService(PowerManager.class).isInteractive();
    }
    /**
     * Checks only the keyguard; a missing KeyguardManager also refuses.
     */
    private void requireUnlocked(String reason) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        if (keyguard == null || keyguard.isKeyguardLocked()) throw new IllegalStateException(reason);
    }
    /**
     * A journal without sessions in memory is left from an earlier run and still needs recovery.
     */
    private boolean unrecoveredJournal() {
        return sessions.isEmpty() && journal.getBaseFile().exists();
    }
    /**
     * Links the session to SystemUI's lease; when SystemUI dies, recovery runs on the handler if
     * the session is still held.
     */
    private void bindLease(Session target, IBinder lease) throws Exception {
        target.lease = lease;
        target.death = () -> handler.post(() -> { if (sessions.contains(target)) recover("控制进程退出"); });
        lease.linkToDeath(target.death, 0);
    }
    /**
     * If the journal write fails, the death link is undone so no recipient is left behind.
     */
    private void bindAndSave(Session target, IBinder lease) throws Exception {
        bindLease(target, lease);
        try { save(target); } catch (Exception failure) { lease.unlinkToDeath(target.death, 0); throw failure; }
    }
    /**
     * Returns a task to fullscreen with empty bounds, then clears any floating size-compat state;
     * a compat failure is only logged.
     */
    private void releaseToFullscreen(Object task) throws Exception {
        frameworkAccess.call(task, "setWindowingMode", new Class<?>[] {Integer.TYPE}, 1);
        frameworkAccess.call(task, "setBounds", new Class<?>[] {Rect.class}, new Rect());
        try { restoreFloatingCompat(task); } catch (Exception compatFailure) {
            log.accept("FULLSCREEN_COMPAT_RELEASE_FAILED " + FrameworkAccess.reason(compatFailure));
        }
    }
    /**
     * Checks the record a share launch started: if its task ended up in freeform without a session
     * and belongs to the requested package, it is put back to fullscreen.
     */
    void shareFinished(ShareLaunch launch, Object from) {
        try {
            synchronized (lock) {
                Object returned = frameworkAccess.field(from, "mLastStartActivityRecord");
                Object task = returned == null ? null : frameworkAccess.call(returned, "getTask");
                if (task == null || owns(task) || frameworkAccess.integer(task, "getWindowingMode") != 5) return;
                ComponentName real = (ComponentName) frameworkAccess.field(task, "realActivity");
                if (real == null || !real.getPackageName().equals(frameworkAccess.field(launch.request, "packageName"))) return;
                releaseToFullscreen(task);
                log.accept("SHARE_WINDOW_NATIVE_FALLBACK task=" + frameworkAccess.field(task, "mTaskId"));
            }
        } catch (Exception failure) {
            log.accept("SHARE_WINDOW_FALLBACK_FAILED " + FrameworkAccess.reason(failure));
        }
    }
    /**
     * Puts both slots back and, when there was a previous window, shows it again in place:
     * unparked, opaque, its dim taken back from the new session, cover ended, focus restored for a
     * normal form, drawn and moved to front.
     */
    private void rollbackDefault(Session target, Session previous, Session previousPinned) throws Exception {
        active = previous;
        pinned = previousPinned;
        if (previous == null) return;
        previous.parked = false;
        previous.opacity = 1f;
        previous.entering = false;
        previous.transitioning = false;
        if (target.decoration != null && previous.decoration != null) target.decoration.transferDimTo(previous.decoration, previous.task);
        endCover(previous);
        frameworkAccess.call(previous.task, "setFocusable", new Class<?>[] {Boolean.TYPE}, "normal".equals(previous.frame));
        renderFrame(previous);
        frameworkAccess.call(previous.task, "moveToFront", new Class<?>[] {String.class}, "NativeComplements-rollback");
        frameworkAccess.call(root, "ensureActivitiesVisible");
        frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
    }
    /**
     * Completes a share window on the handler once the start result is known. On success the start
     * mask hands over, the window is focused, drawn and settled in the default slot, and history
     * and ticks start; on failure the slots roll back and the session is retired. Any exception
     * becomes recovery.
     */
    private void shareResult(ShareStarted started, boolean started_ok) {
        handler.post(() -> {
            try {
                synchronized (lock) {
                    Session target = started.target;
                    if (!sessions.contains(target) || target.restoring) return;
                    if (started_ok) {
                        if (target.startMask != null) target.startMask.transfer();
                        frameworkAccess.call(target.task, "moveToFront", new Class<?>[] {String.class}, "NativeComplements-share");
                        frameworkAccess.call(root, "ensureActivitiesVisible");
                        frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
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
                recover("分享小窗启动失败：" + FrameworkAccess.reason(failure));
            }
        });
    }
    /**
     * Start hook: returns an object the framework passes back to activityStartResult, or null to
     * let the start go on natively. It handles share launches prepared for this thread and starts
     * from the active normal window into another task, which become linked sessions sharing the
     * active window's token.
     */
    Object activityStarting(Object starter, Object request, Object task, int flags, int sourceUid) {
        // Starts with flag bit 0x8000 set are never taken over.
        if (request == null || task == null || handler == null || lock == null || (flags & 0x8000) != 0) return null;
        Session target = null;
        Object targetTask = null;
        try {
            synchronized (lock) {
                ShareLaunch shared = shareLaunch.get();
                // A share launch prepared on this thread for this request either stays native
                // fullscreen or becomes a share window.
                if (shared != null && shared.request == request) return shared.nativeFullscreen ? null : startShare(request, task, shared);
                Session before = active;
                // Linked starts need a steady, unlocked, normal active window and no pending
                // start.
                if (before == null || recovering || before.restoring || before.closing || before.fullTransition
                        || before.screenSuspended || context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                        || pendingStart != null || !"normal".equals(before.frame)) return null;
                if (!ShareWindow.eligibleIntent((Intent) frameworkAccess.field(request, "intent"), false)) return null;
                Object sourceTask = starter == null ? null : frameworkAccess.call(starter, "getTask");
                targetTask = frameworkAccess.call(task, "getTask");
                // A start into the active window's own task stays native.
                if (targetTask == null || targetTask == before.task) return null;
                // With a starter, it must run inside the active window's task.
                if (starter != null) {
                    if (sourceTask != before.task) return null;
                } else {
                    // Without a starter, the caller has to match the visible top activity of the active window.
                    Object topActivity = frameworkAccess.call(before.task, "topRunningActivity");
                    if (topActivity == null || !frameworkAccess.bool(before.task, "isVisibleRequested")) return null;
                    Integer callerUid = (Integer) frameworkAccess.field(request, "launchedFromUid");
                    String callerPackage = (String) frameworkAccess.field(request, "launchedFromPackage");
                    String activityPackage = (String) frameworkAccess.field(topActivity, "packageName");
                    if (!WindowPolicy.sameWindowCaller(callerUid, sourceUid, frameworkAccess.integer(topActivity, "getUid"), callerPackage, activityPackage)) return null;
                }
                // The target must share the active window's user and display, and be an allowed
                // package other than the module.
                if ((Integer) frameworkAccess.field(targetTask, "mUserId") != before.userId
                        || frameworkAccess.call(targetTask, "getDisplayContent") != frameworkAccess.call(before.task, "getDisplayContent")) return null;
                ComponentName component = (ComponentName) frameworkAccess.field(targetTask, "realActivity");
                if (component == null || !Wire.allowedPackage(component.getPackageName())
                        || "dev.nativecomplements.module".equals(component.getPackageName())) return null;
                NativeForeground nativeForeground = launchForeground.get();
                if (keepNativeForeground(nativeForeground, targetTask,
                        (String) frameworkAccess.field(request, "packageName"),
                        (Integer) frameworkAccess.field(targetTask, "mUserId"),
                        frameworkAccess.call(targetTask, "getDisplayContent"))) return null;
                Session found = sessionFor(targetTask);
                boolean created = found == null;
                if (created) {
                    // Linked starts stop once eight sessions exist, the same count readJournal
                    // accepts.
                    if (sessions.size() >= 8) throw new IllegalStateException("关联小窗数量已达上限");
                    target = snapshot((int) frameworkAccess.field(targetTask, "mTaskId"),
                            component.getPackageName(), before.token, true);
                    target.returnTo = before;
                    bindAndSave(target, before.lease);
                    found = target;
                } else if (found.restoring) {
                    return null;
                }
                // The pending start records the generation, so a later OPEN or CLOSE turns its
                // result into a rollback.
                SwitchStart start = new SwitchStart(before, found, created, openGeneration);
                pendingStart = start;
                maskAndActivate(found, targetTask, before.placement);
                // A start that gets no result within 10 s is cancelled and recovery runs.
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
            // On failure the pending start is cancelled, and recovery is posted when a session was
            // created or a start was already pending.
            SwitchStart start = pendingStart;
            cancelStart("start-failed");
            if (target != null || start != null) handler.post(() -> recover("关联任务接管失败"));
            log.accept("LINKED_START_FAILED " + FrameworkAccess.reason(failure));
        }
        return null;
    }
    /**
     * Start result hook, paired with activityStarting. Share records go to presentShared or
     * shareResult; a linked start is completed or rolled back on the handler, under the lock.
     */
    void activityStartResult(Object startedRecord, boolean started) {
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
                    // A failed, superseded or lease-dead start reactivates the source window at
                    // its placement, and a session created for it is retired.
                    if (!started || start.generation() != openGeneration || !target.lease.isBinderAlive()) {
                        activate(start.from(), target.placement);
                        if (start.created()) retire(target);
                        return;
                    }
                    // On success the start mask hands over and the target is brought to front,
                    // focused and drawn.
                    if (target.startMask != null) target.startMask.transfer();
                    frameworkAccess.call(target.task, "moveToFront", new Class<?>[] {String.class}, "NativeComplements-linked");
                    frameworkAccess.call(root, "ensureActivitiesVisible");
                    frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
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
    /**
     * Drops the pending linked start; its start mask hands over and a target already holding the
     * default slot is drawn again. Failures are only logged.
     */
    private void cancelStart(String cause) {
        SwitchStart start = pendingStart;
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
    /**
     * Identity lookup in the current sessions list; a null task gives null.
     */
    private Session sessionFor(Object task) {
        if (task == null) return null;
        for (Session session : sessions) if (session.task == task) return session;
        return null;
    }
    /**
     * A session is live while it is not restoring, its task id still resolves to the same task
     * object, and the task has a running activity.
     */
    private boolean live(Session session) throws Exception {
        return session != null && !session.restoring && find(session.taskId) == session.task
                && frameworkAccess.call(session.task, "topRunningActivity") != null;
    }
    /**
     * Finds where a linked window returns: the first live session along its returnTo chain, with
     * an identity set stopping cycles, else any other live session of the same token.
     */
    private Session returnTarget(Session session) throws Exception {
        if (session.returnTo == null) return null;
        Set<Session> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Session candidate = session.returnTo; candidate != null && seen.add(candidate);
                candidate = candidate.returnTo) {
            if (live(candidate)) return candidate;
        }
        for (Session candidate : sessions) {
            if (candidate != session && candidate.token.equals(session.token) && live(candidate)) return candidate;
        }
        return null;
    }

    /**
     * Moves a session into the default slot in the normal form. The outgoing default window hands
     * its dim over when both are normal, plays its exit cover and is parked and hidden; the
     * incoming one is reset to an entering state and placed in freeform under a cover, all inside
     * one deferred layout.
     */
    private void activate(Session next, Geometry.Placement target) throws Exception {
        if (recovering || next.restoring || !sessions.contains(next)) {
            throw new IllegalStateException("关联任务已退出");
        }
        if (screenBlocked()) throw new IllegalStateException("解锁后再切换小窗");
        next.screenSuspended = false;
        Session outgoing = active;
        // A handoff needs both windows normal, the outgoing one decorated and not suspended; only
        // then is the dim transferred instead of re-enabled.
        boolean handoff = outgoing != null && outgoing != next
                && "normal".equals(outgoing.frame) && "normal".equals(next.frame)
                && outgoing.decoration != null && !outgoing.screenSuspended;
        if (next.decoration == null) next.decoration = new TaskDecoration(frameworkAccess);
        if (handoff) outgoing.decoration.transferDimTo(next.decoration, next.task);
        else next.decoration.enableDim();
        // The incoming cover's entry is delayed by the exit cover's duration.
        long exitDelay = outgoing != null && outgoing != next && !outgoing.parked
                ? exitCover(outgoing) : 0L;
        endCover(next);
        // The outgoing window's orientation is remembered and its animations stop through a new
        // revision before it is parked.
        if (outgoing != null && outgoing != next) {
            rememberOrientation(outgoing);
            outgoing.animationRev++;
            outgoing.transitioning = false;
            outgoing.entering = false;
            outgoing.fullTransition = false;
            outgoing.parked = true;
            outgoing.opacity = 0f;
            frameworkAccess.call(outgoing.task, "setFocusable", new Class[]{boolean.class}, false);
            if (outgoing.decoration != null) outgoing.decoration.hide(outgoing.task);
            frameworkAccess.opacity(outgoing.task, 0f);
        }
        // Every transient flag of the incoming window is reset, and entering at opacity 0 lets the
        // cover and decoration bring it in.
        next.parked = false;
        next.closing = false;
        next.returning = false;
        next.backRequested = false;
        next.backComplete = false;
        next.frame = "normal";
        next.edgeHidden = false;
        next.edgeBarDragging = false;
        next.animationRev++;
        next.entering = true;
        next.entryStarted = false;
        next.entryFade = true;
        next.transitioning = true;
        next.fullTransition = false;
        next.presented = false;
        next.opacity = 0f;
        next.barAlpha = 0f;
        active = next;
        frameworkAccess.call(atm, "deferWindowLayout");
        try {
            prepareGeometry(next);
            if (next.decoration == null) next.decoration = new TaskDecoration(frameworkAccess);
            beginCover(next, next.placement, next.placement, false);
            Object first = frameworkAccess.call(next.task, "topRunningActivity");
            Object firstWindow = first == null ? null : frameworkAccess.call(
                    first, "findMainWindow", new Class[]{boolean.class}, false);
            // A main window already drawn with the expected configuration lets the cover start
            // without waiting for a new draw.
            if (firstWindow != null && frameworkAccess.bool(firstWindow, "isDrawn")
                    && coverConfigurationMatches(next, firstWindow)) next.coverDrawn = true;
            if (next.cover != null) {
                next.cover.delayEntry(exitDelay);
                if (handoff) next.cover.continuousDim();
            }
            frameReport("LINKED_TOUCH_GUARD");
            frameworkAccess.opacity(next.task, 0f);
            frameworkAccess.call(next.task, "setFocusable", new Class[]{boolean.class}, true);
            frameworkAccess.call(next.task, "setForceTranslucent", new Class[]{boolean.class}, true);
            // 5 is the freeform windowing mode
            frameworkAccess.call(next.task, "setWindowingMode", new Class[]{int.class}, 5);
            frameworkAccess.call(next.task, "setAlwaysOnTop", new Class[]{boolean.class}, true);
            // Bounds take the logical size at the origin; the surface transform in apply places
            // and scales it on screen.
            frameworkAccess.call(next.task, "setBounds", new Class[]{Rect.class},
                    new Rect(0, 0, next.placement.width(), next.placement.height()));
            if (frameworkAccess.integer(next.task, "getWindowingMode") != 5) {
                throw new IllegalStateException("关联任务未进入 freeform");
            }
            frameworkAccess.call(wms, "requestTraversal");
        } finally {
            frameworkAccess.call(atm, "continueWindowLayout");
        }
    }

    private boolean returnFromTask(Session from) { return returnFromTask(from, false); }

    /**
     * Returns a linked window to its return target; true when a return is already under way or has
     * been started. With cancelled, or when the leaving window's task has ended, the leaving
     * window is hidden at once instead of playing out.
     */
    private boolean returnFromTask(Session from, boolean cancelled) {
        if (active == from && from.returning) return true;
        if (active != from || recovering || from.restoring || from.closing
                || pendingStart != null) return false;
        try {
            synchronized (lock) {
                Session target = returnTarget(from);
                if (target == null) return false;
                Geometry.Placement geometry = from.placement;
                // The switch re-posts itself every 250 ms while the screen is locked or off, and
                // fails into recovery when the target is no longer live.
                Runnable change = new Runnable() {
                    @Override public void run() {
                        try {
                            synchronized (lock) {
                                if (active != from || recovering) return;
                                if (screenBlocked()) {
                                    handler.postDelayed(this, 250L);
                                    return;
                                }
                                if (!live(target)) {
                                    throw new IllegalStateException("主应用任务已结束");
                                }
                                // A leaving window whose task still runs stays as a retained
                                // session; otherwise it is retired after the switch.
                                boolean retained = live(from);
                                from.parked = true;
                                from.returning = false;
                                from.closing = false;
                                from.fullTransition = false;
                                activate(target, geometry);
                                frameworkAccess.call(target.task, "moveToFront",
                                        new Class[]{String.class}, "NativeComplements-return");
                                frameworkAccess.call(root, "ensureActivitiesVisible");
                                frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
                                focusExpanded(target);
                                renderFrame(target);
                                if (!retained) retire(from);
                                log.accept("LINKED_RETURN from=" + from.taskId + " to="
                                        + target.taskId + " retained=" + retained);
                                report("LINKED_RETURN");
                            }
                        } catch (Throwable error) {
                            recover("关联小窗返回失败：" + FrameworkAccess.reason(error));
                        }
                    }
                };
                // The exit cover starts and the window is marked returning and closing, which
                // blocks controls and other returns meanwhile.
                exitCover(from);
                from.returning = true;
                from.closing = true;
                from.fullTransition = true;
                from.entering = false;
                if (cancelled || !live(from)) {
                    from.parked = true;
                    from.opacity = 0f;
                    if (from.decoration != null) from.decoration.hideHandle(from.task);
                    frameworkAccess.opacity(from.task, 0f);
                }
                frameReport("LINKED_RETURN_COVER");
                // The switch runs immediately on this thread; only a blocked screen defers it.
                change.run();
                return true;
            }
        } catch (Exception error) {
            log.accept("LINKED_RETURN_FAILED " + FrameworkAccess.reason(error));
            return false;
        }
    }

    /**
     * Starts restoring a session outside the default slot; the active session and one already
     * restoring are left alone.
     */
    private void retire(Session session) {
        if (session == active || session.restoring) return;
        session.restoring = true;
        session.parked = true;
        session.animationRev++;
        restoreRetired(session, 0);
    }

    /**
     * Retries restoreTask every 100 ms; after 100 failed attempts, about 10 s, full recovery runs.
     * A recovery in progress or a session already gone ends the retries.
     */
    private void restoreRetired(Session session, int attempt) {
        if (recovering || !sessions.contains(session)) return;
        try {
            synchronized (lock) {
                if (restoreTask(session, false)) {
                    forget(session);
                    report("LINKED_REMOVED");
                    return;
                }
            }
            if (attempt >= 100) recover("关联任务恢复超时");
            else handler.postDelayed(() -> restoreRetired(session, attempt + 1), 100L);
        } catch (Throwable error) {
            recover("关联任务恢复失败：" + FrameworkAccess.reason(error));
        }
    }

    /**
     * Applies one window control to its session. Controls that would change form while entry input
     * is pending are deferred; CLOSE and FULL also supersede pending opens and linked starts.
     */
    private void control(Intent command) throws Exception {
        Session session = controlled(command);
        if (session == null || session.restoring) throw new IllegalStateException("小窗已结束");
        String name = command.getStringExtra("op");
        if (entryInputPending(session) && Set.of("RESIZE", "END_RESIZE", "RELEASE",
                "NORMAL", "MINI", "FULL", "CLOSE").contains(name == null ? "" : name)) {
            session.entryControl = new Intent(command);
            return;
        }
        if ("CLOSE".equals(name) || "FULL".equals(name)) {
            openGeneration++;
            cancelStart(name);
            trace.stop();
        }
        // A closing window takes no control, and during a fullscreen transition only CLOSE passes.
        if (session.closing || session.fullTransition && !"CLOSE".equals(name)) return;
        // Mute toggles only a steady mini window's app; without the audio helper a failure note is
        // sent.
        if ("MUTE".equals(name)) {
            if (!"mini".equals(session.frame) || session.transitioning || session.entering) return;
            if (audio != null && audio.setMuted(session.uid, !audio.isMuted(session.uid))) {
                report("MUTE");
            } else note("MUTE_FAILED：应用静音暂不可用");
            return;
        }
        // Restores an edge-hidden mini window to its docked spot.
        if ("RESTORE_MINI".equals(name)) {
            if ("mini".equals(session.frame) && session.edgeHidden && !session.transitioning) {
                restoreMini(session);
            }
            return;
        }
        // Toggles between the two mini sizes of a steady, shown mini window.
        if ("MINI_SIZE".equals(name)) {
            if ("mini".equals(session.frame) && !session.edgeHidden
                    && !session.transitioning && !session.entering) resizeMini(session);
            return;
        }
        if (name != null && name.startsWith("EDGE_")) {
            edgeControl(session, command, name);
            return;
        }
        // Pinch-like drag of a mini window. The first event stores the base placement and opacity;
        // each event scales from the base by MiniMagnet's factor around the given centre. Example:
        // base 1080×1920 at scale 0.4, factor 1 and centre (500, 800) give x = 500 − 216 = 284 and
        // y = 800 − 384 = 416.
        if ("MINI_DRAG".equals(name) || "MINI_DRAG_CANCEL".equals(name)) {
            if (!"mini".equals(session.frame) || session.edgeHidden || session.entering) return;
            synchronized (lock) {
                if ("MINI_DRAG_CANCEL".equals(name)) endMiniDrag(session, true);
                else {
                    Geometry.Placement live = session.placement;
                    if (live == null) return;
                    if (session.miniDragBase == null) {
                        session.miniDragBase = live;
                        session.miniDragOpacity = session.opacity;
                    }
                    Geometry.Placement base = session.miniDragBase;
                    float distance = command.getFloatExtra("scale", 0f);
                    float centerX = command.getFloatExtra("x",
                            live.x() + live.width() * live.scale() / 2f);
                    float centerY = command.getFloatExtra("y",
                            live.y() + live.height() * live.scale() / 2f);
                    // Non-finite input is ignored rather than drawn.
                    if (!java.lang.Float.isFinite(distance)
                            || !java.lang.Float.isFinite(centerX)
                            || !java.lang.Float.isFinite(centerY)) return;
                    float scale = base.scale() * MiniMagnet.scaleFactor(distance);
                    session.placement = new Geometry.Placement(base.width(), base.height(), scale,
                            centerX - base.width() * scale / 2f,
                            centerY - base.height() * scale / 2f);
                    session.opacity = session.miniDragOpacity * MiniMagnet.alphaFactor(distance);
                }
                renderFrame(session);
            }
            frameReport(name);
            return;
        }
        // The remaining controls stop running animations through a new revision and reset the
        // corner factor.
        session.resizing = "RESIZE".equals(name);
        session.animationRev++;
        session.transitioning = false;
        session.radiusFactor = 1f;
        if ("CLOSE".equals(name)) {
            // A close discards any mini drag in progress.
            session.miniDragBase = null;
            changeForm(session, "closed");
            return;
        }
        // DOCK first settles an open mini drag at its base scale.
        if ("DOCK".equals(name)) endMiniDrag(session, false);
        if ("FULL".equals(name)) {
            changeForm(session, "full");
            return;
        }
        if ("MINI".equals(name) || "NORMAL".equals(name)) {
            changeForm(session, "MINI".equals(name) ? "mini" : "normal");
            return;
        }
        Geometry.Placement live = session.placement;
        if (live == null) return;
        synchronized (lock) {
            // Resize keeps the visual centre fixed while GestureMath clamps the scale. Example:
            // width 1080, x 100, scale 0.5 give centre 370; a new scale of 0.6 gives x = 370 − 324
            // = 46.
            if ("RESIZE".equals(name) || "END_RESIZE".equals(name)) {
                session.barAlpha = 1f;
                float scale = command.getFloatExtra("scale", live.scale());
                if (!java.lang.Float.isFinite(scale)) throw new IllegalArgumentException("scale");
                scale = GestureMath.clampScale(scale, session.defaultScale,
                        session.landscape, session.displayW > session.displayH);
                float centerX = live.x() + live.width() * live.scale() / 2f;
                float centerY = live.y() + live.height() * live.scale() / 2f;
                session.placement = new Geometry.Placement(live.width(), live.height(), scale,
                        centerX - live.width() * scale / 2f, centerY - live.height() * scale / 2f);
                // END_RESIZE and RELEASE let GestureMath pick the form the final scale falls into.
                if ("END_RESIZE".equals(name)) {
                    changeForm(session, GestureMath.release(scale, session.defaultScale,
                            session.landscape, session.displayW > session.displayH));
                    return;
                }
            } else if ("RELEASE".equals(name)) {
                changeForm(session, GestureMath.release(live.scale(), session.defaultScale,
                        session.landscape, session.displayW > session.displayH));
                return;
            } else if ("MOVE".equals(name) || "DOCK".equals(name)) {
                // MOVE and DOCK apply only to a shown mini window.
                if (!"mini".equals(session.frame) || session.edgeHidden) return;
                float x = command.getFloatExtra("x", live.x());
                float y = command.getFloatExtra("y", live.y());
                if (!java.lang.Float.isFinite(x) || !java.lang.Float.isFinite(y)) {
                    throw new IllegalArgumentException("position");
                }
                // The mini safe area stored by prepareGeometry is preferred; before it exists, the
                // display's safe area without cutout is used.
                Rect area = session.miniBounds == null ? safeArea(
                        frameworkAccess.call(session.task, "getDisplayContent"), false)
                        : new Rect(session.miniBounds);
                float margin = session.placementMargin;
                // DOCK hides the window at an edge when hideSide picks one; otherwise it snaps
                // horizontally to the nearer side at the margin.
                if ("DOCK".equals(name)) {
                    int side = Geometry.hideSide(live, x, session.displayW);
                    if (side != 0) {
                        hideMini(session, live, side, y, area, margin);
                        return;
                    }
                    x = x + live.width() * live.scale() / 2f < area.centerX()
                            ? area.left + margin
                            : area.right - margin - live.width() * live.scale();
                }
                // The position is clamped so the scaled window stays inside the area.
                x = Math.max(area.left, Math.min(x, area.right - live.width() * live.scale()));
                y = Math.max(area.top, Math.min(y, area.bottom - live.height() * live.scale()));
                Geometry.Placement moved = new Geometry.Placement(live.width(), live.height(), live.scale(), x, y);
                // DOCK animates to the final spot and remembers it as the mini spot; MOVE applies
                // the position at once.
                if ("DOCK".equals(name)) {
                    session.miniPlacement = moved;
                    animate(session, live, moved, false, 0f, 0f);
                    return;
                }
                session.placement = moved;
            }
            renderFrame(session);
        }
        // Pointer-rate controls send only a frame; the others send a full report.
        if (!"RESIZE".equals(name) && !"MOVE".equals(name)) report(name);
        else frameReport(name);
    }

    /**
     * Ends a mini drag: cancel goes back to the base placement; otherwise the base scale is kept
     * around the current centre. Opacity returns to its value before the drag.
     */
    private void endMiniDrag(Session session, boolean cancelled) {
        Geometry.Placement base = session.miniDragBase;
        Geometry.Placement live = session.placement;
        if (base == null || live == null) return;
        float centerX = live.x() + live.width() * live.scale() / 2f;
        float centerY = live.y() + live.height() * live.scale() / 2f;
        session.placement = cancelled ? base : new Geometry.Placement(base.width(), base.height(), base.scale(),
                centerX - base.width() * base.scale() / 2f,
                centerY - base.height() * base.scale() / 2f);
        session.opacity = session.miniDragOpacity;
        session.miniDragBase = null;
    }

    /**
     * Brings an existing session back or wakes its form; returns false while it is not live or is
     * busy, so callers keep waiting. A visible mini window is expanded, or restored from an edge
     * when wakeForm says so; a hidden window is activated, with slot rollback on failure.
     */
    private boolean presentExisting(Session session, boolean activate) throws Exception {
        synchronized (lock) {
            if (!live(session) || session.closing || session.fullTransition || session.returning
                    || session.entering || session.transitioning || pendingStart != null) return false;
            // A changed orientation rebuilds geometry first.
            if (updateOrientation(session) && visible(session)) refresh(session);
            String action = WindowNavigation.wakeForm(session.frame, session.edgeHidden, activate);
            if (visible(session)) {
                if ("restore-mini".equals(action)) {
                    changeForm(session, action);
                    return true;
                }
                if ("mini".equals(session.frame)) changeForm(session, "normal");
            } else {
                Session current = active;
                // A normal active window of another group is displaced after activation.
                Session outgoing = normalOccupied() && current != session
                        && !current.token.equals(session.token) ? current : null;
                // A pinned window of the same group is hidden and parked, since the group takes
                // the default slot.
                if (pinned != null && pinned != session && pinned.token.equals(session.token)) {
                    pinned.parked = true;
                    pinned.animationRev++;
                    pinned.opacity = 0f;
                    frameworkAccess.call(pinned.task, "setFocusable",
                            new Class[]{boolean.class}, false);
                    if (pinned.decoration != null) pinned.decoration.hide(pinned.task);
                    renderFrame(pinned);
                    pinned = null;
                }
                if (session == pinned) pinned = null;
                // The pin state is captured before the current mini window is pinned, so
                // rollbackDefault can restore it on failure.
                Session retired = pinned;
                // A mini active window of another group moves to the mini slot.
                if (current != null && current != session && "mini".equals(current.frame)
                        && !current.token.equals(session.token)) {
                    pinned = current;
                    active = null;
                }
                try {
                    activate(session, session.placement);
                    settleNewDefault(outgoing, session);
                } catch (Exception error) {
                    rollbackDefault(session, current, retired);
                    session.parked = true;
                    session.opacity = 0f;
                    renderFrame(session);
                    throw error;
                }
            }
            frameworkAccess.call(session.task, "setAlwaysOnTop", new Class[]{boolean.class}, true);
            frameworkAccess.call(session.task, "moveToFront",
                    new Class[]{String.class}, "NativeComplements-present");
            frameworkAccess.call(root, "ensureActivitiesVisible");
            frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
            // Focus is given only once the window is steady and its entry input is no longer
            // pending.
            if (!session.transitioning && !session.entering && !entryInputPending(session)) {
                focusExpanded(session);
            }
            renderFrame(session);
            rememberOrientation(session);
            log.accept("WINDOW_PRESENT task=" + session.taskId + " frame=" + session.frame
                    + " landscape=" + session.landscape);
            return true;
        }
    }

    /**
     * Drags and docks the bar of an edge-hidden mini window. The first event stores placement,
     * mini spot and side for cancel; a bar drag only moves the bar, a bar dock re-docks the mini
     * spot at the nearer side, and a plain dock either hides again or animates back to the nearer
     * edge.
     */
    private void edgeControl(Session s, Intent intent, String action) throws Exception {
        if (!"mini".equals(s.frame) || !s.edgeHidden || s.entering || s.transitioning) return;
        synchronized (lock) {
            Geometry.Placement current = s.placement;
            if (current == null || s.miniPlacement == null) return;
            if ("EDGE_DRAG_CANCEL".equals(action)) {
                if (s.edgeDragBase != null) {
                    s.placement = s.edgeDragBase;
                    s.miniPlacement = s.edgeDragMini;
                    s.edgeSide = s.edgeDragSide;
                }
                s.edgeDragBase = null;
                s.edgeBarDragging = false;
                renderFrame(s);
                frameReport(action);
                return;
            }
            if (s.edgeDragBase == null) {
                s.edgeDragBase = current;
                s.edgeDragMini = s.miniPlacement;
                s.edgeDragSide = s.edgeSide;
            }
            float x = intent.getFloatExtra("x", current.x());
            float y = intent.getFloatExtra("y", current.y());
            if (!Float.isFinite(x) || !Float.isFinite(y)) return;
            Rect safe;
            if (s.miniBounds == null) {
                safe = safeArea(frameworkAccess.call(s.task, "getDisplayContent"), false);
            } else {
                safe = new Rect(s.miniBounds);
            }
            float margin = s.placementMargin;
            if ("EDGE_BAR_DRAG".equals(action)) {
                s.edgeBarDragging = true;
                s.edgeBarCenterX = x;
                s.edgeBarCenterY = y;
            } else if ("EDGE_BAR_DOCK".equals(action)) {
                // The side is the half of the display the bar was dropped in.
                int side = x < s.displayW / 2f ? -1 : 1;
                Geometry.Placement mini = s.miniPlacement;
                float height = mini.height() * mini.scale();
                // The docked top is clamped within the safe area minus the margin.
                float top = Math.max(safe.top + margin, Math.min(y - height / 2f, safe.bottom - margin - height));
                float left = side < 0 ? safe.left + margin
                        : safe.right - margin - mini.width() * mini.scale();
                Geometry.Placement docked = new Geometry.Placement(mini.width(), mini.height(), mini.scale(), left, top);
                s.miniPlacement = docked;
                s.edgeSide = side;
                s.placement = Geometry.offscreen(docked, side, 0,
                        s.displayW, margin);
                s.edgeDragBase = null;
                s.edgeBarDragging = false;
            } else {
                // During a plain edge drag only the vertical position is clamped.
                float top = Math.max(safe.top, Math.min(y, safe.bottom - current.height() * current.scale()));
                Geometry.Placement moved = new Geometry.Placement(current.width(), current.height(), current.scale(), x, top);
                if ("EDGE_DOCK".equals(action)) {
                    s.edgeDragBase = null;
                    s.edgeBarDragging = false;
                    s.animationRev++;
                    int side = Geometry.hideSide(moved, x, s.displayW);
                    if (side != 0) {
                        hideMini(s, current, side, top, safe, margin);
                        return;
                    }
                    float left = x + current.width() * current.scale() / 2f < safe.centerX()
                            ? safe.left + margin
                            : safe.right - margin - current.width() * current.scale();
                    moved = new Geometry.Placement(current.width(), current.height(), current.scale(), left, top);
                    s.edgeHidden = false;
                    s.miniPlacement = moved;
                    animate(s, current, moved, false, 0f, 0f);
                    return;
                }
                s.placement = moved;
            }
            renderFrame(s);
            frameReport(action);
        }
    }

    /**
     * Back interception accepts the system uid or SystemUI's uid.
     */
    boolean backCaller(int uid) {
        return uid == Process.SYSTEM_UID || uid >= 0 && uid == uiUid;
    }

    /**
     * Returns the active window's root activity as a back target when a back there should be
     * handled here, else null: the window must be a steady, shown, unlocked normal window with a
     * live lease, its top activity must be its root and not finishing, that activity's main window
     * must hold focus, and no IME may show. A linked window with no live return target is not
     * intercepted.
     */
    BackRoot linkedBackRoot() {
        Session current = active;
        if (current == null || lock == null || handler == null) return null;
        try {
            synchronized (lock) {
            // 仅在默认窗稳定显示、未锁屏且焦点位于根 Activity 主窗口时识别为可拦截的返回根。
            if (active != current || recovering || current.restoring || current.closing
                || current.transitioning || current.fullTransition || current.parked
                    || current.screenSuspended || pendingStart != null || !"normal".equals(current.frame)
                    || !current.lease.isBinderAlive()
                    || context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                    || !context.getSystemService(PowerManager.class).isInteractive()
                    || (current.returnTo != null && returnTarget(current) == null)) {
                return null;
            }
            // Only a back from the root activity would leave the task, so any other top activity
            // keeps native back.
            Object framework = frameworkAccess.call(current.task, "topRunningActivity");
            Object root = frameworkAccess.call(current.task, "getRootActivity");
            if (framework == null || framework != root
                    || (Boolean) frameworkAccess.field(framework, "finishing")) return null;
            // Focus must sit on the root activity's own main window in this task.
            Object dc = frameworkAccess.call(current.task, "getDisplayContent");
            Object focus = dc == null ? null : frameworkAccess.field(dc, "mCurrentFocus");
            if (focus == null || frameworkAccess.call(focus, "getTask") != current.task
                    || frameworkAccess.field(focus, "mActivityRecord") != framework
                    || frameworkAccess.call(framework, "findMainWindow",
                        new Class[]{boolean.class}, false) != focus) return null;
            Object ime = frameworkAccess.call(dc, "getImeWindow");
            if (ime != null && frameworkAccess.bool(ime, "isVisible")) return null;
            return new BackRoot(framework, focus, dc,
                    frameworkAccess.integer(framework, "getUid"), current.taskId);
            }
        } catch (Exception e) {
            log.accept("LINKED_BACK_ROOT_FAILED " + FrameworkAccess.reason(e));
            return null;
        }
    }

    /**
     * Checks that the back root captured earlier is still the current one for the same task.
     */
    boolean sameBackRoot(BackRoot root) {
        BackRoot current = linkedBackRoot();
        return current != null && current.activity() == root.activity()
                && current.taskId() == root.taskId();
    }

    /**
     * True when the token resolves to the back root's activity and that root is still current.
     */
    boolean isBackRootToken(BackRoot root, IBinder token) {
        if (lock == null || token == null) return false;
        try {
            synchronized (lock) {
            if (!sameBackRoot(root)) return false;
            Object resolved = frameworkAccess.method(frameworkAccess.activity, "forTokenLocked",
                    IBinder.class).invoke(null, token);
            return resolved == root.activity();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Handles an intercepted back: a linked window returns to its target, any other window closes.
     * Returns false when the root changed or the token belongs to another activity.
     */
    boolean returnLinkedBack(BackRoot root, IBinder token, String source) {
        if (lock == null) return false;
        try {
            synchronized (lock) {
            if (!sameBackRoot(root) || token != null && !isBackRootToken(root, token)) return false;
            Session current = active;
            if (current.returnTo != null) {
                if (!returnFromTask(current)) return false;
            } else {
                close(current);
            }
            log.accept("WINDOW_BACK_INTERCEPTED task=" + current.taskId
                    + " source=" + source + " linked=" + (current.returnTo != null)
                    + " retained=true");
                return true;
            }
        } catch (Exception e) {
            log.accept("LINKED_BACK_INTERCEPT_FAILED " + FrameworkAccess.reason(e));
            return false;
        }
    }

    /**
     * Suppresses the native back preview whenever linkedBackRoot would intercept the back.
     */
    boolean suppressLinkedBackPreview() {
        BackRoot root = linkedBackRoot();
        if (root != null) log.accept("WINDOW_BACK_PREVIEW_SUPPRESSED task=" + root.taskId());
        return root != null;
    }

    /**
     * Turns an app-initiated back or move-to-back of the active task into a close. The current
     * stack is scanned for onBackPressed or moveActivityTaskToBack, so other callers of the hook
     * keep native behaviour. The task's framework animation is switched off and the close or
     * return runs later on the handler; true tells the caller the request is handled.
     */
    boolean backToClose(Object framework) {
        Session current = active;
        if (current == null || current.task != framework || current.restoring || current.closing) return false;
        boolean backRequest = false;
        for (StackTraceElement f : Thread.currentThread().getStackTrace()) {
            String name = f.getMethodName();
            if (name.contains("onBackPressed") || name.contains("moveActivityTaskToBack")) {
                backRequest = true;
                break;
            }
        }
        if (!backRequest) return false;
        log.accept("CLOSE_REQUEST source=application-back task=" + current.taskId);
        try {
            Object transition = frameworkAccess.field(framework, "mTransitionController");
            frameworkAccess.call(transition, "setNoAnimation", new Class[]{frameworkAccess.wc}, framework);
        } catch (Exception e) {
            log.accept("BACK_CLOSE_NO_ANIMATION_FAILED " + FrameworkAccess.reason(e));
        }
        handler.post(() -> {
            if (active == current && !current.restoring
                    && !returnFromTask(current)) {
                close(current);
            }
        });
        return true;
    }
    /**
     * Starts a close animation for a visible window; the orientation and the endOnClose setting
     * are stored first, and the end of the animation restores the group.
     */
    private void close(Session s) {
        if (!visible(s) || s.restoring || s.closing) return;
        log.accept("CLOSE_REQUEST source=control-or-switch task=" + s.taskId);
        rememberOrientation(s);
        s.endOnClose = endOnClose;
        s.closing = true;
        s.fullTransition = true;
        s.entering = false;
        handler.post(this::updateContinuation);
        visibility(s, false);
    }
    /**
     * Maps a form name to the step that reaches it; unknown forms throw.
     */
    private void changeForm(Session s, String mode) throws Exception {
        switch (mode) {
            case "normal", "mini" -> state(s, mode);
            case "full" -> fullscreen(s);
            case "restore-mini" -> restoreMini(s);
            case "closed" -> close(s);
            default -> throw new IllegalArgumentException("unknown window form");
        }
    }
    private void visibility(Session s, boolean show) {
        visibility(s, show, null);
    }

    /**
     * Fades a window in or out over 240 ms scaled by the animator duration setting, in
     * nanoseconds; a setting of 1.5 gives 360 ms. Showing keeps the target placement while alpha
     * rises; hiding steps placement and alpha through MotionStyle. The callback stops when the
     * window leaves its slot, restores or gets a new revision.
     */
    private void visibility(Session s, boolean show, Runnable afterHide) {
        int revision = ++s.animationRev;
        s.transitioning = true;
        Geometry.Placement target = s.placement;
        float sourceAlpha = show ? 1f : s.opacity;
        float sourceBar = show ? 1f : s.barAlpha;
        long duration = Math.max(0, Math.round(
                240_000_000f * Settings.Global.getFloat(context.getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        ));
        report(show ? "APPEARING" : "CLOSING");
        frames.postFrameCallback(new Choreographer.FrameCallback() {
            long began = -1;
            long last = -1;
            long maxGap;
            int callbacks;
            @Override public void doFrame(long now) {
                if (!visible(s) || s.restoring || revision != s.animationRev) return;
                try {
                    synchronized (lock) {
                        // 屏幕挂起、旋转中或被呈现层接管时暂停计时，恢复后顺延而不补播中间帧。
                        if (s.screenSuspended || s.rotation.active()
                                || frameworkAccess.presentationLeashed(s.task)) {
                            // While suspended, rotating or held by a framework leash, the start
                            // time moves forward by the paused gap, so progress resumes where it
                            // stopped instead of jumping.
                            if (began >= 0 && last >= 0) began += now - last;
                            last = now;
                            frames.postFrameCallback(this);
                            return;
                        }
                        if (began < 0) began = now;
                        if (last >= 0) maxGap = Math.max(maxGap, now - last);
                        last = now;
                        // A duration of 0 completes on the first frame.
                        float raw = duration == 0 ? 1f : Math.min(1f, (now - began) / (float) duration);
                        float volume = show ? raw : 1f - raw;
                        float factor = modeCurve.getInterpolation(volume);
                        MotionStyle.Visibility step = MotionStyle.visibility(target, factor);
                        s.placement = show ? target : step.placement();
                        s.opacity = sourceAlpha * step.alpha();
                        s.barAlpha = sourceBar * step.alpha();
                        renderFrame(s);
                        callbacks++;
                        frameReport(show ? "APPEARING" : "CLOSING");
                        if (raw < 1f) {
                            frames.postFrameCallback(this);
                            return;
                        }
                    }
                    log.accept("VISIBILITY_END show=" + show
                            + " callbacks=" + callbacks
                            + " maxCallbackGapMs=" + maxGap / 1_000_000f);
                    // After a show, entry ends and deferred input is replayed; after a hide,
                    // afterHide runs, or else the group is restored to the background.
                    if (show) {
                        s.entering = false;
                        s.transitioning = false;
                        s.placement = target;
                        completeEntryInput(s);
                        report("APPEARED");
                    } else if (afterHide != null) {
                        afterHide.run();
                    } else {
                        finishGroup(s, false, "小窗退出动画完成");
                    }
                } catch (Throwable failure) {
                    failure(s, failure);
                }
            }
        });
    }

    /**
     * Decides what happens to the window leaving the default slot when a new one takes it. Nothing
     * happens for the same session or group; a mini window stays in the mini slot; a normal one is
     * minimized when WindowPolicy.autoMini allows, otherwise restored.
     */
    private void settleNewDefault(Session old, Session replacement) throws Exception {
        if (old == null || old == replacement || old.token.equals(replacement.token)) return;
        if ("mini".equals(old.frame)) {
            old.parked = false;
            old.opacity = 1f;
            pinned = old;
            renderFrame(old);
            return;
        }
        if (WindowPolicy.autoMini(autoMinimizeOnOpen,
                old != replacement, old.token.equals(replacement.token), old.frame,
                pinned != null && pinned != old && live(pinned)
                        && "mini".equals(pinned.frame))) {
            // An older pinned window is restored first, since the minimized one takes the mini
            // slot.
            if (pinned != null && pinned != old) finishGroup(pinned, false, "清理失效迷你窗");
            endCover(old);
            old.parked = false;
            old.opacity = 1f;
            old.entering = false;
            old.closing = false;
            pinned = old;
            state(old, "mini");
            return;
        }
        finishGroup(old, false, "替换默认窗");
    }

    /**
     * Moves a session between slots for a form change and returns the session it displaces: going
     * normal from the mini slot displaces the active one, going mini from the default slot
     * displaces the pinned one; other moves displace nothing.
     */
    private Session occupySlot(Session s, String next) {
        if ("normal".equals(next) && s == pinned) {
            Session old = active;
            active = s;
            pinned = null;
            return old;
        }
        if ("mini".equals(next) && s == active) {
            Session old = pinned;
            pinned = null;
            return old;
        }
        return null;
    }

    /**
     * Animates a window into the normal or mini form; ignored while it is still entering. A
     * displaced session is restored first. The mini target is placed top-right on first use, or
     * resized from the last mini spot, and stored as the new spot; the normal target avoids the
     * IME.
     */
    private void state(Session s, String state) throws Exception {
        if (s.entering) return;
        if ("normal".equals(state) && s.decoration != null) s.decoration.enableDim();
        Session conflict = occupySlot(s, state);
        if (conflict != null) {
            finishGroup(conflict, false, "替换" + ("mini".equals(state) ? "迷你窗" : "默认窗"));
        }
        // A mini window has no visible bar, so its bar animates from 0.
        float oldAlpha = "mini".equals(s.frame) ? 0f : s.barAlpha;
        // A shown mini window's spot is saved before the form changes.
        if ("mini".equals(s.frame) && !s.edgeHidden) s.miniPlacement = s.placement;
        s.edgeHidden = false;
        s.frame = state;
        s.animationRev++;
        s.fullTransition = false;
        s.radiusFactor = 1;
        Geometry.Placement start = s.placement;
        // Without a placement there is nothing to animate from, so geometry is rebuilt directly.
        if (start == null) {
            refresh(s);
            report("STATE");
            return;
        }
        Rect safe = new Rect();
        synchronized (lock) {
            safe.set(safeArea(frameworkAccess.call(s.task, "getDisplayContent"), false));
        }
        float margin = s.placementMargin;
        Geometry.Placement target = normalForIme(s);
        if ("mini".equals(state)) {
            if (s.miniPlacement == null) {
                target = Geometry.miniTopRight(start, s.defaultScale,
                        safe.left, safe.top, safe.right, safe.bottom,
                        margin, s.miniLarge);
            } else {
                target = Geometry.resizeMini(s.miniPlacement, s.defaultScale,
                        safe.left, safe.top, safe.right, safe.bottom,
                        margin, s.miniLarge);
            }
            s.miniPlacement = target;
        }
        animate(s, start, target, false, oldAlpha,
                "mini".equals(state) ? 0f : 1f);
    }

    /**
     * Hides a mini window at an edge: its docked spot is stored at the chosen side, clamped
     * vertically within the safe area and margin, and it animates to Geometry.offscreen of that
     * spot.
     */
    private void hideMini(Session s, Geometry.Placement mini, int side, float y, Rect safe,
                          float margin) throws Exception {
        float miniH = mini.height() * mini.scale();
        float miniW = mini.width() * mini.scale();
        float top = Math.max(safe.top + margin, Math.min(y, safe.bottom - margin - miniH));
        s.miniPlacement = new Geometry.Placement(mini.width(), mini.height(), mini.scale(),
                side < 0 ? safe.left + margin : safe.right - margin - miniW, top);
        s.edgeHidden = true;
        s.edgeSide = side;
        animate(s, mini, Geometry.offscreen(s.miniPlacement, side, 0,
                        s.displayW, margin), false,
                0f, 0f);
        log.accept("MINI_EDGE_HIDE task=" + s.taskId + " side=" + side);
    }

    /**
     * Animates an edge-hidden mini window back to its stored spot.
     */
    private void restoreMini(Session s) throws Exception {
        Geometry.Placement restored = s.miniPlacement;
        if (restored == null) return;
        s.animationRev++;
        s.edgeHidden = false;
        animate(s, s.placement, restored, false, 0f, 0f);
        log.accept("MINI_EDGE_RESTORE task=" + s.taskId + " side=" + s.edgeSide);
    }

    /**
     * Toggles the large mini size and animates to the resized spot around the current placement.
     */
    private void resizeMini(Session s) throws Exception {
        synchronized (lock) {
            Geometry.Placement source = s.placement;
            if (source == null) return;
            Rect safe = safeArea(frameworkAccess.call(s.task, "getDisplayContent"), false);
            float margin = s.placementMargin;
            s.miniLarge = !s.miniLarge;
            s.animationRev++; s.radiusFactor = 1f;
            Geometry.Placement target = Geometry.resizeMini(source, s.defaultScale, safe.left,
                    safe.top, safe.right, safe.bottom, margin, s.miniLarge);
            s.miniPlacement = target;
            animate(s, source, target, false, 0f, 0f);
        }
    }
    /**
     * Animates a window to fill the display and then restores its group to the foreground. The
     * scale fits the logical size into the display. Example: 1080×1920 on 1080×2400 gives min(1.0,
     * 1.25) = 1.0, x = 540 − 540 = 0 and y = 1200 − 960 = 240.
     */
    private void fullscreen(Session s) throws Exception {
        rememberOrientation(s);
        Geometry.Placement source = s.placement;
        Rect bounds;
        synchronized (lock) {
            bounds = new Rect((Rect) frameworkAccess.call(
                    frameworkAccess.call(s.task, "getDisplayContent"), "getBounds"));
        }
        float scale = Math.min(bounds.width() / (float) source.width(),
                bounds.height() / (float) source.height());
        Geometry.Placement target = new Geometry.Placement(source.width(), source.height(), scale,
                bounds.centerX() - source.width() * scale / 2f,
                bounds.centerY() - source.height() * scale / 2f);
        // The cover heads to the full display bounds at scale 1, square-cornered.
        beginCover(s, source, new Geometry.Placement(bounds.width(), bounds.height(), 1f,
                bounds.left, bounds.top), true);
        s.fullTransition = true;
        s.animationRev++;
        animate(s, source, target, true, "mini".equals(s.frame) ? 0f : s.barAlpha, 0f);
    }

    /**
     * Animates placement, corner factor and bar alpha between two states on Choreographer frames.
     * Callers bump animationRev beforehand, and the captured revision ends this animation when
     * another starts. At the end a fullscreen animation restores the group; others restore
     * focusability, focus and a mini activity's resumed state.
     */
    private void animate(Session s, Geometry.Placement from, Geometry.Placement to, boolean full,
                         float fromBar, float toBar) {
        int revision = s.animationRev;
        s.transitioning = true;
        s.transitionHandle = fromBar > 0 || toBar > 0;
        float scale = Settings.Global.getFloat(
                context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        boolean resizeBar = fromBar != toBar;
        // With a duration setting of 1, a form change with a bar fade lasts 320 ms and a move
        // within a form 336 ms; the value is in nanoseconds to match frame times.
        long duration = Math.max(0, Math.round((full || resizeBar ? ENTERING : LEAVING) * 1_000_000L * scale));
        TimeInterpolator curve = full || resizeBar ? modeCurve : new AccelerateDecelerateInterpolator();
        frames.postFrameCallback(new Choreographer.FrameCallback() {
            long began = -1, lastFrame = -1, previousDraw = -1;
            int callbacks;
            int nativeWaits;
            long maxGap, maxWork;

            @Override public void doFrame(long current) {
                if (!visible(s) || s.restoring || s.animationRev != revision) return;
                try {
                    synchronized (lock) {
                        // Paused time is skipped, as in visibility.
                        if (s.screenSuspended || s.rotation.active()
                                || frameworkAccess.presentationLeashed(s.task)) {
                            nativeWaits++;
                            // 屏幕关闭或系统旋转冻结期间不消耗真实过渡时间。
                            if (began >= 0 && lastFrame >= 0) began += current - lastFrame;
                            lastFrame = current;
                            frames.postFrameCallback(this);
                            return;
                        }
                    }
                    if (began < 0) began = current;
                    lastFrame = current;
                    float t = duration == 0 ? 1 : Math.min(1, (float) (current - began) / duration);
                    // The last frame uses exactly 1, so the target placement is reached whatever
                    // the curve returns.
                    float eased = t == 1 ? 1 : curve.getInterpolation(t);
                    long workStart = SystemClock.elapsedRealtimeNanos();
                    synchronized (lock) {
                        s.placement = MotionStyle.interpolate(from, to, eased);
                        // The corner factor shrinks to 0 for a fullscreen animation, ending
                        // square-cornered.
                        s.radiusFactor = full ? 1f - eased : 1f;
                        s.barAlpha = fromBar + (toBar - fromBar) * eased;
                        renderFrame(s);
                    }
                    callbacks++;
                    maxWork = Math.max(maxWork, SystemClock.elapsedRealtimeNanos() - workStart);
                    if (previousDraw >= 0) maxGap = Math.max(maxGap, current - previousDraw);
                    previousDraw = current;
                    frameReport("STATE");
                    if (t < 1) {
                        frames.postFrameCallback(this);
                    } else {
                        log.accept("ANIMATION_END frame=" + s.frame + " full=" + full
                                + " callbacks=" + callbacks
                                + " nativeWaits=" + nativeWaits
                                + " maxCallbackGapMs=" + maxGap / 1_000_000f
                                + " maxWorkMs=" + maxWork / 1_000_000f);
                        s.transitioning = false;
                        if (full) finishGroup(s, true, "小窗动画进入全屏");
                        else {
                            synchronized (lock) {
                                // Only a normal window takes focus; a mini window stays
                                // unfocusable.
                                frameworkAccess.call(s.task, "setFocusable", new Class[]{boolean.class},
                                        !"mini".equals(s.frame));
                                if (resizeBar && !"mini".equals(s.frame)) focusExpanded(s);
                                frameworkAccess.call(wms, "updateFocusedWindowLocked",
                                        new Class[]{int.class, boolean.class},
                                        0, true);
                                frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
                                resumeMini(s);
                                frameworkAccess.call(wms, "requestTraversal");
                            }
                            report("STATE_END");
                        }
                    }
                } catch (Throwable t) {
                    failure(s, t);
                }
            }
        });
    }

    /**
     * Looks a task up by id with the lookup's last argument 0; the restore paths retry with 1 when
     * this finds nothing.
     */
    private Object find(int taskId) throws Exception {
        return frameworkAccess.lookup.invoke(root, taskId, 0);
    }

    private Session snapshot(int taskId, String pkg, String token) throws Exception {
        return snapshot(taskId, pkg, token, false);
    }

    /**
     * Builds a session for a task after checking it: its real activity must match the package, a
     * module task must carry the token as base id, the surface size must be known, and the task
     * must be plain fullscreen or, with freeform, freeform but not always on top. Records mode,
     * bounds, top state and translucency for restore and picks the initial orientation.
     */
    private Session snapshot(int taskId, String pkg, String token, boolean freeform) throws Exception {
        Object task = taskId < 0 ? frameworkAccess.focused.invoke(root) : find(taskId);
        if (task == null) throw new IllegalStateException("目标任务不存在");
        Session s = new Session();
        s.task = task;
        s.taskId = (Integer) frameworkAccess.field(task, "mTaskId");
        s.userId = (Integer) frameworkAccess.field(task, "mUserId");
        s.pkg = pkg;
        s.token = token;
        ComponentName component = (ComponentName) frameworkAccess.field(task, "realActivity");
        if (component == null || !pkg.equals(component.getPackageName()))
            throw new IllegalStateException("应用身份不匹配");
        s.component = component.flattenToString();
        Object top = frameworkAccess.call(task, "topRunningActivity");
        if (top != null) s.uid = frameworkAccess.integer(top, "getUid");
        Intent base = (Intent) frameworkAccess.call(task, "getBaseIntent");
        s.baseId = base == null ? null : base.getIdentifier();
        if ("dev.nativecomplements.module".equals(pkg) && !token.equals(s.baseId))
            throw new IllegalStateException("诊断任务标识不匹配");
        // A negative surface size means the framework has not sized the task yet, so the original
        // crop is unknown.
        Point surfaceSize = (Point) frameworkAccess.field(task, "mLastSurfaceSize");
        s.crop = new Point(surfaceSize.x, surfaceSize.y);
        if (s.crop.x < 0 || s.crop.y < 0) throw new IllegalStateException("原始裁剪不可用");
        validate(task, freeform);
        // Windowing modes: 0 undefined, 1 fullscreen, 5 freeform.
        boolean retryFreeform = freeform
                && frameworkAccess.integer(task, "getWindowingMode") == 5
                && !frameworkAccess.bool(task, "isAlwaysOnTop");
        if (!retryFreeform && (frameworkAccess.integer(task, "getWindowingMode") != 1
                || frameworkAccess.bool(task, "isAlwaysOnTop")
                || !frameworkAccess.bool(task, "isFocusable")))
            throw new IllegalStateException("只接管普通全屏或直接关联的 freeform 任务");
        Object windowConfig = frameworkAccess.windowConfig(task, true);
        s.originalConfig = new Configuration(frameworkAccess.config(task, true));
        s.mode = frameworkAccess.integer(windowConfig, "getWindowingMode");
        s.topState = (Integer) frameworkAccess.field(windowConfig, "mAlwaysOnTop");
        s.bounds = new Rect((Rect) frameworkAccess.call(windowConfig, "getBounds"));
        if (retryFreeform) {
            // 原始语义固定为普通全屏。
            s.originalConfig = new Configuration();
            Object config = frameworkAccess.field(s.originalConfig, "windowConfiguration");
            frameworkAccess.call(config, "setWindowingMode", new Class[]{int.class},
                    1);
            frameworkAccess.call(config, "setAlwaysOnTop", new Class[]{int.class},
                    ALWAYS_ON_TOP_OFF);
            s.mode = 1;
            s.topState = ALWAYS_ON_TOP_OFF;
            s.bounds.setEmpty();
        }
        // Only a standard fullscreen request can be restored: mode 0 or 1, empty bounds, and top
        // state 0 or off.
        if ((s.mode != 0
                && s.mode != 1)
                || !s.bounds.isEmpty()
                || (s.topState != 0
                && s.topState != ALWAYS_ON_TOP_OFF))
            throw new IllegalStateException("原请求配置不是标准全屏");
        s.alwaysOnTop = false;
        s.parent = frameworkAccess.call(task, "getParent");
        BackPreparation prepared = backPreparation;
        // When a back preview masked this task for this token, translucency is taken from before
        // the mask changed it.
        s.forceTranslucent = prepared != null && prepared.task == task
                && prepared.token.equals(token) ? prepared.mask.originalTranslucent()
                : frameworkAccess.bool(task, "isForceTranslucent");
        s.restoreTranslucent = true;
        Rect logical = (Rect) frameworkAccess.call(
                frameworkAccess.call(task, "getDisplayContent"), "getBounds");
        // logicalShort is the display's short side, the base of the 16:9 logical canvas.
        s.logicalShort = Math.min(logical.width(), logical.height());
        s.landscape = initialLandscape(top, pkg, s.userId);
        s.orientationActivity = top;
        s.orientationRequest = top == null ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : frameworkAccess.integer(top, "getRequestedOrientation");
        s.orientationBaseline = true;
        log.accept("INITIAL_ORIENTATION task=" + s.taskId + " landscape=" + s.landscape
                + " request=" + s.orientationRequest);
        return s;
    }

    private void validate(Object task) throws Exception {
        validate(task, false);
    }

    /**
     * Re-posts a START every ENTRY_POLL ms until ENTRY_LIMIT since the first wait; returns false
     * when time is up. A newer generation by then cancels the preview and fails the request
     * instead of starting.
     */
    private boolean waitStart(Intent start) {
        long now = SystemClock.elapsedRealtime();
        long began = start.getLongExtra("entryBegan", now);
        if (now - began >= ENTRY_LIMIT) return false;
        if (!start.hasExtra("entryBegan")) log.accept("ENTRY_WAIT task=" + start.getIntExtra("taskId", -1));
        Intent command = new Intent(start).putExtra("entryBegan", began);
        long generation = openGeneration;
        handler.postDelayed(() -> {
            if (generation != openGeneration) {
                cancelBackPreparation(command.getStringExtra("token"));
                completeOpen(command, false);
            } else command(command);
        }, ENTRY_POLL);
        return true;
    }

    /**
     * Throws unless the task can become a window: not force-opaque, multi-window and freeform
     * supported, a root leaf task attached directly to a task display area, on the default display
     * for user 0, a standard application task, not mid-transition, and allowed to take freeform
     * mode and override bounds.
     */
    private void validate(Object task, boolean freeform) throws Exception {
        if (frameworkAccess.bool(task, "isForceOpaque"))
            throw new IllegalStateException("系统已强制此任务遮挡底层，不接管");
        if (!(Boolean) frameworkAccess.field(atm, "mSupportsMultiWindow")
                || !(Boolean) frameworkAccess.field(atm, "mSupportsFreeformWindowManagement"))
            throw new IllegalStateException("ROM 未启用原生 freeform；此版保持预检，不全局强开");
        if (!frameworkAccess.bool(task, "isRootTask") || !frameworkAccess.bool(task, "isLeafTask")
                || !frameworkAccess.bool(task, "isAttached")
                || !frameworkAccess.tda.isInstance(frameworkAccess.call(task, "getParent")))
            throw new IllegalStateException("任务层级不受首版支持");
        Object display = frameworkAccess.call(task, "getDisplayContent");
        if (display == null || (Integer) frameworkAccess.field(display, "mDisplayId") != android.view.Display.DEFAULT_DISPLAY
                || (Integer) frameworkAccess.field(task, "mUserId") != 0)
            throw new IllegalStateException("首版只测试主用户、内置屏幕");
        // Activity type 1 is a standard application task.
        if (frameworkAccess.integer(task, "getActivityType") != 1)
            throw new IllegalStateException("只接管普通应用任务");
        // A busy task throws EntryNotReady, which the start paths turn into a retry.
        if (frameworkAccess.entryBusy(task, freeform)) throw new EntryNotReady();
        Object area = frameworkAccess.call(task, "getDisplayArea");
        // resizeCandidate names this task while the framework checks run, so allowResize answers
        // true for it; the previous value is put back afterwards for nested calls.
        Object previous = resizeCandidate.get();
        resizeCandidate.set(task);
        try {
            if (!(Boolean) frameworkAccess.call(task, "supportsFreeformInDisplayArea",
                    new Class[]{frameworkAccess.tda}, area)
                    || !(Boolean) frameworkAccess.call(area, "isValidWindowingMode",
                    new Class[]{int.class, frameworkAccess.activity, frameworkAccess.task},
                    5, null, task)
                    || !frameworkAccess.bool(task, "isOverrideBoundsAllowed")
                    || !frameworkAccess.bool(task, "isOverrideWindowingModeAllowed"))
                throw new IllegalStateException("当前任务不支持可调整的 freeform");
        } finally {
            if (previous == null) resizeCandidate.remove(); else resizeCandidate.set(previous);
        }
    }

    /**
     * True when the task has the session's id and user and is either the same live task or carries
     * the same base intent identifier and real component of the session's package.
     */
    private boolean identity(Object task, Session s) throws Exception {
        if (task == null || (Integer) frameworkAccess.field(task, "mTaskId") != s.taskId
                || (Integer) frameworkAccess.field(task, "mUserId") != s.userId) return false;
        if (s.task != null && WindowPolicy.sameLiveTask(task, s.task,
                (Integer) frameworkAccess.field(task, "mTaskId"), s.taskId,
                (Integer) frameworkAccess.field(task, "mUserId"), s.userId)) return true;
        Intent base = (Intent) frameworkAccess.call(task, "getBaseIntent");
        ComponentName component = (ComponentName) frameworkAccess.field(task, "realActivity");
        return base != null && Objects.equals(s.baseId, base.getIdentifier()) && component != null
                && s.component.equals(component.flattenToString()) && s.pkg.equals(component.getPackageName());
    }

    /**
     * Chooses whether a new window starts landscape from the activity's declared orientation, its
     * launcher activity's, its requested orientation and the remembered choice; false with no
     * activity or when the launcher activity cannot be found.
     */
    private boolean initialLandscape(Object top, String pkg, int userId) throws Exception {
        if (top == null) return false;
        ActivityInfo activity = (ActivityInfo) frameworkAccess.field(top, "info");
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(pkg);
        int application = activity.screenOrientation;
        if (launcher != null && launcher.getComponent() != null) {
            try {
                application = context.getPackageManager()
                        .getActivityInfo(launcher.getComponent(), 0).screenOrientation;
            } catch (PackageManager.NameNotFoundException missing) {
                return false;
            }
        }
        Boolean remembered = orientations.get(userId, pkg, activity.name);
        return WindowPolicy.initialLandscape(activity.screenOrientation, application,
                frameworkAccess.integer(top, "getRequestedOrientation"), remembered);
    }

    /**
     * Stores a session's landscape choice for its activity and queues a single flush on the
     * handler when it changed.
     */
    private void rememberOrientation(Session s) {
        if (s == null || s.restoring || s.orientationActivity == null || handler == null) return;
        try {
            ActivityInfo info = (ActivityInfo) frameworkAccess.field(s.orientationActivity, "info");
            if (orientations.remember(s.userId, s.pkg, info.name, s.landscape)
                    && orientationSaveQueued.compareAndSet(false, true))
                handler.post(() -> {
                    orientationSaveQueued.set(false);
                    try {
                        orientations.flush();
                    } catch (Exception error) {
                        log.accept("ORIENTATION_MEMORY_SAVE_FAILED " + FrameworkAccess.reason(error));
                    }
                });
        } catch (Exception error) {
            log.accept("ORIENTATION_MEMORY_UPDATE_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Hook for an activity requesting an orientation: for a session's top activity, the request
     * replaces the baseline and decides landscape.
     */
    void orientationRequested(Object top, int requested) {
        Object guard = lock;
        if (guard == null) return;
        try {
            synchronized (guard) {
                Session s = sessionFor(frameworkAccess.call(top, "getTask"));
                if (s == null || s.restoring || s.placement == null
                        || frameworkAccess.call(s.task, "topRunningActivity") != top) return;
                s.orientationBaseline = false;
                s.orientationActivity = top;
                s.orientationRequest = requested;
                s.landscape = WindowPolicy.landscape(requested, s.landscape);
                rememberOrientation(s);
            }
        } catch (Exception error) {
            log.accept("APP_ORIENTATION_OBSERVE_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Reads the top activity's requested orientation and updates landscape, keeping the initial
     * choice while the same activity still makes the same request. Returns true when the current
     * placement's shape no longer matches, which means geometry must be rebuilt.
     */
    private boolean updateOrientation(Session s) throws Exception {
        Object top = frameworkAccess.call(s.task, "topRunningActivity");
        if (top == null) return false;
        int requested = frameworkAccess.integer(top, "getRequestedOrientation");
        boolean initial = s.orientationBaseline && top == s.orientationActivity
                && requested == s.orientationRequest;
        if (!initial) s.orientationBaseline = false;
        boolean landscape = initial ? s.landscape
                : WindowPolicy.landscape(requested, s.landscape);
        s.orientationActivity = top;
        s.orientationRequest = requested;
        if (landscape != s.landscape) {
            log.accept("APP_ORIENTATION task=" + s.taskId + " request=" + requested
                    + " landscape=" + landscape + " activity=" + top);
            s.landscape = landscape;
        }
        rememberOrientation(s);
        return s.placement != null
                && s.placement.width() > s.placement.height() != s.landscape;
    }

    private Rect safeArea(Object display) throws Exception {
        return safeArea(display, true);
    }

    /**
     * Returns the display area a window may use. In portrait, system bars are removed, and with
     * cutout also the stable rect and cutout insets; in landscape only cutout insets apply, so
     * without cutout the full bounds come back. Example: portrait 1080×2400 without cutout, 100 px
     * status and 60 px navigation bars give top 100 and bottom 2340.
     */
    private Rect safeArea(Object display, boolean cutout) throws Exception {
        Rect bounds = (Rect) frameworkAccess.call(display, "getBounds");
        Rect safe = new Rect(bounds);
        boolean landscape = bounds.width() > bounds.height();
        if (!landscape && cutout)
            frameworkAccess.call(display, "getStableRect", new Class[]{Rect.class}, safe);
        int types = (cutout ? WindowInsets.Type.displayCutout() : 0)
                | (landscape ? 0 : WindowInsets.Type.systemBars());
        if (types == 0) return safe;
        Object state = frameworkAccess.call(frameworkAccess.call(display,
                "getInsetsStateController"), "getRawInsetsState");
        Insets insets = (Insets) frameworkAccess.call(state,
                "calculateInsets", new Class[]{Rect.class, Rect.class, int.class, boolean.class},
                bounds, bounds, types, true);
        safe.left = Math.max(safe.left, bounds.left + insets.left);
        safe.top = Math.max(safe.top, bounds.top + insets.top);
        safe.right = Math.min(safe.right, bounds.right - insets.right);
        safe.bottom = Math.min(safe.bottom, bounds.bottom - insets.bottom);
        return safe;
    }

    /**
     * Computes a session's geometry from its display: the normal placement in the safe area, the
     * default scale, the top-right mini spot in the cutout-free safe area, and a margin of 4 dp in
     * landscape or 12 dp in portrait. Example: 420 dpi in portrait gives 420 / 160 × 12 = 31.5,
     * rounded to 32 px.
     */
    private void prepareGeometry(Session s) throws Exception {
        Object display = frameworkAccess.call(s.task, "getDisplayContent");
        Rect bounds = (Rect) frameworkAccess.call(display, "getBounds");
        Rect safe = safeArea(display);
        Rect miniSafe = safeArea(display, false);
        int margin = Math.round(frameworkAccess.config(display, false).densityDpi
                / 160f * (bounds.width() > bounds.height() ? 4 : 12));
        Geometry.Placement normal = Geometry.place(s.logicalShort, s.landscape,
                safe.left, safe.top, safe.right, safe.bottom, margin);
        s.defaultScale = normal.scale();
        s.normalPlacement = normal;
        s.miniPlacement = Geometry.miniTopRight(normal, normal.scale(), miniSafe.left,
                miniSafe.top, miniSafe.right, miniSafe.bottom, (float) margin, s.miniLarge);
        s.placement = "mini".equals(s.frame) ? s.miniPlacement : normal;
        s.displayW = bounds.width();
        s.displayH = bounds.height();
        s.displayRotation = frameworkAccess.integer(display, "getRotation");
        s.safeBounds = new Rect(safe);
        s.miniBounds = miniSafe;
        s.placementMargin = margin;
    }

    /**
     * In portrait, moves the normal placement clear of the IME using the IME's bottom inset; in
     * landscape, or before geometry exists, the stored placement comes back.
     */
    private Geometry.Placement normalForIme(Session s) throws Exception {
        Geometry.Placement normal = s.normalPlacement;
        if (normal == null || s.displayW > s.displayH) return normal;
        Object displayContent = frameworkAccess.call(s.task, "getDisplayContent");
        Rect bounds = (Rect) frameworkAccess.call(displayContent, "getBounds");
        Object state = frameworkAccess.call(frameworkAccess.call(displayContent,
                "getInsetsStateController"), "getRawInsetsState");
        Insets insets = (Insets) frameworkAccess.call(state, "calculateInsets", new Class<?>[] {
                Rect.class, Rect.class, int.class, boolean.class }, bounds, bounds,
                WindowInsets.Type.ime(), false);
        return Geometry.avoidIme(normal, s.displayW, s.displayH, insets.bottom);
    }

    private void refresh(Session s) throws Exception { refresh(s, false); }

    /**
     * Rebuilds a visible session's geometry and pushes bounds and surfaces. With clearDragBase it
     * runs from the prepare hook: focus is left alone, no traversal is requested, and a bounds
     * mismatch is left to a queued configuration change instead of being set. Identity or parent
     * changes and a task that left freeform throw.
     */
    private void refresh(Session s, boolean clearDragBase) throws Exception {
        synchronized (lock) {
            if (!visible(s) || s.restoring) return;
            if (find(s.taskId) != s.task || !identity(s.task, s) ||
                    frameworkAccess.call(s.task, "getParent") != s.parent)
                throw new IllegalStateException("任务身份或父层发生变化");
            // refreshingGeometry stops re-entry from hooks the framework calls during this
            // refresh.
            if (s.refreshingGeometry || s.closing || s.fullTransition ||
                    frameworkAccess.presentationLeashed(s.task)) return;
            s.refreshingGeometry = true;
            try {
                if (frameworkAccess.integer(s.task, "getWindowingMode") != 5)
                    throw new IllegalStateException("任务已退出 freeform");
                ComponentName real = (ComponentName) frameworkAccess.field(s.task, "realActivity");
                Intent base = (Intent) frameworkAccess.call(s.task, "getBaseIntent");
                // A new root activity or base intent within the same package updates the stored
                // identity, journal and history.
                if (real != null && s.pkg.equals(real.getPackageName()) && base != null &&
                        (!s.component.equals(real.flattenToString()) ||
                                !Objects.equals(s.baseId, base.getIdentifier()))) {
                    s.component = real.flattenToString();
                    s.baseId = base.getIdentifier();
                    save(s);
                    history.windowed(new WindowHistory.Entry(s.taskId, s.userId,
                            s.pkg, s.component, s.baseId));
                    saveHistory();
                    log.accept("LIVE_IDENTITY_UPDATED task=" + s.taskId);
                }
                // The previous placements and bounds are kept so an unchanged layout keeps the
                // user's position and size.
                Geometry.Placement previousNormal = s.placement;
                Geometry.Placement previousMini = s.miniPlacement;
                boolean transitioning = s.transitioning;
                Rect previousBounds = s.safeBounds == null ? null : new Rect(s.safeBounds);
                Rect previousMiniBounds = s.miniBounds == null ? null : new Rect(s.miniBounds);
                float previousMargin = s.placementMargin;
                int previousDisplayW = s.displayW;
                int previousDisplayH = s.displayH;
                int previousRotation = s.displayRotation;
                prepareGeometry(s);
                boolean rotate = previousRotation >= 0 && previousRotation != s.displayRotation;
                // A size change outside rotation gets a cover from the old to the new placement.
                if (previousNormal != null && (previousNormal.width() != s.placement.width() ||
                        previousNormal.height() != s.placement.height()) && !rotate && !s.rotation.active())
                    beginCover(s, previousNormal, s.placement, false);
                boolean unchanged = !rotate && previousNormal != null &&
                        previousDisplayW == s.displayW && previousDisplayH == s.displayH &&
                        Objects.equals(previousBounds, s.safeBounds) &&
                        Objects.equals(previousMiniBounds, s.miniBounds) &&
                        previousNormal.width() == s.placement.width() &&
                        previousNormal.height() == s.placement.height();
                if (unchanged) {
                    s.placement = previousNormal;
                    if (previousMini != null) s.miniPlacement = previousMini;
                } else {
                Rect miniBounds = s.miniBounds;
                if (previousMiniBounds != null && previousNormal != null) {
                    // A visible mini window carries its current placement into the remap.
                    if ("mini".equals(s.frame) && !s.edgeHidden) previousMini = previousNormal;
                    if (rotate) {
                        // Drag and edge state do not survive a rotation.
                        s.resizing = false;
                        s.edgeHidden = false;
                        s.edgeSide = 0;
                        if (s.miniDragBase != null) s.opacity = s.miniDragOpacity;
                        s.miniDragBase = null;
                        s.edgeDragBase = null;
                        s.edgeBarDragging = false;
                    } else if (previousMini != null) {
                        // Without rotation, Geometry.remapMini carries the mini spot from the old
                        // safe area and margin to the new ones.
                        s.miniPlacement = Geometry.remapMini(previousMini,
                                s.normalPlacement, s.defaultScale,
                                previousMiniBounds.left, previousMiniBounds.top, previousMiniBounds.right,
                                previousMiniBounds.bottom, previousMargin,
                                miniBounds.left, miniBounds.top, miniBounds.right, miniBounds.bottom,
                                s.placementMargin, s.miniLarge);
                    }
                    s.placement = "mini".equals(s.frame) ? s.miniPlacement : s.normalPlacement;
                    if (s.placement == null) s.placement = previousNormal;
                    // An edge-hidden window stays offscreen at its side.
                    if (s.edgeHidden)
                        s.placement = Geometry.offscreen(s.miniPlacement, s.edgeSide,
                                0, s.displayW, s.placementMargin);
                }
                s.animationRev++;
                s.transitioning = false;
                s.fullTransition = false;
                s.radiusFactor = 1f;
                s.barAlpha = "mini".equals(s.frame) ? 0f : 1f;
                // An entering window restarts its presentation from invisible.
                if (s.entering) {
                    s.entryStarted = false;
                    s.presented = false;
                    s.transitioning = true;
                    s.opacity = 0f;
                    s.barAlpha = 0f;
                }
                }
                s.geometryDirty = false;
                // When this refresh cut a transition short, focusability and focus are set as the
                // transition's end would have set them.
                if (!unchanged && transitioning && !clearDragBase && !s.entering) {
                    frameworkAccess.call(s.task, "setFocusable",
                            new Class<?>[] { boolean.class }, !"mini".equals(s.frame));
                    if (!"mini".equals(s.frame)) focusExpanded(s);
                    resumeMini(s);
                }
                Geometry.Placement logical = s.placement;
                Rect logicalBounds = new Rect(0, 0, logical.width(), logical.height());
                if (!logicalBounds.equals(frameworkAccess.call(s.task, "getBounds"))) {
                    if (clearDragBase) {
                        // Leave the bounds to the pending configuration change.
                        s.geometryDirty = true;
                        WindowEngine.this.configurationChanged(s.task);
                        return;
                    } else frameworkAccess.call(s.task, "setBounds", new Class<?>[] { Rect.class }, logicalBounds);
                }
                if (s.cover != null && !s.coverFullscreen)
                    s.cover.target(visualBounds(s.placement));
                Rect actualBounds = (Rect) frameworkAccess.call(s.task, "getBounds");
                // The framework must keep the logical size as given; a rewritten size throws.
                if (actualBounds.width() != logical.width() || actualBounds.height() != logical.height())
                    throw new IllegalStateException("逻辑画布被系统重写：" + actualBounds);
                apply(s);
                if (!clearDragBase) {
                    frameworkAccess.call(root, "ensureActivitiesVisible");
                    frameworkAccess.call(wms, "requestTraversal");
                }
            } finally { s.refreshingGeometry = false; }
        }
    }

    /**
     * Screen rect of a placement. Example: 1080×1920 at scale 0.5 placed at (40, 100) gives (40,
     * 100, 580, 1060).
     */
    private static RectF visualBounds(Geometry.Placement placement) {
        return new RectF(placement.x(), placement.y(),
                placement.x() + placement.width() * placement.scale(),
                placement.y() + placement.height() * placement.scale());
    }

    /**
     * Plays the exit cover of a window and returns its duration, or 0 when there is nothing to
     * play; a cover whose mask no longer holds is replaced first. Failures are logged and count as
     * 0.
     */
    private long exitCover(Session s) {
        if (s.cover != null && s.cover.exiting()) return 0L;
        if (s.placement == null || s.screenSuspended) return 0L;
        try {
            if (s.cover != null && !s.cover.mask.holding()) endCover(s);
            if (s.cover == null) beginCover(s, s.placement, s.placement, false);
            if (s.cover == null) return 0L;
            return s.cover.exit();
        } catch (Throwable error) {
            log.accept("COVER_EXIT_SKIPPED " + FrameworkAccess.reason(error));
            return 0;
        }
    }

    /**
     * Starts or retargets a cover that moves a snapshot of the task between two placements while
     * the task itself is hidden. An existing cover only gets the new target. A new cover takes
     * over any holding start mask, registers the task in coverTasks and starts polling; failures
     * end the cover.
     */
    private void beginCover(Session s, Geometry.Placement from, Geometry.Placement to,
                            boolean fullTarget) {
        if (from == null || to == null) return;
        try {
            s.coverDrawn = false;
            s.coverFullscreen = fullTarget;
            if (s.cover != null) {
                s.cover.target(visualBounds(to));
                return;
            }
            float density = frameworkAccess.config(s.task, false).densityDpi / 160f;
            // A fullscreen task starts square-cornered; otherwise the radius comes from
            // MotionStyle at each placement's scale, in pixels.
            float source = frameworkAccess.integer(s.task, "getWindowingMode") == 1
                    ? 0f : density * MotionStyle.radius(from.scale(), s.defaultScale);
            float target = !fullTarget ? density * MotionStyle.radius(to.scale(), s.defaultScale) : 0f;
            TaskCover cover = new TaskCover(frameworkAccess, context, s.task,
                    s.parent, s.pkg, visualBounds(from), visualBounds(to),
                    source, target, coverReleaseAlpha(s),
                    s.entering && s.entryFade && !fullTarget);
            cover.entryDecorations(s.entering && !fullTarget);
            if (s.startMask != null && s.startMask.holding()) {
                s.startMask.transfer();
                s.startMask.continueWith(cover.mask);
                s.startMask = null;
            }
            s.cover = cover;
            coverTasks.put(s.task, s);
            pollCover(s, cover);
            log.accept("COVER_BEGIN task=" + s.taskId + " from=" + visualBounds(from) +
                    " to=" + visualBounds(to) + " fullscreen=" + fullTarget);
        } catch (Throwable error) {
            log.accept("COVER_SKIPPED " + FrameworkAccess.reason(error));
            endCover(s);
        }
    }

    /**
     * True when a window's reported configuration matches what the cover waits for: not a starting
     * window, the expected mode on task and window (1 for a fullscreen cover, 5 otherwise), the
     * display's rotation, and the expected size.
     */
    private boolean coverConfigurationMatches(Session s, Object top) throws Exception {
        if (((WindowManager.LayoutParams) frameworkAccess.field(top, "mAttrs")).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_STARTING) return false;
        if (frameworkAccess.integer(s.task, "getWindowingMode") !=
                (s.coverFullscreen ? 1 : 5)) return false;
        Configuration merged = (Configuration) frameworkAccess.call(
                frameworkAccess.field(top, "mLastReportedConfiguration"),
                "getMergedConfiguration");
        Object windowConfig = frameworkAccess.field(merged, "windowConfiguration");
        Object display = frameworkAccess.call(s.task, "getDisplayContent");
        if (display == null || frameworkAccess.integer(windowConfig, "getWindowingMode") !=
                (s.coverFullscreen ? 1 : 5) ||
                frameworkAccess.integer(windowConfig, "getRotation") !=
                        frameworkAccess.integer(display, "getRotation")) return false;
        Rect actual = (Rect) frameworkAccess.call(windowConfig, "getBounds");
        Rect expected = s.coverFullscreen
                ? (Rect) frameworkAccess.call(display, "getBounds")
                : new Rect(0, 0, s.placement.width(), s.placement.height());
        return actual.width() == expected.width() && actual.height() == expected.height();
    }

    /**
     * Draw-finished hook: marks the cover drawn when the finishing window is the task's top main
     * window, its sync id is not older than the window's current one, and its configuration
     * matches.
     */
    void drawingFinished(Object windowState, int syncId) {
        Object lock = this.lock;
        if (lock == null) return;
        try {
            synchronized (lock) {
                Object task = frameworkAccess.call(windowState, "getTask");
                Session session = coverTasks.get(task);
                if (session == null || session.cover == null ||
                        frameworkAccess.call(task, "getTopVisibleAppMainWindow") != windowState ||
                        syncId < (int) frameworkAccess.field(windowState, "mSyncSeqId")) return;
                if (coverConfigurationMatches(session, windowState))
                    session.coverDrawn = true;
            }
        } catch (Throwable error) {
            log.accept("COVER_DRAW_CHECK_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Cover poll every 16 ms: updates the cover's owner alpha, ends the cover when the task
     * detached, the window parked without exiting or a background restore began, and steps it with
     * readiness and screen state. When step returns false the cover is done: it is dropped, the
     * window drawn and entry input completed.
     */
    private void pollCover(Session s, TaskCover cover) { handler.postDelayed(() -> { synchronized (lock) {
        if (s.cover != cover) return;
        try {
            cover.ownerAlpha(coverReleaseAlpha(s));
            if (!frameworkAccess.bool(s.task, "isAttached") ||
                    (s.parked && !cover.exiting()) ||
                    (s.restoring && !s.restoreForeground)) {
                endCover(s);
                return;
            }
            Object top = frameworkAccess.call(s.task, "getTopVisibleAppMainWindow");
            if (top != null && frameworkAccess.bool(top, "isDrawn") &&
                    coverConfigurationMatches(s, top))
                s.coverDrawn = true;
            // Ready means the top main window is drawn, visible and configured as expected, and no
            // framework leash holds the task.
            boolean ready = s.coverDrawn && top != null && frameworkAccess.bool(top, "isDrawn") &&
                    frameworkAccess.bool(top, "isVisible") && coverConfigurationMatches(s, top) &&
                    !frameworkAccess.presentationLeashed(s.task);
            if (s.coverFullscreen) {
                Object display = frameworkAccess.call(s.task, "getDisplayContent");
                if (display != null) cover.target(new RectF((Rect)
                        frameworkAccess.call(display, "getBounds")));
            } else ready &= !s.entering && !s.rotation.active();
            PowerManager power = context.getSystemService(PowerManager.class);
            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
            if (!cover.step(ready, power.isInteractive() && !keyguard.isKeyguardLocked())) {
                if (cover.exiting()) s.barAlpha = 0f;
                s.cover = null;
                coverTasks.remove(s.task);
                if (visible(s) && !s.restoring) {
                    renderFrame(s);
                    completeEntryInput(s);
                }
            } else pollCover(s, cover);
        } catch (Throwable error) {
            log.accept("COVER_RELEASED " + FrameworkAccess.reason(error));
            s.opacity = 0f;
            endCover(s);
            handler.post(() -> { if (sessions.contains(s) && !s.restoring) recover("遮罩目标未就绪"); });
        }
    }}, 16); }

    /**
     * Alpha the task itself keeps while a cover runs: 0 during exit, parking, suspension, a
     * background restore or a holding start or rotation mask; otherwise opacity times the rotation
     * fade.
     */
    private float coverReleaseAlpha(Session s) {
        if (s.cover != null && s.cover.exiting()) return 0f;
        if (s.parked || s.screenSuspended) return 0f;
        if (s.restoring) return s.restoreForeground ? 1f : 0f;
        // Stay hidden while a start or rotation mask still holds the frame.
        if ((s.startMask != null && s.startMask.holding()) ||
                (s.rotationMask != null && s.rotationMask.holding())) return 0f;
        return s.opacity * s.rotation.alpha(SystemClock.elapsedRealtime());
    }

    /**
     * Ends a cover: the owner alpha is set, the cover closed, and the window shown again, or kept
     * at opacity 0 for a background restore. The field is cleared first, so pollCover sees the
     * cover as ended.
     */
    private void endCover(Session s) {
        TaskCover cover = s.cover;
        s.cover = null;
        coverTasks.remove(s.task);
        if (cover != null) {
            cover.ownerAlpha(coverReleaseAlpha(s));
            cover.close();
            try {
                if (s.restoring && !s.restoreForeground)
                    frameworkAccess.opacity(s.task, 0f);
                else if (sessions.contains(s) && !s.restoring) {
                    renderFrame(s);
                    completeEntryInput(s);
                }
            } catch (Throwable error) {
                log.accept("COVER_OWNER_REAPPLY_FAILED " + FrameworkAccess.reason(error));
            }
        }
    }

    /**
     * True when the task has the entry's id, user, real component and base intent identifier.
     */
    private boolean matches(Object task, WindowHistory.Entry entry) throws Exception {
        if (task == null || entry == null ||
                (int) frameworkAccess.field(task, "mTaskId") != entry.taskId() ||
                (int) frameworkAccess.field(task, "mUserId") != entry.userId()) return false;
        ComponentName actual = (ComponentName) frameworkAccess.field(task, "realActivity");
        Intent base = (Intent) frameworkAccess.call(task, "getBaseIntent");
        return actual != null && entry.component().equals(actual.flattenToString()) &&
                base != null && Objects.equals(entry.baseId(), base.getIdentifier());
    }

    /**
     * Reads history and the hideRecents switch, capped at 256 KiB and 1024 entries; entries with a
     * negative id, another user or a disallowed package are skipped. Errors are only logged.
     */
    private void loadHistory() {
        boolean exists = historyFile.getBaseFile().exists();
        try {
            if (!exists) return;
            byte[] bytes = historyFile.readFully();
            if (bytes.length > 256 * 1024) throw new IOException("history size");
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            hideRecents = root.optBoolean("enabled", false);
            var tasks = root.getJSONArray("tasks");
            if (tasks.length() > 1024) throw new IOException("history count");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject value = tasks.getJSONObject(i);
                if (value.getInt("id") < 0 || value.getInt("user") != 0 ||
                        !Wire.allowedPackage(value.getString("pkg"))) continue;
                history.windowed(new WindowHistory.Entry(value.getInt("id"),
                        value.getInt("user"), value.getString("pkg"), value.getString("component"),
                        value.isNull("base") ? null : value.getString("base")));
            }
        } catch (Exception error) {
            log.accept("HISTORY_LOAD_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Writes history atomically through AtomicFile; a failed write is rolled back and logged.
     */
    private void saveHistory() {
        FileOutputStream write = null;
        try {
            JSONArray tasks = new JSONArray();
            for (WindowHistory.Entry entry : history.entries()) tasks.put(new JSONObject()
                    .put("id", entry.taskId()).put("user", entry.userId())
                    .put("pkg", entry.pkg()).put("component", entry.component())
                    .put("base", entry.baseId() == null ? JSONObject.NULL : entry.baseId()));
            byte[] bytes = new JSONObject().put("version", 1).put("enabled", hideRecents)
                    .put("tasks", tasks).toString().getBytes(StandardCharsets.UTF_8);
            write = historyFile.startWrite();
            write.write(bytes);
            historyFile.finishWrite(write);
        } catch (Exception error) {
            if (write != null) historyFile.failWrite(write);
            log.accept("HISTORY_SAVE_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Publishes hidden task ids to the launcher package from the handler, with the sender identity
     * shared.
     */
    private void pushHistory() {
        if (context == null) return;
        Intent intent = new Intent("dev.nativecomplements.module.HISTORY")
                .setPackage("com.google.android.apps.nexuslauncher")
                .putExtra("protocol", 16).putExtra("hiddenTaskIds", hiddenIds());
        handler.post(() -> {
            try {
                context.sendBroadcast(intent, null, BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true).toBundle());
            } catch (Exception error) {
                log.accept("HISTORY_PUBLISH_FAILED " + FrameworkAccess.reason(error));
            }
        });
    }

    /**
     * Hidden ids: empty when the switch is off; otherwise every history task that no longer
     * resolves or that hideRecent hides.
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
                // Once recovery has given up after 100 waits and the system has become ready,
                // recovery runs once more.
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
                        // A task that resolves with neither lookup variant leaves history.
                        if (frameworkAccess.lookup.invoke(root, entry.taskId(), 1) == null) {
                            history.removed(entry.taskId());
                            changed = true;
                        }
                        continue;
                    }
                    // A task id now held by a different task leaves history.
                    if (!matches(task, entry)) {
                        history.removed(entry.taskId());
                        changed = true;
                        continue;
                    }
                    var owned = owns(task);
                    var top = frameworkAccess.call(task, "getTopVisibleAppMainWindow");
                    var focused = frameworkAccess.focused.invoke(root) == task;
                    // A task counts as fullscreen when it is unowned, focused, in mode 1, visible,
                    // not animating, and its top window is drawn and visible.
                    var fullscreen = !owned && focused && frameworkAccess.integer(task, "getWindowingMode") == 1
                        && frameworkAccess.bool(task, "isVisibleRequested") && !frameworkAccess.animating(task)
                        && top != null && frameworkAccess.bool(top, "isDrawn") && frameworkAccess.bool(top, "isVisible");
                    if (fullscreen) {
                        // Its reported configuration must also be fullscreen, with a non-empty
                        // frame inside the task bounds and non-empty window bounds.
                        var actual = (Configuration) frameworkAccess.call(frameworkAccess.field(top, "mLastReportedConfiguration"),
                                "getMergedConfiguration");
                        var desired = (Rect) frameworkAccess.call(task, "getBounds");
                        var real = (Rect) frameworkAccess.call(frameworkAccess.field(actual, "windowConfiguration"), "getBounds");
                        var frame = (Rect) frameworkAccess.call(top, "getFrame");
                        var windowConfiguration = frameworkAccess.field(actual, "windowConfiguration");
                        fullscreen = frameworkAccess.integer(windowConfiguration, "getWindowingMode") == 1
                            && !frame.isEmpty() && desired.contains(frame) && !real.isEmpty();
                    }
                    if (!fullscreen) {
                        fullscreenSeen.remove(entry.taskId());
                        continue;
                    }
                    var now = SystemClock.elapsedRealtime();
                    var start = fullscreenSeen.putIfAbsent(entry.taskId(), now);
                    // The task must stay fullscreen for 120 ms across ticks before its snapshot is
                    // refreshed.
                    if (start == null || now - start < 120L) {
                        continue;
                    }
                    try {
                        var snapshots = frameworkAccess.field(wms, "mTaskSnapshotController");
                        frameworkAccess.call(snapshots, "recordSnapshot",
                            new Class<?>[] { frameworkAccess.task }, task);
                    } catch (Exception error) {
                        log.accept("SNAPSHOT_REFRESH_FAILED task=" + entry.taskId() + " "
                            + FrameworkAccess.reason(error));
                    }
                    // Only when history accepts the fullscreen state is the seen time cleared and
                    // the change published.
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
        // Changes are saved and published once per tick; the next tick runs 400 ms later.
        if (changed) {
            saveHistory();
            notifyRecents();
        }
        handler.postDelayed(this::historyTick, 400);
    }

    /**
     * Publishes hidden ids and tells task stack listeners that the stack changed, so recents
     * reloads; failures are only logged.
     */
    private void notifyRecents() {
        pushHistory();
        try {
            synchronized (lock) {
                var controller = frameworkAccess.field(atm, "mTaskChangeNotificationController");
                frameworkAccess.call(controller, "notifyTaskStackChanged");
            }
        } catch (Exception error) {
            log.accept("RECENTS_REFRESH_FAILED " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Recents hook: a task is hidden when the switch is on and it matches its history entry,
     * except an unowned fullscreen task that holds focus.
     */
    boolean hideRecent(Object task) {
        if (!hideRecents) {
            return false;
        }
        try {
            if (!owns(task) && frameworkAccess.integer(task, "getWindowingMode") == 1 && frameworkAccess.focused.invoke(root) == task) {
                return false;
            }
            return matches(task, history.get((Integer) frameworkAccess.field(task, "mTaskId")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Decides whether immersive state is kept while a window shows: true when the active window's
     * display has another task's top fullscreen opaque window, the candidate is that window, an
     * owned window or a SystemUI screenshot window, and every visible unowned task beside the
     * window is in mode 1 or 2.
     */
    boolean preserveImmersive(Object parent, Object candidate) {
        var session = active;
        if (session == null || session.restoring || candidate == null) {
            return false;
        }
        try {
            var display = frameworkAccess.field(parent, "mDisplayContent");
            if (display != frameworkAccess.call(session.task, "getDisplayContent")) {
                return false;
            }
            var policy = frameworkAccess.call(display, "getDisplayPolicy");
            var top = frameworkAccess.field(policy, "mTopFullscreenOpaqueWindowState");
            if (top == null || frameworkAccess.call(top, "getTask") == session.task) {
                return false;
            }
            var attrs = (WindowManager.LayoutParams) frameworkAccess.field(candidate, "mAttrs");
            var systemOverlay = "com.android.systemui".equals(attrs.packageName)
                && attrs.getTitle() != null && attrs.getTitle().toString().contains("Screenshot");
            if (candidate != top && !owns(frameworkAccess.call(candidate, "getTask"))
                && !systemOverlay) {
                return false;
            }
            for (var child : (List<?>) frameworkAccess.field(session.parent, "mChildren")) {
                if (owns(child) || !frameworkAccess.task.isInstance(child)
                    || !frameworkAccess.bool(child, "isVisible")) {
                    continue;
                }
                var mode = frameworkAccess.integer(child, "getWindowingMode");
                if (mode != 1 && mode != 2) {
                    return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Starts a window from a gesture on a known task: waits out recovery, requires a free default
     * slot, checks the task still runs the package, and hands over to START as a morph entry.
     */
    private void gestureStart(Intent intent) {
        try {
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
                var actual = (ComponentName) frameworkAccess.field(task, "realActivity");
                if (actual == null || !actual.getPackageName().equals(intent.getStringExtra("package"))) {
                    throw new IllegalStateException("手势任务已变化");
                }
            }
            command(new Intent(intent).putExtra("op", "START").putExtra("morphEntry", true));
        } catch (Exception error) {
            cancelBackPreparation(intent.getStringExtra("token"));
            completeOpen(intent, false);
            note("GESTURE_FAILED：" + FrameworkAccess.reason(error));
        }
    }

    /**
     * A task is owned while a session holds it and is not being restored.
     */
    boolean owns(Object task) {
        var session = sessionFor(task);
        return session != null && !session.restoring;
    }

    /**
     * Resize hook: a window may resize when it is owned or is the task validate is checking on
     * this thread.
     */
    boolean allowResize(Object window) {
        return window != null && (window == resizeCandidate.get() || owns(window));
    }

    /**
     * Gives input focus to the active window's top activity, unless the window is restoring or
     * closing or the keyguard is locked.
     */
    private void focusExpanded(Session session) throws Exception {
        if (active != session || session.restoring || session.closing
            || context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
            return;
        }
        var activity = frameworkAccess.call(session.task, "topRunningActivity");
        if (activity == null) {
            return;
        }
        frameworkAccess.call(activity, "moveFocusableActivityToTop",
            new Class<?>[] { String.class }, "NativeComplements-expand");
        var display = frameworkAccess.call(session.task, "getDisplayContent");
        frameworkAccess.call(display, "setFocusedApp", new Class<?>[] { frameworkAccess.activity }, activity);
        frameworkAccess.call(wms, "updateFocusedWindowLocked",
            new Class<?>[] { int.class, boolean.class }, 0, true);
        log.accept("MINI_EXPAND_FOCUS task=" + session.taskId
            + " window=" + frameworkAccess.field(display, "mCurrentFocus"));
    }

    /**
     * Takes focus back for a steady normal window when a background task's window holds it and
     * WindowPolicy allows that for the window type, its dim flag and the task mode. Framework
     * linkage errors are only logged.
     */
    private void repairNormalFocus(Session session) {
        try {
            synchronized (lock) {
                if (active != session || !"normal".equals(session.frame) || !session.presented
                    || session.restoring || session.closing || session.parked
                    || session.screenSuspended || session.transitioning || session.fullTransition
                    || session.cover != null || session.rotation.active()
                    || pendingStart != null || !session.lease.isBinderAlive()
                    || frameworkAccess.animating(session.task) || screenBlocked()) {
                    return;
                }
                var display = frameworkAccess.call(session.task, "getDisplayContent");
                var focused = display == null ? null : frameworkAccess.field(display, "mCurrentFocus");
                if (focused == null) {
                    return;
                }
                var task = frameworkAccess.call(focused, "getTask");
                if (task == null || task == session.task) {
                    return;
                }
                var params = (WindowManager.LayoutParams) frameworkAccess.field(focused, "mAttrs");
                var dimBehind = (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0;
                var mode = frameworkAccess.integer(task, "getWindowingMode");
                if (!WindowPolicy.mayRestoreNormalFocus(params.type, dimBehind, mode)
                    || frameworkAccess.animating(task)) {
                    return;
                }
                focusExpanded(session);
                renderFrame(session);
                frameReport("NORMAL_FOCUS_REPAIRED");
                log.accept("NORMAL_FOCUS_REPAIRED task=" + session.taskId
                    + " backgroundTask=" + frameworkAccess.field(task, "mTaskId"));
            }
        } catch (Exception | LinkageError error) {
            log.accept("NORMAL_FOCUS_REPAIR_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
    }

    /**
     * Visibility hook: keeps a visible window's task fragment visible while another activity is on
     * top. Not for restoring, closing, parked or suspended windows unless continued hidden, nor
     * once the lease died or the keyguard locked; the top activity must be alive, visible and
     * attached, and getVisibility must answer 0.
     */
    boolean keepVisibleResumed(Object child, Object top) {
        Session session;
        try {
            session = sessionFor(frameworkAccess.call(child, "getTask"));
        } catch (Exception ignored) {
            return false;
        }
        if (!visible(session) || session.restoring || session.closing
            || session.fullTransition || session.parked
            || session.screenSuspended && !continueHidden(session)
            || lock == null
            || (!"mini".equals(session.frame) && !"normal".equals(session.frame))) {
            return false;
        }
        try {
            synchronized (lock) {
                if (!visible(session) || frameworkAccess.call(child, "getTask") != session.task
                    || !session.lease.isBinderAlive()
                    || context.getSystemService(KeyguardManager.class).isKeyguardLocked()
                    && !continueHidden(session)
                    || frameworkAccess.bool(child, "shouldSleepOrShutDownActivities")) {
                    return false;
                }
                var current = frameworkAccess.call(child, "topRunningActivity");
                if (current == null || (boolean) frameworkAccess.field(current, "finishing")
                    || !frameworkAccess.bool(current, "isVisibleRequested")
                    || !frameworkAccess.bool(current, "attachedToProcess")) {
                    return false;
                }
                var visibility = (int) frameworkAccess.call(child, "getVisibility",
                    new Class<?>[] { frameworkAccess.activity }, top);
                return visibility == 0;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps a mini window's top activity in its visible state; only the fragment's top activity
     * qualifies.
     */
    boolean retainMiniActivity(Object current, Object top) {
        try {
            var session = sessionFor(frameworkAccess.call(current, "getTask"));
            if (!visible(session) || !"mini".equals(session.frame)) {
                return false;
            }
            var fragment = frameworkAccess.call(current, "getTaskFragment");
            return keepVisibleResumed(fragment, top) && visible(session)
                && frameworkAccess.call(fragment, "topRunningActivity") == current;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Additionally requires the framework to agree the activity should become active and may be
     * resumed.
     */
    boolean shouldResumeMiniActivity(Object current, Object top) {
        if (!retainMiniActivity(current, top)) {
            return false;
        }
        try {
            return (boolean) frameworkAccess.call(current, "shouldMakeActive",
                new Class<?>[] { frameworkAccess.activity }, top)
                && frameworkAccess.bool(current, "canResumeByCompat");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Resumes a mini window's top activity when it is paused, started, stopping or stopped and the
     * hooks allow it, so the mini window keeps running. Not during transitions, back requests or
     * pending starts; a failure switches the feature off.
     */
    private void resumeMini(Session session) {
        if (!visibleResumeReady || !visible(session) || !"mini".equals(session.frame)
            || session.transitioning || session.backRequested
            || pendingStart != null) {
            return;
        }
        try {
            var current = frameworkAccess.call(session.task, "topRunningActivity");
            if (current == null) {
                return;
            }
            var state = String.valueOf(frameworkAccess.call(current, "getState"));
            if (!"PAUSED".equals(state) && !"STARTED".equals(state)
                && !"STOPPED".equals(state) && !"STOPPING".equals(state)) {
                return;
            }
            var fragment = frameworkAccess.call(current, "getTaskFragment");
            if (!shouldResumeMiniActivity(current, null)) {
                return;
            }
            frameworkAccess.call(fragment, "resumeTopActivity",
                new Class<?>[] { frameworkAccess.activity, ActivityOptions.class, boolean.class },
                null, null, false);
        } catch (Exception error) {
            visibleResumeReady = false;
            log.accept("MINI_RESUME_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
    }

    /**
     * True when the token's activity is in an owned task or is the share request prepared on this
     * thread, unless that share stays native fullscreen.
     */
    boolean ownsActivityToken(IBinder token) throws Exception {
        if (lock == null) {
            return false;
        }
        synchronized (lock) {
            var activity = frameworkAccess.method(frameworkAccess.activity, "forTokenLocked", IBinder.class)
                .invoke(null, token);
            var pending = shareLaunch.get();
            return activity != null && (owns(frameworkAccess.call(activity, "getTask"))
                || pending != null && !pending.nativeFullscreen() && pending.request() == activity);
        }
    }

    /**
     * Client mode for an activity token or a window callback: resolves the package by token, or by
     * searching the windows of non-restoring sessions for the callback's binder. An unknown token
     * answers 1, and so does any object that is not a callback.
     */
    int clientMode(Object client, boolean token) throws Exception {
        synchronized (lock) {
            if (token) {
                var activity = frameworkAccess.method(frameworkAccess.activity, "forTokenLocked", IBinder.class)
                    .invoke(null, (IBinder) client);
                return activity == null ? 1
                    : WindowPolicy.clientMode((String) frameworkAccess.field(activity, "packageName"));
            }
            if (!(client instanceof IInterface callback)) {
                return 1;
            }
            var binder = callback.asBinder();
            var pkg = new String[1];
            for (var session : sessions) {
                if (!session.restoring) {
                    frameworkAccess.call(session.task, "forAllWindows",
                        new Class<?>[] { Consumer.class, boolean.class },
                        (Consumer<Object>) item -> {
                            try {
                                if (((IInterface) frameworkAccess.field(item, "mClient")).asBinder().equals(binder)) {
                                    pkg[0] = session.pkg;
                                }
                            } catch (Exception error) {
                                throw new IllegalStateException(error);
                            }
                        }, false);
                }
            }
            return WindowPolicy.clientMode(pkg[0]);
        }
    }

    int activityClientMode(Object activity) throws Exception {
        return WindowPolicy.clientMode((String) frameworkAccess.field(activity, "packageName"));
    }

    /**
     * True when the callback's binder belongs to a window of any non-restoring session.
     */
    boolean ownsClientWindow(Object client) throws Exception {
        if (sessions.isEmpty() || lock == null || !(client instanceof IInterface callback)) {
            return false;
        }
        var binder = callback.asBinder();
        var found = new boolean[1];
        synchronized (lock) {
            for (var session : sessions) {
                if (!session.restoring) {
                    frameworkAccess.call(session.task, "forAllWindows", new Class<?>[] {
                        Consumer.class, boolean.class
                    }, (Consumer<Object>) item -> {
                        try {
                            if (((IInterface) frameworkAccess.field(item, "mClient"))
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

    /**
     * Insets a session's window sees: built from the state through its (state, boolean)
     * constructor, with the display frame set to the window's logical size, no cutout, system bars
     * hidden with empty frames, and the IME frame mapped into logical coordinates. Windows outside
     * sessions get the state unchanged.
     */
    Object clientInsets(Object client, Object state) throws Exception {
        if (state == null || !(client instanceof IInterface callback)) {
            return state;
        }
        synchronized (lock) {
            var binder = callback.asBinder();
            var match = new Session[1];
            for (var session : sessions) {
                if (!session.restoring) {
                    frameworkAccess.call(session.task, "forAllWindows", new Class<?>[] {
                        Consumer.class, boolean.class
                    }, (Consumer<Object>) item -> {
                        try {
                            if (((IInterface) frameworkAccess.field(item, "mClient"))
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
            if (session == null || session.placement == null) {
                return state;
            }
            var constructor = state.getClass().getDeclaredConstructor(state.getClass(), boolean.class);
            var copy = constructor.newInstance(state, true);
            // A normal window uses its IME-avoiding placement, so insets match where it will sit.
            var screen = "normal".equals(session.frame) ? normalForIme(session) : session.placement;
            frameworkAccess.call(copy, "setDisplayFrame",
                new Class<?>[] { Rect.class }, new Rect(0, 0, screen.width(), screen.height()));
            frameworkAccess.call(copy, "setDisplayCutout",
                new Class<?>[] { DisplayCutout.class },
                frameworkAccess.field(DisplayCutout.class, "NO_CUTOUT").get(null));
            var bars = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            var count = (int) frameworkAccess.integer(copy, "sourceSize");
            for (var index = 0; index < count; index++) {
                var source = frameworkAccess.call(copy, "sourceAt",
                    new Class<?>[] { int.class }, index);
                var type = (int) frameworkAccess.integer(source, "getType");
                if ((type & bars) != 0) {
                    frameworkAccess.call(source, "setVisible",
                        new Class<?>[] { boolean.class }, false);
                    frameworkAccess.call(source, "setFrame", new Class<?>[] { Rect.class }, new Rect());
                    frameworkAccess.call(source, "setVisibleFrame",
                        new Class<?>[] { Rect.class }, (Object) null);
                } else if (type == WindowInsets.Type.ime()) {
                    frameworkAccess.call(source, "setFrame", new Class<?>[] { Rect.class },
                        logicalInsets((Rect) frameworkAccess.call(source, "getFrame"), screen));
                    if (frameworkAccess.call(source, "getVisibleFrame") instanceof Rect visible) {
                        frameworkAccess.call(source, "setVisibleFrame",
                            new Class<?>[] { Rect.class }, logicalInsets(visible, screen));
                    }
                }
            }
            return copy;
        }
    }

    // Maps a screen rect into the unscaled coordinates of the placed window.
    private static Rect logicalInsets(Rect source, Geometry.Placement placement) {
        // Example: a screen edge at 1500 with placement y 300 and scale 0.5 maps to (1500 − 300) /
        // 0.5 = 2400.
        return new Rect(
            Math.round((source.left - placement.x()) / placement.scale()),
            Math.round((source.top - placement.y()) / placement.scale()),
            Math.round((source.right - placement.x()) / placement.scale()),
            Math.round((source.bottom - placement.y()) / placement.scale()));
    }

    /**
     * Touch hook: blocks content touches of owned windows while parked, restoring, suspended,
     * rotating, closing, minimized or under a holding start mask.
     */
    boolean blockContentTouch(Object window) {
        try {
            var session = sessionFor(frameworkAccess.call(window, "getTask"));
            if (session == null) {
                return false;
            }
            if (session.parked || session.restoring || session.screenSuspended
                || session.rotation.active() || session.closing || "mini".equals(session.frame)) {
                return true;
            }
            return session.startMask != null && session.startMask.holding();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Whether framework transitions for a session are silenced: a background restore always; a
     * foreground restore only during a fullscreen transition; otherwise every transition except a
     * non-closing fullscreen one.
     */
    private boolean suppressTransition(Session session) {
        return session.restoring ? !session.restoreForeground || session.fullTransition
            : !session.fullTransition || session.closing;
    }

    /**
     * When a display transition starts collecting, each steady visible window on that display
     * hides behind a rotation guard, and the transition's end queues a rotation probe. Each
     * transition is tracked once per session.
     */
    void displayTransitionCollecting(Object transition, Object dc) {
        if (lock == null || handler == null || !frameworkAccess.dc.isInstance(dc)) return;
        try {
            synchronized (lock) {
                for (Session session : sessions) {
                    if (!visible(session) || session.restoring || session.parked || session.closing
                            || session.fullTransition
                            || frameworkAccess.call(session.task, "getDisplayContent") != dc
                            || !(Boolean) frameworkAccess.call(transition, "isCollecting")
                            || !session.rotationTransitions.add(transition)) continue;
                    beginRotation(session);
                    try {
                        frameworkAccess.call(transition, "addTransitionEndedListener",
                                new Class<?>[]{Runnable.class}, new Object[]{
                                        (Runnable) () -> handler.post(() -> {
                                            synchronized (lock) {
                                                session.rotationTransitions.remove(transition);
                                                queueRotationProbe(session, 0);
                                            }
                                        })});
                    } catch (Exception e) {
                        session.rotationTransitions.remove(transition);
                        log.accept("ROTATION_END_LISTENER_UNAVAILABLE " + FrameworkAccess.reason(e));
                    }
                }
            }
        } catch (Throwable t) {
            log.accept("ROTATION_HIDE_FAILED " + FrameworkAccess.reason(t));
        }
    }

    /**
     * Hook before a display configuration change: a rotation, or a change to non-empty new bounds,
     * hides each steady visible window on that display.
     */
    void displayConfigurationChanging(Object dc, Configuration config) {
        Object lock = this.lock;
        if (lock == null || handler == null || config == null) return;
        try {
            synchronized (lock) {
                for (Session session : sessions) {
                    if (!visible(session) || session.restoring || session.parked || session.closing
                            || session.fullTransition
                            || frameworkAccess.call(session.task, "getDisplayContent") != dc) continue;
                    Object before = frameworkAccess.windowConfig(dc, true);
                    Object after = frameworkAccess.field(config, "windowConfiguration");
                    int rotationBefore = frameworkAccess.integer(before, "getRotation");
                    int rotationAfter = frameworkAccess.integer(after, "getRotation");
                    Rect beforeBounds = (Rect) frameworkAccess.call(before, "getBounds");
                    Rect afterBounds = (Rect) frameworkAccess.call(after, "getBounds");
                    if ((rotationBefore != rotationAfter && rotationBefore >= 0 && rotationAfter >= 0)
                            || (!beforeBounds.equals(afterBounds) && !afterBounds.isEmpty())) {
                        beginRotation(session);
                    }
                }
            }
        } catch (Throwable t) {
            log.accept("ROTATION_CONFIG_GUARD_FAILED " + FrameworkAccess.reason(t));
        }
    }

    /**
     * Hides a window for rotation: a normal window gets a cover, the rotation mask hides the task
     * (reusing a holding one), the gate starts, geometry is marked dirty and a probe runs in 32
     * ms. Failures end the rotation with the window shown.
     */
    private void beginRotation(Session session) {
        try {
            if ("normal".equals(session.frame) && session.placement != null && session.cover == null)
                beginCover(session, session.placement, session.placement, false);
            if (session.rotationMask != null && session.rotationMask.holding()) {
                session.rotationMask.hide();
            } else {
                TaskVisibilityGuard previous = session.rotationMask;
                TaskVisibilityGuard guard = new TaskVisibilityGuard(frameworkAccess, session.task);
                guard.hide();
                session.rotationMask = guard;
                if (previous != null) previous.continueWith(guard);
            }
            session.rotation.begin(SystemClock.elapsedRealtime());
            session.geometryDirty = true;
            if (session.decoration != null) session.decoration.hide(session.task);
            frameReport("ROTATION_HIDDEN");
            queueRotationProbe(session, 32);
            log.accept("ROTATION_HIDDEN task=" + session.taskId + " frame=" + session.frame);
        } catch (Throwable t) {
            rotationFailure(session, t);
        }
    }

    /**
     * Posts a probe unless one is already queued, the gate is idle or the fade has begun.
     */
    private void queueRotationProbe(Session session, long delay) {
        if (session.rotationProbeQueued || !session.rotation.active() || session.rotation.fading()) return;
        session.rotationProbeQueued = true;
        handler.postDelayed(() -> {
            synchronized (lock) {
                session.rotationProbeQueued = false;
                probeRotation(session);
            }
        }, delay);
    }

    /**
     * Alpha the task surface should have: 0 while parked, restoring, suspended or under a holding
     * start or cover mask; otherwise opacity times the rotation fade.
     */
    private float presentationAlpha(Session session) {
        if (session.parked || session.restoring || session.screenSuspended
                || (session.startMask != null && session.startMask.holding())
                || (session.cover != null && session.cover.mask.holding())) return 0;
        return session.opacity * session.rotation.alpha(SystemClock.elapsedRealtime());
    }

    /**
     * The mask that currently decides the task's visibility, in the order rotation, start, cover;
     * when none holds, the start mask, which may be null.
     */
    private TaskVisibilityGuard presentationMask(Session session) {
        if (session.rotationMask != null && session.rotationMask.holding())
            return session.rotationMask;
        if (session.startMask != null && session.startMask.holding()) return session.startMask;
        if (session.cover != null && session.cover.mask.holding()) return session.cover.mask;
        return session.startMask;
    }

    /**
     * Waits until the display has settled after rotation: probes every 32 ms while the layout
     * changes, every 250 ms while the screen is off, and gives up with the window shown when the
     * gate expires. Once stable, geometry is refreshed and checked, the mask hands over, and the
     * window fades in frame by frame.
     */
    private void probeRotation(Session s) {
        if (!s.rotation.active() || s.rotation.fading()) return;
        try {
            if (!sessions.contains(s) || s.restoring) {
                s.rotation.clear();
                return;
            }
            if (find(s.taskId) != s.task || !frameworkAccess.bool(s.task, "isAttached")) {
                endRotation(s, false);
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (s.screenSuspended || !context.getSystemService(PowerManager.class).isInteractive()
                    || context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
                s.rotation.defer(now);
                queueRotationProbe(s, 250);
                return;
            }
            boolean startMaskHolding = s.startMask != null && s.startMask.holding();
            Object dc = frameworkAccess.call(s.task, "getDisplayContent");
            if (dc == null) {
                endRotation(s, false);
                return;
            }
            Object controller = frameworkAccess.field(s.task, "mTransitionController");
            // A framework leash on the task or a transition on its display means the layout is
            // still moving.
            boolean hierarchyChanging = frameworkAccess.presentationLeashed(s.task)
                    || (Boolean) frameworkAccess.call(controller, "inTransition",
                    new Class<?>[]{frameworkAccess.wc}, dc);
            boolean displayChanging = frameworkAccess.bool(dc, "isRotationChanging");
            Rect bounds = new Rect((Rect) frameworkAccess.call(dc, "getBounds"));
            Rect safe = safeArea(dc);
            int rotation = frameworkAccess.integer(dc, "getRotation");
            boolean stable = !startMaskHolding && !hierarchyChanging && !displayChanging
                    && s.rotationTransitions.isEmpty();
            if (s.rotation.expired(now) && !startMaskHolding) {
                log.accept("ROTATION_TIMEOUT_VISIBLE task=" + s.taskId);
                endRotation(s, true);
                return;
            }
            // RotationGate.sample gets the stability and a key of rotation, bounds and safe area,
            // and decides whether they have been steady long enough.
            if (!s.rotation.sample(now, stable, rotation + "/" + bounds + "/" + safe)) {
                queueRotationProbe(s, 32);
                return;
            }
            if (visible(s)) {
                refresh(s);
                Geometry.Placement placement = s.placement;
                // If refresh left geometry dirty or the bounds mismatch, probing goes on.
                if (s.geometryDirty || placement == null || !new Rect(0, 0, placement.width(),
                        placement.height()).equals(frameworkAccess.call(s.task, "getBounds"))) {
                    queueRotationProbe(s, 32);
                    return;
                }
            }
            if (s.rotationMask != null) s.rotationMask.transfer();
            int generation = s.rotation.startFade(SystemClock.elapsedRealtime());
            renderFrame(s);
            frameReport("ROTATION_APPEARING");
            frames.postFrameCallback(new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    synchronized (lock) {
                        // A new gate generation ends this fade.
                        if (!s.rotation.active() || s.rotation.generation() != generation) return;
                        try {
                            if (!sessions.contains(s) || s.restoring) {
                                s.rotation.clear();
                                return;
                            }
                            long frameNow = SystemClock.elapsedRealtime();
                            // A suspension or leash during the fade starts the rotation hide
                            // again.
                            if (s.screenSuspended
                                    || frameworkAccess.presentationLeashed(s.task)) {
                                beginRotation(s);
                                return;
                            }
                            renderFrame(s);
                            frameReport("ROTATION_APPEARING");
                            if (s.rotation.alpha(frameNow) < 1) {
                                frames.postFrameCallback(this);
                            } else {
                                s.rotation.clear();
                                renderFrame(s);
                                report("ROTATION_VISIBLE");
                            }
                        } catch (Throwable t) {
                            rotationFailure(s, t);
                        }
                    }
                }
            });
        } catch (Throwable t) {
            rotationFailure(s, t);
        }
    }

    /**
     * Ends the rotation: clears the gate and tracked transitions, releases the mask at the
     * presentation alpha or 0, and with revealVisual sets the task alpha and redraws, writing the
     * alpha straight to the surface while a framework leash holds the task.
     */
    private void endRotation(Session session, boolean revealVisual) {
        session.rotation.clear();
        session.rotationTransitions.clear();
        if (session.rotationMask != null) {
            try {
                if (session.rotationMask.holding()) session.rotationMask.transfer();
                session.rotationMask.afterTransaction(revealVisual ? presentationAlpha(session) : 0);
            } catch (Throwable t) {
                log.accept("ROTATION_RELEASE_FAILED " + FrameworkAccess.reason(t));
            }
        }
        if (revealVisual) {
            try {
                frameworkAccess.opacity(session.task, presentationAlpha(session));
                if (!frameworkAccess.presentationLeashed(session.task)) {
                    refresh(session);
                    renderFrame(session);
                } else {
                    try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
                        SurfaceControl leash = (SurfaceControl) frameworkAccess.field(
                                session.task, "mSurfaceControl");
                        if (leash != null && leash.isValid())
                            transaction.setAlpha(leash, presentationAlpha(session)).apply();
                    }
                }
                frameReport("ROTATION_VISIBLE");
            } catch (Throwable t) {
                log.accept("ROTATION_VISIBLE_FAILED " + FrameworkAccess.reason(t));
            }
        }
    }

    /**
     * Any failure in the rotation guard ends it with the window shown.
     */
    private void rotationFailure(Session session, Throwable t) {
        log.accept("ROTATION_GUARD_FAILED " + FrameworkAccess.reason(t));
        endRotation(session, true);
    }

    /**
     * Transition collect hook: silences the animation of a container belonging to a session whose
     * transitions are suppressed; the first matching session decides.
     */
    void collected(Object transition, Object container) {
        if (sessions.isEmpty()) return;
        for (Session session : sessions) {
            if (suppressTransition(session) && belongsTo(container, session.task)) {
                try {
                    frameworkAccess.call(transition, "setNoAnimation",
                            new Class<?>[]{frameworkAccess.wc}, container);
                } catch (Exception e) {
                    log.accept("NO_ANIMATION_FAILED " + FrameworkAccess.reason(e));
                }
                return;
            }
        }
    }

    /**
     * True for the task itself or any descendant; errors count as false.
     */
    private boolean belongsTo(Object container, Object ancestor) {
        if (container == ancestor) return true;
        if (container == null) return false;
        try {
            return (Boolean) frameworkAccess.call(container, "isDescendantOf",
                    new Class<?>[]{frameworkAccess.wc}, ancestor);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Transition ready hook: with at least two sessions, an active window whose task has no
     * running activity returns to its linked target at once.
     */
    void transitionReady(Object controller) {
        if (lock == null || sessions.size() < 2) return;
        try {
            synchronized (lock) {
                Session session = active;
                if (session == null || session.restoring || session.closing
                        || session.fullTransition || pendingStart != null) return;
                if (frameworkAccess.call(session.task, "topRunningActivity") == null)
                    returnFromTask(session, true);
            }
        } catch (Exception e) {
            log.accept("LINKED_READY_FAILED " + FrameworkAccess.reason(e));
        }
    }

    /**
     * Transition built hook: rewrites the start and finish transactions so framework transitions
     * never show owned tasks in the wrong state. The back preview's mask goes onto its task's
     * leashes, focus repair is queued for a normal window, each suppressed session's changes lose
     * their animation and get its mask or alpha 0 plus its presentation in the finish transaction,
     * and steady mini changes leave the transition.
     */
    void transitionBuilt(Object transition, Object info, SurfaceControl.Transaction finish) {
        if (lock == null || (sessions.isEmpty() && backPreparation == null)) return;
        try {
            synchronized (lock) {
                List<?> targets = (List<?>) frameworkAccess.field(transition, "mTargets");
                List<?> changes = (List<?>) frameworkAccess.call(info, "getChanges");
                // Targets and changes are paired by index, so lists of different lengths are left
                // alone.
                if (targets.size() != changes.size()) return;
                SurfaceControl.Transaction liveStart = (SurfaceControl.Transaction)
                        frameworkAccess.field(transition, "mStartTransaction");
                BackPreparation back = backPreparation;
                if (back != null) {
                    for (int i = 0; i < targets.size(); i++) {
                        Object container = frameworkAccess.field(targets.get(i), "mContainer");
                        Object change = changes.get(i);
                        if (!belongsTo(container, back.task)) continue;
                        SurfaceControl leash = (SurfaceControl) frameworkAccess.call(change, "getLeash");
                        back.mask.inTransaction(liveStart, leash);
                        back.mask.inTransaction(finish, leash);
                        Runnable repair = () -> repairBackMask(back);
                        liveStart.addTransactionCommittedListener(handler::post, repair::run);
                        finish.addTransactionCommittedListener(handler::post, repair::run);
                    }
                }
                // A normal active window repairs its focus when the transition ends.
                Session committingFocus = active;
                if (committingFocus != null && "normal".equals(committingFocus.frame)
                        && (Boolean) frameworkAccess.call(transition, "isCollecting")) {
                    try {
                        frameworkAccess.call(transition, "addTransitionEndedListener",
                                new Class<?>[]{Runnable.class}, new Object[]{
                                        (Runnable) () -> handler.post(() -> repairNormalFocus(committingFocus))});
                    } catch (Exception e) {
                        log.accept("FOCUS_END_LISTENER_SKIPPED " + FrameworkAccess.reason(e));
                    }
                }
                ArrayList<Object> retained = new ArrayList<>();
                for (Session session : sessions) {
                    if (!suppressTransition(session)) continue;
                    TaskVisibilityGuard presentationGuard = presentationMask(session);
                    boolean linkedChange = false;
                    for (int i = 0; i < targets.size(); i++) {
                        Object container = frameworkAccess.field(targets.get(i), "mContainer");
                        Object change = changes.get(i);
                        if (!belongsTo(container, session.task)) continue;
                        linkedChange = true;
                        // A change of the task itself that steadyMiniChange accepts is removed
                        // from the transition below.
                        if (container == session.task && steadyMiniChange(session, transition, change, targets))
                            retained.add(change);
                        frameworkAccess.call(change, "setFlags", new Class<?>[]{int.class},
                                frameworkAccess.integer(change, "getFlags") | frameworkAccess.noAnimationFlag);
                        SurfaceControl leash = (SurfaceControl) frameworkAccess.call(change, "getLeash");
                        // A holding mask is applied to the leash in both transactions.
                        if (presentationGuard != null && presentationGuard.holding()) {
                            presentationGuard.inTransaction(liveStart, leash);
                            presentationGuard.inTransaction(finish, leash);
                        } else if (session.parked && leash != null && leash.isValid()) {
                            liveStart.setAlpha(leash, 0);
                            finish.setAlpha(leash, 0);
                            finish.addTransactionCommittedListener(handler::post, () -> {
                                synchronized (lock) {
                                    try (SurfaceControl.Transaction revealed = new SurfaceControl.Transaction()) {
                                        if (leash.isValid()) revealed.setAlpha(leash, 1);
                                        Session current = sessionFor(session.task);
                                        SurfaceControl root = (SurfaceControl) frameworkAccess.field(session.task, "mSurfaceControl");
                                        if (current != null && root != null && root.isValid())
                                            revealed.setAlpha(root, presentationAlpha(current));
                                        revealed.apply();
                                    } catch (Exception e) {
                                        failure(session, e);
                                    }
                                }
                                repairTransition(session, presentationGuard);
                            });
                        }
                    }
                    // The task surface of a parked or masked window stays at 0 during the
                    // transition.
                    if (session.parked || (presentationGuard != null && presentationGuard.holding())) {
                        SurfaceControl root = (SurfaceControl) frameworkAccess.field(session.task, "mSurfaceControl");
                        if (root != null && root.isValid()) {
                            liveStart.setAlpha(root, 0);
                            finish.setAlpha(root, 0);
                        }
                    }
                    // A shown window's placement, crop, radius and alpha are written into the
                    // finish transaction, so the transition ends where apply would put the window.
                    if (linkedChange && !session.restoring && !session.parked
                            && !session.screenSuspended && session.placement != null
                            && (presentationGuard == null || !presentationGuard.holding())) {
                        Rect parent = (Rect) frameworkAccess.call(session.parent, "getBounds");
                        Rect crop = session.lastSurfaceCrop == null
                                ? new Rect(0, 0, session.placement.width(), session.placement.height())
                                : session.lastSurfaceCrop;
                        float radius = surfaceRadius(session, session.placement, crop);
                        frameworkAccess.presentation(session.task, finish, session.placement,
                                parent, crop, radius, presentationAlpha(session));
                    }
                    // Repair runs after each transaction commits.
                    if (linkedChange || (presentationGuard != null && presentationGuard.holding())) {
                        liveStart.addTransactionCommittedListener(handler::post,
                                () -> repairTransition(session, presentationGuard));
                        finish.addTransactionCommittedListener(handler::post,
                                () -> repairTransition(session, presentationGuard));
                    }
                }
                // Retained changes are removed only when other changes remain in the transition.
                if (!retained.isEmpty() && retained.size() < changes.size()) {
                    changes.removeAll(retained);
                    log.accept("MINI_STEADY_TRANSITION_RETAINED count=" + retained.size());
                }
            }
        } catch (Throwable t) {
            log.accept("LINKED_TX_FAILED " + FrameworkAccess.reason(t));
        }
    }

    /**
     * Whether a change is a mini window standing still: a transition type between 1 and 4 on a
     * shown mini window, no busy state, matching display size, bounds, safe areas and orientation,
     * equal start and end bounds and rotation, no change to its activities, and WindowPolicy's
     * verdict, which also sees the change mode and snapshot.
     */
    private boolean steadyMiniChange(Session session, Object transition, Object change,
                                     List<?> targets) {
        try {
            int type = (Integer) frameworkAccess.field(transition, "mType");
            boolean navigationType = type >= 1 && type <= 4;
            boolean presentationBusy = session.entering || session.closing
                    || session.restoring || session.parked || session.screenSuspended
                    || session.transitioning || session.fullTransition
                    || session.geometryDirty || pendingStart != null
                    || (session.startMask != null && session.startMask.holding())
                    || frameworkAccess.bool(
                    frameworkAccess.field(session.task, "mSurfaceAnimator"), "hasLeash");
            boolean activityChange = false;
            for (Object other : targets) {
                Object container = frameworkAccess.field(other, "mContainer");
                if (container != session.task && belongsTo(container, session.task)) {
                    activityChange = true;
                    break;
                }
            }
            Object display = frameworkAccess.call(session.task, "getDisplayContent");
            Object top = frameworkAccess.call(session.task, "topRunningActivity");
            Rect taskBounds = (Rect) frameworkAccess.call(session.task, "getBounds");
            Rect displayBounds = display == null ? null
                    : (Rect) frameworkAccess.call(display, "getBounds");
            boolean geometry = session.placement != null && displayBounds != null
                    && top != null && session.displayW == displayBounds.width()
                    && session.displayH == displayBounds.height()
                    && new Rect(0, 0, session.placement.width(), session.placement.height()).equals(taskBounds)
                    && Objects.equals(session.safeBounds, safeArea(display))
                    && Objects.equals(session.miniBounds, safeArea(display, false))
                    && ((session.orientationBaseline && top == session.orientationActivity)
                    || WindowPolicy.landscape(frameworkAccess.integer(top,
                    "getRequestedOrientation"), session.landscape) == session.landscape)
                    && session.placement.width() > session.placement.height() == session.landscape
                    && frameworkAccess.call(change, "getStartAbsBounds")
                    .equals(frameworkAccess.call(change, "getEndAbsBounds"));
            return WindowPolicy.steadyMiniTransition(visible(session) && "mini".equals(session.frame)
                            && navigationType, presentationBusy, frameworkAccess.integer(change, "getMode"),
                    geometry, frameworkAccess.integer(change, "getStartRotation") ==
                            frameworkAccess.integer(change, "getEndRotation"),
                    activityChange, frameworkAccess.call(change, "getSnapshot") != null);
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * After a transaction commits: the guard hands over to the session's current holding mask or
     * releases at its presentation alpha, and a session not animating is drawn again.
     */
    private void repairTransition(Session session, TaskVisibilityGuard guard) {
        try {
            synchronized (lock) {
                Session current = sessionFor(session.task);
                if (guard != null) {
                    TaskVisibilityGuard currentGuard =
                            current == null ? null : presentationMask(current);
                    if (currentGuard != null && currentGuard != guard
                            && currentGuard.holding()) guard.continueWith(currentGuard);
                    else guard.afterTransaction(current == null ? 1 : presentationAlpha(current));
                }
                if (current != null && !current.restoring
                        && !frameworkAccess.animating(current.task))
                    renderFrame(current);
            }
        } catch (Throwable t) {
            if (sessions.contains(session)) failure(session, t);
            else log.accept("LINKED_LATE_TX_FAILED " + FrameworkAccess.reason(t));
        }
    }

    /**
     * Hook around the move-to-back that restoreTask requested for a background restore: silences
     * the animation and marks the close transition.
     */
    void beforeBackInner(Object task, Object transition) {
        Session session = sessionFor(task);
        if (session == null || !session.backRequested || session.restoreForeground
                || transition == null) return;
        collected(transition, task);
        requesting(transition, task);
    }

    /**
     * For such a task, a close transition (type 4) gets the invisible flag once.
     */
    void requesting(Object transition, Object container) {
        Session session = sessionFor(container);
        if (session != null && session.backRequested && !session.restoreForeground && transition != null) {
            try {
                // Mark the close transition started by a back request as invisible
                if ((int) frameworkAccess.field(transition, "mType") == 4
                        && (frameworkAccess.integer(transition, "getFlags") & frameworkAccess.invisibleFlag) == 0) {
                    frameworkAccess.call(transition, "addFlag", new Class<?>[]{int.class}, Integer.valueOf(frameworkAccess.invisibleFlag));
                    log.accept("CLOSE_TRANSITION_INVISIBLE task=" + session.taskId
                            + " flag=" + frameworkAccess.invisibleFlag);
                }
            } catch (Exception error) {
                log.accept("CLOSE_TRANSITION_FLAG_FAILED " + FrameworkAccess.reason(error));
            }
        }
    }

    void afterBackInner(Object window) {
        Session session = sessionFor(window);
        if (session != null && session.backRequested && !session.restoreForeground) {
            session.backComplete = true;
            log.accept("CLOSE_BACK_COMPLETE task=" + session.taskId);
        }
    }

    void bounds(Object window, Rect bounds) {
        Session session = sessionFor(window);
        if (session != null && !session.restoring && session.placement != null) {
            bounds.set(0, 0, session.placement.width(), session.placement.height());
        }
    }

    void prepared(Object window) {
        Session session = sessionFor(window);
        if (session == null || lock == null) return;
        try {
            synchronized (lock) {
                if (!session.restoring && !session.parked
                        && !session.refreshingGeometry
                        && !frameworkAccess.presentationLeashed(window)) {
                    Object display = frameworkAccess.call(window, "getDisplayContent");
                    Rect displayBounds = display == null
                            ? null
                            : (Rect) frameworkAccess.call(
                            display,
                            "getBounds"
                    );
                    if (!session.transitioning && (session.geometryDirty
                            || displayBounds != null
                            && (session.displayW != displayBounds.width()
                            || session.displayH
                            != displayBounds.height()))) {
                        Geometry.Placement expected = session.placement;
                        Rect bounds = (Rect) frameworkAccess.call(
                                window,
                                "getBounds"
                        );
                        // 16:9 logical window size
                        int width = session.landscape
                                ? Math.round(session.logicalShort * 1.7777778F)
                                : session.logicalShort;
                        int height = session.landscape
                                ? session.logicalShort
                                : Math.round(session.logicalShort * 1.7777778F);
                        if (expected != null
                                && bounds.equals(new Rect(
                                0,
                                0,
                                width,
                                height
                        ))) refresh(session, true);
                        else configurationChanged(window);
                    }
                }
                apply(session);
            }
        } catch (Throwable error) {
            failure(session, error);
        }
    }

    private void renderFrame(Session session) throws Exception {
        synchronized (lock) {
            frameworkAccess.beginFrame();
            try {
                apply(session);
            } catch (Throwable error) {
                frameworkAccess.endFrame(false);
                throw error;
            }
            frameworkAccess.endFrame(true);
        }
    }

    private void surfaceVisible(Session session, boolean visible) throws Exception {
        if (visible && !session.surfaceHidden) return;
        frameworkAccess.call(
                frameworkAccess.transaction(session.task),
                visible ? "show" : "hide",
                new Class<?>[]{SurfaceControl.class},
                frameworkAccess.field(session.task, "mSurfaceControl")
        );
        session.surfaceHidden = !visible;
    }

    private void apply(Session session) throws Exception {
        if (!sessions.contains(session)
                || !frameworkAccess.bool(session.task, "isAttached")) return;
        if (session.restoring) {
            if (!session.restoreForeground && session.startMask != null)
                session.startMask.hold();
            return;
        }
        if (session.placement == null) return;
        if (session.parked || session.screenSuspended) {
            surfaceVisible(session, false);
            frameworkAccess.opacity(session.task, 0f);
            if (session.decoration != null) session.decoration.hide(session.task);
            return;
        }
        surfaceVisible(session, true);
        if (session.startMask != null && session.startMask.holding()) {
            session.startMask.hold();
            if (session.decoration != null)
                session.decoration.hide(session.task);
            return;
        }
        if (session.rotation.active() && !session.rotation.fading()) {
            try {
                if (session.rotationMask != null) session.rotationMask.hold();
            } catch (Throwable error) {
                rotationFailure(session, error);
            }
            if (session.decoration != null) session.decoration.hide(session.task);
            return;
        }
        if (frameworkAccess.presentationLeashed(session.task)) {
            if (session.entering || session.closing)
                frameworkAccess.opacity(session.task, 0f);
            if (session.cover == null && session.decoration != null) {
                if ("normal".equals(session.frame) && !session.entering
                        && !session.closing && !session.fullTransition) {
                    session.decoration.hideHandle(session.task);
                } else {
                    session.decoration.hide(session.task);
                }
            }
            return;
        }
        if ("normal".equals(session.frame) && !session.resizing && !session.transitioning
                && !session.entering && !session.fullTransition) {
            Geometry.Placement desired = normalForIme(session);
            if (desired != null && !desired.equals(session.placement)) {
                session.placement = desired;
                handler.post(() -> {
                    if (visible(session)) frameReport("IME_PLACEMENT");
                });
            }
        }
        Rect parent = (Rect) frameworkAccess.call(session.parent, "getBounds");
        Geometry.Placement placement = session.placement;
        frameworkAccess.transform(
                session.task,
                placement.scale(),
                placement.x() - parent.left,
                placement.y() - parent.top
        );
        float radius = Math.min(
                frameworkAccess.config(session.task, false).densityDpi / 160f
                        * MotionStyle.radius(placement.scale(), session.defaultScale)
                        * session.radiusFactor,
                Math.min(placement.width(), placement.height()) * placement.scale() / 2f
        );
        Rect crop = new Rect(0, 0, placement.width(), placement.height());
        Object mainWindow = frameworkAccess.call(
                session.task,
                "getTopVisibleAppMainWindow"
        );
        if (mainWindow != null) {
            Rect main = (Rect) frameworkAccess.call(mainWindow, "getFrame");
            Rect ownSurface = (Rect) frameworkAccess.call(session.task, "getBounds");
            if (main.left <= ownSurface.left && main.right >= ownSurface.right
                    && main.bottom >= ownSurface.bottom && main.top > ownSurface.top
                    && main.top < ownSurface.bottom) {
                crop.top = main.top - ownSurface.top;
            }
        }
        radius = Math.min(radius / placement.scale(), crop.height() / 2f);
        frameworkAccess.style(
                session.task,
                crop,
                radius
        );
        if (!crop.equals(session.lastSurfaceCrop)) {
            session.lastSurfaceCrop = new Rect(crop);
            log.accept("VISIBLE_WINDOW_CROP task=" + session.taskId
                    + " crop=" + crop + " main=" + mainWindow);
        }
        frameworkAccess.opacity(session.task, presentationAlpha(session));
        if (session.decoration != null) {
            boolean wasPresented = session.presented;
            session.decoration.dimAmount(windowDim);
            float alpha = session.barAlpha * session.rotation.alpha(
                    SystemClock.elapsedRealtime());
            float density = frameworkAccess.config(session.task, false)
                    .densityDpi / 160f;
            boolean collapsedHandle = !frameworkAccess.inFrame()
                    && !session.backRequested;
            session.presented = (session.cover == null
                    ? session.decoration.update(
                    session.task, session.parent, placement,
                    density, session.displayW > session.displayH, alpha,
                    collapsedHandle)
                    : session.cover.decorate(
                    session.decoration, placement, density,
                    session.displayW > session.displayH, alpha,
                    collapsedHandle)) || wasPresented;
            if (session.presented && !wasPresented) {
                handler.post(() -> {
                    if (!visible(session) || session.restoring || session.closing) return;
                    long elapsed = SystemClock.elapsedRealtime() - session.startedAt;
                    log.accept("PRESENTED task=" + session.taskId
                            + " elapsedMs=" + elapsed);
                    if (session.entering && !session.entryStarted) {
                        session.entryStarted = true;
                        if (session.cover != null) {
                            session.entering = false;
                            session.transitioning = false;
                            session.opacity = 1f;
                            session.barAlpha = 1f;
                            try {
                                synchronized (lock) {
                                    renderFrame(session);
                                }
                            } catch (Exception error) {
                                failure(session, error);
                            }
                        } else {
                            visibility(session, true);
                        }
                    } else {
                        report("PRESENTED");
                    }
                });
            }
        }
    }

    private float surfaceRadius(Session session, Geometry.Placement placement, Rect parent)
            throws Exception {
        float radius = frameworkAccess.config(session.task, false)
                .densityDpi / 160f
                * MotionStyle.radius(placement.scale(), session.defaultScale)
                * session.radiusFactor;
        return Math.min(
                Math.min(
                        radius,
                        Math.min(placement.width(), placement.height())
                                * placement.scale() / 2f
                ) / placement.scale(),
                parent.height() / 2f
        );
    }

    void configurationChanged(Object key) {
        Session session = sessionFor(key);
        if (session != null && !session.refreshingGeometry)
            session.geometryDirty = true;
        if (!owns(key) || handler == null || refreshQueued) return;
        refreshQueued = true;
        handler.post(() -> {
            refreshQueued = false;
            for (Session item : sessions) {
                if (!visible(item) || item.restoring) continue;
                try {
                    refresh(item);
                } catch (Throwable error) {
                    failure(item, error);
                }
            }
        });
    }

    private void failure(Session session, Throwable error) {
        session.restoring = true;
        Handler target = handler;
        if (target != null) {
            target.post(() -> {
                if (sessions.contains(session))
                    recover("\u9002\u914d\u5f02\u5e38\uff1a"
                            + FrameworkAccess.reason(error));
            });
        }
    }


    private boolean continueHidden(Session session) {
        return continuationReady && continuation != null
                && keepEdgeAwake && visible(session) && !session.restoring
                && !session.closing && !session.parked && !session.fullTransition
                && session.edgeHidden
                && "mini".equals(session.frame) && session.uid >= 10000
                && session.lease != null && session.lease.isBinderAlive();
    }

    boolean continueHiddenTask(Object task) {
        try {
            synchronized (lock) {
                return !(boolean) frameworkAccess.field(atm, "mShuttingDown")
                        && continueHidden(sessionFor(frameworkAccess.call(task, "getTask")));
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    boolean continueHiddenActivity(Object activity) {
        try {
            synchronized (lock) {
                Object task = frameworkAccess.call(activity, "getTask");
                Session session = sessionFor(task);
                return !(boolean) frameworkAccess.field(atm, "mShuttingDown")
                        && continueHidden(session)
                        && frameworkAccess.call(task, "topRunningActivity") == activity
                        && !(boolean) frameworkAccess.field(activity, "finishing")
                        && frameworkAccess.bool(activity, "attachedToProcess");
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    private void updateContinuation() {
        if (continuation == null || lock == null) return;
        Map<Integer, String> desired = new HashMap<>();
        synchronized (lock) {
            for (Session other : sessions)
                if (continueHidden(other)) desired.put(other.uid, other.pkg);
        }
        continuation.update(desired);
    }

    private void updateScreenState(Session session) throws Exception {
        var power = context.getSystemService(PowerManager.class);
        var keyguard = context.getSystemService(KeyguardManager.class);
        boolean suspended = !power.isInteractive() || keyguard.isKeyguardLocked();
        if (session.screenSuspended == suspended) return;
        session.screenSuspended = suspended;
        if (!suspended) {
            frameworkAccess.call(root, "ensureActivitiesVisible");
            frameworkAccess.call(root, "resumeFocusedTasksTopActivities");
        }
        if (frameworkAccess.bool(session.task, "isAttached")) {
            renderFrame(session);
            frameworkAccess.call(wms, "requestTraversal");
        }
        log.accept((suspended ? "SCREEN_SUSPEND" : "SCREEN_RESUME")
                + " task=" + session.taskId + " frame=" + session.frame);
        report(suspended ? "SCREEN_SUSPEND" : "SCREEN_RESUME");
    }

    private void traceVisibleRuntime(Session session, Object display) {
        try {
            Object top = frameworkAccess.call(session.task, "topRunningActivity");
            Object input = frameworkAccess.field(display, "mCurrentFocus");
            Object focusedTask = frameworkAccess.focused.invoke(root);
            String value = session.frame + "/"
                    + frameworkAccess.call(top, "getState")
                    + "/input=" + (input != null
                    && frameworkAccess.call(input, "getTask") == session.task)
                    + "/focusedTask=" + (focusedTask == null ? -1
                    : (int) frameworkAccess.field(focusedTask, "mTaskId"));
            if (!value.equals(session.lastRuntimeState)) {
                session.lastRuntimeState = value;
                log.accept("VISIBLE_RUNTIME task=" + session.taskId
                        + " state=" + value
                        + " focusable=" + frameworkAccess.bool(session.task, "isFocusable"));
            }
        } catch (Exception | LinkageError error) {
            if (!"diagnostic-unavailable".equals(session.lastRuntimeState)) {
                log.accept("VISIBLE_RUNTIME_UNAVAILABLE "
                        + FrameworkAccess.reason(error));
            }
            session.lastRuntimeState = "diagnostic-unavailable";
        }
    }

    private void tick(Session session) {
        if (!sessions.contains(session) || session.restoring || recovering) return;
        try {
            if (!visible(session)) {
                synchronized (lock) {
                    if (find(session.taskId) != session.task
                            || frameworkAccess.call(session.task, "topRunningActivity") == null) {
                        retire(session);
                        return;
                    }
                    apply(session);
                }
                handler.postDelayed(() -> tick(session), 1000);
                return;
            }
            if (!session.lease.isBinderAlive()) {
                session.closing = true;
                recover("SystemUI 控制进程退出");
                return;
            }
            synchronized (lock) {
                if (find(session.taskId) != session.task
                        || frameworkAccess.call(session.task, "topRunningActivity") == null) {
                    if (sessions.size() > 1 && !session.closing
                            && returnFromTask(session)) {
                        if (active == session && !session.restoring) {
                            handler.postDelayed(() -> tick(session), 250);
                        }
                        return;
                    }
                    finishGroup(session, false, "\u5e94\u7528\u4efb\u52a1\u5df2\u7ed3\u675f");
                    return;
                }
                updateScreenState(session);
                handler.post(this::updateContinuation);
                if (session.screenSuspended) {
                    if (continueHidden(session)) {
                        resumeMini(session);
                        traceVisibleRuntime(
                                session,
                                frameworkAccess.call(
                                        session.task,
                                        "getDisplayContent"
                                )
                        );
                    }
                    handler.postDelayed(() -> tick(session), 500);
                    return;
                }
                Object display = frameworkAccess.call(session.task, "getDisplayContent");
                if (display == null) throw new IllegalStateException("\u4efb\u52a1\u5df2\u79bb\u5f00\u663e\u793a\u5668");
                if (!frameworkAccess.animating(session.task)) resumeMini(session);
                repairNormalFocus(session);
                traceVisibleRuntime(session, display);
                Rect bounds = (Rect) frameworkAccess.call(display, "getBounds");
                if (session.transitioning || !updateOrientation(session))
                    if (session.displayW == bounds.width() && session.displayH == bounds.height()) {
                        if (!session.transitioning
                                && !frameworkAccess.animating(session.task)) {
                            apply(session);
                            frameworkAccess.call(wms, "requestTraversal");
                        }
                    } else {
                        refresh(session);
                    }
                else
                    refresh(session);
            }
            if (SystemClock.elapsedRealtime() >= session.nextStatus) {
                session.nextStatus = SystemClock.elapsedRealtime() + 1000;
                report("TICK");
            }
            handler.postDelayed(() -> tick(session), 250);
        } catch (Throwable error) {
            failure(session, error);
        }
    }

    private JSONObject encode(Session session) throws Exception {
        JSONObject value = new JSONObject()
                .put("version", 4)
                .put("taskId", session.taskId)
                .put("userId", session.userId)
                .put("package", session.pkg)
                .put("token", session.token)
                .put("component", session.component)
                .put("baseId", session.baseId == null
                        ? JSONObject.NULL : session.baseId)
                .put("cropX", session.crop.x)
                .put("cropY", session.crop.y)
                .put("mode", session.mode)
                .put("bounds", session.bounds.flattenToString())
                .put("alwaysOnTop", session.alwaysOnTop)
                .put("topState", session.topState)
                .put("forceTranslucent", session.forceTranslucent);
        if (session.originalConfig != null) {
            Parcel target = Parcel.obtain();
            try {
                session.originalConfig.writeToParcel(target, 0);
                value.put("originalConfig", Base64.encodeToString(target.marshall(), Base64.NO_WRAP));
            } finally {
                target.recycle();
            }
        }
        return value;
    }

    private void writeJournal(List<Session> values) throws Exception {
        if (values.isEmpty()) {
            journal.delete();
            return;
        }
        JSONArray serialized = new JSONArray();
        for (Session item : values) serialized.put(encode(item));
        byte[] value = new JSONObject()
                .put("version", 5)
                .put("sessions", serialized)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        if (value.length > 256 * 1024)
            throw new IOException("\u6062\u590d\u8bb0\u5f55\u8fc7\u5927");
        FileOutputStream output = null;
        try {
            output = journal.startWrite();
            output.write(value);
            journal.finishWrite(output);
        } catch (Exception failure) {
            if (output != null) journal.failWrite(output);
            throw failure;
        }
    }

    private void save(Session session) throws Exception {
        synchronized (lock) {
            List<Session> next = new ArrayList<>(sessions);
            if (!next.contains(session)) next.add(session);
            writeJournal(next);
            sessions = List.copyOf(next);
        }
        handler.post(this::updateContinuation);
    }

    private Session decode(JSONObject value) throws Exception {
        Session restored = new Session();
        int version = value.getInt("version");
        restored.taskId = value.getInt("taskId");
        restored.userId = value.getInt("userId");
        restored.pkg = value.getString("package");
        restored.token = value.getString("token");
        restored.component = value.getString("component");
        restored.baseId = version == 1 ? restored.token
                : value.isNull("baseId") ? null : value.getString("baseId");
        restored.crop = version == 1 ? null
                : new Point(value.getInt("cropX"), value.getInt("cropY"));
        if (value.has("originalConfig")) {
            byte[] bytes = Base64.decode(value.getString("originalConfig"), Base64.NO_WRAP);
            Parcel source = Parcel.obtain();
            try {
                source.unmarshall(bytes, 0, bytes.length);
                source.setDataPosition(0);
                restored.originalConfig = Configuration.CREATOR.createFromParcel(source);
            } finally {
                source.recycle();
            }
        }
        restored.mode = value.getInt("mode");
        restored.bounds = Rect.unflattenFromString(value.getString("bounds"));
        restored.topState = value.getInt("topState");
        restored.alwaysOnTop = value.getBoolean("alwaysOnTop");
        restored.forceTranslucent = version >= 3
                && value.getBoolean("forceTranslucent");
        restored.restoreTranslucent = version >= 3;
        if (version < 1 || version > 4
                || !Wire.allowedPackage(restored.pkg)
                || !Wire.validToken(restored.token)
                || ComponentName.unflattenFromString(restored.component) == null
                || !restored.pkg.equals(ComponentName.unflattenFromString(restored.component)
                .getPackageName())
                || restored.userId != 0 || restored.taskId < 0
                || (restored.mode != 0 && restored.mode != 1)
                || restored.bounds == null || !restored.bounds.isEmpty()
                || restored.alwaysOnTop
                || (restored.topState != 0 && restored.topState != 2)) {
            throw new IOException("恢复记录不匹配");
        }
        return restored;
    }

    private List<Session> readJournal() throws Exception {
        byte[] value = journal.readFully();
        if (value.length > 256 * 1024)
            throw new IOException("\u6062\u590d\u8bb0\u5f55\u8fc7\u5927");
        JSONObject parsed = new JSONObject(new String(value, StandardCharsets.UTF_8));
        if (parsed.getInt("version") == 5) {
            JSONArray serialized = parsed.getJSONArray("sessions");
            if (serialized.length() == 0 || serialized.length() > 8)
                throw new IOException("\u6062\u590d\u4efb\u52a1\u6570\u91cf\u5f02\u5e38");
            List<Session> values = new ArrayList<>();
            Set<Integer> tasks = new HashSet<>();
            for (int index = 0; index < serialized.length(); index++) {
                Session session = decode(serialized.getJSONObject(index));
                if (!tasks.add(session.taskId))
                    throw new IOException("恢复任务重复");
                values.add(session);
            }
            return List.copyOf(values);
        }
        return List.of(decode(parsed));
    }

    private void forget(Session s) throws Exception { var next=new java.util.ArrayList<>(sessions); next.remove(s); writeJournal(next); sessions = java.util.List.copyOf(next); handler.post(this::updateContinuation);
        if (audio!=null&&s.uid>=0) handler.post(()->{ if (sessions.stream().noneMatch(o->o.uid==s.uid)) audio.setMuted(s.uid,false); });
        if (s.restoreForeground) { history.removed(s.taskId); fullscreenSeen.remove(s.taskId); saveHistory(); notifyRecents(); log.accept("HISTORY_FULLSCREEN_RELEASED task="+s.taskId+" source=foreground-restore"); }
        s.rotation.clear(); s.rotationTransitions.clear(); if (s.rotationMask!=null) { if (s.rotationMask.holding()) s.rotationMask.transfer(); s.rotationMask.afterTransaction(1f); }
        if (s.cover!=null&&!s.restoreForeground) endCover(s); if (s.decoration!=null) s.decoration.dispose();
        if (s.lease!=null&&s.death!=null) try{s.lease.unlinkToDeath(s.death,0);}catch(RuntimeException ignored){} endedTaskId=s.taskId; }
    // A mask that is still holding is kept; otherwise a new one takes over from the previous mask.
    private void holdRestoreMask(Session s, Object task) throws Exception { if (s.startMask!=null&&s.startMask.holding()) { s.startMask.hold(); return; } var previous=s.startMask; var replacement=new TaskVisibilityGuard(frameworkAccess,task); replacement.hide(); s.startMask=replacement; if (previous!=null) previous.continueWith(replacement); }
    void restoreFloatingCompat(Object task) throws Exception {
        frameworkAccess.call(task,"forAllActivities",new Class<?>[]{Consumer.class},(Consumer<Object>)activity -> { try {
            var controller=frameworkAccess.field(activity,"mAppCompatController"); var policy=frameworkAccess.call(controller,"getSizeCompatModePolicy"); var insets=frameworkAccess.call(policy,"getAppCompatDisplayInsets");
            if (insets!=null&&(Boolean)frameworkAccess.field(insets,"mIsFloating")) { frameworkAccess.call(policy,"clearSizeCompatMode"); var remaining=frameworkAccess.call(policy,"getAppCompatDisplayInsets"); if (remaining!=null&&(Boolean)frameworkAccess.field(remaining,"mIsFloating")) throw new IllegalStateException("浮动页面兼容配置尚未释放"); log.accept("FULLSCREEN_COMPAT_RELEASED task="+frameworkAccess.field(task,"mTaskId")+" page="+frameworkAccess.field(activity,"mActivityComponent")+" bounds="+frameworkAccess.call(frameworkAccess.windowConfig(activity,false),"getBounds")); }
        } catch(Exception e){ throw new IllegalStateException(e); } });
    }
    private boolean recoveryStateReady(Session s) throws Exception { return s.task==null&&context.getSystemService(UserManager.class).isUserUnlocked()&&(boolean)frameworkAccess.call(frameworkAccess.field(atm,"mRecentTasks"),"isRecentTasksLoaded",new Class<?>[]{int.class},s.userId); }
    private boolean releaseStaleRecovery(Session s,String reason) throws Exception { history.removed(s.taskId); fullscreenSeen.remove(s.taskId); saveHistory(); notifyRecents(); log.accept("RECOVERY_STALE_RELEASED task="+s.taskId+" reason="+reason); return true; }
    private boolean restoreTask(Session s, boolean foreground) throws Exception {
        boolean recoveryReady=recoveryStateReady(s); Object t=find(s.taskId); boolean existing=t!=null; if (!existing) t=frameworkAccess.lookup.invoke(root,s.taskId,1);
        if (t==null) { if (recoveryReady) return releaseStaleRecovery(s,"missing-after-recents-loaded"); return s.task!=null; }
        if(!identity(t,s)||(s.task!=null&&s.task!=t)) { if (recoveryReady) return releaseStaleRecovery(s,"task-id-reused"); throw new IllegalStateException("恢复任务身份已改变"); } if (s.task==null&&s.baseId==null&&!recoveryReady) return false;
        boolean attached=existing&&frameworkAccess.bool(t,"isAttached"); if (attached) { var display=frameworkAccess.call(t,"getDisplayContent"); if (display==null||(int)frameworkAccess.field(display,"mDisplayId")!=0||!frameworkAccess.bool(t,"isRootTask")||!frameworkAccess.bool(t,"isLeafTask")||!frameworkAccess.tda.isInstance(frameworkAccess.call(t,"getParent"))) throw new IllegalStateException("恢复任务层级已改变"); if (frameworkAccess.integer(t,"getRelativeDisplayRotation")!=0) return false;
        if (s.task==null) s.task=t; if (!foreground) holdRestoreMask(s,t); } if(frameworkAccess.animating(t)) return false;
        if (attached&&!foreground&&!s.backRequested&&frameworkAccess.call(t,"topRunningActivity")!=null) { frameworkAccess.call(t,"setAlwaysOnTop",new Class<?>[]{boolean.class},false); frameworkAccess.call(t,"setFocusable",new Class<?>[]{boolean.class},true); frameworkAccess.call(frameworkAccess.field(t,"mTransitionController"),"setNoAnimation",new Class<?>[]{frameworkAccess.wc},t); s.backRequested=true; s.backComplete=false; try { if (!(boolean)frameworkAccess.call(t,"moveTaskToBack",new Class<?>[]{frameworkAccess.task},t)) throw new IllegalStateException("系统未允许任务退到后台"); } catch (Exception e) { s.backRequested=false; throw e; } return false; } if (attached&&!foreground&&((s.backRequested&&!s.backComplete)||frameworkAccess.bool(t,"isVisibleRequested"))) return false;
        frameworkAccess.call(atm,"deferWindowLayout"); try { if(s.decoration!=null&&attached) s.decoration.remove(t); if (attached) { frameworkAccess.call(t,"setFocusable",new Class<?>[]{boolean.class},true); if (foreground) frameworkAccess.call(t,"moveToFront",new Class<?>[]{String.class},"NativeComplements-fullscreen-endpoint"); }
        if (s.restoreTranslucent) frameworkAccess.call(t,"setForceTranslucent",new Class<?>[]{boolean.class},s.forceTranslucent);
        if (attached) frameworkAccess.call(t,"setAlwaysOnTop",new Class<?>[]{boolean.class},s.alwaysOnTop); if (attached) { frameworkAccess.call(t,"setWindowingMode",new Class<?>[]{int.class},s.mode); frameworkAccess.call(t,"setBounds",new Class<?>[]{Rect.class},new Rect(s.bounds)); }
        Configuration c=s.originalConfig!=null?s.originalConfig:frameworkAccess.config(t,true); Configuration restored=new Configuration(c); frameworkAccess.call(frameworkAccess.field(restored,"windowConfiguration"),"setAlwaysOnTop",new Class<?>[]{int.class},s.topState); frameworkAccess.call(t,"onRequestedOverrideConfigurationChanged",new Class<?>[]{Configuration.class},restored); restoreFloatingCompat(t); var verify=frameworkAccess.windowConfig(t,true); if(frameworkAccess.integer(verify,"getWindowingMode")!=s.mode||!s.bounds.equals(frameworkAccess.call(verify,"getBounds"))||(int)frameworkAccess.field(verify,"mAlwaysOnTop")!=s.topState) throw new IllegalStateException("原请求配置尚未恢复"); if(attached) { if(frameworkAccess.integer(t,"getWindowingMode")!=1) throw new IllegalStateException("原全屏模式尚未恢复"); Point p=new Point(); frameworkAccess.call(t,"getRelativePosition",new Class<?>[]{Point.class},p); frameworkAccess.transform(t,1f,p.x,p.y); Point last=(Point)frameworkAccess.field(t,"mLastSurfaceSize"); last.set(-1,-1); frameworkAccess.call(t,"updateSurfaceSize",new Class<?>[]{SurfaceControl.Transaction.class},frameworkAccess.call(t,"getPendingTransaction")); if(last.x<0||last.y<0){ frameworkAccess.style(t,0,0,0f); last.set(0,0); } frameworkAccess.call(frameworkAccess.call(t,"getPendingTransaction"),"setCornerRadius",new Class<?>[]{SurfaceControl.class,float.class},frameworkAccess.field(t,"mSurfaceControl"),0f); new TaskDecoration(frameworkAccess).restoreLayer(t); if (s.startMask!=null) { if (s.startMask.holding()) s.startMask.release(); s.startMask.afterTransaction(1f); } s.rotation.clear(); if (s.rotationMask!=null) { if (s.rotationMask.holding()) s.rotationMask.release(); s.rotationMask.afterTransaction(1f); } surfaceVisible(s,true); frameworkAccess.opacity(t,1f); } frameworkAccess.call(root,"ensureActivitiesVisible"); frameworkAccess.call(root,"resumeFocusedTasksTopActivities"); frameworkAccess.call(wms,"requestTraversal"); } finally { frameworkAccess.call(atm,"continueWindowLayout"); } return true; }
    private void finishGroup(Session chosen, boolean foreground, String reason) {
        var group=new java.util.ArrayList<Session>(); for (var s:sessions) if (s.token.equals(chosen.token)) group.add(s); group.remove(chosen); group.add(chosen);
        try { synchronized(lock) { if(active!=null&&active.token.equals(chosen.token)) { active=pinned; pinned=null; } if(pinned!=null&&pinned.token.equals(chosen.token)) pinned=null; for(var s:group){rememberOrientation(s); s.restoreForeground=foreground&&s==chosen; s.restoring=true; s.animationRev++; s.entering=false; s.transitioning=false; s.recoveryReason=reason; s.backRequested=false; if(s.task!=null&&frameworkAccess.bool(s.task,"isAttached")) { if (s.decoration!=null) s.decoration.hide(s.task); if (!s.restoreForeground) holdRestoreMask(s,s.task); frameworkAccess.opacity(s.task,0f); }} }
        restoreGroup(group,0); report("SLOT_RESTORING");
        } catch(Throwable x) { recover("窗口恢复失败："+FrameworkAccess.reason(x)); } }
    private void restoreGroup(java.util.List<Session> group,int attempt) {
        if (recovering) return; try { synchronized(lock) { Session current=group.stream().filter(sessions::contains).findFirst().orElse(null);
        if(current==null) { handler.post(()->endClosedApplications(group)); report("SLOT_CLOSED"); return; } if (restoreTask(current,current.restoreForeground)) { forget(current); handler.post(()->restoreGroup(group,0)); return; }
        if(attempt>=100) note("RECOVERY_PENDING：窗口恢复待完成"); else handler.postDelayed(()->restoreGroup(group,attempt+1),100L); } } catch(Throwable x) { note("RECOVERY_FAILED："+FrameworkAccess.reason(x)); } }
    private void endClosedApplications(java.util.List<Session> group) {
        for (var s:group) if (s.endOnClose) { s.endOnClose=false; try { if (s.uid<10_000||s.userId!=0||sessions.stream().anyMatch(o->o.uid==s.uid)) continue; var application=context.getPackageManager().getApplicationInfo(s.pkg,0); if (application.uid!=s.uid||(application.flags&ApplicationInfo.FLAG_PERSISTENT)!=0) continue;
        synchronized(lock) { var focused=frameworkAccess.focused.invoke(root); var top=focused==null?null:frameworkAccess.call(focused,"topRunningActivity"); if (top!=null&&frameworkAccess.integer(top,"getUid")==s.uid) { log.accept("CLOSE_END_APP_CANCELLED foreground="+s.pkg); continue; } }
        var manager=context.getSystemService(ActivityManager.class); frameworkAccess.call(manager,"forceStopPackageAsUser",new Class<?>[]{String.class,int.class},s.pkg,s.userId); log.accept("CLOSE_END_APP package="+s.pkg+" uid="+s.uid);
        } catch(Exception x){ log.accept("CLOSE_END_APP_FAILED "+FrameworkAccess.reason(x)); }}}
    private void recover(String reason)
    { try { synchronized(lock){ if(recoveryRetry!=null){handler.removeCallbacks(recoveryRetry);recoveryRetry=null;} if(!recovering){ cancelStart("recovery"); if(sessions.isEmpty()){ if(!journal.getBaseFile().exists()){note("IDLE：无需恢复");return;} sessions=readJournal(); } Session chosen=active; var restore=new java.util.ArrayList<>(sessions); if(chosen!=null){restore.remove(chosen);restore.add(chosen);} for(var s:restore){ s.restoreForeground=(s==chosen&&("小窗动画进入全屏".equals(reason)||"手动恢复".equals(reason))); s.restoring=true; s.animationRev++; s.entering=false; s.transitioning=false; s.opacity=0f; s.backRequested=false; s.recoveryReason=reason; if(s.task!=null&&frameworkAccess.bool(s.task,"isAttached")){ if (s.decoration!=null) s.decoration.hide(s.task); if (!s.restoreForeground) holdRestoreMask(s,s.task); frameworkAccess.opacity(s.task,0f); } } sessions=java.util.List.copyOf(restore); recovering=true; active=null; pinned=null; recoveryWaits=0; recoveryReadyRechecked=false; } if(sessions.isEmpty()){recovering=false;pendingRecovery=null;recoveryWaits=0;journal.delete();notifyRecents();note("RESTORED："+reason);return;} Session s=sessions.get(0); pendingRecovery=s; if(restoreTask(s,s.restoreForeground)) { forget(s); pendingRecovery=null; recoveryWaits=0; handler.post(recoveryRetry=()->recover(reason)); return; }
        if(++recoveryWaits>100) note("RECOVERY_PENDING：保留全部恢复记录，可手动恢复"); else handler.postDelayed(recoveryRetry=()->recover(reason),100L); } } catch(Throwable x){ note("RECOVERY_FAILED："+FrameworkAccess.reason(x)+"；保留全部恢复记录"); } }
    private String describe(Session s) { var p=s.placement; return "taskId="+s.taskId+" package="+s.pkg+"\n"+(p==null?"等待转场结束":"逻辑="+p.width()+"×"+p.height()+"；显示="+Math.round(p.width()*p.scale())+"×"+Math.round(p.height()*p.scale())+"；scale="+p.scale())+"\n运行时长="+((SystemClock.elapsedRealtime()-s.startedAt)/1000)+" 秒（无定时退出）\n窗口配置=系统统一下发；普通应用无需作用域"; }
    private void note(String text) { last=text; log.accept(text); report(text.split("：",2)[0]); }
    private boolean backgroundImmersive(Session s) { if(s==null||s.restoring) return false; try { synchronized(lock) { var d=frameworkAccess.call(s.task,"getDisplayContent"); var policy=frameworkAccess.call(d,"getDisplayPolicy"); var top=frameworkAccess.field(policy,"mTopFullscreenOpaqueWindowState"); return top!=null&&frameworkAccess.call(top,"getTask")!=s.task&&(frameworkAccess.integer(top,"getRequestedVisibleTypes")&WindowInsets.Type.systemBars())==0; } } catch(Exception ignored){ return false; } }

    private void fillFrame(Intent result, Session session) {
        if (session == null || session.restoring || session.placement == null) return;
        Geometry.Placement placement = session.placement;
        result.putExtra("token", session.token)
                .putExtra("package", session.pkg)
                .putExtra("taskId", session.taskId)
                .putExtra("frame", session.frame)
                .putExtra("x", placement.x())
                .putExtra("y", placement.y())
                .putExtra("width", placement.width() * placement.scale())
                .putExtra("height", placement.height() * placement.scale())
                .putExtra("scale", placement.scale())
                .putExtra("normalScale", session.defaultScale)
                .putExtra("appLandscape", session.landscape)
                .putExtra("logicalW", placement.width())
                .putExtra("logicalH", placement.height())
                .putExtra("transitioning", session.transitioning
                        || session.rotation.active() || session.cover != null)
                .putExtra("fullTransition", session.fullTransition)
                .putExtra("transitionHandle", session.transitionHandle)
                .putExtra("presented", session.presented && !session.rotation.active())
                .putExtra("inputPending", entryInputPending(session))
                .putExtra("nativeHandle", true)
                .putExtra("barAlpha", session.barAlpha)
                // Default bar colour when the task has no decoration
                .putExtra("barColor", session.decoration == null
                        ? -986382 : session.decoration.color())
                .putExtra("miniLarge", session.miniLarge)
                .putExtra("edgeHidden", session.edgeHidden)
                .putExtra("edgeSide", session.edgeSide)
                .putExtra("edgeBarDragging", session.edgeBarDragging)
                .putExtra("edgeBarCenterX", session.edgeBarCenterX)
                .putExtra("edgeBarCenterY", session.edgeBarCenterY)
                .putExtra("edgeCenterY", session.miniPlacement == null
                        ? placement.y() + placement.height() * placement.scale() / 2f
                        : session.miniPlacement.y() + session.miniPlacement.height()
                        * session.miniPlacement.scale() / 2f)
                .putExtra("muted", audio != null && audio.isMuted(session.uid));
        if (session.safeBounds != null) {
            result.putExtra("safeLeft", session.safeBounds.left)
                    .putExtra("safeTop", session.safeBounds.top)
                    .putExtra("safeRight", session.safeBounds.right)
                    .putExtra("safeBottom", session.safeBounds.bottom)
                    .putExtra("placementMargin", session.placementMargin);
        }
    }

    private void fillVisibleFrames(Intent result) {
        result.putExtra("normalOccupied", normalOccupied());
        Session pinnedSession = pinned;
        if (pinnedSession == null || pinnedSession.restoring) return;
        Intent frame = new Intent()
                .putExtra("protocol", PROTOCOL)
                .putExtra("state", "active")
                .putExtra("sequence", frameSequence);
        fillFrame(frame, pinnedSession);
        result.putExtra("pinnedFrame", frame);
    }

    private void frameReport(String event) {
        Intent result = new Intent(ACTION_RESULT)
                .putExtra("protocol", PROTOCOL)
                .putExtra("event", event)
                .putExtra("state", "active")
                .putExtra("sequence", ++frameSequence);
        fillFrame(result, active);
        fillVisibleFrames(result);
        fillOpenWait(result);
        if (!Wire.transmit(frameSink, result)) frameSink = null;
    }

    private void environment(Intent result) {
        synchronized (lock) {
            try {
                Object focused = frameworkAccess.focused.invoke(root);
                String foreground = "";
                if (focused != null) {
                    Object top = frameworkAccess.call(focused, "topRunningActivity");
                    if (top != null)
                        foreground = (String) frameworkAccess.field(top, "packageName");
                }
                result.putExtra("foreground", foreground);
                Object display = frameworkAccess.call(root, "getDefaultDisplay");
                Object imeTarget = frameworkAccess.call(display, "getImeWindow");
                boolean ime = imeTarget != null && frameworkAccess.bool(imeTarget, "isVisible");
                Rect displayBounds = (Rect) frameworkAccess.call(display, "getBounds");
                Object insetsState = frameworkAccess.call(
                        frameworkAccess.call(display, "getInsetsStateController"),
                        "getRawInsetsState");
                Insets imeInsets = (Insets) frameworkAccess.call(insetsState,
                        "calculateInsets", new Class[]{Rect.class, Rect.class, int.class,
                                boolean.class}, new Object[]{displayBounds, displayBounds,
                                WindowInsets.Type.ime(), false});
                result.putExtra("imeVisible", ime)
                        .putExtra("imeTop", ime && imeInsets.bottom > 0
                                ? displayBounds.bottom - imeInsets.bottom : Integer.MAX_VALUE);
                Object focusedWindow = frameworkAccess.field(display, "mCurrentFocus");
                boolean systemOverlay = false;
                if (focusedWindow != null) {
                    WindowManager.LayoutParams window = (WindowManager.LayoutParams) frameworkAccess.field(
                            focusedWindow, "mAttrs");
                    String title = String.valueOf(window.getTitle());
                    systemOverlay = "com.android.systemui".equals(window.packageName)
                            && !title.startsWith("NativeComplements");
                    result.putExtra("systemOverlayTitle", title);
                }
                result.putExtra("systemOverlay", systemOverlay);
            } catch (Exception error) {
                result.putExtra("environmentError", FrameworkAccess.reason(error));
            }
        }
    }

    private void report(String event) {
        if (context == null) return;
        Session session = active;
        String state = session == null ? (journal.getBaseFile().exists() ? "recovery" : "idle")
                : session.restoring ? "recovery" : "active";
        String detail = last + "\n\n" + capabilities()
                + (session == null ? "" : "\n" + describe(session));
        Session recover = pendingRecovery;
        Intent result = new Intent(ACTION_RESULT)
                .setPackage("dev.nativecomplements.module")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                .putExtra("event", event)
                .putExtra("state", state)
                .putExtra("report", detail)
                .putExtra("protocol", PROTOCOL)
                .putExtra("hasJournal", journal.getBaseFile().exists())
                .putExtra("endedTaskId", endedTaskId)
                .putExtra("sequence", ++frameSequence)
                .putExtra("hostConnected", uiReady && uiLease != null
                        && uiLease.isBinderAlive()
                        && SystemClock.elapsedRealtime() - uiSeen < 3_000)
                .putExtra("lastTouch", uiTouch);
        environment(result);
        Bundle binder = new Bundle();
        binder.putBinder("controlChannel", controlChannel);
        result.putExtras(binder);
        fillFrame(result, session);
        fillVisibleFrames(result);
        fillOpenWait(result);
        result.putExtra("immersive", backgroundImmersive(session));
        if ("recovery".equals(state) && recover != null) {
            result.putExtra("recoverPackage", recover.pkg)
                    .putExtra("recoverToken", recover.token)
                    .putExtra("recoverComponent", recover.component);
        }
        handler.post(() -> {
            try {
                context.sendBroadcast(result, PERMISSION, BroadcastOptions.makeBasic()
                        .setShareIdentityEnabled(true).toBundle());
                context.sendBroadcast(new Intent(result)
                                .setPackage("com.android.systemui"),
                        null, BroadcastOptions.makeBasic()
                                .setShareIdentityEnabled(true).toBundle());
            } catch (Throwable error) {
                log.accept("RESULT_SEND_FAILED " + FrameworkAccess.reason(error));
            }
        });
    }

    /**
     * A separate IllegalStateException subtype, so callers can tell "retry after the transition"
     * apart from other state errors.
     * A distinct type, so the start path can catch just this case and retry instead of failing.
     */
    private static final class EntryNotReady extends IllegalStateException {
        EntryNotReady() {
            super("等待当前任务转场结束后再试");
        }
    }

    private record SwitchStart(Session from, Session target, boolean created,
                               long generation) {}

    private static final class Session {
        Rect bounds;
        long startedAt = SystemClock.elapsedRealtime();
        final RotationGate rotation = new RotationGate();
        final Set<Object> rotationTransitions = Collections.newSetFromMap(
                new IdentityHashMap<>());
        boolean forceTranslucent;
        TaskCover cover;
        boolean coverFullscreen;
        boolean coverDrawn;
        TaskDecoration decoration;
        String token;
        int taskId;
        int userId;
        int uid = -1;
        String pkg;
        String component;
        float defaultScale;
        boolean landscape;
        Rect safeBounds;
        float placementMargin;
        Object task;
        Object parent;
        IBinder lease;
        IBinder.DeathRecipient death;
        volatile Geometry.Placement placement;
        Intent entryControl;
        String recoveryReason;
        boolean parked;
        boolean resizing;
        boolean surfaceHidden;
        volatile boolean restoring;
        boolean geometryDirty;
        volatile float radiusFactor = 1f;
        volatile float barAlpha = 1f;
        volatile float opacity = 1f;
        Geometry.Placement miniPlacement;
        boolean miniLarge;
        Rect miniBounds;
        boolean edgeHidden;
        int edgeSide;
        boolean edgeBarDragging;
        float edgeBarCenterX;
        float edgeBarCenterY;
        Geometry.Placement miniDragBase;
        float miniDragOpacity;
        int edgeDragSide;
        Geometry.Placement edgeDragMini;
        Geometry.Placement edgeDragBase;
        boolean returning;
        Session returnTo;
        boolean refreshingGeometry;
        boolean restoreForeground;
        int mode;
        String frame = "normal";
        Geometry.Placement normalPlacement;
        int orientationRequest;
        Object orientationActivity;
        Configuration originalConfig;
        boolean orientationBaseline;
        boolean entering;
        boolean entryStarted;
        boolean entryFade;
        boolean closing;
        boolean backRequested;
        boolean backComplete;
        volatile boolean transitioning;
        volatile boolean fullTransition;
        volatile boolean transitionHandle;
        volatile boolean presented;
        volatile boolean screenSuspended;
        boolean restoreTranslucent;
        Point crop;
        Rect lastSurfaceCrop;
        int animationRev;
        String lastRuntimeState;
        TaskVisibilityGuard startMask;
        TaskVisibilityGuard rotationMask;
        boolean rotationProbeQueued;
        String baseId;
        int logicalShort;
        long nextStatus;
        boolean alwaysOnTop;
        boolean endOnClose;
        int topState;
        int displayW;
        int displayH;
        int displayRotation = -1;
    }

    private record ShareStarted(Session target, Session displaced, Session previous,
                                Session previousPinned) {}

    // A share start that found its task already held by an existing window.
    private record ShareReused(Session target) {
    }

    record ShareLaunch(Object request, ActivityOptions options, IBinder lease, Object sourceTask,
                       boolean nativeFullscreen) {}

    private record BackPreparation(Object task, String token, TaskVisibilityGuard mask,
                                   TaskCover cover, IBinder lease) {}

    record BackRoot(Object activity, Object window, Object display, int uid, int taskId) {}

    record NativeForeground(Object task, String pkg, int userId, Object display, int mode,
                            boolean owned) {}
}
