package dev.local.sunwindowdemo.features.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.ServiceManager;
import android.os.ShellCallback;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/** The sensor service shell commands MotionAccess runs to restrict and restore an app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorCommandTest.Services.class)
public class SensorCommandTest {
    /** Hands out the sensor service below, as system_server's service manager would. */
    @Implements(ServiceManager.class)
    public static class Services extends ShadowServiceManager {
        static IBinder sensors;

        @Implementation
        protected static IBinder getService(String name) {
            return "sensorservice".equals(name) ? sensors : ShadowServiceManager.getService(name);
        }
    }

    /** Stands in for the native sensor service: records the command and answers with code. */
    static final class SensorService extends Binder {
        String[] args;
        int code;

        @Override
        public void onShellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
                String[] args, ShellCallback callback, ResultReceiver result) {
            this.args = args;
            try (FileOutputStream stream = new FileOutputStream(code == 0 ? out : err)) {
                stream.write((code == 0 ? "idle" : "unknown package").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            result.send(code, null);
        }
    }

    @Test
    public void restrictAndRestoreRunUidStateCommandsAndFailuresThrow() throws Exception {
        SensorService service = new SensorService();
        Services.sensors = service;
        SensorCommand command = new SensorCommand();
        assertEquals("idle", command.execute("get-uid-state", "android"));
        command.restrict("com.example.game");
        assertArrayEquals(new String[]{"set-uid-state", "com.example.game", "idle"}, service.args);
        command.restore("com.example.game");
        assertArrayEquals(new String[]{"reset-uid-state", "com.example.game"}, service.args);
        service.code = 255;
        Exception failure = assertThrows(IllegalStateException.class, () -> command.restrict("com.example.game"));
        assertTrue(failure.getMessage(), failure.getMessage().contains("unknown package"));
    }
}
