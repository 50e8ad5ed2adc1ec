package dev.local.sunwindowdemo.features.suggestions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import androidx.test.core.app.ApplicationProvider;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ScreenReader;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBinder;

/** Native graphics, as in Launch: LauncherActivityInfo.getLabel measures the label's glyphs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    private static final int SYSTEM_UI = 10_050;
    private static final Uri PROVIDER = Uri.parse("content://dev.nativecomplements.module.suggestions");
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void systemUi() {
        Launch.installSystemUi(SYSTEM_UI);
    }

    private Bundle call(int uid, String method, Bundle extras) {
        ShadowBinder.setCallingUid(uid);
        return context.getContentResolver().call(PROVIDER, method, null, extras);
    }

    private List<Intent> sent(String action) {
        return shadowOf((Application) context).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** Closes the open sheet as a tap on its scrim does, letting the slide-out finish. */
    private static void closeSheet() {
        ScreenReader.click("Close sheet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void screenStoresSettingsAndSystemUiReadsThem() throws Exception {
        Launch.installApp("com.example.music", "Music");
        Launch app = new Launch();
        app.open("Suggestions", null);
        app.step("启用快捷建议");
        app.step("手电筒");
        app.step("switch:验证码填充");
        app.step("按钮显示");
        app.step("slide:显示时长=120");
        closeSheet();
        Launch.awaitCatalog();
        app.step("蓝牙音频设备");
        app.step("Music");
        app.step("验证码填充");
        app.step("短信读取");
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS},
                shadowOf(app.top()).getLastRequestedPermission().requestedPermissions);
        closeSheet();
        assertEquals(5, sent(SuggestionStore.CHANGED).size());
        assertTrue(sent(SuggestionStore.CHANGED).stream().allMatch(i -> "com.android.systemui".equals(i.getPackage())));

        app.open("Suggestions", null);
        assertTrue(ScreenReader.checked("启用快捷建议"));
        assertFalse(ScreenReader.checked("手电筒"));
        assertFalse(ScreenReader.checked("验证码填充"));
        assertTrue(ScreenReader.texts().contains("已选择 Music"));
        app.step("按钮显示");
        assertTrue(ScreenReader.texts().contains("120 秒"));

        Bundle read = call(SYSTEM_UI, "read", null);
        assertTrue(read.getBoolean("enabled") && read.getBoolean("bluetooth") && read.getBoolean("links"));
        assertFalse(read.getBoolean("torch") || read.getBoolean("otp") || read.getBoolean("hide_sms"));
        assertEquals(120, read.getInt("duration"));
        assertEquals("com.example.music", read.getString("bluetooth_app"));
    }

    @Test
    public void rotationStatusShowsOnToolsPage() {
        Bundle status = new Bundle();
        status.putString("hook", "RotationSuggestion 已挂钩");
        call(SYSTEM_UI, "rotation_status", status);
        new Launch().open("Tools", null);
        assertTrue(ScreenReader.texts().stream().anyMatch(t -> t.contains("hook: RotationSuggestion 已挂钩\n")));
    }

    @Test
    public void providerAdmitsOnlyAppAndSystemUiAndWhitelistedStatus() {
        assertThrows(SecurityException.class, () -> call(10_999, "read", null));
        assertThrows(SecurityException.class, () -> call(1000, "read", null));
        assertFalse(call(context.getApplicationInfo().uid, "read", null).getBoolean("enabled"));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI, "write", null));
        Bundle status = new Bundle();
        status.putString("hook", "ok");
        status.putString("token", "x");
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI, "rotation_status", status));
        status.remove("token");
        status.putString("click", "x".repeat(201));
        assertThrows(IllegalArgumentException.class, () -> call(SYSTEM_UI, "rotation_status", status));
        assertTrue(context.createDeviceProtectedStorageContext()
                .getSharedPreferences("rotation_status", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void storeKeepsNumbersInRangeAndRejectsUnknownSettings() {
        SuggestionStore.setDelay(context, 10);
        SuggestionStore.setDuration(context, 1000);
        SuggestionStore.setSize(context, 0);
        Bundle read = SuggestionStore.read(context);
        assertEquals(50, read.getInt("delay"));
        assertEquals(300, read.getInt("duration"));
        assertEquals(32, read.getInt("size"));
        SuggestionStore.preferences(context).edit().putInt("size", 200).putInt("delay", 0).commit();
        assertEquals(80, SuggestionStore.read(context).getInt("size"));
        assertEquals(50, SuggestionStore.read(context).getInt("delay"));
        assertThrows(IllegalArgumentException.class, () -> SuggestionStore.setBoolean(context, "torchlight", true));
        assertThrows(IllegalArgumentException.class, () -> SuggestionStore.setApp(context, "com.example.absent"));
        assertEquals("", SuggestionStore.read(context).getString("bluetooth_app"));
    }

    /** A GSM SMS-DELIVER PDU from 10086 with a UCS-2 body, as the modem hands it over. */
    private static byte[] pdu(String body) {
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {
                0x00,                          // no service centre address
                0x04,                          // SMS-DELIVER, no more messages
                0x05, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xf6, // sender 10086
                0x00, 0x08,                    // protocol id, UCS-2
                0x62, 0x21, (byte) 0x81, 0x32, 0x00, 0x00, 0x00, // 2026-12-18 23:00:00
                (byte) text.length});
        out.writeBytes(text);
        return out.toByteArray();
    }

    private void receive(String... parts) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("format", "3gpp")
                .putExtra("pdus", java.util.Arrays.stream(parts).map(SuggestionsTest::pdu).toArray());
        context.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsWithCodeGoesToSystemUiOnlyWhenOtpIsOn() {
        receive("您的验证码是 482913，5 分钟内有效。");
        assertTrue(sent(SuggestionStore.SMS).isEmpty());
        SuggestionStore.setBoolean(context, "enabled", true);
        receive("【银行】本次交易的动态码为", "：１２３４５６，请勿泄露。");
        receive("明天上午十点开会，地点 A 栋 302。");
        List<Intent> sms = sent(SuggestionStore.SMS);
        assertEquals(1, sms.size());
        assertEquals("com.android.systemui", sms.get(0).getPackage());
        assertEquals("【银行】本次交易的动态码为：１２３４５６，请勿泄露。", sms.get(0).getStringExtra("body"));
        SuggestionStore.setBoolean(context, "otp", false);
        receive("您的验证码是 482913。");
        assertEquals(1, sent(SuggestionStore.SMS).size());
    }

    @Test
    public void rulesFindCodesLinksAndPlaces() {
        assertEquals("482913", SuggestionRules.otp("您的验证码是 482913，订单号 20251218", false));
        assertEquals("123456", SuggestionRules.otp("动态码：１２３４５６", false));
        assertEquals("7788", SuggestionRules.otp("7788 is your verification code", false));
        assertNull(SuggestionRules.otp("订单 123456789 已发货，验证码稍后发送", false));
        assertNull(SuggestionRules.otp("验证码" + " ".repeat(40) + "1234", false));
        assertNull(SuggestionRules.otp("您的取件号是 5566", false));

        assertEquals(new SuggestionRules.Link("com.jingdong.app.mall", "https://item.m.jd.com/1.html", false),
                SuggestionRules.link("看看这个 https://item.m.jd.com/1.html）"));
        assertNull(SuggestionRules.link("https://xjd.com/1 京东好物推荐给你"));
        assertEquals("com.xingin.xhs", SuggestionRules.link("复制这段话打开小红书看笔记").packageName());
        assertNull(SuggestionRules.link("小红书"));
        assertTrue(SuggestionRules.link("￥AbCd1234Ef￥ 打开看看").token());

        assertEquals("com.autonavi.minimap", SuggestionRules.mapOwner("位置 https://surl.amap.com/abc"));
        assertEquals("杭州市西湖区文三路90号", SuggestionRules.address("杭州市西湖区文三路90号"));
        assertEquals("1600 Amphitheatre Parkway", SuggestionRules.address("1600 Amphitheatre Parkway"));
        assertNull(SuggestionRules.address("杭州市\n西湖区"));
        assertNull(SuggestionRules.address("验证码广场1234号"));
    }
}
