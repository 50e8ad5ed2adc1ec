package dev.local.sunwindowdemo.features.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Process;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

/** Native graphics, as in Launch: LauncherActivityInfo.getLabel measures the label's glyphs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /** Changes MotionAccess's observer in system_server would see. */
    private int notified;

    @Before
    public void observe() {
        context.getContentResolver().registerContentObserver(MotionStore.URI, true, new ContentObserver(null) {
            @Override public void onChange(boolean selfChange) { notified++; }
        });
    }

    /** Calls the provider as MotionAccess does from system_server, or as another uid. */
    private Bundle call(int uid, String method, String arg, String error) {
        ShadowBinder.setCallingUid(uid);
        Bundle extras = new Bundle();
        extras.putString("error", error);
        return context.getContentResolver().call(MotionStore.URI, method, arg, extras);
    }

    @Test
    public void screenSetsModesAndSystemServerReadsThem() throws Exception {
        Launch.installApp("com.example.game", "Game");
        Launch.installApp("com.example.maps", "Maps");
        Launch app = new Launch();
        app.open("Motion", null);
        app.step("启用控制");
        Launch.awaitCatalog();
        app.step("Game");
        app.step("始终限制");
        Bundle read = call(Process.SYSTEM_UID, "read", null, null);
        assertTrue(read.getBoolean("enabled"));
        assertEquals(0, read.getInt("default_mode"));
        assertArrayEquals(new String[] {"com.example.game"}, read.getStringArray("packages"));
        assertArrayEquals(new int[] {2}, read.getIntArray("modes"));

        app.open("Motion", null);
        Launch.awaitCatalog();
        assertTrue(ScreenReader.checked("启用控制"));
        assertTrue(ScreenReader.texts().contains("始终限制"));
        app.step("⋮");
        app.step("全部前 7 秒限制");
        read = call(Process.SYSTEM_UID, "read", null, null);
        assertEquals(1, read.getInt("default_mode"));
        assertEquals(0, read.getStringArray("packages").length);
        assertTrue(ScreenReader.texts().contains("默认：进入前台前 7 秒限制"));
        assertEquals(2, Collections.frequency(ScreenReader.texts(), "进入前台前 7 秒限制"));
        assertEquals(3, notified);
    }

    @Test
    public void backendReportShowsOnToolsPageWithoutNotifying() {
        call(Process.SYSTEM_UID, "backend", "0.9.19-signal-test1", "");
        Launch app = new Launch();
        app.open("Tools", null);
        assertTrue(ScreenReader.texts().contains("最近运行版本：0.9.19-signal-test1"));
        call(Process.SYSTEM_UID, "backend", "0.9.19-signal-test1", "部分应用设置失败：IllegalStateException: busy");
        app.step("刷新状态");
        assertTrue(ScreenReader.texts().contains("部分应用设置失败：IllegalStateException: busy"));
        assertEquals(0, notified);
        assertFalse(MotionStore.read(context).getBoolean("enabled"));
    }

    @Test
    public void modesKeepOnlyAppsThatDifferFromTheDefault() {
        MotionStore.mode(context, "com.example.game", MotionPolicy.FIRST_SCREEN);
        MotionStore.mode(context, "com.example.maps", MotionPolicy.ALWAYS);
        MotionStore.mode(context, "com.example.maps", MotionPolicy.ALLOW);
        Bundle read = MotionStore.read(context);
        assertArrayEquals(new String[] {"com.example.game"}, read.getStringArray("packages"));
        assertArrayEquals(new int[] {1}, read.getIntArray("modes"));
        MotionStore.all(context, MotionPolicy.ALWAYS);
        MotionStore.mode(context, "com.example.maps", MotionPolicy.ALWAYS);
        MotionStore.mode(context, "com.example.game", MotionPolicy.ALLOW);
        read = MotionStore.read(context);
        assertEquals(2, read.getInt("default_mode"));
        assertArrayEquals(new String[] {"com.example.game"}, read.getStringArray("packages"));
        assertArrayEquals(new int[] {0}, read.getIntArray("modes"));
        assertEquals(6, notified);
        assertThrows(IllegalArgumentException.class, () -> MotionStore.mode(context, "com.example.game", 3));
        assertThrows(IllegalArgumentException.class, () -> MotionStore.all(context, -1));
        MotionStore.prefs(context).edit().putString("modes", "{broken").commit();
        assertEquals(0, MotionStore.read(context).getStringArray("packages").length);
    }

    @Test
    public void onlySystemServerMayUseTheBridge() {
        for (int uid : new int[] {context.getApplicationInfo().uid, 10_050}) {
            assertThrows(SecurityException.class, () -> call(uid, "read", null, null));
            assertThrows(SecurityException.class, () -> call(uid, "backend", "forged", ""));
        }
        assertThrows(IllegalArgumentException.class, () -> call(Process.SYSTEM_UID, "write", null, null));
        assertEquals("", MotionStore.read(context).getString("backend_version"));
    }
}
