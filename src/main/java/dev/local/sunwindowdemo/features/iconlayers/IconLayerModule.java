/*
 * Replaces app icons inside the launcher process with layered drawables from IconAssets, by
 * hooking the launcher's icon provider, the LauncherActivityInfo icon getters and the
 * launch-animation view. Hooks are installed once, when the target package loads. The
 * Application.attach hook then calls connect, which keeps the application Context, starts a worker
 * thread and registers receivers that queue reloads. Each reload reads rules from IconLayerStore
 * through a content provider call, loads the assets, then makes the launcher drop its cached icons
 * for every affected package so they are fetched again through the hooks. Counters, the last error
 * and the acknowledged generation are shared by hook threads, the worker and the icon cache
 * thread, and report sends them to the provider.
 */
package dev.local.sunwindowdemo.features.iconlayers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class IconLayerModule extends XposedModule {
    private static final String TARGET = "com.google.android.apps.nexuslauncher";
    private static final String TAG = "NcIconLayers";

    /**
     * Set in onModuleLoaded; true only in the target process and never in system server, and
     * onPackageLoaded does nothing while it is false.
     */
    private boolean eligible;
    /**
     * Set before any hook is attempted, so a failed install is not retried on a later package
     * load.
     */
    private boolean installed;
    private ClassLoader loader;
    /**
     * Written under the lock in connect but read without it by hook threads in replacement, hence
     * volatile; while it is null, replacement returns null and the original icon is kept.
     */
    private volatile Context context;
    private volatile Resources resources;
    private Handler worker;
    private BroadcastReceiver receiver;
    /**
     * Generation whose launcher refresh has been submitted. A successful load clears it, and it is
     * set again only when refreshTargets finishes every package without a failure, or when there
     * is nothing to refresh.
     */
    private String acknowledgedGeneration = null;
    private int loadFailures;
    /**
     * Each queueReload increments this, and reload compares its captured value so only the newest
     * request does the work. Example: three broadcasts queue 1, 2 and 3; reload(1) and reload(2)
     * see 3 and return, and only reload(3) loads.
     */
    private final AtomicInteger epoch = new AtomicInteger();
    /**
     * Set by a refresh broadcast carrying all=true, then consumed with getAndSet(false) by the
     * next reload that gets past loading, which then adds every installed package to the refresh.
     */
    private final AtomicBoolean fullRefresh = new AtomicBoolean();
    /**
     * Counts every non-null replacement; only the first six are logged and reported.
     */
    private final AtomicInteger replacements = new AtomicInteger();
    private final AtomicInteger animations = new AtomicInteger();
    private String lastError = "";

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        eligible = !param.isSystemServer() && TARGET.equals(param.getProcessName());
    }

    @Override
    public synchronized void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // synchronized together with the installed flag means concurrent or repeated package loads
        // install the hooks at most once.
        if (!eligible || installed || !TARGET.equals(param.getPackageName())) return;
        installed = true;
        loader = param.getDefaultClassLoader();
        List<XposedInterface.HookHandle> hooks = new ArrayList<>();
        try {
            Method icon = Class.forName("com.android.launcher3.icons.IconProvider", false, loader)
                .getDeclaredMethod("getIcon", PackageItemInfo.class, ApplicationInfo.class, int.class);
            // Checks the return type before hooking, so a mismatched signature throws into the
            // outer catch, which unhooks everything already added.
            if (icon.getReturnType() != Drawable.class) throw new NoSuchMethodException("IconProvider.getIcon");
            hooks.add(hook(icon).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c -> {
                PackageItemInfo info = (PackageItemInfo) c.getArg(0);
                ApplicationInfo app = (ApplicationInfo) c.getArg(1);
                // Icons for other users, such as a work profile, pass through unchanged; a null
                // ApplicationInfo is treated as the current user.
                if (info == null || app != null && !UserHandle.getUserHandleForUid(app.uid).equals(Process.myUserHandle()))
                    return c.proceed();
                // The original runs first so that its icon can be handed to IconAssets as the
                // fallback and returned when there is no replacement.
                Drawable original = (Drawable) c.proceed();
                Drawable replacement = replacement(info.packageName, "IconProvider", original);
                return replacement != null ? replacement : original;
            }));

            // getIcon and getBadgedIcon share the same interception; only the current user's
            // activities are replaced.
            for (String name : new String[]{"getIcon", "getBadgedIcon"}) {
                hooks.add(hook(LauncherActivityInfo.class.getDeclaredMethod(name, int.class))
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c -> {
                        LauncherActivityInfo info = (LauncherActivityInfo) c.getThisObject();
                        if (!info.getUser().equals(Process.myUserHandle())) return c.proceed();
                        Drawable original = (Drawable) c.proceed();
                        Drawable replacement = replacement(info.getComponentName().getPackageName(), "LauncherActivityInfo", original);
                        return replacement != null ? replacement : original;
                    }));
            }

            // connect runs after the original attach so the Context is usable; its
            // RuntimeException is only logged, so the app still gets the attach result.
            hooks.add(hook(Application.class.getDeclaredMethod("attach", Context.class))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c -> {
                    Object result = c.proceed();
                    try {
                        connect((Context) c.getThisObject());
                    } catch (RuntimeException failure) {
                        note("CONNECT_FAILED " + failure.getClass().getSimpleName());
                    }
                    return result;
                }));
            // The animation probe is optional: its failure is recorded in lastError but leaves the
            // icon hooks installed.
            try {
                installAnimationProbe(hooks);
            } catch (Exception probeFailure) {
                lastError = "动画观察入口：" + probeFailure.getClass().getSimpleName();
                note("ANIMATION_PROBE_UNAVAILABLE " + probeFailure.getClass().getSimpleName());
            }
            note("READY version=0.9.19-signal-test1"
                + " hooks=" + hooks.size() + " target=dev.local.nativecomplements.lab");
        } catch (Throwable failure) {
            // Any failure while installing rolls back every hook added so far, so the launcher
            // never runs with only part of the hooks.
            for (XposedInterface.HookHandle hook : hooks) {
                try { hook.unhook(); } catch (Throwable ignored) {}
            }
            note("DISABLED " + failure.getClass().getSimpleName());
        }
    }

    private void installAnimationProbe(List<XposedInterface.HookHandle> hooks) throws Exception {
        // Every reflective member is resolved before the hook is added, so a missing field or
        // method throws here and no half-working hook is installed.
        Class<?> floating = Class.forName("com.android.launcher3.views.FloatingIconView", false, loader);
        Class<?> itemInfo = Class.forName("com.android.launcher3.model.data.ItemInfo", false, loader);
        Field loadResult = floating.getDeclaredField("mIconLoadResult");
        loadResult.setAccessible(true);
        Field item = loadResult.getType().getDeclaredField("itemInfo");
        item.setAccessible(true);
        Method target = itemInfo.getDeclaredMethod("getTargetComponent");
        target.setAccessible(true);
        Field user = itemInfo.getDeclaredField("user");
        user.setAccessible(true);
        Field clip = floating.getDeclaredField("mClipIconView");
        clip.setAccessible(true);
        Field background = clip.getType().getDeclaredField("mBackground");
        background.setAccessible(true);
        Field foreground = clip.getType().getDeclaredField("mForeground");
        foreground.setAccessible(true);

        // Swap in the layered icon for the launch animation and check that both layers reached the clip view.
        hooks.add(hook(floating.getDeclaredMethod("setIcon", Drawable.class, Drawable.class,
            Supplier.class, int.class, boolean.class)).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(c -> {
                AdaptiveIconDrawable desktop = null;
                try {
                    // Walks mIconLoadResult, then itemInfo, then getTargetComponent; a null at any
                    // step, or an item for another user, leaves desktop null and the call proceeds
                    // unchanged.
                    Object result = loadResult.get(c.getThisObject());
                    Object info = result == null ? null : item.get(result);
                    ComponentName component = info == null ? null : (ComponentName) target.invoke(info);
                    if (component != null && Process.myUserHandle().equals(user.get(info))) {
                        Drawable replacement = replacement(component.getPackageName(),
                            "FloatingIconView", (Drawable) c.getArg(0));
                        // Only an AdaptiveIconDrawable is used, because the check below compares
                        // its separate background and foreground layers.
                        if (replacement instanceof AdaptiveIconDrawable)
                            desktop = (AdaptiveIconDrawable) replacement;
                    }
                } catch (Exception failure) {
                    note("ANIMATION_IDENTIFY " + failure.getClass().getSimpleName());
                }
                if (desktop == null) return c.proceed();
                // The argument list is copied and only the first drawable is replaced; the other
                // setIcon arguments go through as passed.
                Object[] args = c.getArgs().toArray();
                args[0] = desktop;
                Object result = c.proceed(args);
                Object layers = clip.get(c.getThisObject());
                // Reference comparison: separate holds only if the clip view kept exactly the
                // replacement's two layers and those layers are different objects.
                boolean separate = background.get(layers) == desktop.getBackground()
                    && foreground.get(layers) == desktop.getForeground()
                    && desktop.getBackground() != desktop.getForeground();
                if (separate) animations.incrementAndGet();
                note("ANIMATION_LAYERS separate=" + separate);
                report(separate ? "桌面动画已分别接收前景与背景" : "动画图层需要核对");
                return result;
            }));
    }

    /**
     * Returns null when the package name is missing or connect has not run yet; IconAssets.desktop
     * gets the fallback icon.
     */
    private Drawable replacement(String packageName, String source, Drawable fallback) {
        if (packageName == null) return null;
        Context current = context;
        if (current == null) return null;
        Drawable replacement = IconAssets.desktop(current, packageName, fallback);
        // The counter grows on every replacement, but only counts 1 to 6 are logged; the seventh
        // and later still count toward the reported total.
        if (replacement != null && replacements.incrementAndGet() <= 6) {
            note("REPLACED source=" + source + " package=" + packageName);
            report("已加载图标");
        }
        return replacement;
    }

    private synchronized void connect(Context application) {
        // A second attach in the same process returns here, so the thread and receivers are
        // created only once.
        if (context != null) return;
        context = application;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        worker = new Handler(thread.getLooper());
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent intent) {
                // The flag is set before queueing so the reload that this request produces sees
                // it.
                if (intent.getBooleanExtra("all", false)) fullRefresh.set(true);
                queueReload();
            }
        };
        // The refresh receiver is exported but accepts only senders holding the CONTROL
        // permission.
        application.registerReceiver(receiver, new IntentFilter("dev.nativecomplements.module.ICON_LAYERS_REFRESH"),
            "dev.nativecomplements.module.CONTROL", null, Context.RECEIVER_EXPORTED);
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and the filter matches nothing without
        // this scheme.
        packages.addDataScheme("package");
        application.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context ignored, Intent intent) { queueReload(); }
        }, packages, Context.RECEIVER_NOT_EXPORTED);
        // First load right after connecting, so icons are replaced without waiting for a
        // broadcast.
        queueReload();
    }

    private void queueReload() {
        int current = epoch.incrementAndGet();
        // The worker is a single HandlerThread, so reloads run one at a time and in queue order.
        worker.post(() -> reload(current));
    }

    private void reload(int current) {
        // A newer reload request supersedes this one.
        if (current != epoch.get()) return;
        try {
            Bundle rules = context.getContentResolver().call(IconLayerStore.URI,
                "read", null, null);
            // A null bundle from the provider becomes an exception, so it is reported like any
            // other read failure.
            if (rules == null) throw new IllegalStateException("no config");
            // Packages loaded before this reload are kept as targets, so a package whose entry was
            // removed is refreshed back to its original icon.
            Set<String> before = new HashSet<>(IconAssets.snapshot().entries().keySet());
            int beforeDemo = IconAssets.snapshot().demo();
            // The supplier turns true once a newer request is queued; when load returns false this
            // reload stops without touching state or the launcher.
            if (!IconAssets.load(context, rules, () -> current != epoch.get())) return;
            IconAssets.Snapshot loaded = IconAssets.snapshot();
            loadFailures = loaded.failures();
            acknowledgedGeneration = null;
            lastError = "";
            // Targets are the union of old and new entries, policy keys, and the packages, restore
            // and originals lists.
            Set<String> targets = new HashSet<>(before);
            targets.addAll(loaded.entries().keySet());
            targets.addAll(IconPolicy.parse(rules.getString("policies", "{}")).keySet());
            for (String key : new String[]{"packages", "restore", "originals"}) {
                if (rules.getStringArrayList(key) != null) targets.addAll(rules.getStringArrayList(key));
            }
            // With processing disabled, the targets list is refreshed as well so those icons
            // return to the launcher's own.
            if (!rules.getBoolean("enabled") && rules.getStringArrayList("targets") != null) {
                targets.addAll(rules.getStringArrayList("targets"));
            }
            if (fullRefresh.getAndSet(false)) {
                for (ApplicationInfo installedApp : context.getPackageManager().getInstalledApplications(0)) {
                    targets.add(installedApp.packageName);
                }
            }
            // The demo package is refreshed whenever demo is nonzero, either before or after the
            // load.
            if (beforeDemo != 0 || loaded.demo() != 0) targets.add("dev.local.nativecomplements.lab");
            // Reports success only here; on a false result refreshTargets has already reported the
            // failure.
            if (refreshTargets(targets, loaded.generation())) {
                report(rules.getBoolean("enabled") ? "桌面已连接；三路图标已加载" : "桌面已连接；图标处理已关闭");
            }
        } catch (Exception failure) {
            lastError = failure.getClass().getSimpleName();
            note("CONFIG_FAILED " + lastError);
            report("图标设置读取失败");
        }
    }

    private boolean refreshTargets(Set<String> targets, String generation) {
        // With no targets there is nothing to invalidate, so the generation counts as acknowledged
        // right away.
        if (targets.isEmpty()) {
            acknowledgedGeneration = generation;
            return true;
        }
        try {
            // Reaches the launcher's model and icon cache through LauncherAppState and
            // BaseIconCache by reflection; any missing member fails the whole refresh in the catch
            // below.
            Class<?> appState = Class.forName("com.android.launcher3.LauncherAppState", false, loader);
            Object holder = appState.getField("INSTANCE").get(null);
            Object app = holder.getClass().getMethod("get", Context.class).invoke(holder, context);
            Object model = appState.getField("model").get(app);
            Object iconCache = appState.getField("iconCache").get(app);
            Class<?> baseCache = Class.forName("com.android.launcher3.icons.cache.BaseIconCache", false, loader);
            Field handlerField = baseCache.getDeclaredField("workerHandler");
            handlerField.setAccessible(true);
            Handler executor = (Handler) handlerField.get(iconCache);
            Method remove = baseCache.getDeclaredMethod("removeIconsForPkg", UserHandle.class, String.class);
            remove.setAccessible(true);
            Object callbacks = model.getClass().getMethod("newModelCallbacks").invoke(model);
            Method changed = callbacks.getClass().getMethod("onPackageChanged", String.class, UserHandle.class);
            // Drop cached icons on the icon cache thread, then tell the model each package changed.
            executor.post(() -> {
                // Stays true only if every package succeeded; a failure marks the refresh partial
                // but the loop goes on with the rest.
                boolean cached = true;
                for (String packageName : targets) {
                    try {
                        remove.invoke(iconCache, Process.myUserHandle(), packageName);
                        changed.invoke(callbacks, packageName, Process.myUserHandle());
                    } catch (Exception failure) {
                        note("PACKAGE_REFRESH_FAILED package=" + packageName);
                        cached = false;
                    }
                }
                boolean complete = cached;
                // The outcome is posted back to the module worker, so acknowledgedGeneration and
                // lastError are written on the same thread as in reload.
                worker.post(() -> {
                    if (complete) {
                        acknowledgedGeneration = generation;
                        report("图标刷新已提交，桌面正在重绘");
                    } else {
                        lastError = "部分图标刷新失败";
                        report("部分图标刷新失败");
                    }
                });
            });
            // Clear the prefetched launch-animation icon so it is loaded again.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Field field = Class.forName("com.android.launcher3.views.FloatingIconView",
                        false, loader).getDeclaredField("sIconLoadResult");
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (Exception failure) {
                    note("PREFETCH_RESET_UNAVAILABLE " + failure.getClass().getSimpleName());
                }
            });
            note("REFRESH_QUEUED count=" + targets.size());
            // Returns true once the work is queued, before it has run; the real outcome is
            // reported later from the worker.
            return true;
        } catch (Exception failure) {
            lastError = "刷新：" + failure.getClass().getSimpleName();
            note("REFRESH_FAILED " + failure.getClass().getSimpleName());
            report("刷新失败，请重启桌面后查看");
            return false;
        }
    }

    /**
     * The bundle is built when the posted task runs, so it carries the counters and errors at that
     * moment, not at call time. Nothing is sent before connect has run.
     */
    private void report(String state) {
        Handler current = worker;
        Context application = context;
        if (current == null || application == null) return;
        current.post(() -> {
            try {
                Bundle value = new Bundle();
                value.putString("version", "0.9.19-signal-test1");
                value.putString("status", state);
                value.putString("error", lastError);
                value.putInt("replacements", replacements.get());
                value.putInt("animations", animations.get());
                value.putInt("loaded", IconAssets.snapshot().entries().size());
                value.putInt("loadFailures", loadFailures);
                String generation = acknowledgedGeneration;
                // loadedGeneration is left out while nothing is acknowledged, so the provider can
                // tell a pending refresh from a finished one.
                if (generation != null) value.putString("loadedGeneration", generation);
                application.getContentResolver().call(IconLayerStore.URI, "report", null, value);
            } catch (RuntimeException failure) {
                note("REPORT_UNAVAILABLE");
            }
        });
    }

    /**
     * Swallows any Throwable from logging so a note never breaks a hook or the worker.
     */
    private void note(String message) {
        try { log(Log.INFO, TAG, message); } catch (Throwable ignored) {}
    }
}
