package dev.local.sunwindowdemo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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

/**
 * Starts the app as a user would, outside the test suite (surefire excludes it):
 *   mvn -q test -Dtest=Launch -Dpage=Home            (any Page name; -Dapp=PACKAGE for IconApp)
 *   -Dsteps='click:小窗;type:138*;back'          (a bare text is a click too)
 * Home opens through MainActivity, every other page through SettingsActivity, as MainActivity does.
 * Activities the app starts on the way are followed. Prints the texts on screen, dialogs and
 * sheets included, and writes target/screens/launch-PAGE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launch {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void launch() {
        String page = System.getProperty("page", "Home");
        open(page, System.getProperty("app"));
        for (String step : System.getProperty("steps", "").split(";")) step(step.trim());
        System.out.println("== page " + page + " ==");
        for (String t : ScreenReader.texts()) System.out.println(t);
        File png = ScreenReader.screenshot(new File("target/screens/launch-" + page + ".png"));
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** Opens a page the way the app does: Home in MainActivity, others in SettingsActivity. */
    public Activity open(String page, String app) {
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
        } else if (step.startsWith("type:")) {
            ScreenReader.type(step.substring(5));
        } else {
            ScreenReader.click(step.startsWith("click:") ? step.substring(6) : step);
        }
        follow();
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
