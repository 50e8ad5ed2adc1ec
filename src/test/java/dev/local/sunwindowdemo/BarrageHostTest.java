package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.features.barrage.BarrageStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** SystemUI's barrage overlay against the app's barrage provider and history. */
@RunWith(RobolectricTestRunner.class)
public class BarrageHostTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private BarrageHost host;

    /** Lets the host's provider calls finish. */
    private void drain() throws Exception {
        ReflectionHelpers.<ExecutorService>getField(host, "worker").submit(() -> {}).get();
    }

    /** Posts a notification and returns the lines on screen right after it. */
    private List<String> post(String packageName, String title, String text) throws Exception {
        Notification notification = new Notification.Builder(context, "chat")
                .setContentTitle(title).setContentText(text).build();
        host.notification(null, new StatusBarNotification(packageName, packageName, 1, null,
                10_200, 0, notification, Process.myUserHandle(), null, 1_000L));
        List<String> shown = shown();
        drain();
        return shown;
    }

    /** Texts of the lines now crossing the screen. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
                context.getSystemService(WindowManager.class))).getViews())
            for (int i = 0; window instanceof ViewGroup group && i < group.getChildCount(); i++)
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void watchedAppNotificationShowsAndLandsInHistory() throws Exception {
        // The provider lets SystemUI's uid in; the host runs there.
        Launch.installSystemUi(10_050);
        ShadowBinder.setCallingUid(10_050);
        BarrageStore.enabled(context, true);
        BarrageStore.select(context, "com.example.game", true);
        host = new BarrageHost(context);
        drain();
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Alice：ready?"), post("com.example.game", "Alice", "ready?"));
        assertEquals(1, BarrageStore.readHistory(context).size());
        assertEquals("ready?", BarrageStore.readHistory(context).get(0).getString("text"));
        assertEquals("com.example.game", BarrageStore.readHistory(context).get(0).getString("package"));

        assertEquals(List.of("Alice：ready?"), post("com.example.other", "Bob", "hello"));
        assertEquals(1, BarrageStore.readHistory(context).size());

        // The keyboard is up: lines on screen go and new ones don't show.
        host.environment("com.example.browser", BarrageHost.shouldSuspend(false, null, true, false, false));
        assertTrue(shown().isEmpty());
        assertTrue(post("com.example.game", "Alice", "still there?").isEmpty());
        host.close();
    }
}
