// Stand-in for the LSPosed/libxposed framework API (io.github.libxposed:api), which is not
// available here. Written from this project's callers only; StandInHost makes the parameters.
package io.github.libxposed.api;

/** Callbacks the framework makes into a module as processes and packages load. */
public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageLoaded(PackageLoadedParam param) {}

    default void onSystemServerStarting(SystemServerStartingParam param) {}
}
