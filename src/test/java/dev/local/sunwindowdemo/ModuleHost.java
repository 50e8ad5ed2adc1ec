package dev.local.sunwindowdemo;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.util.Log;
import androidx.test.core.app.ApplicationProvider;
import io.github.libxposed.api.StandInHost;
import io.github.libxposed.api.XposedModule;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the modules in one process as the framework would, outside the test suite (surefire
 * excludes it):  mvn -q test -Dtest=ModuleHost -Dprocess=android|com.android.systemui|com.google.android.apps.nexuslauncher
 * Reads java_init.list and scope.list from the build, creates every module, calls onModuleLoaded,
 * then onSystemServerStarting or onPackageLoaded with this class loader, then, for an app process,
 * attaches and creates its Application through the stand-in so hooks on those methods run. Prints
 * what each module logged.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    /** Robolectric's own app is the module; the hooked process gets a package of its own. */
    static final int APP_UID = 10_100;

    @Test
    public void start() throws Throwable {
        String process = System.getProperty("process", "com.android.systemui");
        System.out.println("== process " + process + " ==");
        for (String line : run(process)) System.out.println(line);
        // What the module code running in the process wrote to the Android log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type >= Log.WARN) System.out.println("Log " + item.tag + ": " + item.msg
                    + (item.throwable == null ? "" : " " + item.throwable));
    }

    /** Runs the start of one scope process and returns the modules' log lines. */
    public static List<String> run(String process) throws Throwable {
        ClassLoader loader = ModuleHost.class.getClassLoader();
        boolean systemServer = "android".equals(process);
        // scope.list names the system framework "system"; its process is "android".
        if (!read(loader, "META-INF/xposed/scope.list").contains(systemServer ? "system" : process))
            throw new IllegalArgumentException(process + " is not in scope.list");
        StandInHost.reset();
        ShadowLog.clear();
        List<XposedModule> modules = StandInHost.loadModules(loader);
        for (XposedModule module : modules)
            module.onModuleLoaded(StandInHost.moduleLoaded(systemServer, process));
        if (systemServer) {
            // The system server's own Application exists before modules load, so nothing follows.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            for (XposedModule module : modules)
                module.onSystemServerStarting(StandInHost.systemServerStarting(loader));
        } else {
            Context app = ApplicationProvider.getApplicationContext();
            PackageInfo info = new PackageInfo();
            info.packageName = process;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = process;
            info.applicationInfo.uid = APP_UID;
            info.applicationInfo.dataDir = app.getDir(process, 0).getPath();
            shadowOf(app.getPackageManager()).installPackage(info);
            // Calls into the module's providers come from the hooked process's uid.
            ShadowBinder.setCallingUid(APP_UID);
            for (XposedModule module : modules)
                module.onPackageLoaded(StandInHost.packageLoaded(process, loader));
            Application application = new Application();
            Context base = app.createPackageContext(process, 0);
            // As LoadedApk does when it makes the Application, the package's contexts return it
            // as their application context.
            ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"),
                    "mApplication", application);
            StandInHost.call(Application.class.getDeclaredMethod("attach", Context.class),
                    application, base);
            StandInHost.call(Instrumentation.class.getDeclaredMethod(
                    "callApplicationOnCreate", Application.class), new Instrumentation(), application);
            ShadowLooper.idleMainLooper();
        }
        return StandInHost.logs();
    }

    private static List<String> read(ClassLoader loader, String name) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream(name), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) lines.add(line.trim());
        }
        return lines;
    }
}
