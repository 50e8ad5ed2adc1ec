/*
 * Hooks the system UI process so that a long back swipe can be handed off to an outside binder,
 * and adds edge-touch admission, notification forwarding and screenshot signalling. onModuleLoaded
 * marks the process eligible, and onPackageLoaded then installs the hook groups in a single pass.
 * Each group checks its reflected targets and logs a note instead of hooking when they do not
 * match. For the back panel, observe() tracks one Stroke per controller from down to up and sends
 * preview stages to the sink binder. An armed stroke that the sink admits cancels the native back,
 * waits for the shell back animation to go idle, and is then handed off by commit(). The
 * generation counter marks strokes stale whenever a new touch starts or the feature is switched
 * off.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import dev.local.sunwindowdemo.features.shade.LandscapeShade;
import dev.local.sunwindowdemo.features.shade.SignalDisplay;
import dev.local.sunwindowdemo.features.shade.StatusBarOffset;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds state shared by every hook in the process. The synchronized methods guard the stroke map
 * and the one-time connection. The volatile fields carry configuration and the settling stroke to
 * hook callbacks, which can run on other threads.
 */
public final class BackBridge extends XposedModule {
    /**
     * CHANNEL is written as the interface token at the head of every parcel sent to the sink.
     * PACKAGE is both the only process and the only package this module acts in.
     */
    static final String CHANNEL = "dev.nativecomplements.module.backLong.v1",
        PACKAGE = "com.android.systemui";
    /**
     * Becomes true once the edge admission hook is installed. It is cleared for good on the first
     * exception in the corner path, so later events skip that path.
     */
    static volatile boolean cornerReady;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak set of screenshot decor views that already carry an attach listener, so the same view
     * is never given a second one.
     */
    private final Set<View> screenshotViews = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * At most one in-progress stroke per back panel controller. Weak keys let a destroyed
     * controller's entry disappear even if onDestroy never fired.
     */
    private final Map<Object, Stroke> strokes = new WeakHashMap<>();
    /**
     * Set by onModuleLoaded; without it onPackageLoaded does nothing.
     */
    private boolean eligible;
    /**
     * Makes onPackageLoaded install hooks at most once, even if it is called again for the same
     * package.
     */
    private boolean attempted;
    /**
     * The application context from the first connect(); non-null means both receivers are already
     * registered.
     */
    private Context context;
    private Field viewField;
    private Field callbackField;
    private Method cancelBack;
    /**
     * Both binders come from the GUARD_STATE broadcast. live() requires both to be present and
     * alive before any stroke is admitted.
     */
    private volatile IBinder sink, lease;
    private volatile boolean enabled, preserveBars;
    /**
     * Bumped on every ACTION_DOWN and on every disable. A stroke records the value at its down in
     * revision, and a mismatch later marks the stroke stale.
     */
    private volatile int generation;
    /**
     * The admitted stroke whose native back is still finishing. It is cleared by commit, by the
     * transition timeout or by a wait failure, and it is cancelled by the next ACTION_DOWN.
     */
    private volatile Stroke settling;
    /**
     * The last shown state passed to screenshot(), so a repeated value sends nothing.
     */
    private boolean screenshotShown;
    /**
     * Set by observe() only when a stroke is admitted, and taken and cleared by the motion hook
     * right after that same observe call.
     */
    private Stroke pending;

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        // The system server is excluded even when its process name matches; only the system UI
        // process is eligible.
        eligible = !param.isSystemServer() && PACKAGE.equals(param.getProcessName());
    }

    @Override
    public synchronized void onPackageLoaded(PackageLoadedParam param) {
        // Returns early for ineligible processes, for repeat calls and for other packages loaded
        // into the same process.
        if (!eligible || attempted || !PACKAGE.equals(param.getPackageName())) return;
        attempted = true;
        List<HookHandle> installed = new ArrayList<>();
        try {
            // After the application's onCreate finishes, the connections are posted to the main
            // looper. Each risky connect has its own try block so that one failure does not stop
            // the ones after it.
            hook(Instrumentation.class.getDeclaredMethod("callApplicationOnCreate",
                Application.class)).setExceptionMode(ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The original onCreate runs first, so the Application is fully set up before
                    // anything connects to it.
                    Object result = chain.proceed();
                    Application app = (Application) chain.getArg(0);
                    if (PACKAGE.equals(app.getPackageName()))
                        main.post(() -> {
                            try {
                                LandscapeShade.connect(app);
                            } catch (RuntimeException ex) {
                                note("SHADE_CONNECT_FAILED " + ex.getClass().getSimpleName());
                            }
                            try {
                                StatusBarOffset.connect(app);
                            } catch (RuntimeException ex) {
                                note("STATUS_BAR_CONNECT_FAILED "
                                    + ex.getClass().getSimpleName());
                            }
                            SignalDisplay.connect(app);
                            RotationSuggestion.connect(app);
                            try {
                                connect(app);
                            } catch (Exception e) {
                                note("HOST_FAILED " + e);
                            }
                        });
                    return result;
                });
        } catch (Exception e) {
            note("HOST_BOOT_HOOK_FAILED " + e);
        }
        // These installers run whether or not the boot hook above was installed. Each one receives
        // note for its own logging.
        LandscapeShade.install(this, param.getDefaultClassLoader(), this::note);
        StatusBarOffset.install(this, param.getDefaultClassLoader(), this::note);
        SignalDisplay.install(this, param.getDefaultClassLoader(), this::note);
        RotationSuggestion.install(this, param.getDefaultClassLoader(), this::note);
        installEdgeTouchAdmission(param.getDefaultClassLoader());
        installSuggestionNotifications(param.getDefaultClassLoader());
        WindowTools.install(this, param.getDefaultClassLoader(), this::note);
        NotificationWindow.install(this, param.getDefaultClassLoader(), this::note);
        installBackFinish(param.getDefaultClassLoader());
        // The back panel members are resolved up front. Any missing member throws into the catch
        // below, which removes the hooks already added, so back handling is installed either
        // completely or not at all.
        try {
            ClassLoader loader = param.getDefaultClassLoader();
            Class<?> type = Class.forName(
                "com.android.systemui.navigationbar.gestural.BackPanelController",
                false, loader);
            viewField = field(type, "mView");
            callbackField = field(type, "backCallback");
            cancelBack = Class.forName(
                "com.android.systemui.plugins.NavigationEdgeBackPlugin$BackCallback",
                false, loader).getDeclaredMethod("cancelBack");
            Method onMotionEvent = type.getDeclaredMethod("onMotionEvent", MotionEvent.class);
            // Attaching the panel view is the first point where its context is available, so the
            // one-time connect happens here.
            installed.add(hook(type.getDeclaredMethod("onViewAttached"))
                .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                    Object result = chain.proceed();
                    try {
                        connect(((View) viewField.get(chain.getThisObject()))
                            .getContext());
                    } catch (Exception e) {
                        note("BACK_CONNECT_FAILED " + e.getClass().getSimpleName());
                    }
                    return result;
                }));
            // The stroke is dropped and its preview reset to stage 0 before the controller's own
            // teardown runs.
            installed.add(hook(type.getDeclaredMethod("onDestroy"))
                .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                    cancelStroke(chain.getThisObject());
                    return chain.proceed();
                }));
            // Every panel motion event passes through observe(). Only an admitted stroke changes
            // what the panel receives.
            installed.add(hook(onMotionEvent).setExceptionMode(ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object controller = chain.getThisObject();
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    boolean observed;
                    // If observe throws, the stroke is cancelled and the event goes to the panel
                    // unchanged, so the native back still works.
                    try {
                        observed = observe(controller, event);
                    } catch (Exception e) {
                        cancelStroke(controller);
                        note("BACK_FAILED " + e.getClass().getSimpleName());
                        observed = false;
                    }
                    // Events that were not claimed reach the original handler untouched.
                    if (!observed) return chain.proceed();
                    // An admitted stroke cancels the native back and feeds the panel a cancel event.
                    Stroke admitted = pending;
                    pending = null;
                    try {
                        // If cancelling the native back fails, the prepared back is withdrawn
                        // through Wire and the original event proceeds, so only the native back
                        // takes effect.
                        cancelBack.invoke(callbackField.get(controller));
                    } catch (Exception e) {
                        if (admitted != null) Wire.cancelBack(admitted.token);
                        note("BACK_CANCEL_FAILED " + e.getClass().getSimpleName());
                        return chain.proceed();
                    }
                    // A copy is used so the caller's event is left unaltered. The copy is recycled
                    // once the panel has handled it.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    try {
                        return chain.proceed(new Object[] {cancel});
                    } finally {
                        cancel.recycle();
                        // Waiting starts only after the cancel has reached the panel, with attempt
                        // 0. At most 40 polls follow.
                        if (admitted != null)
                            main.post(() -> waitForNativeBack(admitted, 0));
                    }
                }));
            note("BACK_READY hooks=3 version=0.2.0-preview1");
            // Screenshot hooks are installed only when the back hooks succeed. On failure they
            // unhook only themselves.
            installScreenshotHooks(loader);
        } catch (Throwable t) {
            // Rolls back the hooks of this group that were installed before the failure.
            for (HookHandle handle : installed)
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                }
            note("BACK_DISABLED " + t.getClass().getSimpleName());
        }
    }

    // Merges the back cover transaction into the finishing transition that
    // carries the settling stroke's task.
    private void installBackFinish(ClassLoader loader) {
        try {
            // Every reflected member is checked against the expected types below, so a build with
            // a different shape throws before any hook is added.
            Class<?> transitionsType = Class.forName("com.android.wm.shell.transition.Transitions",
                false, loader);
            Class<?> activeType = Class.forName(
                "com.android.wm.shell.transition.Transitions$ActiveTransition", false, loader);
            Class<?> infoType = Class.forName("android.window.TransitionInfo", false, loader);
            Class<?> changeType = Class.forName("android.window.TransitionInfo$Change", false,
                loader);
            Field known = field(transitionsType, "mKnownTransitions");
            Field queued = field(transitionsType, "mMixpatchAnimations");
            Field start = field(activeType, "mStartT");
            Field finish = field(activeType, "mFinishT");
            Field merged = field(activeType, "mMerged");
            Field info = field(activeType, "mInfo");
            Method changes = infoType.getDeclaredMethod("getChanges");
            Method taskInfo = changeType.getDeclaredMethod("getTaskInfo");
            Method onFinish = transitionsType.getDeclaredMethod("onFinish", IBinder.class,
                Class.forName("android.window.WindowContainerTransaction", false, loader));
            if (onFinish.getReturnType() != void.class
                    || start.getType() != SurfaceControl.Transaction.class
                    || finish.getType() != SurfaceControl.Transaction.class
                    || info.getType() != infoType || !Map.class.isAssignableFrom(known.getType())
                    || !List.class.isAssignableFrom(queued.getType())
                    || !List.class.isAssignableFrom(merged.getType())
                    || !List.class.isAssignableFrom(changes.getReturnType())
                    || taskInfo.getReturnType() != ActivityManager.RunningTaskInfo.class)
                throw new NoSuchMethodException("back finish signatures");
            hook(onFinish).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                // Read once into a local, because another thread may clear settling while this
                // hook runs.
                Stroke stroke = settling;
                if (stroke != null) try {
                    // Nothing is merged when the feature is off, when the stroke is stale or has
                    // no shell controller, when that controller belongs to another Transitions
                    // instance, or while mixed animations are queued. In those cases control falls
                    // through to the original onFinish.
                    if (!live() || stroke.revision != generation || stroke.controller == null
                            || field(stroke.controller.getClass(), "mTransitions")
                                .get(stroke.controller) != chain.getThisObject()
                            || !((List<?>) queued.get(chain.getThisObject())).isEmpty()) {
                    } else {
                        // The transition is looked up by the token passed to onFinish. An unknown
                        // token yields null and skips the merge.
                        Object active = ((Map<?, ?>) known.get(chain.getThisObject()))
                            .get(chain.getArg(0));
                        if (active != null) {
                            // The active transition comes first, followed by any transitions
                            // merged into it.
                            List<Object> candidates = new ArrayList<>();
                            candidates.add(active);
                            List<?> mergedWith = (List<?>) merged.get(active);
                            if (mergedWith != null) candidates.addAll(mergedWith);
                            // Starts as the active transition's finish transaction. Each merged
                            // candidate overrides it with its start and then its finish
                            // transaction, so the last non-null one wins. For example, with merged
                            // [A, B] where B has a finish transaction, the cover goes into B's
                            // finish.
                            SurfaceControl.Transaction accepted =
                                (SurfaceControl.Transaction) finish.get(active);
                            boolean target = false;
                            // target becomes true if any candidate's change concerns the stroke's
                            // task id.
                            for (Object candidate : candidates) {
                                Object target_info = info.get(candidate);
                                if (target_info != null)
                                    for (Object change : (List<?>) changes
                                        .invoke(target_info)) {
                                        ActivityManager.RunningTaskInfo task =
                                            (ActivityManager.RunningTaskInfo) taskInfo
                                                .invoke(change);
                                        if (task != null && task.taskId == stroke.task)
                                            target = true;
                                    }
                                // The active transition's own transactions are skipped here
                                // because accepted already holds its finish transaction.
                                if (candidate == active) continue;
                                SurfaceControl.Transaction guestStart =
                                    (SurfaceControl.Transaction) start.get(candidate);
                                SurfaceControl.Transaction guestFinish =
                                    (SurfaceControl.Transaction) finish.get(candidate);
                                if (guestStart != null) accepted = guestStart;
                                if (guestFinish != null) accepted = guestFinish;
                            }
                            // The cover is merged only when the stroke's task takes part and a
                            // transaction exists. try-with-resources closes the cover after the
                            // merge.
                            if (target && accepted != null)
                                try (SurfaceControl.Transaction cover =
                                        Wire.finishBack(stroke.token)) {
                                    if (cover != null) {
                                        accepted.merge(cover);
                                        // merged counts the candidates other than the active one;
                                        // for example, two merged transitions log merged=2.
                                        note("BACK_FINISH_MASKED task=" + stroke.task
                                            + " merged=" + (candidates.size() - 1));
                                    }
                                }
                        }
                    }
                } catch (Throwable e) {
                    // Any failure is logged, and the original onFinish still runs below.
                    note("BACK_FINISH_MASK_FAILED " + e.getClass().getSimpleName());
                }
                return chain.proceed();
            });
            note("BACK_FINISH_HOOK_READY");
        } catch (Throwable e) {
            note("BACK_FINISH_HOOK_UNAVAILABLE " + e.getClass().getSimpleName());
        }
    }

    private void installEdgeTouchAdmission(ClassLoader loader) {
        try {
            // The lambda's invoke receives the edge handler's events. Its owner field leads to the
            // EdgeBackGestureHandler, which holds the per-display handler map.
            Class<?> lambdaType = Class.forName(
                "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler$$ExternalSyntheticLambda20",
                false, loader);
            Class<?> ownerType = Class.forName(
                "com.android.systemui.navigationbar.gestural.EdgeBackGestureHandler",
                false, loader);
            Field owner = field(lambdaType, "f$0");
            Field handlers = field(ownerType, "mDisplayBackGestureHandlers");
            Method lambda = lambdaType.getDeclaredMethod("invoke", Object.class);
            Method cancel = ownerType.getDeclaredMethod("cancelGesture", MotionEvent.class);
            Method displayId = MotionEvent.class.getDeclaredMethod("getDisplayId");
            Class<?> unitType = Class.forName("kotlin.Unit", false, loader);
            Field unitInstance = unitType.getField("INSTANCE");
            // The shape is checked before hooking: instance methods with the expected return types
            // and a static Unit.INSTANCE. Any mismatch leaves the lambda unhooked.
            if (owner.getType() != ownerType || handlers.getType() != Map.class
                    || lambda.getReturnType() != Object.class
                    || cancel.getReturnType() != void.class
                    || displayId.getReturnType() != int.class
                    || Modifier.isStatic(lambda.getModifiers())
                    || Modifier.isStatic(cancel.getModifiers())
                    || unitInstance.getType() != unitType
                    || !Modifier.isStatic(unitInstance.getModifiers()))
                throw new NoSuchMethodException("edge admission signature mismatch");
            // Returning this Unit value from invoke stands in for a handled event.
            Object focusedResult = unitInstance.get(null);
            if (focusedResult == null) throw new IllegalStateException("missing Unit.INSTANCE");
            Class<?> displayHandlerType = Class.forName(
                "com.android.systemui.navigationbar.gestural.DisplayBackGestureHandlerImpl",
                false, loader);
            Class<?> inputMonitorCompatType = Class.forName(
                "com.android.systemui.shared.system.InputMonitorCompat", false, loader);
            Class<?> inputMonitorType = Class.forName("android.view.InputMonitor");
            // These fields reach the display handler's InputMonitor, whose pilferPointers takes
            // the current touch stream away from the windows below.
            Field compat = field(displayHandlerType, "inputMonitorCompat");
            Field monitor = field(inputMonitorCompatType, "mInputMonitor");
            Method pilfer = inputMonitorType.getDeclaredMethod("pilferPointers");
            if (compat.getType() != inputMonitorCompatType
                    || monitor.getType() != inputMonitorType
                    || pilfer.getReturnType() != void.class)
                throw new NoSuchMethodException("corner input monitor signature mismatch");
            pilfer.setAccessible(true);
            lambda.setAccessible(true);
            cancel.setAccessible(true);
            displayId.setAccessible(true);
            // Stays true until the edge-touch branch first fails, after which that branch is
            // skipped for every later event.
            AtomicBoolean handlerAdmission = new AtomicBoolean(true);
            hook(lambda).setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object touch = chain.getArg(0);
                // Returning Unit.INSTANCE skips the original handler for this event.
                if (cornerReady && handlerAdmission.get()
                        && touch instanceof MotionEvent) {
                    MotionEvent motion = (MotionEvent) touch;
                    try {
                        // Only display 0 with a registered handler is considered. cornerInput
                        // receives a callback that pilfers pointers from that display's input
                        // monitor. When cornerInput returns true, the event is consumed.
                        if ((int) displayId.invoke(motion) == 0) {
                            SystemUiHost host = SystemUiHost.live;
                            Object delegate = handlers.get(owner.get(chain.getThisObject()));
                            Object display = delegate instanceof Map
                                ? ((Map<?, ?>) delegate).get(0) : null;
                            if (host != null && display != null && host.cornerInput(motion,
                                    () -> {
                                        try {
                                            pilfer.invoke(monitor.get(compat.get(display)));
                                        } catch (Exception e) {
                                            throw new IllegalStateException("corner pilfer", e);
                                        }
                                    })) return focusedResult;
                        }
                    } catch (Throwable e) {
                        // Corner handling stays off for the rest of the process, because nothing
                        // sets cornerReady again after installation.
                        cornerReady = false;
                        note("CORNER_INPUT_DISABLED " + e.getClass().getSimpleName());
                    }
                }
                // Edge admission looks only at touchscreen ACTION_DOWN events. If the host blocks
                // the point and display 0 has a handler, the gesture is cancelled and the down is
                // consumed. Later events are not checked here.
                if (handlerAdmission.get() && touch instanceof MotionEvent) {
                    MotionEvent event = (MotionEvent) touch;
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                            && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                        try {
                            if ((int) displayId.invoke(event) != 0) return chain.proceed();
                            SystemUiHost host = SystemUiHost.live;
                            if (host != null
                                    && host.blocksEdgeTouch(event.getX(), event.getY())) {
                                Object ui = owner.get(chain.getThisObject());
                                Object delegate = handlers.get(ui);
                                if (delegate instanceof Map
                                        && ((Map<?, ?>) delegate).get(0) != null) {
                                    cancel.invoke(ui, event);
                                    return focusedResult;
                                }
                            }
                        } catch (Throwable e) {
                            // A single failure disables admission; events then fall through to the
                            // original handler.
                            handlerAdmission.set(false);
                            note("EDGE_BACK_ADMISSION_DISABLED "
                                + e.getClass().getSimpleName());
                        }
                    }
                }
                return chain.proceed();
            });
            // Set only after the hook is in place, so the corner path never runs against
            // half-resolved members.
            cornerReady = true;
            note("CORNER_INPUT_READY native monitor; pilfer only after diagonal threshold");
            note("EDGE_BACK_ADMISSION_READY");
        } catch (Throwable e) {
            note("EDGE_BACK_ADMISSION_UNAVAILABLE " + e.getClass().getSimpleName());
        }
    }

    private void installSuggestionNotifications(ClassLoader loader) {
        List<HookHandle> installed = new ArrayList<>();
        try {
            Class<?> service = NotificationListenerService.class;
            // The class must extend NotificationListenerService, because the hooks cast their
            // receiver to that type.
            Class<?> type = Class.forName(
                "com.android.systemui.statusbar.NotificationListener", false, loader);
            if (!service.isAssignableFrom(type)) throw new NoSuchMethodException("notification service");
            Method posted = type.getDeclaredMethod("onNotificationPosted",
                StatusBarNotification.class, NotificationListenerService.RankingMap.class);
            Method removed = type.getDeclaredMethod("onNotificationRemoved",
                StatusBarNotification.class, NotificationListenerService.RankingMap.class,
                int.class);
            if (posted.getReturnType() != void.class || removed.getReturnType() != void.class)
                throw new NoSuchMethodException("notification callbacks");
            // The posted notification is forwarded only after the original callback has run, and
            // only once a host exists.
            installed.add(hook(posted).setExceptionMode(ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object result = chain.proceed();
                    SystemUiHost host = SystemUiHost.live;
                    if (host != null) host.suggestionNotification(
                        (NotificationListenerService) chain.getThisObject(),
                        (StatusBarNotification) chain.getArg(0));
                    return result;
                }));
            // Removal is forwarded by key after the original runs; a null notification is skipped.
            installed.add(hook(removed).setExceptionMode(ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    Object result = chain.proceed();
                    SystemUiHost host = SystemUiHost.live;
                    StatusBarNotification notification = (StatusBarNotification)
                        chain.getArg(0);
                    if (host != null && notification != null)
                        host.suggestionNotificationRemoved(notification.getKey());
                    return result;
                }));
            note("SUGGESTIONS_NOTIFICATIONS_READY");
        } catch (Throwable e) {
            for (HookHandle handle : installed)
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                }
            note("SUGGESTIONS_NOTIFICATIONS_UNAVAILABLE " + e.getClass().getSimpleName());
        }
    }

    /**
     * Synchronized with observe() so a stroke is not removed while it is being updated. Resetting
     * to stage 0 clears any preview hint that is showing.
     */
    private synchronized void cancelStroke(Object controller) {
        Stroke stroke = strokes.remove(controller);
        if (stroke != null) preview(stroke, 0);
    }

    /**
     * Idempotent: only the first call registers the receivers and starts the host, using the
     * application context so no view context is retained.
     */
    private synchronized void connect(Context source) {
        if (context != null) return;
        context = source.getApplicationContext();
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context current, Intent intent) {
                // BACK_VISUAL is exported and accepts any sender; the sender uid is passed on for
                // BackVisual to judge.
                BackVisual.receive(context, intent, getSentFromUid());
            }
        }, new IntentFilter("dev.nativecomplements.module.BACK_VISUAL"), null, main,
            Context.RECEIVER_EXPORTED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context current, Intent intent) {
                // GUARD_STATE is acted on only when the sender has this process's uid.
                if (getSentFromUid() == Process.myUid()) configure(intent);
            }
        }, new IntentFilter("dev.nativecomplements.module.GUARD_STATE"), null, main,
            Context.RECEIVER_EXPORTED);
        SystemUiHost.start(context);
        if (SystemUiHost.live != null) SystemUiHost.live.publish(true);
        note("BACK_CONNECTED");
    }

    /**
     * Synchronized with observe() and cancelStroke() because disabling clears the stroke map.
     */
    private synchronized void configure(Intent intent) {
        Bundle extras = intent.getExtras();
        sink = extras == null ? null : extras.getBinder("dropChannel");
        lease = extras == null ? null : extras.getBinder("lease");
        // Enabled requires the flag and both binders. A true flag with a missing binder still
        // disables.
        enabled = intent.getBooleanExtra("dropEnabled", false)
            && sink != null && lease != null;
        preserveBars = intent.getBooleanExtra("immersive", false);
        // Disabling bumps generation, so any pending or settling stroke fails its revision check
        // in waitForNativeBack, commit and the onFinish hook. Every preview is then reset.
        if (!enabled) {
            generation++;
            for (Stroke stroke : strokes.values()) preview(stroke, 0);
            strokes.clear();
        }
        note("BACK_STATE enabled=" + enabled);
    }

    private void installScreenshotHooks(ClassLoader loader) {
        List<HookHandle> installed = new ArrayList<>();
        try {
            // Exactly one handleScreenshot overload taking ScreenshotData first with three
            // parameters must exist. A second match throws rather than picking one.
            Class<?> controller = Class.forName(
                "com.android.systemui.screenshot.ScreenshotController", false, loader);
            Class<?> window = Class.forName(
                "com.android.systemui.screenshot.ScreenshotWindow", false, loader);
            Method entry = null;
            for (Method method : controller.getDeclaredMethods())
                if (method.getName().equals("handleScreenshot")
                        && method.getParameterCount() == 3
                        && method.getParameterTypes()[0].getName()
                            .equals("com.android.systemui.screenshot.ScreenshotData")) {
                    if (entry != null)
                        throw new NoSuchMethodException("ambiguous screenshot entry");
                    entry = method;
                }
            if (entry == null) throw new NoSuchMethodException("screenshot entry");
            installed.add(hook(entry).setExceptionMode(ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
                    // The screenshot Window is watched before the original handler runs, so the
                    // shown signal comes before the window appears.
                    Object item = field(controller, "window").get(chain.getThisObject());
                    watchScreenshot((Window) field(window, "window").get(item));
                    return chain.proceed();
                }));
            installed.add(hook(window.getDeclaredMethod("removeWindow"))
                .setExceptionMode(ExceptionMode.PROTECTIVE).intercept(chain -> {
                    // After the window is removed, hidden is signalled only if the decor is gone
                    // or detached.
                    Object value = chain.proceed();
                    View view = ((Window) field(window, "window")
                        .get(chain.getThisObject())).peekDecorView();
                    if (view == null || !view.isAttachedToWindow()) screenshot(false);
                    return value;
                }));
            note("SCREENSHOT_READY hooks=2");
        } catch (Throwable t) {
            for (HookHandle handle : installed)
                try {
                    handle.unhook();
                } catch (Throwable ignored) {
                }
            note("SCREENSHOT_DISABLED " + t.getClass().getSimpleName());
        }
    }

    /**
     * connect() runs first so receivers exist before signalling, but screenshot() still sends
     * nothing until GUARD_STATE has supplied a sink.
     */
    private synchronized void watchScreenshot(Window window) {
        connect(window.getContext());
        View decor = window.getDecorView();
        screenshot(true);
        // add() returns false for a decor that is already watched, which keeps the listener count
        // at one per view.
        if (screenshotViews.add(decor))
            decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                    screenshot(true);
                    preserveScreenshotBars(window);
                    // Applied once on attach and again after the view's queued work runs.
                    view.post(() -> preserveScreenshotBars(window));
                }

                @Override public void onViewDetachedFromWindow(View view) {
                    screenshot(false);
                }
            });
        if (decor.isAttachedToWindow()) preserveScreenshotBars(window);
        // If the decor is still not attached after 1500 ms, hidden is signalled so a window that
        // never appears cannot leave the shown state set.
        main.postDelayed(() -> {
            if (!decor.isAttachedToWindow()) screenshot(false);
        }, 1500);
    }

    // Keeps the system bars hidden over the screenshot window while immersive
    // mode is requested; a swipe still reveals them transiently.
    private void preserveScreenshotBars(Window window) {
        if (!preserveBars) return;
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) return;
        controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
    }

    private synchronized void screenshot(boolean shown) {
        // The new state is recorded even when there is no sink, so it is not sent later when a
        // sink arrives.
        if (screenshotShown == shown) return;
        screenshotShown = shown;
        if (sink == null) return;
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeBoolean(shown);
            // Transaction code 4 is one-way, carrying only the shown flag; no reply is read.
            sink.transact(4, data, null, IBinder.FLAG_ONEWAY);
            note("SCREENSHOT_PRIORITY shown=" + shown);
        } catch (android.os.RemoteException e) {
            note("SCREENSHOT_SIGNAL_FAILED");
        } finally {
            data.recycle();
        }
    }

    /**
     * Checked before admitting a stroke and again before each later step, since either binder can
     * die at any time.
     */
    private boolean live() {
        return enabled && lease != null && lease.isBinderAlive() && sink != null
            && sink.isBinderAlive();
    }

    private synchronized boolean observe(Object controller, MotionEvent event) throws Exception {
        // Synchronized, so it is serialized with configure() and cancelStroke() on the same
        // monitor.
        View view = (View) viewField.get(controller);
        connect(view.getContext());
        int action = event.getActionMasked();
        // Every down starts a new generation, cancels the previous settling stroke and drops this
        // controller's stale stroke. Down always returns false, so the native panel sees it.
        if (action == MotionEvent.ACTION_DOWN) {
            if (settling != null) {
                Wire.cancelBack(settling.token);
                settling = null;
            }
            generation++;
            Stroke stale = strokes.remove(controller);
            if (stale != null) preview(stale, 0);
            // Only a single finger on display 0 is tracked, and only while the feature is live.
            if (!live() || event.getPointerCount() != 1
                    || event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER
                    || view.getDisplay() == null || view.getDisplay().getDisplayId() != 0)
                return false;
            if (context.getSystemService(KeyguardManager.class).isKeyguardLocked())
                return false;
            Rect bounds = context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics().getBounds();
            ActivityManager.RunningTaskInfo task = context.getSystemService(ActivityManager.class)
                .getRunningTasks(1).stream().findFirst().orElse(null);
            if (task == null || task.topActivity == null) return false;
            String pkg = task.topActivity.getPackageName();
            // Packages must pass Wire.allowedPackage and must not be this module, the system UI or
            // the launcher package named here.
            if (!Wire.allowedPackage(pkg) || pkg.equals("dev.nativecomplements.module")
                    || pkg.equals(PACKAGE) || pkg.equals("com.google.android.apps.nexuslauncher"))
                return false;
            Stroke stroke = new Stroke();
            stroke.x = event.getX();
            // The side is chosen by the down x. For a 1080 px wide screen, x = 30 is under 540, so
            // the stroke is a left-edge stroke.
            stroke.left = stroke.x < bounds.width() / 2f;
            stroke.threshold = BackSwipe.threshold(bounds.width(), bounds.height());
            stroke.density = context.getResources().getDisplayMetrics().density;
            stroke.down = event.getDownTime();
            stroke.task = task.taskId;
            stroke.pkg = pkg;
            // The revision ties the stroke to this down's generation.
            stroke.revision = generation;
            strokes.put(controller, stroke);
            note("BACK_BEGIN task=" + stroke.task + " threshold=" + Math.round(stroke.threshold));
            return false;
        }
        Stroke stroke = strokes.get(controller);
        if (stroke == null) return false;
        // A stroke ends when the feature stops being live, when a different gesture's downTime
        // appears, on cancel, or when a second pointer joins. Its preview is reset.
        if (!live() || stroke.down != event.getDownTime() || action == MotionEvent.ACTION_CANCEL
                || event.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            strokes.remove(controller);
            preview(stroke, 0);
            return false;
        }
        // Progress is the distance moved inward from the edge. A left stroke that goes down at x =
        // 30 and is now at 250 has progress 220.
        float progress = stroke.left ? event.getX() - stroke.x : stroke.x - event.getX();
        // Passes the previous armed state and a 12 dp margin in pixels; at density 2.75 the margin
        // is 33 px.
        boolean armed = BackSwipe.armed(
            progress, stroke.threshold, stroke.armed, 12 * stroke.density);
        if (armed != stroke.armed) {
            stroke.armed = armed;
            note(armed ? "BACK_ARMED" : "BACK_WITHDRAWN");
        }
        // Only moves update the hint: stage 2 once armed, stage 1 past 35% of the threshold (140
        // px for a threshold of 400), otherwise 0.
        if (action == MotionEvent.ACTION_MOVE)
            preview(stroke, stroke.armed ? 2 : progress > stroke.threshold * .35f ? 1 : 0);
        // On up the stroke is removed and its hint cleared. An unarmed stroke returns false and
        // leaves the native back alone.
        if (action != MotionEvent.ACTION_UP) return false;
        strokes.remove(controller);
        preview(stroke, 0);
        if (!stroke.armed) return false;

        // Walks callback to outer edge handler to mBackAnimation to its outer instance, which
        // yields the shell back controller or null.
        Object callback = callbackField.get(controller);
        Object edgeHandler = field(callback.getClass(), "this$0").get(callback);
        Object backAnimation = field(edgeHandler.getClass(), "mBackAnimation").get(edgeHandler);
        stroke.controller = backAnimation == null ? null
            : field(backAnimation.getClass(), "this$0").get(backAnimation);
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeInt(stroke.task);
            data.writeString(stroke.pkg);
            // Transaction code 3 sends task and package and reads a boolean admission. If the
            // transact is not delivered, the stroke is not claimed.
            if (!sink.transact(3, data, reply, 0)) return false;
            reply.readException();
            boolean admitted = reply.readBoolean();
            if (admitted) {
                stroke.token = Wire.token();
                BackVisual.Pose pose = BackVisual.pose(stroke.task);
                SurfaceControl leash = null;
                try {
                    // Looks through the controller's mApps for the entry whose taskId is the
                    // stroke's task and takes its leash. Any lookup failure leaves leash null.
                    Object[] apps = stroke.controller == null ? null
                        : (Object[]) field(stroke.controller.getClass(), "mApps")
                            .get(stroke.controller);
                    if (apps != null) for (Object app : apps)
                        if (app != null && field(app.getClass(), "taskId").getInt(app)
                                == stroke.task) {
                            leash = (SurfaceControl) field(app.getClass(), "leash")
                                .get(app);
                            break;
                        }
                } catch (Exception ignored) {
                }
                // A rejected prepare returns false without setting pending or settling, so the
                // native back proceeds.
                if (!Wire.prepareBack(stroke.task, stroke.pkg, stroke.token, pose, leash)) {
                    note("BACK_PREPARE_REJECTED");
                    return false;
                }
                BackVisual.claim(stroke.task);
                // pending is consumed by the motion hook; settling is read by the onFinish hook
                // and by waitForNativeBack.
                pending = stroke;
                settling = stroke;
            }
            note(admitted ? "BACK_ADMITTED" : "BACK_REJECTED");
            return admitted;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Polls up to 40 times, 40 ms apart (about 1.6 s), until the native back has finished. A stale
     * or dead stroke is cancelled at once.
     */
    private void waitForNativeBack(Stroke stroke, int attempt) {
        if (!live() || stroke.revision != generation) {
            Wire.cancelBack(stroke.token);
            return;
        }
        if (attempt >= 40) {
            Wire.cancelBack(stroke.token);
            note("BACK_CANCEL_TIMEOUT");
            return;
        }
        try {
            Runnable idle = () -> {
                try {
                    // Runs on the shell executor, which is where the controller's back fields are
                    // read. An active back request or a post-commit animation means polling
                    // continues on the main thread.
                    Object request = stroke.controller == null ? null
                        : field(stroke.controller.getClass(), "mBackNavigationInfo")
                            .get(stroke.controller);
                    boolean post = request == null && stroke.controller != null && field(
                        stroke.controller.getClass(), "mPostCommitAnimationInProgress")
                            .getBoolean(stroke.controller);
                    if (request != null || post) {
                        main.postDelayed(() -> waitForNativeBack(stroke, attempt + 1), 40);
                        return;
                    }
                    // Without a controller there is nothing to wait on, so the stroke commits
                    // immediately.
                    if (stroke.controller == null) {
                        main.post(() -> commit(stroke));
                        return;
                    }
                    Object transitions = field(stroke.controller.getClass(), "mTransitions")
                        .get(stroke.controller);
                    Method runOnIdle = transitions.getClass()
                        .getDeclaredMethod("runOnIdle", Runnable.class);
                    runOnIdle.setAccessible(true);
                    // Commits on the main thread once the transitions are idle, but only if this
                    // stroke is still the settling one.
                    runOnIdle.invoke(transitions, (Runnable) () -> main.post(() -> {
                        if (settling == stroke) commit(stroke);
                    }));
                    // If no idle callback has committed within 650 ms, the stroke is cancelled.
                    // Both paths check settling, so only one of them acts.
                    main.postDelayed(() -> {
                        if (settling == stroke) {
                            settling = null;
                            Wire.cancelBack(stroke.token);
                            note("BACK_TRANSITION_TIMEOUT");
                        }
                    }, 650);
                } catch (Exception e) {
                    Wire.cancelBack(stroke.token);
                    note("BACK_WAIT_FAILED " + e.getClass().getSimpleName());
                }
            };
            // With no controller, idle runs on the calling thread and commits straight away.
            if (stroke.controller == null) {
                idle.run();
                return;
            }
            Executor executor = (Executor) field(stroke.controller.getClass(), "mShellExecutor")
                .get(stroke.controller);
            executor.execute(idle);
        } catch (Exception e) {
            if (settling == stroke) settling = null;
            Wire.cancelBack(stroke.token);
            note("BACK_WAIT_FAILED " + e.getClass().getSimpleName());
        }
    }

    // Hands the admitted stroke to the sink; stale or rejected strokes are cancelled.
    private void commit(Stroke stroke) {
        // Clearing settling before the transact stops the onFinish hook and the timeout from
        // acting on a stroke that has already been handed off.
        if (!live() || stroke.revision != generation) {
            Wire.cancelBack(stroke.token);
            return;
        }
        settling = null;
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeInt(stroke.task);
            data.writeString(stroke.pkg);
            data.writeString(stroke.token);
            // Transaction code 1 sends task, package and token. Non-delivery, a false reply or a
            // remote failure all cancel the token.
            if (!sink.transact(1, data, reply, 0)) {
                Wire.cancelBack(stroke.token);
                note("BACK_COMMIT_FAILED");
                return;
            }
            reply.readException();
            boolean committed = reply.readBoolean();
            if (!committed) Wire.cancelBack(stroke.token);
            note(committed ? "BACK_HANDOFF" : "BACK_COMMIT_REJECTED");
        } catch (android.os.RemoteException e) {
            Wire.cancelBack(stroke.token);
            note("BACK_COMMIT_FAILED");
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private void preview(Stroke stroke, int stage) {
        // Sends only stage changes. The stage is recorded even when no sink exists.
        if (stroke.stage == stage) return;
        stroke.stage = stage;
        if (sink == null) return;
        android.os.Parcel data = android.os.Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeInt(stage);
            // Transaction code 2 is one-way and carries only the stage number.
            sink.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } catch (android.os.RemoteException e) {
            note("BACK_HINT_FAILED");
        } finally {
            data.recycle();
        }
    }

    /**
     * Walks from the type up through its superclasses and returns the first declared field with
     * that name, made accessible. If none is found it throws NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        while (type != null) {
            try {
                Field value = type.getDeclaredField(name);
                value.setAccessible(true);
                return value;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Logs to both the module log and logcat under one tag. Errors are swallowed so logging can
     * never fail a hook.
     */
    private void note(String message) {
        try {
            log(Log.INFO, "BackLong", message);
            Log.i("BackLong", message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * State of one back swipe. x, left, threshold, density, down, task, pkg and revision are fixed
     * at down. stage and armed change as the finger moves. controller is found at up, and token is
     * assigned only on admission.
     */
    private static final class Stroke {
        String token, pkg;
        long down;
        float x, threshold, density;
        int task, stage, revision;
        Object controller;
        boolean left, armed;
    }
}
