package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: Home in MainActivity, a tapped row opens its page in SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void homeRowOpensItsPage() {
        Launch app = new Launch();
        app.open("Home", null);
        assertTrue(ScreenReader.texts().contains("小窗"));
        app.step("click:小窗");
        assertEquals(SettingsActivity.class, app.top().getClass());
        assertTrue(ScreenReader.texts().contains("启用小窗"));
    }
}
