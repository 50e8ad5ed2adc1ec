package dev.local.sunwindowdemo;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

/**
 * Rewrites what the system server sends to windows the engine owns, so they get a configuration in
 * the client windowing mode rather than freeform. It hooks transaction item constructors, process
 * configuration changes, relayout output and insets-control changes.
 */
final class ServerViewport {
    private final FrameworkAccess access;
    private final Class<?> mergedClass;
    private final Constructor<?> mergedCopy;
    /**
     * Resolves each hidden member once, so a missing one fails install before any hook is added.
     * Only the MergedConfiguration copy constructor is kept; the other lookups just prove the
     * members exist.
     */
    private ServerViewport(FrameworkAccess access) throws Exception {
        this.access = access;
        mergedClass = Class.forName("android.util.MergedConfiguration");
        mergedCopy = mergedClass.getDeclaredConstructor(mergedClass);
        mergedCopy.setAccessible(true);
        access.method(mergedClass, "getOverrideConfiguration");
        access.method(mergedClass, "setOverrideConfiguration", Configuration.class);
        access.method(mergedClass, "getGlobalConfiguration");
        access.method(mergedClass, "setGlobalConfiguration", Configuration.class);
        Class<?> windowConfiguration = Class.forName("android.app.WindowConfiguration");
        access.method(windowConfiguration, "getDisplayRotation");
        access.method(windowConfiguration, "setDisplayRotation", int.class);
        access.method(windowConfiguration, "setRotation", int.class);
        access.method(windowConfiguration, "setMaxBounds", Rect.class);
        access.method(access.activity, "forTokenLocked", IBinder.class);
        access.method(access.activity, "getTask");
        access.method(access.task, "forAllWindows", Consumer.class, boolean.class);
        Class<?> insetsState = Class.forName("android.view.InsetsState");
        Class<?> source = Class.forName("android.view.InsetsSource");
        access.method(insetsState, "setDisplayFrame", Rect.class);
        access.method(insetsState, "setDisplayCutout", android.view.DisplayCutout.class);
        access.field(android.view.DisplayCutout.class, "NO_CUTOUT");
        access.method(source, "setVisible", boolean.class);
    }
    /**
     * Returns a modified copy and never touches base. The mode is always forced. With non-empty
     * bounds, orientation follows the bounds shape and rotation is made to agree with it. With
     * empty bounds only the mode changes.
     */
    private Configuration configuration(Configuration base, int clientMode) throws Exception {
        Configuration copy = new Configuration(base);
        Object configuration = access.field(copy, "windowConfiguration");
        access.call(configuration, "setWindowingMode", new Class<?>[]{int.class}, clientMode);
        Rect bounds = (Rect) access.call(configuration, "getBounds");
        if (bounds.isEmpty()) return copy;
        boolean landscape = bounds.width() > bounds.height();
        copy.orientation = landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        int rotation = access.integer(configuration, "getDisplayRotation");
        // Odd rotations are the quarter turns and mean landscape. A negative or mismatched
        // rotation is reset: 1200x800 bounds with rotation 0 become ROTATION_90, and 800x1200 with
        // rotation 1 becomes ROTATION_0. A matching rotation such as 3 is kept.
        if (rotation < 0 || (rotation % 2 == 1) != landscape) rotation = landscape ? Surface.ROTATION_90 : Surface.ROTATION_0;
        access.call(configuration, "setDisplayRotation", new Class<?>[]{int.class}, rotation);
        access.call(configuration, "setRotation", new Class<?>[]{int.class}, rotation);
        // Max bounds get a copy of the window bounds, so the client sees its window area as the
        // whole display.
        access.call(configuration, "setMaxBounds", new Class<?>[]{Rect.class}, new Rect(bounds));
        return copy;
    }
    /**
     * Only freeform configurations are rewritten. Any other one is returned as the same instance,
     * and the process-configuration hook relies on that identity.
     */
    private Configuration processConfiguration(Configuration base, int clientMode) throws Exception {
        Object configuration = access.field(base, "windowConfiguration");
        // 5 is the freeform windowing mode
        if (access.integer(configuration, "getWindowingMode") != 5) return base;
        return configuration(base, clientMode);
    }
    /**
     * Changes a copy, so the original merged configuration stays untouched. The global part is
     * rewritten only when freeform; the override part always gets the mode forced.
     */
    private Object merged(Object original, int clientMode) throws Exception {
        Object copy = mergedCopy.newInstance(original);
        access.call(copy, "setGlobalConfiguration", new Class<?>[]{Configuration.class}, processConfiguration((Configuration) access.call(copy, "getGlobalConfiguration"), clientMode));
        access.call(copy, "setOverrideConfiguration", new Class<?>[]{Configuration.class}, configuration((Configuration) access.call(copy, "getOverrideConfiguration"), clientMode));
        return copy;
    }
    /**
     * Every hook uses PROTECTIVE mode. Install throws if an expected constructor or the single
     * relayoutWindow overload is absent. Hooks added before the throw stay in handles.
     */
    static void install(XposedModule module, FrameworkAccess access, WindowEngine engine,
            List<XposedInterface.HookHandle> handles) throws Exception {
        final ServerViewport viewport = new ServerViewport(access);
        for (String name : new String[]{"LaunchActivityItem", "ActivityRelaunchItem",
                "ActivityConfigurationChangeItem", "MoveToDisplayItem", "WindowStateResizeItem"}) {
            Class<?> clazz = Class.forName("android.app.servertransaction." + name);
            // The resize item is keyed by IWindow; the activity items are keyed by the activity
            // token.
            boolean layoutResize = name.equals("WindowStateResizeItem");
            // Counts matching constructors for this item. Zero aborts install.
            int[] selected = new int[1];
            for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                if (parameters.length == 0
                        || (layoutResize ? !parameters[0].getName().equals("android.view.IWindow")
                        : parameters[0] != IBinder.class)) continue;
                selected[0]++;
                // The last Configuration parameter after the key gets the full rewrite through
                // configuration(). Any other Configuration parameter is rewritten only when
                // freeform. The value stays -1 when none exists.
                int configuration = -1;
                for (int index = 1; index < parameters.length; index++)
                    if (parameters[index] == Configuration.class) configuration = index;
                constructor.setAccessible(true);
                int targetIndex = configuration;
                handles.add(module.hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                        .intercept(chain -> {
                    Object target = chain.getArg(0);
                    boolean owned = layoutResize
                            ? engine.ownsClientWindow(target)
                            : engine.ownsActivityToken((IBinder) target);
                    // Launch and relaunch items are traced even for windows the engine does not
                    // own. The trace records each configuration argument before and after.
                    boolean trace = name.equals("LaunchActivityItem")
                            || name.equals("ActivityRelaunchItem");
                    if (!owned && !trace) return chain.proceed();
                    // For traced items that are not owned, this mode is never applied, because
                    // their arguments pass through unchanged.
                    int clientMode = owned
                            ? engine.clientMode(chain.getArg(0), !layoutResize) : 1;
                    Object[] arguments = new Object[parameters.length];
                    for (int index = 0; index < arguments.length; index++) {
                        Object original = chain.getArg(index);
                        arguments[index] = original;
                        if (!owned) {
                            // not an owned window: the argument passes through unchanged
                        } else if (parameters[index] == Configuration.class
                                && original != null) {
                            arguments[index] = index == targetIndex
                                    ? viewport.configuration((Configuration) original, clientMode)
                                    : viewport.processConfiguration((Configuration) original,
                                            clientMode);
                        } else if (parameters[index] == viewport.mergedClass && original != null) {
                            arguments[index] = viewport.merged(original, clientMode);
                        } else if (parameters[index].getName().equals("android.view.InsetsState")
                                && arguments[index] != null) {
                            arguments[index] = engine.clientInsets(chain.getArg(0), arguments[index]);
                        }
                        if (trace
                                && (parameters[index] == Configuration.class
                                || parameters[index] == viewport.mergedClass)) {
                            engine.trace.transaction((IBinder) chain.getArg(0), name, index,
                                    chain.getArg(index), arguments[index], owned);
                        }
                    }
                    // Null configuration, merged and insets arguments pass through as they were.
                    return chain.proceed(arguments);
                }));
            }
            if (selected[0] == 0) throw new NoSuchMethodException(name + " outgoing constructor");
        }
        Class<?> recordClass = Class.forName("com.android.server.wm.WindowProcessController", false,
                access.task.getClassLoader());
        Field activityRecord = access.field(recordClass, "mConfigActivityRecord");
        Class<?> configurationItem = Class.forName(
                "android.app.servertransaction.ConfigurationChangeItem");
        Field item = access.field(configurationItem, "mConfiguration");
        Field deviceId = access.field(configurationItem, "mDeviceId");
        Constructor<?> rebuilt = configurationItem.getDeclaredConstructor(
                Configuration.class, int.class);
        rebuilt.setAccessible(true);
        handles.add(module.hook(access.method(recordClass, "scheduleClientTransactionItem",
                Class.forName("android.app.IApplicationThread"),
                Class.forName("android.app.servertransaction.ClientTransactionItem")))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
            // Only a ConfigurationChangeItem for a process whose config activity sits in an owned
            // task is rewritten.
            Object transaction = chain.getArg(1);
            Object record = activityRecord.get(chain.getThisObject());
            if (!configurationItem.isInstance(transaction) || record == null
                    || !engine.owns(access.call(record, "getTask")))
                return chain.proceed();
            Configuration original = (Configuration) item.get(transaction);
            Configuration processed = viewport.processConfiguration(original,
                    engine.activityClientMode(record));
            // Identity check: processConfiguration hands back the same object when nothing was
            // freeform, so the item is sent unchanged.
            if (processed == original) return chain.proceed();
            // A new item is built with the same device id; the original item's fields are left as
            // they were.
            return chain.proceed(new Object[]{chain.getArg(0),
                    rebuilt.newInstance(processed, deviceId.getInt(transaction))});
        }));
        Class<?> windowManager = Class.forName("com.android.server.wm.WindowManagerService",
                false, access.task.getClassLoader());
        Class<?> relayout = Class.forName("android.view.WindowRelayoutResult");
        Field merged = access.field(relayout, "mergedConfiguration");
        Field insets = access.field(relayout, "insetsState");
        int relayoutMethods = 0;
        for (Method method : windowManager.getDeclaredMethods()) {
            if (!method.getName().equals("relayoutWindow")) continue;
            Class<?>[] parameters = method.getParameterTypes();
            int resultArgument = -1;
            int windowArgument = -1;
            for (int index = 0; index < parameters.length; index++) {
                if (parameters[index].getName().equals("android.view.IWindow")) windowArgument = index;
                if (parameters[index] == relayout) resultArgument = index;
            }
            if (windowArgument < 0 || resultArgument < 0) continue;
            method.setAccessible(true);
            int resultIndex = resultArgument;
            int windowIndex = windowArgument;
            relayoutMethods++;
            handles.add(module.hook(method).setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                // The relayout runs first; its output object is then rewritten in place.
                Object result = chain.proceed();
                // A negative integer result marks a failed relayout, and the output is left alone.
                if (result instanceof Integer && (Integer) result < 0) return result;
                Object relayoutResult = chain.getArg(resultIndex);
                if (relayoutResult == null || !engine.ownsClientWindow(chain.getArg(windowIndex)))
                    return result;
                Object originalMerged = merged.get(relayoutResult);
                int clientMode = engine.clientMode(chain.getArg(windowIndex), false);
                // setTo copies into the existing object because the caller keeps the reference to
                // it.
                access.call(originalMerged, "setTo", new Class<?>[]{viewport.mergedClass},
                        viewport.merged(originalMerged, clientMode));
                Object originalInsets = insets.get(relayoutResult);
                access.call(originalInsets, "set",
                        new Class<?>[]{originalInsets.getClass(), boolean.class},
                        engine.clientInsets(chain.getArg(windowIndex), originalInsets), true);
                return result;
            }));
        }
        // Exactly one overload taking both IWindow and WindowRelayoutResult must exist. Zero or
        // several abort install.
        if (relayoutMethods != 1)
            throw new NoSuchMethodException("expected one relayoutWindow output, found " + relayoutMethods);
        handles.add(module.hook(access.method(Class.forName("android.view.IWindow$Stub$Proxy"),
                "insetsControlChanged",
                Class.forName("android.view.InsetsState"),
                Class.forName("android.view.InsetsSourceControl$Array")))
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(chain -> {
            // The proxy instance is the IWindow the engine keys windows by.
            if (!engine.ownsClientWindow(chain.getThisObject())) return chain.proceed();
            return chain.proceed(new Object[]{engine.clientInsets(chain.getThisObject(),
                    chain.getArg(0)), chain.getArg(1)});
        }));
        module.log(Log.INFO, "SunWindowDemo5", "VIEWPORT_READY "
                + "system-side launch/process/activity/resize/relayout logical-display");
    }
}
