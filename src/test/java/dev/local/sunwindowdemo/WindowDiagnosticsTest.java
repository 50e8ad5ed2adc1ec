package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

/** 小窗诊断与恢复: commands go to the system server, its RESULT broadcasts fill the page. */
@RunWith(RobolectricTestRunner.class)
public class WindowDiagnosticsTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void actionsSendTheirCommandsAndResultsShow() {
        Launch.installApp("com.android.chrome", "Chrome");
        Launch page = new Launch();
        page.open("Diagnostics", null);
        shadowOf(app).clearBroadcastIntents();
        page.step("重新检查");
        result(1000, 16, "后端正常");
        assertTrue(ScreenReader.texts().contains("已连接 · 协议 16"));
        assertTrue(ScreenReader.texts().contains("已连接"));

        page.step("恢复原窗口");
        page.step("打开待恢复任务");
        assertEquals("com.example.notes", page.started.getComponent().getPackageName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        page.step("使用 Chrome 测试");
        assertEquals(List.of("STATUS", "RESTORE", "RESTORE", "OPEN"), ops());

        page.step("触摸与键盘诊断");
        assertEquals(DiagnosticActivity.class.getName(), page.started.getComponent().getClassName());
        DiagnosticActivity test = Robolectric.buildActivity(DiagnosticActivity.class, page.started)
                .setup().get();
        assertFalse(test.isFinishing());
        assertEquals("STATUS", ops().get(ops().size() - 1));
        result(1000, 16, "测试页已连接");
        assertEquals("测试页已连接", test.status.getText().toString());

        // A second tap brings the open test task forward; an idle result trims stale main tasks.
        ActivityManager.AppTask diagnostic = task(page.started, test.getTaskId());
        ActivityManager.AppTask stale = task(new Intent(app, MainActivity.class), 4242);
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(diagnostic, stale));
        page.started = null;
        page.step("触摸与键盘诊断");
        assertTrue(shadowOf(diagnostic).hasMovedToFront());
        assertNull(page.started);
        result(1000, 16, "空闲");
        assertTrue(shadowOf(stale).isFinishedAndRemoved());
        assertFalse(shadowOf(diagnostic).isFinishedAndRemoved());
    }

    private static ActivityManager.AppTask task(Intent base, int id) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseIntent = base;
        info.taskId = id;
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        return task;
    }

    @Test
    public void onlySystemResultsWithProtocol16Count() {
        new Launch().open("Diagnostics", null);
        result(10_123, 16, "伪造");
        assertTrue(ScreenReader.texts().contains("尚未连接"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(String.join("", ScreenReader.texts()).contains("尚未收到系统后端回应"));

        result(1000, 15, "旧版本");
        assertTrue(ScreenReader.texts().contains("版本不一致，需要重启"));
        assertTrue(String.join("", ScreenReader.texts()).contains("请重启手机，使系统后端与当前模块版本一致。"));
    }

    @Test
    public void aStoppedTestPageFinishesWhenTheEngineClosesItsWindow() {
        Intent start = new Intent(app, DiagnosticActivity.class).setIdentifier(Wire.token());
        DiagnosticActivity test = Robolectric.buildActivity(DiagnosticActivity.class, start)
                .setup().pause().stop().get();
        Launch.deliver(1000, closed(test.getTaskId() + 1));
        assertFalse(test.isFinishing());
        Launch.deliver(1000, closed(test.getTaskId()));
        assertTrue(test.isFinishing());
    }

    /** The RESULT the engine sends once it has closed the window of a task. */
    private static Intent closed(int taskId) {
        return new Intent(Wire.RESULT).putExtra("protocol", 16).putExtra("state", "idle")
                .putExtra("event", "SLOT_CLOSED").putExtra("endedTaskId", taskId);
    }

    /** Delivers RESULT to the app's receivers as sent from uid, with the engine's extras. */
    private void result(int uid, int protocol, String report) {
        Launch.deliver(uid, new Intent(Wire.RESULT).putExtra("protocol", protocol)
                .putExtra("hostConnected", true).putExtra("state", "idle").putExtra("hasJournal", false).putExtra("report", report)
                .putExtra("recoverPackage", "com.example.notes").putExtra("recoverToken", Wire.token())
                .putExtra("recoverComponent", "com.example.notes/.Main"));
    }

    /** The ops of the COMMAND broadcasts sent so far. */
    private List<String> ops() {
        List<String> ops = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (Wire.COMMAND.equals(sent.getAction())) ops.add(sent.getStringExtra("op"));
        return ops;
    }
}
