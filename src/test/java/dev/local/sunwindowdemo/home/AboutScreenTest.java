package dev.local.sunwindowdemo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** 关于, its licences page, and the developer tools that seven taps on the version reveal. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {
    private final ContentResolver resolver = ApplicationProvider.<android.app.Application>getApplicationContext().getContentResolver();

    private static String after(String title) {
        List<String> texts = ScreenReader.texts();
        return texts.get(texts.indexOf(title) + 1);
    }

    @Test
    public void versionTapsRevealToolsWhoseStatusRowsReadAgain() {
        Launch app = new Launch();
        app.open("Home", null);
        app.step("click:关于");
        assertTrue(ScreenReader.texts().contains("类原生补全计划"));
        app.step("click:开源许可");
        assertTrue(ScreenReader.texts().contains("SunOS android_sun-sdk"));
        app.step("back");
        for (int i = 0; i < 6; i++) app.step("click:版本 0.9.19-signal-test1");
        assertFalse(ScreenReader.texts().contains("开发者工具"));
        app.step("click:版本 0.9.19-signal-test1");
        app.step("click:开发者工具");
        assertEquals("尚未连接", after("来电拦截"));
        assertEquals("尚未连接", after("加速度传感器控制"));

        // The system backends report in, and SystemUI its rotation hook.
        Bundle error = new Bundle();
        error.putString("error", "");
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        resolver.call(Uri.parse("content://dev.nativecomplements.module.callblocking"), "backend", "0.9.19-signal-test1", error);
        resolver.call(Uri.parse("content://dev.nativecomplements.module.motion"), "backend", "0.9.18", error);
        ShadowBinder.setCallingUid(Process.myUid());
        Bundle rotation = new Bundle();
        rotation.putString("hook", "installed");
        resolver.call(Uri.parse("content://dev.nativecomplements.module.suggestions"), "rotation_status", null, rotation);
        assertEquals("尚未连接", after("来电拦截"));
        app.step("click:刷新状态");
        assertEquals("最近运行版本：0.9.19-signal-test1", after("来电拦截"));
        assertEquals("最近运行版本：0.9.18", after("加速度传感器控制"));
        assertTrue(after("旋转建议诊断").contains("\nhook: installed\n"));
    }
}
