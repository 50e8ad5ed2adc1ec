// Stand-in for the LSPosed/libxposed framework host, which is not available here. It loads the
// modules, keeps their hooks, calls hooked executables through those hooks and keeps their logs.
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small host for runners and tests: one registry and one log per JVM. */
public final class StandInHost {
    private static final String INIT_LIST = "META-INF/xposed/java_init.list";
    /** Hooks by executable, in the order they were installed; the first runs outermost. */
    private static final Map<Executable, List<Hook>> HOOKS = new ConcurrentHashMap<>();
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    private StandInHost() {}

    /** Creates the module class with its no-argument constructor. */
    public static XposedModule load(String className, ClassLoader loader) throws ReflectiveOperationException {
        return (XposedModule) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }

    /** Creates every module listed in META-INF/xposed/java_init.list on the loader's class path. */
    public static List<XposedModule> loadModules(ClassLoader loader) throws Exception {
        List<XposedModule> modules = new ArrayList<>();
        // A class loader that also asks its parent (Robolectric's) may list the same file twice.
        Map<String, URL> lists = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources(INIT_LIST))) lists.put(url.toString(), url);
        for (URL list : lists.values()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(list.openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) modules.add(load(line, loader));
                }
            }
        }
        return modules;
    }

    public static XposedModuleInterface.ModuleLoadedParam moduleLoaded(boolean systemServer, String processName) {
        return new XposedModuleInterface.ModuleLoadedParam() {
            @Override public boolean isSystemServer() { return systemServer; }
            @Override public String getProcessName() { return processName; }
        };
    }

    public static XposedModuleInterface.PackageLoadedParam packageLoaded(String packageName, ClassLoader loader) {
        return new XposedModuleInterface.PackageLoadedParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ClassLoader getDefaultClassLoader() { return loader; }
        };
    }

    public static XposedModuleInterface.SystemServerStartingParam systemServerStarting(ClassLoader loader) {
        return () -> loader;
    }

    /**
     * Calls the executable through its hooks, as the framework would for a call from the hooked
     * process. Returns the method's result, or for a constructor the new object. Exceptions of the
     * original, or of hooks that are not protective, reach the caller unwrapped.
     */
    public static Object call(Executable target, Object thisObject, Object... args) throws Throwable {
        Call call = new Call(target, thisObject, HOOKS.getOrDefault(target, Collections.emptyList()));
        Object result = call.run(0, args == null ? new Object[0] : args);
        return target instanceof Constructor ? call.thisObject : result;
    }

    /** What the modules logged so far, one "priority/tag: message" line each. */
    public static List<String> logs() {
        return new ArrayList<>(LOG);
    }

    /** Drops every hook and log line, for a fresh run in the same JVM. */
    public static void reset() {
        HOOKS.clear();
        LOG.clear();
    }

    static void record(int priority, String tag, String message) {
        String level = priority >= 2 && priority <= 7 ? String.valueOf("VDIWEA".charAt(priority - 2))
                : String.valueOf(priority);
        LOG.add(level + "/" + tag + ": " + message);
    }

    static XposedInterface.HookBuilder builder(Executable origin) {
        return new XposedInterface.HookBuilder() {
            private boolean protective;

            @Override
            public XposedInterface.HookBuilder setExceptionMode(XposedInterface.ExceptionMode mode) {
                protective = mode == XposedInterface.ExceptionMode.PROTECTIVE;
                return this;
            }

            @Override
            public XposedInterface.HookHandle intercept(XposedInterface.Hooker hooker) {
                Hook hook = new Hook(origin, hooker, protective);
                HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>()).add(hook);
                return hook;
            }
        };
    }

    private static final class Hook implements XposedInterface.HookHandle {
        final Executable target;
        final XposedInterface.Hooker hooker;
        final boolean protective;

        Hook(Executable target, XposedInterface.Hooker hooker, boolean protective) {
            this.target = target;
            this.hooker = hooker;
            this.protective = protective;
        }

        @Override
        public void unhook() {
            List<Hook> list = HOOKS.get(target);
            if (list != null) list.remove(this);
        }
    }

    /** One call; the hooks are taken as they stand when the call starts. */
    private static final class Call {
        final Executable target;
        final List<Hook> hooks;
        Object thisObject;

        Call(Executable target, Object thisObject, List<Hook> hooks) {
            this.target = target;
            this.thisObject = thisObject;
            this.hooks = new ArrayList<>(hooks);
        }

        Object run(int index, Object[] args) throws Throwable {
            if (index == hooks.size()) return invoke(args);
            Hook hook = hooks.get(index);
            Link link = new Link(this, index, args);
            try {
                return hook.hooker.intercept(link);
            } catch (Throwable error) {
                if (!hook.protective || (link.proceeded && error == link.thrown)) throw error;
                record(6, "StandInHost", "hook on " + target + " failed: " + error);
                if (!link.proceeded) return run(index + 1, args);
                if (link.thrown != null) throw link.thrown;
                return link.result;
            }
        }

        private Object invoke(Object[] args) throws Throwable {
            try {
                target.setAccessible(true);
                if (target instanceof Constructor) {
                    thisObject = ((Constructor<?>) target).newInstance(args);
                    return null;
                }
                Method method = (Method) target;
                return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private static final class Link implements XposedInterface.Chain {
        final Call call;
        final int index;
        final Object[] args;
        boolean proceeded;
        Object result;
        Throwable thrown;

        Link(Call call, int index, Object[] args) {
            this.call = call;
            this.index = index;
            this.args = args.clone();
        }

        @Override
        public Object getThisObject() {
            return call.thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args.clone()));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            proceeded = true;
            try {
                thrown = null;
                return result = call.run(index + 1, args);
            } catch (Throwable error) {
                result = null;
                thrown = error;
                throw error;
            }
        }
    }
}
