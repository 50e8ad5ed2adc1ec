package dev.local.sunwindowdemo.features.callblocking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** 来电拦截 and 拦截记录 as a user sets them, and the bridge the system backend reads them through. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockingScreenTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final ContentResolver resolver = context.getContentResolver();

    private Bundle asSystem(String method, String arg, Bundle extras) {
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            return resolver.call(CallBlockingProvider.CONFIG, method, arg, extras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
    }

    @Test
    public void switchesAndRulesAreStoredShownAgainAndDecideIncomingCalls() {
        Launch app = new Launch();
        app.open("Calls", null);
        app.step("click:启用来电拦截");
        app.step("click:拦截陌生号码");
        app.step("click:跟随 SIM 1");
        app.step("click:添加号码规则");
        app.step("type:+86 138-0013*");
        app.step("click:保存");
        app.step("click:添加号码规则");
        app.step("type:1380013*");
        app.step("click:保存");
        assertTrue(ScreenReader.texts().contains("规则已存在"));
        app.step("type:12a");
        app.step("click:保存");
        assertTrue(ScreenReader.texts().contains("只支持数字、开头的 + 和通配符 *"));
        app.step("type:139*");
        app.step("click:保存");
        app.step("click:1380013*");
        app.step("type:137*");
        app.step("click:保存");
        app.step("click:删除 139*");

        // A new page reads everything back from the store.
        app.open("Calls", null);
        List<String> texts = ScreenReader.texts();
        assertTrue(ScreenReader.checked("启用来电拦截"));
        assertTrue(ScreenReader.checked("跟随 SIM 1"));
        assertTrue(texts.contains("137*"));
        assertFalse(texts.contains("139*") || texts.contains("1380013*"));
        assertTrue(texts.contains("跟随 SIM 1：1 条号码规则；陌生拦截开；重复放行关"));

        // The system backend's view: read, then decide as CallBlockingModule does for SIM 2.
        Bundle config = asSystem("read", null, null);
        assertTrue(config.getBoolean("enabled"));
        assertArrayEquals(new String[]{"137*"}, config.getStringArray("sim1_patterns"));
        CallBlockingRules.Decision decision = CallBlockingRules.decide(true, 1,
                config.getBoolean("sim1_reject_all"), config.getStringArray("sim1_patterns"),
                config.getBoolean("sim2_follow_sim1"), config.getBoolean("sim2_reject_all"),
                config.getStringArray("sim2_patterns"), "+86 137 0000 0000");
        assertEquals("pattern", decision.reason);
        CallBlockingRules.Decision none = CallBlockingRules.decide(true, 1, false, config.getStringArray("sim1_patterns"),
                true, false, null, "13800138000");
        assertTrue(CallBlockingRules.stranger(none, config.getBoolean("sim1_reject_strangers"), true, false,
                config.getBoolean("sim1_allow_repeat"), true, "+8613800138000").blocked);
    }

    @Test
    public void ruleDialogRefusesAnEmptyRuleAndTheHundredAndFirst() {
        String[] hundred = new String[100];
        for (int i = 0; i < 100; i++) hundred[i] = "1380000" + (100 + i);
        CallBlockingStore.setPatterns(context, 0, hundred);
        String[] more = Arrays.copyOf(hundred, 101);
        more[100] = "139*";
        assertThrows(IllegalArgumentException.class, () -> CallBlockingStore.setPatterns(context, 0, more));

        Launch app = new Launch();
        app.open("Calls", null);
        app.step("click:添加号码规则");
        app.step("click:保存");
        assertTrue(ScreenReader.texts().contains("请输入号码或通配规则"));
        app.step("type:139*");
        app.step("click:保存");
        assertTrue(ScreenReader.texts().contains("每张卡最多保存 100 条规则"));
        assertEquals(100, asSystem("read", null, null).getStringArray("sim1_patterns").length);
    }

    @Test
    public void recordedCallShowsOnTheRecordsPageUntilCleared() {
        Bundle event = new Bundle();
        event.putString("number", "+8613800138000");
        event.putInt("slot_index", 1);
        event.putString("reason", "pattern");
        event.putString("matched_pattern", "138*");
        assertTrue(asSystem("record", null, event).getBoolean("stored"));

        Launch app = new Launch();
        app.open("Calls", null);
        assertTrue(ScreenReader.texts().contains("1 条"));
        app.step("click:拦截记录");
        List<String> texts = ScreenReader.texts();
        assertTrue(texts.contains("+8613800138000"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("SIM 2 · 匹配规则 138*\n")));
        app.step("click:清空");
        app.step("click:取消");
        assertTrue(ScreenReader.texts().contains("+8613800138000"));
        app.step("click:清空");
        assertTrue(ScreenReader.texts().contains("清空拦截记录"));
        app.step("click:确认");
        assertTrue(ScreenReader.texts().contains("暂无拦截记录"));
    }
}
