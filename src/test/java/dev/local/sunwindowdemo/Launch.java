package dev.local.sunwindowdemo;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import androidx.test.core.app.ApplicationProvider;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the app as a user would, outside the test suite (surefire excludes it):
 *   mvn -q test -Dtest=Launch -Dpage=Home            (any Page name; -Dapp=PACKAGE for IconApp)
 *   -Dapps=PKG=LABEL,PKG=LABEL                       installs those apps before the page opens
 *   -Dsteps='click:小窗;type:138*;slide:TITLE=60;back'  (a bare text is a click too)
 *   switch:TITLE flips the switch of the row TITLE, for rows whose body opens a sheet
 * Home opens through MainActivity, every other page through SettingsActivity, as MainActivity does.
 * Activities the app starts on the way are followed. Prints the texts on screen, dialogs and
 * sheets included, and writes target/screens/launch-PAGE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launch {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The last activity intent a step started, followed or not. */
    public Intent started;

    @Test
    public void launch() throws InterruptedException {
        String page = System.getProperty("page", "Home");
        String apps = System.getProperty("apps", "");
        for (String app : apps.split(",")) {
            String[] named = app.split("=", 2);
            if (!app.isBlank()) installApp(named[0].trim(), named.length > 1 ? named[1].trim() : named[0].trim());
        }
        open(page, System.getProperty("app"));
        if (!apps.isBlank()) awaitCatalog();
        for (String step : System.getProperty("steps", "").split(";")) step(step.trim());
        System.out.println("== page " + page + " ==");
        for (String t : ScreenReader.texts()) System.out.println(t);
        File png = ScreenReader.screenshot(new File("target/screens/launch-" + page + ".png"));
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Opens a page the way the app does: Home in MainActivity, others in SettingsActivity. */
    public Activity open(String page, String app) {
        ScreenReader.prepareCompose();
        if (page.equals("Home")) return push(Robolectric.buildActivity(MainActivity.class));
        Intent intent = new Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), SettingsActivity.class)
                .putExtra(MainActivity.PAGE_EXTRA, page);
        if (app != null) intent.putExtra(MainActivity.APP_EXTRA, app);
        return push(Robolectric.buildActivity(SettingsActivity.class, intent));
    }

    /** click:TEXT, type:TEXT, back, or a bare TEXT to click. */
    public void step(String step) {
        if (step.isEmpty()) return;
        if (step.equals("back")) {
            Activity top = top();
            ((androidx.activity.ComponentActivity) top).getOnBackPressedDispatcher().onBackPressed();
            ScreenReader.idle();
        } else if (step.startsWith("slide:")) {
            String[] slider = step.substring(6).split("=");
            ScreenReader.slide(slider[0], Float.parseFloat(slider[1]));
        } else if (step.startsWith("switch:")) {
            ScreenReader.toggle(step.substring(7));
        } else if (step.startsWith("type:")) {
            ScreenReader.type(step.substring(5));
        } else {
            ScreenReader.click(step.startsWith("click:") ? step.substring(6) : step);
        }
        follow();
    }

    /** Installs SystemUI under its own uid, where the providers' caller checks look it up. */
    public static void installSystemUi(int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.systemui";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = uid;
        Shadows.shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(info);
    }

    /** Installs a launchable app, seen by the package manager and by LauncherApps as on a device. */
    public static void installApp(String pkg, String label) {
        Context context = ApplicationProvider.getApplicationContext();
        ActivityInfo main = new ActivityInfo();
        main.packageName = pkg;
        main.name = pkg + ".Main";
        main.exported = true;
        main.nonLocalizedLabel = label;
        main.applicationInfo = new ApplicationInfo();
        main.applicationInfo.packageName = pkg;
        main.applicationInfo.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = main.applicationInfo;
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
        // Every app has an icon; a plain blue square stands for it.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFF1E88E5);
        Shadows.shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new BitmapDrawable(context.getResources(), icon));
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName component = new ComponentName(pkg, main.name);
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateActivity(main);
        Shadows.shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        Shadows.shadowOf(context.getSystemService(LauncherApps.class)).addActivity(Process.myUserHandle(),
                ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                        ClassParameter.from(Context.class, context),
                        ClassParameter.from(LauncherActivityInfoInternal.class,
                                new LauncherActivityInfoInternal(main, new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle()))));
    }

    /** Waits for the app list WindowController loads on its own thread, then lets it show. */
    public static void awaitCatalog() throws InterruptedException {
        // The first icon reload loads the list once more: let it finish and start that load first.
        idleWorker("NcIconAssets");
        ScreenReader.idle();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("settings-app-catalog")) t.join();
        ScreenReader.idle();
    }

    /** Delivers a broadcast to the receivers registered for its action as sent from uid, then idles. */
    public static void deliver(int uid, Intent intent) {
        Application app = ApplicationProvider.getApplicationContext();
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(app).getRegisteredReceivers()) {
            if (!w.getIntentFilter().hasAction(intent.getAction())) continue;
            BroadcastReceiver receiver = w.getBroadcastReceiver();
            receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, 1, false,
                    false, false, null, 0, 0, uid, "android"));
            receiver.onReceive(w.getContext(), intent);
        }
        ScreenReader.idle();
    }

    /** Runs what was posted to the app's HandlerThread of that name. */
    public static void idleWorker(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof android.os.HandlerThread worker && t.getName().equals(name))
                Shadows.shadowOf(worker.getLooper()).idle();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Starts the activity the top one asked for, hiding the one below; drops finished ones. */
    private void follow() {
        while (stack.size() > 1 && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            top().getWindow().getDecorView().setVisibility(View.VISIBLE);
            stack.peek().resume();
        }
        Intent next = Shadows.shadowOf(top()).getNextStartedActivity();
        if (next != null) started = next;
        if (next == null || next.getComponent() == null) return;
        if (next.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
            push(Robolectric.buildActivity(SettingsActivity.class, next));
        }
    }

    private Activity push(ActivityController<? extends Activity> controller) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
            top().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
        stack.push(controller.setup());
        ScreenReader.idle();
        return controller.get();
    }
}
