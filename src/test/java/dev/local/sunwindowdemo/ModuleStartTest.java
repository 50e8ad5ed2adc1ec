package dev.local.sunwindowdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.github.libxposed.api.StandInHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The framework's part, as ModuleHost plays it, for every process in scope.list. */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    @Test
    public void initListModulesLoadInEveryScopeProcess() throws Throwable {
        // Loading casts each listed class to XposedModule, so a missing or foreign class throws.
        assertEquals(6, StandInHost.loadModules(getClass().getClassLoader()).size());
        assertTrue(ModuleHost.run("android").contains(
                "I/SunWindowDemo5: SYSTEM_SERVER_START eligible=true attempted=false"));
        assertTrue(ModuleHost.run("com.google.android.apps.nexuslauncher").stream()
                .anyMatch(line -> line.startsWith("I/CornerGuard: ")));
        // In SystemUI, BackBridge's hook on the Application's onCreate starts the overlay host.
        assertTrue(ModuleHost.run("com.android.systemui").contains("I/BackLong: BACK_CONNECTED"));
        assertNotNull(SystemUiHost.live);
    }
}
