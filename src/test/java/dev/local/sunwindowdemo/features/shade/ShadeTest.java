package dev.local.sunwindowdemo.features.shade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ShadeTest {
    private static final int SYSTEM_UI = 10_050;
    private final Context context = ApplicationProvider.getApplicationContext();

    private Bundle read(int uid) {
        ShadowBinder.setCallingUid(uid);
        return context.getContentResolver().call(Uri.parse("content://" + ShadeStore.AUTHORITY), "read", null, null);
    }

    @Test
    public void screenStoresSettingsAndSystemUiReadsThem() {
        Launch.installSystemUi(SYSTEM_UI);

        Launch app = new Launch();
        app.open("Shade", null);
        app.step("横屏双栏");
        app.step("信号显示调整");
        app.step("slide:图标垂直位置=-12");
        List<Intent> changed = shadowOf((Application) context).getBroadcastIntents().stream()
                .filter(i -> ShadeStore.CHANGED.equals(i.getAction())).collect(Collectors.toList());
        assertEquals(3, changed.size());
        assertTrue(changed.stream().allMatch(i -> ShadeStore.SYSTEM_UI.equals(i.getPackage())));

        app.open("Shade", null);
        assertTrue(ScreenReader.checked("横屏双栏") && ScreenReader.checked("信号显示调整"));
        assertTrue(ScreenReader.texts().contains("-12 dp"));

        Bundle read = read(SYSTEM_UI);
        assertTrue(read.getBoolean("enabled") && read.getBoolean("signalDisplay"));
        assertEquals(-12, read.getInt("statusBarOffset"));
        assertThrows(SecurityException.class, () -> read(10_999));
        assertThrows(IllegalArgumentException.class, () -> {
            ShadowBinder.setCallingUid(SYSTEM_UI);
            context.getContentResolver().call(Uri.parse("content://" + ShadeStore.AUTHORITY), "write", null, null);
        });
    }
}
