/*
 * Forces SystemUI's split notification shade on when the setting is on and the display is
 * landscape and at least 600dp wide. install, called once, checks the expected SystemUI signatures
 * by reflection, hooks the split-shade decision, the panel controller's constructors and its
 * updateResources, and deoptimizes known callers; any failure unhooks everything. connect then
 * attaches to the SystemUI application, listens for change broadcasts and runs load, which reads
 * the setting from the module's provider on a worker thread and applies it on the main thread.
 * refresh reruns updateResources on every remembered panel, so a changed setting takes effect
 * without a restart.
 */
package dev.local.sunwindowdemo.features.shade;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class LandscapeShade {
    /**
     * Each entry is a class name relative to com.android.systemui and a method name;
     * deoptimizeCallers looks each one up with parameter types chosen from the method name.
     */
    static final String[][] CALLERS = {
            {"shade.QuickSettingsControllerImpl", "updateResources"},
            {"shade.NotificationsQSContainerController", "updateResources"},
            {"media.controls.ui.controller.KeyguardMediaController", "updateResources\u0024" + 5},
            {"media.controls.ui.controller.MediaHierarchyManager", "updateConfiguration\u0024" + 3},
            {"shade.transition.LargeScreenShadeInterpolatorImpl\u0024" + 2, "onConfigChanged"},
            {"statusbar.AbstractLockscreenShadeTransitionController\u0024" + 1, "onConfigChanged"},
            {"statusbar.LockscreenShadeTransitionController", "updateResources\u0024" + 6},
            {"statusbar.notification.stack.NotificationStackScrollLayout", "updateSplitNotificationShade"},
            {"statusbar.notification.stack.domain.interactor.SharedNotificationContainerInteractor\u0024special\u0024\u0024inlined\u0024map\u0024" + 1 + "\u0024" + 2, "emit"},
            {"statusbar.notification.stack.ui.viewbinder.SharedNotificationContainerBinder\u0024\u0024ExternalSyntheticLambda" + 0, "invoke"},
            {"statusbar.policy.RemoteInputQuickSettingsDisabler", "onConfigChanged"}
    };
    /**
     * Classes, relative to com.android.systemui, whose declared constructors are all deoptimized;
     * a missing class is only logged.
     */
    static final String[] CONSTRUCTORS = {
            "shade.NotificationPanelViewController",
            "shade.QuickSettingsControllerImpl",
            "shade.transition.LargeScreenShadeInterpolatorImpl",
            "statusbar.AbstractLockscreenShadeTransitionController",
            "statusbar.policy.RemoteInputQuickSettingsDisabler"
    };
    /**
     * Panel controllers seen so far, held weakly so destroyed panels can be collected; the list is
     * only touched on the main thread, which is why remember reposts itself there.
     */
    private static final List<WeakReference<Object>> panels = new ArrayList<>();
    /**
     * Every hook placed by install, kept so a failure part way through can unhook all of them.
     */
    private static final List<XposedInterface.HookHandle> hooks = new ArrayList<>();
    /**
     * One shared instance, so removeCallbacks in load can cancel a pending retry before another is
     * scheduled.
     */
    private static final Runnable retryLoad = LandscapeShade::load;
    /**
     * Set on the first install call, whether it succeeds or not, so install never runs twice.
     */
    private static boolean attempted;
    /**
     * True only after install finished every step; hooks and load check it so nothing is forced on
     * a half-installed state, and refresh clears it after a failure.
     */
    private static volatile boolean ready;
    /**
     * Last setting value applied on the main thread; hook callbacks read it from other threads,
     * hence volatile.
     */
    private static volatile boolean enabled;
    private static Method updateResources;
    private static Context context;
    private static ExecutorService worker;
    private static Handler main;
    private static Consumer<String> logger = ignored -> {
    };
    /**
     * Last logged decision, so SHADE_DECISION is logged only when the setting, orientation, width
     * or outcome changes.
     */
    private static String lastDecision = "";

    private LandscapeShade() {
    }

    /**
     * Returns at once after the first call. The reflection checks run before any hook is placed,
     * so a wrong return type, static modifier or field type throws into the catch with nothing
     * hooked.
     */
    public static synchronized void install(XposedModule module, ClassLoader loader, Consumer<String> log) {
        if (attempted) return;
        attempted = true;
        logger = log;
        try {
            Class<?> splitClass = Class.forName("com.android.systemui.statusbar.policy.SplitShadeStateControllerImpl", false, loader);
            Method shouldUseSplit = splitClass.getDeclaredMethod("shouldUseSplitNotificationShade", Resources.class);
            Class<?> panelClass = Class.forName("com.android.systemui.shade.NotificationPanelViewController", false, loader);
            updateResources = panelClass.getDeclaredMethod("updateResources");
            Field split = panelClass.getDeclaredField("mSplitShadeStateController");
            Field resources = panelClass.getDeclaredField("mResources");
            if (shouldUseSplit.getReturnType() != boolean.class || Modifier.isStatic(shouldUseSplit.getModifiers()) || updateResources.getReturnType() != Void.TYPE || Modifier.isStatic(updateResources.getModifiers()) || split.getType() != splitClass || resources.getType() != Resources.class)
                throw new NoSuchMethodException("legacy shade signatures");
            // A missing scene flag class or method counts as the flag being off; a wrong signature
            // or an enabled flag aborts install.
            try {
                Class<?> sceneFlagClass = Class.forName("com.android.systemui.scene.shared.flag.SceneContainerFlag", false, loader);
                Method sceneFlag = sceneFlagClass.getDeclaredMethod("isEnabled");
                if (sceneFlag.getReturnType() != boolean.class || !Modifier.isStatic(sceneFlag.getModifiers())) throw new IllegalStateException("scene flag signature");
                sceneFlag.setAccessible(true);
                if ((boolean) sceneFlag.invoke(null)) throw new IllegalStateException("SceneContainer enabled");
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            }
            updateResources.setAccessible(true);
            main = new Handler(Looper.getMainLooper());
            // Runs the original first, then records the panel, so any panel whose resources get
            // updated joins the refresh list.
            hooks.add(module.hook(updateResources).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                remember(chain.getThisObject());
                return result;
            }));
            // New panels are recorded on the main thread after construction and, if the setting is
            // already on, refreshed at once so they start in split mode.
            for (Constructor<?> constructor : panelClass.getDeclaredConstructors()) {
                hooks.add(module.hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                    Object result = chain.proceed();
                    Object panel = chain.getThisObject();
                    main.post(() -> {
                        remember(panel);
                        if (enabled) refresh();
                    });
                    return result;
                }));
            }
            // The original decision always runs; when ready and forceSplit hold, true replaces it,
            // otherwise the original result passes through. For example enabled, landscape, 800dp
            // logs true/2/800/true and returns true.
            hooks.add(module.hook(shouldUseSplit).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                Configuration config = ((Resources) chain.getArg(0)).getConfiguration();
                boolean force = ready && forceSplit(enabled, config);
                String decision = enabled + "/" + config.orientation + "/" + config.screenWidthDp + "/" + force;
                if (!decision.equals(lastDecision)) {
                    lastDecision = decision;
                    note("SHADE_DECISION " + decision);
                }
                if (force) return true;
                return result;
            }));
            // updateResources itself must be deoptimizable; a false result aborts install.
            if (!module.deoptimize(updateResources)) throw new IllegalStateException("shade update deoptimize");
            deoptimizeCallers(module, loader);
            // The compose layout is given the same predicate as the shade decision, so both agree
            // on when split applies.
            ComposeShadeLayout.install(module, loader, hooks, res -> ready && forceSplit(enabled, res.getConfiguration()));
            ready = true;
            note("SHADE_READY");
        } catch (Throwable t) {
            ready = false;
            enabled = false;
            for (XposedInterface.HookHandle hook : hooks) {
                try {
                    hook.unhook();
                } catch (Throwable ignored) {
                }
            }
            hooks.clear();
            note("SHADE_UNAVAILABLE " + t);
        }
    }

    private static void deoptimizeCallers(XposedModule module, ClassLoader loader) throws Exception {
        for (int i = 0; i < CALLERS.length; i++) {
            try {
                Class<?> owner = Class.forName("com.android.systemui." + CALLERS[i][0], false, loader);
                // onConfigChanged takes a Configuration, emit a value and a Kotlin Continuation,
                // invoke two Objects, and any other name no parameters.
                Class<?>[] parameters = switch (CALLERS[i][1]) {
                    case "onConfigChanged" -> new Class<?>[]{Configuration.class};
                    case "emit" -> new Class<?>[]{Object.class, Class.forName("kotlin.coroutines.Continuation", false, loader)};
                    case "invoke" -> new Class<?>[]{Object.class, Object.class};
                    default -> new Class<?>[0];
                };
                if (!module.deoptimize(owner.getDeclaredMethod(CALLERS[i][1], parameters)))
                    throw new IllegalStateException("deoptimize returned false");
            } catch (Exception e) {
                // The first two callers are required; the rest may be missing on some builds.
                if (i < 2) throw e;
                note("SHADE_CALLER_UNAVAILABLE " + CALLERS[i][0] + " " + e.getClass().getSimpleName());
            }
        }
        // Constructor deoptimization is best effort: a false result or a missing class is only
        // logged.
        for (String name : CONSTRUCTORS) {
            try {
                Class<?> type = Class.forName("com.android.systemui." + name, false, loader);
                for (Constructor<?> constructor : type.getDeclaredConstructors())
                    if (!module.deoptimize(constructor)) note("SHADE_CONSTRUCTOR_DEOPT_SKIPPED " + name);
            } catch (Exception e) {
                note("SHADE_CONSTRUCTOR_DEOPT_SKIPPED " + name);
            }
        }
    }

    /**
     * For example landscape at 599dp gives false and at 600dp true; portrait or a disabled setting
     * always gives false.
     */
    static boolean forceSplit(boolean enabled, Configuration config) {
        return enabled && config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.screenWidthDp >= 600;
    }

    /**
     * Only acts in the SystemUI process after a successful install; the context check on the main
     * thread makes repeated calls do nothing.
     */
    public static void connect(Application application) {
        if (!ready || !"com.android.systemui".equals(application.getPackageName())) return;
        main.post(() -> {
            if (context != null) return;
            context = application;
            note("SHADE_CONNECTED");
            worker = Executors.newSingleThreadExecutor();
            try {
                // The receiver is exported so the module app can reach it, and gets the main
                // handler so onReceive runs on the main thread.
                application.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent) {
                        if (!ShadeStore.CHANGED.equals(intent.getAction())) return;
                        try {
                            // Reloads only when the broadcast's sender UID equals the module
                            // package's UID; a failed lookup is logged as rejected.
                            int moduleUid = receiverContext.getPackageManager().getApplicationInfo("dev.nativecomplements.module", 0).uid;
                            if (getSentFromUid() == moduleUid) load();
                        } catch (Exception e) {
                            note("SHADE_SENDER_REJECTED");
                        }
                    }
                }, new IntentFilter(ShadeStore.CHANGED), null, main, Context.RECEIVER_EXPORTED);
                load();
            } catch (Exception e) {
                enabled = false;
                refresh();
                note("SHADE_CONNECT_FAILED " + e.getClass().getSimpleName());
            }
        });
    }

    /**
     * The provider call runs on the single worker thread so the main thread never waits on it; the
     * result is applied on the main thread. A failed read leaves nextEnabled false, turning the
     * feature off, and schedules a retry after 3000 ms; removeCallbacks first keeps at most one
     * retry pending.
     */
    private static void load() {
        if (!ready) return;
        worker.execute(() -> {
            boolean nextEnabled = false;
            boolean retry = false;
            try {
                Bundle result = context.getContentResolver().call(Uri.parse("content://" + ShadeStore.AUTHORITY), "read", null, null);
                if (result == null) throw new IllegalStateException("empty shade settings");
                nextEnabled = result.getBoolean("enabled", false);
            } catch (Exception e) {
                retry = true;
                note("SHADE_SETTINGS_FAILED " + e.getClass().getSimpleName());
            }
            boolean finalEnabled = nextEnabled;
            boolean finalRetry = retry;
            main.post(() -> {
                // install may have failed, or refresh may have cleared ready, while the read was
                // running.
                if (!ready) return;
                // refresh runs only when the value changes, so repeated broadcasts cost no more
                // than the read.
                if (enabled != finalEnabled) {
                    enabled = finalEnabled;
                    refresh();
                }
                note("SHADE_CONFIG enabled=" + enabled + " panels=" + panels.size());
                main.removeCallbacks(retryLoad);
                if (finalRetry) main.postDelayed(retryLoad, 3000);
            });
        });
    }

    /**
     * Calls from other threads are reposted to the main thread. The scan drops collected entries
     * and returns if this exact object is already listed, so each panel appears once.
     */
    private static void remember(Object panel) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> remember(panel));
            return;
        }
        for (Iterator<WeakReference<Object>> iterator = panels.iterator(); iterator.hasNext(); ) {
            Object existing = iterator.next().get();
            if (existing == null) iterator.remove();
            else if (existing == panel) return;
        }
        panels.add(new WeakReference<>(panel));
    }

    /**
     * Collects live panels first, pruning dead references, then refreshes the compose layout and
     * reruns updateResources on each panel so the hooked decision is asked again.
     */
    private static void refresh() {
        List<Object> live = new ArrayList<>();
        for (Iterator<WeakReference<Object>> iterator = panels.iterator(); iterator.hasNext(); ) {
            Object panel = iterator.next().get();
            if (panel == null) iterator.remove();
            else live.add(panel);
        }
        try {
            if (context != null)
                ComposeShadeLayout.refresh(context.getResources().getConfiguration());
        } catch (Exception e) {
            enabled = false;
            ready = false;
            try {
                ComposeShadeLayout.refresh(context.getResources().getConfiguration());
            } catch (Exception ignored) {
            }
            note("SHADE_COMPOSE_REFRESH_FAILED " + e.getClass().getSimpleName());
        }
        for (int index = 0; index < live.size(); index++) {
            try {
                updateResources.invoke(live.get(index));
            } catch (Exception e) {
                enabled = false;
                ready = false;
                try {
                    if (context != null)
                        ComposeShadeLayout.refresh(context.getResources().getConfiguration());
                } catch (Exception ignored) {
                }
                for (Object panel : live) {
                    try {
                        updateResources.invoke(panel);
                    } catch (Exception ignored) {
                    }
                }
                note("SHADE_REFRESH_FAILED restart SystemUI manually: " + e.getClass().getSimpleName());
                return;
            }
        }
    }

    /**
     * Logger errors are swallowed so a broken logger cannot break a hook or a shade update.
     */
    private static void note(String text) {
        try {
            logger.accept(text);
        } catch (Throwable ignored) {
        }
    }
}
