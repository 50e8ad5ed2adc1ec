package dev.local.sunwindowdemo.features.motion;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends shell commands to the native "sensorservice" binder from system_server, the same commands
 * "cmd sensorservice" takes: an idle uid state keeps a package from receiving sensor events, and a
 * reset gives it back its real state. Every failure throws.
 */
final class SensorCommand {
    private final IBinder service;
    private final Method shellCommand;

    SensorCommand() throws Exception {
        // ServiceManager and IBinder.shellCommand are hidden, so both are reached by reflection.
        service = (IBinder) Class.forName("android.os.ServiceManager")
                .getDeclaredMethod("getService", String.class).invoke(null, "sensorservice");
        if (service == null) throw new IllegalStateException("sensorservice missing");
        shellCommand = IBinder.class.getMethod("shellCommand", FileDescriptor.class,
                FileDescriptor.class, FileDescriptor.class, String[].class, ShellCallback.class,
                ResultReceiver.class);
    }

    void restrict(String packageName) throws Exception { execute(arguments(true, packageName)); }

    void restore(String packageName) throws Exception { execute(arguments(false, packageName)); }

    /**
     * restrict: "set-uid-state PKG idle"; restore: "reset-uid-state PKG".
     */
    static String[] arguments(boolean restrict, String packageName) {
        if (packageName == null || packageName.isEmpty())
            throw new IllegalArgumentException("sensor package");
        return restrict ? new String[]{"set-uid-state", packageName, "idle"}
                : new String[]{"reset-uid-state", packageName};
    }

    /**
     * Returns the command's output. A non-zero status, no status within 5 s or a failed transaction
     * throws, with the error output as message.
     */
    String execute(String... arguments) throws Exception {
        ParcelFileDescriptor[] out = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor[] err = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor in = ParcelFileDescriptor.open(new java.io.File("/dev/null"),
                ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            CountDownLatch done = new CountDownLatch(1);
            AtomicInteger code = new AtomicInteger();
            // A null handler delivers the status on the binder thread, so waiting here cannot
            // block its delivery.
            ResultReceiver result = new ResultReceiver(null) {
                @Override protected void onReceiveResult(int resultCode, android.os.Bundle data) {
                    code.set(resultCode);
                    done.countDown();
                }
            };
            shellCommand.invoke(service, in.getFileDescriptor(), out[1].getFileDescriptor(),
                    err[1].getFileDescriptor(), arguments, null, result);
            // Closing the write ends lets the reads below end at the output's end.
            out[1].close();
            err[1].close();
            if (!done.await(5, TimeUnit.SECONDS))
                throw new IllegalStateException("sensorservice " + arguments[0] + " timed out");
            String output = read(out[0]);
            if (code.get() != 0) throw new IllegalStateException("sensorservice " + arguments[0]
                    + " failed " + code.get() + ": " + read(err[0]).trim());
            return output;
        } finally {
            for (ParcelFileDescriptor descriptor : new ParcelFileDescriptor[]{
                    in, out[0], out[1], err[0], err[1]}) {
                try { descriptor.close(); } catch (IOException ignored) {}
            }
        }
    }

    private static String read(ParcelFileDescriptor descriptor) throws IOException {
        // The stream takes over the descriptor; closing it again later is harmless.
        try (ParcelFileDescriptor.AutoCloseInputStream stream =
                     new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
