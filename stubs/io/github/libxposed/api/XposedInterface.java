// Stand-in for the LSPosed/libxposed framework API (io.github.libxposed:api), which is not
// available here. Written from this project's callers only; hooks are kept by StandInHost.
package io.github.libxposed.api;

import java.lang.reflect.Executable;
import java.util.List;

/** What a module may ask of the framework: hooks, deoptimization and logging. */
public interface XposedInterface {

    /** How a hooker's own exception is treated. */
    enum ExceptionMode {
        /** A failing hooker is logged and the call carries on as if it were not there. */
        PROTECTIVE
    }

    /** One call passing through the hookers of an executable. */
    interface Chain {
        /** The receiver; for a constructor, the new object once the constructor has run. */
        Object getThisObject();

        /** The argument at index, as the hooker was given it. */
        Object getArg(int index);

        /** The arguments this hooker was given, read only. */
        List<Object> getArgs();

        /** Passes the call on with the same arguments. */
        Object proceed() throws Throwable;

        /** Passes the call on with other arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    /** Code run around a hooked executable. */
    @FunctionalInterface
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** An installed hook. */
    interface HookHandle {
        void unhook();
    }

    /** Collects the options of one hook before it is installed by {@link #intercept}. */
    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookHandle intercept(Hooker hooker);
    }

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String message);
}
