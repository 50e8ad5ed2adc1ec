package dev.local.sunwindowdemo.features.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import dev.local.sunwindowdemo.features.callblocking.CallBlockingStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;

/** 诊断日志: recording what the other processes report through the provider, and the exported ZIP. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsScreenTest {
    private static final int SYSTEM_UI_UID = 10_077;
    private final Application context = ApplicationProvider.getApplicationContext();

    @Before
    public void systemUi() {
        DiagnosticsStore.clear(); // the store lives as long as the process, here the test JVM
        Launch.installSystemUi(SYSTEM_UI_UID);
    }

    private Bundle call(int uid, String method, String arg, Bundle extras) {
        ShadowBinder.setCallingUid(uid);
        try {
            return context.getContentResolver().call(Diagnostics.URI, method, arg, extras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    private static String statusLine() {
        return ScreenReader.texts().stream().filter(t -> t.startsWith("正在记录 · ") || t.startsWith("已停止 · ")).findFirst().orElse("");
    }

    private static int bytesShown() {
        return Integer.parseInt(statusLine().replaceAll("\\D", ""));
    }

    @Test
    public void recordsWhatSystemUiReportsAndExportsTheZip() throws IOException, InterruptedException {
        CallBlockingStore.setEnabled(context, true);
        Launch app = new Launch();
        app.open("About", null);
        app.step("click:诊断日志");
        assertEquals("已停止 · 0 字节", statusLine());
        app.step("click:开始记录");
        assertTrue(statusLine().startsWith("正在记录 · "));

        call(SYSTEM_UI_UID, "state", null, null);
        call(SYSTEM_UI_UID, "events", "systemui:fan_shown:\nsystemui:hook_failed:SecurityException\n", null);
        // the page polls the store every 500 ms (a coroutine delay, so in real time)
        int sent = "0\tsystemui\tfan_shown\t\n0\tsystemui\thook_failed\tSecurityException\n".length();
        for (int i = 0; i < 500 && bytesShown() < sent; i++) Thread.sleep(10);
        assertTrue(bytesShown() >= sent);
        assertTrue(ScreenReader.texts().stream().anyMatch(t -> t.startsWith("已观察模块进程：") && t.contains("systemui")));
        app.step("click:停止记录");
        assertTrue(statusLine().startsWith("已停止 · "));

        // The document picker answers with a document that the export writes into.
        Uri document = Uri.parse("content://documents.test/diagnostics.zip");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(document, written);
        Activity page = app.top();
        ScreenReader.click("选择位置导出 ZIP");
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        for (int i = 0; i < 500 && !ScreenReader.texts().contains("已导出到所选文档；请自行决定是否分享。"); i++) Thread.sleep(10);

        Map<String, String> zip = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) zip.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(zip.get("scope-and-state.txt").contains("\ncall_blocking=true\n"));
        assertTrue(zip.get("scope-and-state.txt").contains("systemui"));
        assertTrue(zip.get("module-events.tsv").contains("\tsystemui\thook_failed\tSecurityException\n"));

        app.step("click:删除记录");
        assertEquals("已停止 · 0 字节", statusLine());
    }

    @Test
    public void providerAcceptsOnlyKnownCallersAndWholeValidBatches() {
        DiagnosticsStore.start();
        assertThrows(SecurityException.class, () -> call(12_345, "state", null, null));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "state", null, new Bundle()));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "state", "x", null));
        // a line claiming another source, or an unknown event, rejects the whole batch
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "events", "systemui:fan_shown:\napp:fan_shown:", null));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "events", "systemui:fan_shown:\nsystemui:typed:", null));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "events", "systemui:fan_shown:\n".repeat(33), null));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI_UID, "events", "\n\n", null));
        assertEquals(0, call(SYSTEM_UI_UID, "state", null, null).getInt("bytes"));
        DiagnosticsStore.clear();
    }
}
