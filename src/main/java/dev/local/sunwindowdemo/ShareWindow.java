package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.IBinder;
import android.provider.MediaStore;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * Steers eligible activity starts into a freeform share window, and installer starts into
 * fullscreen, by hooking ActivityStarter.
 */
final class ShareWindow {
    /**
     * Builds new options and leaves base unchanged, because base is copied through a bundle round
     * trip. Bounds are copied too.
     */
    static ActivityOptions launchOptions(ActivityOptions base, Rect bounds) throws Exception {
        ActivityOptions result = base == null
                ? ActivityOptions.makeBasic()
                : (ActivityOptions) ActivityOptions.class.getDeclaredMethod(
                        "fromBundle", android.os.Bundle.class).invoke(null, base.toBundle());
        // 5 is the freeform windowing mode
        ActivityOptions.class.getDeclaredMethod("setLaunchWindowingMode", int.class)
                .invoke(result, 5);
        result.setLaunchBounds(new Rect(bounds));
        return result;
    }

    /**
     * Fullscreen options with no bounds and with launch task id, root task and task fragment
     * cleared. The start is then not pinned to the source task or to any region.
     */
    static ActivityOptions installerOptions(ActivityOptions base) throws Exception {
        ActivityOptions result = base == null
                ? ActivityOptions.makeBasic()
                : (ActivityOptions) ActivityOptions.class.getDeclaredMethod(
                        "fromBundle", android.os.Bundle.class).invoke(null, base.toBundle());
        // 1 is the fullscreen windowing mode
        ActivityOptions.class.getDeclaredMethod("setLaunchWindowingMode", int.class)
                .invoke(result, 1);
        result.setLaunchBounds(null);
        ActivityOptions.class.getDeclaredMethod("setLaunchTaskId", int.class).invoke(result, -1);
        ActivityOptions.class.getDeclaredMethod("setLaunchRootTask",
                Class.forName("android.window.WindowContainerToken")).invoke(result, (Object) null);
        ActivityOptions.class.getDeclaredMethod("setLaunchTaskFragmentToken",
                IBinder.class).invoke(result, (IBinder) null);
        return result;
    }

    /**
     * Matches the APK MIME type case-insensitively, or either install action. A null intent gives
     * false.
     */
    static boolean installerIntent(Intent intent) {
        return intent != null && ("application/vnd.android.package-archive".equalsIgnoreCase(
                intent.getType())
                || Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction())
                || "android.content.pm.action.CONFIRM_INSTALL".equals(intent.getAction()));
    }

    /**
     * A null intent gives false. Installer, home, picker, dialer, permission, uninstall and any
     * android.settings.* action are excluded. Data with a tel or voicemail scheme, in any case, is
     * excluded; no data gives a null scheme and stays eligible.
     */
    static boolean eligibleIntent(Intent intent, boolean hasController) {
        if (intent == null) return false;
        // Installer intents are never eligible.
        if (installerIntent(intent)) return false;
        // Home, pickers, dialers, permission, installer and settings screens are excluded.
        String action = intent.getAction();
        if (intent.hasCategory(Intent.CATEGORY_HOME)
                || Intent.ACTION_CHOOSER.equals(action)
                || Intent.ACTION_OPEN_DOCUMENT.equals(action)
                || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action)
                || Intent.ACTION_CREATE_DOCUMENT.equals(action)
                || Intent.ACTION_GET_CONTENT.equals(action)
                || Intent.ACTION_PICK.equals(action)
                || Intent.ACTION_PICK_ACTIVITY.equals(action)
                || MediaStore.ACTION_PICK_IMAGES.equals(action)
                || Intent.ACTION_DIAL.equals(action)
                || Intent.ACTION_CALL.equals(action)
                || "android.intent.action.CALL_EMERGENCY".equals(action)
                || "android.intent.action.CALL_PRIVILEGED".equals(action)
                || "android.content.pm.action.REQUEST_PERMISSIONS".equals(action)
                || Intent.ACTION_INSTALL_PACKAGE.equals(action)
                || Intent.ACTION_UNINSTALL_PACKAGE.equals(action)
                || action != null && action.startsWith("android.settings.")) {
            return false;
        }
        String scheme = intent.getData() == null ? null : intent.getData().getScheme();
        return !"tel".equalsIgnoreCase(scheme) && !"voicemail".equalsIgnoreCase(scheme);
    }

    /**
     * Any failure here unhooks every handle added so far and reports SHARE_WINDOW_UNAVAILABLE, so
     * either all three hooks are active or none are.
     */
    static void install(XposedModule module, FrameworkAccess access, WindowEngine engine,
            Consumer<String> status) {
        var handles = new java.util.ArrayList<io.github.libxposed.api.XposedInterface.HookHandle>();
        try {
            ClassLoader loader = access.task.getClassLoader();
            // Must match startActivityUnchecked exactly. The hook reads positions 0 and 1
            // (records), 5 (options), 6 (task), 7 (task fragment) and 10 (int read as Integer).
            Class<?>[] parameterTypes = new Class<?>[]{
                    Class.forName("com.android.server.wm.ActivityRecord", false, loader),
                    Class.forName("com.android.server.wm.ActivityRecord", false, loader),
                    Class.forName("android.service.voice.IVoiceInteractionSession", false, loader),
                    Class.forName("com.android.internal.app.IVoiceInteractor", false, loader),
                    int.class, ActivityOptions.class,
                    Class.forName("com.android.server.wm.Task", false, loader),
                    Class.forName("com.android.server.wm.TaskFragment", false, loader),
                    Class.forName("com.android.server.wm.BackgroundActivityStartController$BalVerdict",
                            false, loader),
                    Class.forName("com.android.server.uri.NeededUriGrants", false, loader),
                    int.class,
                    Class.forName("com.android.server.wm.Transition", false, loader),
                    boolean.class,
                    int.class
            };
            Class<?> starterClass = Class.forName("com.android.server.wm.ActivityStarter",
                    false, loader);
            Method method = access.method(starterClass, "startActivityUnchecked", parameterTypes);
            if (method.getReturnType() != int.class)
                throw new NoSuchMethodException("share start result");
            // These lookups only prove that members used elsewhere exist, so their absence fails
            // install here.
            access.field(starterClass, "mLastStartActivityRecord");
            access.method(access.activity, "isResolverOrDelegateActivity");
            access.method(PackageManager.class, "getPermissionControllerPackageName");
            access.method(ActivityOptions.class, "fromBundle", android.os.Bundle.class);
            access.method(ActivityOptions.class, "getLaunchWindowingMode");
            access.method(ActivityOptions.class, "setLaunchWindowingMode", int.class);
            access.method(ActivityOptions.class, "setLaunchTaskId", int.class);
            access.method(ActivityOptions.class, "setLaunchRootTask",
                    Class.forName("android.window.WindowContainerToken", false, loader));
            access.method(ActivityOptions.class, "setLaunchTaskFragmentToken", IBinder.class);
            var request = access.field(starterClass, "mStartActivity");
            var computeTargetTask = access.method(starterClass, "computeTargetTask");
            if (computeTargetTask.getReturnType() != access.task)
                throw new NoSuchMethodException("handoff target task");
            var resolveReusableTask = access.method(starterClass, "resolveReusableTask",
                    boolean.class);
            if (resolveReusableTask.getReturnType() != access.task)
                throw new NoSuchMethodException("handoff reusable task");
            handles.add(module.hook(resolveReusableTask).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                // For the share request now in progress, a reusable task equal to the source task
                // is dropped, so the launch does not land back in it.
                var task = chain.proceed();
                var owned = engine.shareLaunch.get();
                if (owned != null && request.get(chain.getThisObject()) == owned.request()
                        && task == owned.sourceTask()) return null;
                return task;
            }));
            handles.add(module.hook(computeTargetTask).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                // Skips computeTargetTask for the share request, so no existing target task is
                // chosen.
                var owned = engine.shareLaunch.get();
                if (owned != null && request.get(chain.getThisObject()) == owned.request())
                    return null;
                return chain.proceed();
            }));

            final Class<?>[] expected = parameterTypes;
            handles.add(module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                // The previous foreground value is restored in the outer finally, so nested starts
                // see their own snapshot. If the snapshot fails, the value is cleared and
                // reported, and the start goes on.
                var previousForeground = engine.launchForeground.get();
                try {
                    engine.launchForeground.set(engine.nativeForeground());
                } catch (Exception error) {
                    engine.launchForeground.remove();
                    status.accept("WINDOW_FOREGROUND_SNAPSHOT_FAILED "
                            + FrameworkAccess.reason(error));
                }
                try {
                    WindowEngine.ShareLaunch share = null;
                    // Only starts with no in-task (6) and no task fragment (7) are candidates. The
                    // installer check runs first; prepareShare runs only when it returns null.
                    // Errors are reported and the start proceeds unchanged.
                    if (chain.getArg(6) == null && chain.getArg(7) == null) {
                        try {
                            share = engine.prepareInstaller(chain.getArg(0), chain.getArg(1),
                                    (ActivityOptions) chain.getArg(5),
                                    (Integer) chain.getArg(10));
                            if (share == null) {
                                share = engine.prepareShare(chain.getArg(0), chain.getArg(1),
                                        (ActivityOptions) chain.getArg(5),
                                        (Integer) chain.getArg(10));
                            }
                        } catch (Exception error) {
                            status.accept("SHARE_WINDOW_NATIVE " + FrameworkAccess.reason(error));
                        }
                    }
                    if (share == null) return chain.proceed();
                    var previous = engine.shareLaunch.get();
                    // Set before proceeding, so the two task hooks reached during this start can
                    // match its request.
                    engine.shareLaunch.set(share);
                    Object[] arguments = new Object[expected.length];
                    for (int index = 0; index < arguments.length; index++) {
                        arguments[index] = chain.getArg(index);
                    }
                    // Only the options argument is replaced.
                    arguments[5] = share.options();
                    try {
                        return chain.proceed(arguments);
                    } finally {
                        // Runs even when the start throws, then restores the outer share launch
                        // for nested starts.
                        engine.shareFinished(share, chain.getThisObject());
                        if (previous == null) engine.shareLaunch.remove();
                        else engine.shareLaunch.set(previous);
                    }
                } finally {
                    if (previousForeground == null) engine.launchForeground.remove();
                    else engine.launchForeground.set(previousForeground);
                }
            }));
            status.accept("SHARE_WINDOW_READY inter-app source/result/URI chain preserved");
        } catch (Throwable error) {
            for (var handle : handles) try { handle.unhook(); } catch (Throwable ignored) {}
            status.accept("SHARE_WINDOW_UNAVAILABLE " + FrameworkAccess.reason(error));
        }
    }
}
