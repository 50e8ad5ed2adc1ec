package dev.local.sunwindowdemo.features.edgetouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** 边缘防误触 as a user sets it, and what EdgeTouchHost in SystemUI reads back. */
@RunWith(RobolectricTestRunner.class)
public class EdgeTouchScreenTest {
    private static final int SYSTEM_UI_UID = 10_077;
    private final Application context = ApplicationProvider.getApplicationContext();

    private Bundle read(int uid, String method) {
        Launch.installSystemUi(SYSTEM_UI_UID);
        ShadowBinder.setCallingUid(uid);
        try {
            return context.getContentResolver().call(Uri.parse("content://" + EdgeTouchStore.AUTHORITY), method, null, null);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    @Test
    public void switchesAndSlidersReachSystemUiClamped() {
        Launch app = new Launch();
        app.open("EdgeTouch", null);
        app.step("click:开启边缘防误触");
        app.step("click:右侧禁触区");
        app.step("slide:左侧宽度=20");
        app.step("slide:覆盖高度=60");
        assertTrue(ScreenReader.texts().contains("20 dp"));
        assertTrue(ScreenReader.texts().contains("60%"));

        Bundle settings = read(SYSTEM_UI_UID, "read");
        assertTrue(settings.getBoolean("enabled"));
        assertFalse(settings.getBoolean("right_enabled"));
        assertEquals(20, settings.getInt("left_width_dp"));
        assertEquals(60, settings.getInt("height_percent"));
        assertEquals(4, shadowOf(context).getBroadcastIntents().stream().filter(i ->
                EdgeTouchStore.CHANGED.equals(i.getAction()) && EdgeTouchStore.SYSTEM_UI.equals(i.getPackage())).count());

        // Stored values out of range, e.g. from an older version, still reach the host in range.
        EdgeTouchStore.preferences(context).edit().putInt("right_width_dp", 90).putInt("position_percent", -5).commit();
        settings = read(SYSTEM_UI_UID, "read");
        assertEquals(48, settings.getInt("right_width_dp"));
        assertEquals(0, settings.getInt("position_percent"));

        assertThrows(SecurityException.class, () -> read(12_345, "read"));
        assertThrows(IllegalArgumentException.class, () -> read(SYSTEM_UI_UID, "write"));
        assertThrows(IllegalArgumentException.class, () -> EdgeTouchStore.setNumber(context, "top_width_dp", 4));
    }
}
