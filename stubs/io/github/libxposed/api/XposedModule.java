// Stand-in for the LSPosed/libxposed framework API (io.github.libxposed:api), which is not
// available here. Written from this project's callers only; hooks and logs go to StandInHost.
package io.github.libxposed.api;

import java.lang.reflect.Executable;

/** Base of every module class named in META-INF/xposed/java_init.list. */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    @Override
    public HookBuilder hook(Executable origin) {
        return StandInHost.builder(origin);
    }

    /** Nothing is inlined when StandInHost calls through the hooks, so any executable qualifies. */
    @Override
    public boolean deoptimize(Executable executable) {
        return executable != null;
    }

    @Override
    public void log(int priority, String tag, String message) {
        StandInHost.record(priority, tag, message);
    }
}
