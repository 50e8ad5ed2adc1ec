package dev.local.sunwindowdemo.features.barrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

/** 弹幕通知 and 弹幕记录 as a user sets them, and the provider SystemUI's BarrageHost uses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // labels of launchable apps are trimmed by their glyphs
public class BarrageScreenTest {
    private static final int SYSTEM_UI_UID = 10_077;
    private static final Uri URI = Uri.parse("content://" + BarrageStore.AUTHORITY);
    private final Application context = ApplicationProvider.getApplicationContext();

    @Before
    public void apps() {
        Launch.installSystemUi(SYSTEM_UI_UID);
        for (String label : new String[]{"Alpha", "Beta"}) {
            Launch.installApp("com.example." + label.toLowerCase(), label);
        }
    }

    private Bundle call(int uid, String method, Bundle extras) {
        ShadowBinder.setCallingUid(uid);
        try {
            return context.getContentResolver().call(URI, method, null, extras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    private static Bundle entry(String pkg, long time, String source, String text) {
        Bundle b = new Bundle();
        b.putString("package", pkg);
        b.putLong("time", time);
        b.putString("source", source);
        b.putString("text", text);
        return b;
    }

    /** The app list loads on a thread, and once more when the icon assets first become ready. */
    private static void catalogLoaded() throws InterruptedException {
        for (int i = 0; i < 100 && !ScreenReader.texts().contains("Beta"); i++) {
            Launch.awaitCatalog();
            Thread.sleep(10);
        }
    }

    @Test
    public void switchAndWatchedAppsReachSystemUiChosenFirst() throws InterruptedException {
        Launch app = new Launch();
        app.open("Barrage", null);
        catalogLoaded();
        List<String> texts = ScreenReader.texts();
        assertEquals(texts.indexOf("Alpha") + 1, texts.indexOf("Beta"));
        app.step("click:启用弹幕通知");
        app.step("click:Beta");
        texts = ScreenReader.texts();
        assertEquals(texts.indexOf("Beta") + 1, texts.indexOf("Alpha"));
        assertTrue(ScreenReader.checked("启用弹幕通知"));

        Bundle read = call(SYSTEM_UI_UID, "read", null);
        assertTrue(read.getBoolean("enabled"));
        assertEquals(List.of("com.example.beta"), read.getStringArrayList("apps"));
        long changes = shadowOf(context).getBroadcastIntents().stream().filter(i ->
                BarrageStore.CHANGED.equals(i.getAction()) && "com.android.systemui".equals(i.getPackage())).count();
        assertEquals(2, changes);
    }

    @Test
    public void historyFromSystemUiListsNewestFirstUntilCleared() throws InterruptedException {
        assertTrue(call(SYSTEM_UI_UID, "addHistory", entry("com.example.alpha", 1_000, "Room 1", "first")).getBoolean("saved"));
        call(SYSTEM_UI_UID, "addHistory", entry("com.example.beta", 2_000, "", "second"));
        ArrayList<Bundle> entries = call(Process.myUid(), "history", null).getParcelableArrayList("entries", Bundle.class);
        assertEquals("second", entries.get(0).getString("text"));

        Launch app = new Launch();
        app.open("Barrage", null);
        assertTrue(ScreenReader.texts().contains("2 条"));
        app.step("click:弹幕记录");
        catalogLoaded();
        List<String> texts = ScreenReader.texts();
        assertEquals(texts.indexOf("Beta") + 2, texts.indexOf("Room 1"));
        app.step("click:\u6e05\u7a7a\u8bb0\u5f55");
        assertTrue(ScreenReader.texts().contains("\u6682\u65e0\u5f39\u5e55\u8bb0\u5f55"));
        assertTrue(call(SYSTEM_UI_UID, "history", null).getParcelableArrayList("entries", Bundle.class).isEmpty());
    }

    @Test
    public void onlySystemUiWritesHistoryAndTheAppCapHolds() {
        assertThrows(SecurityException.class, () -> call(12_345, "read", null));
        assertThrows(SecurityException.class, () -> call(Process.myUid(), "addHistory", entry("com.example.alpha", 1, "", "x")));
        assertThrows(SecurityException.class, () -> call(SYSTEM_UI_UID, "addHistory", null));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "addHistory", entry("com.example.alpha", 1, " ", "\n")));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "addHistory", entry("not a package", 1, "", "x")));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "write", null));

        for (int i = 0; i < 512; i++) BarrageStore.select(context, "com.example.app" + i, true);
        assertThrows(IllegalArgumentException.class, () -> BarrageStore.select(context, "com.example.more", true));
        BarrageStore.select(context, "com.example.app0", false);
        assertEquals(511, BarrageStore.read(context).getStringArrayList("apps").size());
        assertFalse(BarrageStore.read(context).getStringArrayList("apps").contains("com.example.more"));
    }
}
