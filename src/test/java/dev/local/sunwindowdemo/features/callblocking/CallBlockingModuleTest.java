package dev.local.sunwindowdemo.features.callblocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionManager;
import androidx.test.core.app.ApplicationProvider;
import com.android.server.telecom.Call;
import com.android.server.telecom.CallsManager;
import com.android.server.telecom.PhoneAccountRegistrar;
import com.android.server.telecom.callfiltering.CallFilteringResult;
import dev.local.sunwindowdemo.Launch;
import dev.local.sunwindowdemo.ModuleHost;
import io.github.libxposed.api.StandInHost;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The call-blocking backend as the framework runs it in the system server, on Telecom's doubles. */
@RunWith(RobolectricTestRunner.class)
public class CallBlockingModuleTest {
    private final Context app = ApplicationProvider.getApplicationContext();

    @Test
    public void aCallMatchingASavedRuleIsRejectedAndRecordedAndOthersKeepTheirResult() throws Throwable {
        CallBlockingStore.setEnabled(app, true);
        CallBlockingStore.setPatterns(app, 0, new String[]{"138*"});
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1")
                        .buildSubscriptionInfo());
        ModuleHost.run("android");
        // Telecom makes its CallsManager; the module's constructor hook connects and loads the config.
        CallsManager manager = (CallsManager) StandInHost.call(CallsManager.class.getConstructor(
                Context.class, PhoneAccountRegistrar.class), null, app, new PhoneAccountRegistrar());
        Launch.idleWorker("NativeComplements-Calls");

        Method filter = CallsManager.class.getMethod("onCallFilteringComplete",
                Call.class, CallFilteringResult.class, boolean.class);
        PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "1");
        CallFilteringResult allowed = new CallFilteringResult.Builder().setShouldAllowCall(true).build();
        StandInHost.call(filter, manager, new Call("13800138000", sim), allowed, false);
        assertFalse(manager.completed.shouldAllowCall);
        assertTrue(manager.completed.shouldReject);
        Launch.idleWorker("NativeComplements-Calls");
        List<Bundle> records = CallBlockingStore.readRecords(app);
        assertEquals(1, records.size());
        assertEquals("13800138000", records.get(0).getString("number"));
        assertEquals("138*", records.get(0).getString("matched_pattern"));

        StandInHost.call(filter, manager, new Call("10086", sim), allowed, false);
        assertSame(allowed, manager.completed);
        Launch.idleWorker("NativeComplements-Calls");
        assertEquals(1, CallBlockingStore.readRecords(app).size());
    }
}
