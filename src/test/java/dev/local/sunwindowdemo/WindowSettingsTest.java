package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import androidx.test.core.app.ApplicationProvider;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 小窗设置 and its sub-pages write through WindowController into Config's preferences. */
@RunWith(RobolectricTestRunner.class)
public class WindowSettingsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void pagesStoreSettingsAndShowThemAgain() throws Exception {
        Launch.installApp("com.example.notes", "Notes");
        Launch app = new Launch();
        app.open("Window", null);
        app.step("启用小窗");
        assertFalse(new Config(context).enabled());

        app.step("手势与菜单");
        app.step("slide:角落热区边长=60");
        app.step("菜单背景模糊");
        app.step("back");
        app.step("手势与菜单");
        assertTrue(ScreenReader.texts().contains("60 dp"));
        app.step("back");

        app.step("小窗触发限制");
        app.step("横屏时禁用");
        app.step("指定应用内禁用");
        Launch.awaitCatalog();
        app.step("com.example.notes");
        app.step("back");
        assertTrue(ScreenReader.texts().contains("已选择 1 个应用"));

        Config config = new Config(context);
        assertEquals(60, config.heat());
        assertTrue(config.menuBlur());
        assertFalse(config.landscapeOff());
        assertTrue(config.keyboardOff());
        assertEquals(Set.of("com.example.notes"), config.blocked());
    }

    @Test
    public void storeClampsNumbersAndConfigFallsBackToDefaults() {
        Config config = new Config(context);
        assertEquals(new WindowPreferences(), new WindowPreferenceStore(context).read());
        WindowPreferenceStore store = new WindowPreferenceStore(context);
        store.number("heat", 80);
        store.number("fanCount", 0);
        assertThrows(IllegalStateException.class, () -> store.number("size", 1));
        assertEquals(72, config.heat());
        assertEquals(1, config.fanCount());
        // Values written by anything else are clamped on read, so FanView and Rules never throw.
        config.prefs.edit().putInt("fanCount", 9).putInt("selectionDistance", 10).commit();
        assertEquals(5, config.fanCount());
        assertEquals(50, config.selectionDistance());
    }
}
