/*
 * Carries commands from this app to a system-side backend, and frames back from it. Requests are
 * COMMAND broadcasts to the android package, stamped with the protocol number, an op name and
 * target fields. They go through sendRequest, which adds host state when running inside SystemUI
 * and attaches the LEASE binder, plus FRAMES when a listener is set. acceptBackend stores a
 * control binder, and after that control and the back-gesture calls transact with it directly.
 * Incoming frames are coalesced, so only the newest reaches the listener on the main thread.
 */
package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.app.BroadcastOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.view.SurfaceControl;

import java.util.UUID;
import java.util.function.Consumer;

final class Wire {
    static final String PKG = "dev.nativecomplements.module";
    static final String COMMAND = PKG + ".COMMAND";
    static final String RESULT = PKG + ".RESULT";
    static final String PERMISSION = PKG + ".CONTROL";

    /**
     * Every outgoing command and every accepted frame carries this number; a frame with any other
     * value is dropped.
     */
    static final int PROTOCOL = 16;
    static final String CHANNEL = PKG + ".frames.v16";
    static final int MESSAGE = 1;
    /**
     * Transaction codes for the control endpoint. MESSAGE is also the only code that FRAMES
     * handles itself.
     */
    static final int PREPARE_BACK = 2, CANCEL_BACK = 3, FINISH_BACK = 4;

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The same instance is attached as the lease extra on every request sent through sendRequest.
     */
    static final Binder LEASE = new Binder();
    private static final Binder FRAMES = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Other codes go to the default Binder handling. A MESSAGE frame is accepted only from
            // the system uid, and must carry the channel token and one Intent with no trailing
            // data, or the enforce calls throw.
            if (code != MESSAGE) return super.onTransact(code, data, reply, flags);
            if (Binder.getCallingUid() != android.os.Process.SYSTEM_UID) return false;
            data.enforceInterface(CHANNEL);
            Intent message = Intent.CREATOR.createFromParcel(data);
            data.enforceNoDataAvail();
            if (message.getIntExtra("protocol", 0) != PROTOCOL) return false;
            // Each frame overwrites pending, and only the first frame since the last delivery
            // posts a runnable. For example, three frames that arrive before the main thread runs
            // give one delivery of the third.
            synchronized (Wire.class) {
                pending = message;
                if (!posted) {
                    posted = true;
                    main.post(Wire::deliverFrame);
                }
            }
            return true;
        }
    };
    private static Intent pending;
    private static boolean posted;
    private static Consumer<Intent> listener;
    private static volatile IBinder endpoint;

    /**
     * Takes and clears the pending frame under the lock, then calls the listener after the lock is
     * released.
     */
    private static void deliverFrame() {
        Intent message;
        synchronized (Wire.class) {
            message = pending;
            pending = null;
            posted = false;
        }
        Consumer<Intent> target = listener;
        // The message can be null here if listen(null) cleared pending after the runnable was
        // posted.
        if (target != null && message != null) target.accept(message);
    }

    /**
     * Passing null also drops the control endpoint and any queued frame. A non-null listener makes
     * later requests include the FRAMES binder.
     */
    static void listen(Consumer<Intent> value) {
        listener = value;
        if (value == null) {
            endpoint = null;
            synchronized (Wire.class) { pending = null; }
        }
    }

    static void acceptBackend(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent whose extras lack controlChannel sets the endpoint to null, because getBinder
        // returns null for a missing key.
        if (extras != null) endpoint = extras.getBinder("controlChannel");
    }

    /**
     * One-way send of an Intent in the frame channel format. Returns false for a null target or a
     * RemoteException.
     */
    static boolean transmit(IBinder target, Intent message) {
        if (target == null) return false;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            message.writeToParcel(data, 0);
            return target.transact(MESSAGE, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException failed) {
            return false;
        } finally {
            data.recycle();
        }
    }

    static String token() {
        return "sunwindow5:" + UUID.randomUUID();
    }

    /**
     * Accepts only the shape that token produces: the fixed prefix followed by a lowercase hex
     * UUID in 8-4-4-4-12 groups.
     */
    static boolean validToken(String token) {
        return token != null && token.matches(
                "sunwindow5:[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    /**
     * Needs two or more dot-separated segments, the first starting with a letter. For example,
     * com.example passes, while example and .example fail.
     */
    static boolean allowedPackage(String packageName) {
        return packageName != null && packageName.matches(
                "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+");
    }

    /**
     * General command builder; hideRecents is read fresh from Config on each call.
     */
    static void send(Context c, String op, String pkg, int task, String token, boolean landscape) {
        sendRequest(c, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL).putExtra("op", op)
                .putExtra("package", pkg)
                .putExtra("taskId", task)
                .putExtra("token", token)
                .putExtra("landscape", landscape)
                .putExtra("hideRecents", new Config(c).hideRecents()));
    }

    static void openIntent(Context c, String pkg, Intent signed, ResultReceiver reply) {
        // The launch intent must name the same package it is opened for. An implicit intent has a
        // null package, so it fails the equals check and is refused before anything is sent.
        if (!allowedPackage(pkg) || signed == null || !pkg.equals(signed.getPackage()))
            throw new IllegalArgumentException("suggestion target");
        // Wrap the launch in a one-shot immutable PendingIntent created by this app.
        Intent launch = new Intent(signed).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions options = ActivityOptions.makeBasic();
        // ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS (API 36), which the API 35 jar lacks.
        options.setPendingIntentCreatorBackgroundActivityStartMode(3);
        // A random request code keeps each PendingIntent distinct, instead of matching an earlier
        // one built from an equal intent.
        PendingIntent launchIntent = PendingIntent.getActivity(c, UUID.randomUUID().hashCode(),
                launch, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE,
                options.toBundle());
        Intent command = new Intent(COMMAND)
                .setPackage("android").putExtra("protocol", PROTOCOL).putExtra("op", "OPEN")
                .putExtra("package", pkg)
                .putExtra("taskId", -1).putExtra("token", token())
                .putExtra("hideRecents", new Config(c).hideRecents())
                .putExtra("shortcutLaunch", launchIntent)
                .putExtra("shortcutUser", android.os.Process.myUserHandle());
        command.putExtra("openReply", reply);
        sendRequest(c, command);
    }

    static void openApp(Context context, String pkg, boolean wakeStep) {
        sendRequest(context, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL).putExtra("op", "OPEN")
                .putExtra("package", pkg)
                .putExtra("taskId", -1)
                .putExtra("token", token())
                .putExtra("wakeStep", wakeStep)
                .putExtra("hideRecents", new Config(context).hideRecents()));
    }

    static void openNotification(Context context, String pkg, PendingIntent pending, Intent fillIn,
                                 ResultReceiver reply) {
        // Only activity PendingIntents are accepted. The creator's user handle is forwarded as
        // shortcutUser.
        if (!allowedPackage(pkg) || pending == null || !pending.isActivity())
            throw new IllegalArgumentException("notification activity");
        Intent command = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL).putExtra("op", "OPEN")
                .putExtra("package", pkg)
                .putExtra("taskId", -1).putExtra("token", token())
                .putExtra("hideRecents", new Config(context).hideRecents())
                .putExtra("shortcutLaunch", pending)
                .putExtra("shortcutUser", pending.getCreatorUserHandle())
                .putExtra("openReply", reply)
                .putExtra("notificationLaunch", true);
        // The fill-in intent is copied before it is attached.
        if (fillIn != null) command.putExtra("launchFillIn", new Intent(fillIn));
        sendRequest(context, command);
    }

    static void inputDigits(Context context, String digits, int delay, ResultReceiver reply) {
        sendRequest(context, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL).putExtra("op", "OTP_INPUT")
                .putExtra("token", token()).putExtra("digits", digits).putExtra("delay", delay)
                .putExtra("inputReply", reply));
    }

    private static void sendRequest(Context context, Intent command) {
        // Host fields are added only when this code runs in the SystemUI process. Elsewhere the
        // command goes out without them.
        if ("com.android.systemui".equals(context.getPackageName())) {
            Config config = new Config(context);
            command.putExtra("hostReady", SystemUiHost.live != null && SystemUiHost.live.ready())
                    .putExtra("lastTouch", SystemUiHost.lastTouch)
                    .putExtra("landscapeShareWindow", config.enabled()
                            && config.landscapeShareWindow())
                    .putExtra("endOnClose", config.endOnClose())
                    .putExtra("keepEdgeAwake", config.enabled()
                            && config.keepEdgeAwake())
                    .putExtra("windowDim", config.windowDim())
                    .putExtra("autoMinimizeOnOpen", config.autoMinimizeOnOpen());
        }
        Bundle arguments = new Bundle();
        arguments.putBinder("lease", LEASE);
        // FRAMES is offered only while a listener exists, so no frames are invited when nothing
        // would consume them.
        if (listener != null) arguments.putBinder("frameChannel", FRAMES);
        command.putExtras(arguments);
        context.sendBroadcast(command, null, BroadcastOptions.makeBasic()
                .setShareIdentityEnabled(true).toBundle());
    }

    static void send(Context c, String op) { send(c, op, PKG, -1, null, false); }

    /**
     * Synchronous call to the control endpoint. It writes the task, token, package, the pose
     * bounds and radius (null and 0 when there is no pose) and the source surface, then reads an
     * exception header and a boolean. A missing endpoint, an unhandled code or any exception gives
     * false.
     */
    static boolean prepareBack(int taskId, String token, String packageName,
                               BackVisual.Pose pose, SurfaceControl source) {
        IBinder target = endpoint;
        if (target == null) return false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeInt(taskId);
            data.writeString(token);
            data.writeString(packageName);
            data.writeTypedObject(pose == null ? null : pose.bounds(), 0);
            data.writeFloat(pose == null ? 0f : pose.radius());
            data.writeTypedObject(source, 0);
            if (!target.transact(PREPARE_BACK, data, reply, 0)) return false;
            reply.readException();
            return reply.readBoolean();
        } catch (Exception failed) {
            return false;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * One-way cancel. Failures are ignored, since there is no reply to report.
     */
    static void cancelBack(String token) {
        IBinder target = endpoint;
        if (target == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeString(token);
            target.transact(CANCEL_BACK, data, null, IBinder.FLAG_ONEWAY);
        } catch (Exception ignored) {
        } finally {
            data.recycle();
        }
    }

    /**
     * Returns the transaction read from the reply. It returns null when there is no endpoint, the
     * code is not handled, or any exception occurs.
     */
    static SurfaceControl.Transaction finishBack(String token) {
        IBinder target = endpoint;
        if (target == null) return null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CHANNEL);
            data.writeString(token);
            if (!target.transact(FINISH_BACK, data, reply, 0)) return null;
            reply.readException();
            return reply.readTypedObject(SurfaceControl.Transaction.CREATOR);
        } catch (Exception failed) {
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    static void back(Context context, String pkg, int task, String token) {
        sendRequest(context, new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL).putExtra("op", "GESTURE")
                .putExtra("package", pkg)
                .putExtra("taskId", task).putExtra("token", token)
                .putExtra("predictiveEntry", true)
                .putExtra("hideRecents", new Config(context).hideRecents()));
    }

    /**
     * Overload that sends taskId -1.
     */
    static void control(Context c, String op, String token, float value, float a, float b) {
        control(c, op, token, -1, value, a, b);
    }

    static void control(Context c, String op, String token, int taskId, float value,
                        float a, float b) {
        Intent command = new Intent(COMMAND).setPackage("android")
                .putExtra("protocol", PROTOCOL).putExtra("op", op)
                .putExtra("token", token)
                .putExtra("taskId", taskId)
                .putExtra("scale", value).putExtra("x", a).putExtra("y", b);
        // Prefer the direct binder channel; fall back to a broadcast and drop the dead endpoint.
        IBinder direct = endpoint;
        // transmit also returns false for a null endpoint, so with no backend the command always
        // goes by broadcast.
        if (transmit(direct, command)) return;
        endpoint = null;
        c.sendBroadcast(command, null,
                BroadcastOptions.makeBasic().setShareIdentityEnabled(true).toBundle());
    }

    static void notification(Context c, boolean active) {
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        // Id 5 is used for both cancel and notify, so the same entry is replaced or removed.
        if (!active) { manager.cancel(5); return; }
        manager.createNotificationChannel(new NotificationChannel("test", "小窗测试恢复", NotificationManager.IMPORTANCE_LOW));
        // Request code 5 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // contents instead of creating another.
        PendingIntent action = PendingIntent.getActivity(c, 5,
                new Intent(c, MainActivity.class).setAction("recover")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            manager.notify(5, new Notification.Builder(c, "test")
                    .setSmallIcon(android.R.drawable.ic_menu_revert)
                    .setContentTitle("小窗承载测试进行中")
                    .setContentText("点击恢复原窗口；小窗无定时退出")
                    .setContentIntent(action)
                    .setOngoing(true).build());
        } catch (SecurityException notDelivered) {
            // Posting may be refused without notification permission; ignore.
        }
    }
}
