package dev.local.sunwindowdemo;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.lang.reflect.Method;

final class ShortcutStarter {
    /**
     * Binder of the PendingIntent's target. A ClassCastException results if the target is not an
     * IInterface.
     */
    static android.os.IBinder sender(android.app.PendingIntent intent) throws Exception {
        Object target = android.app.PendingIntent.class
                .getDeclaredMethod("getTarget").invoke(intent);
        return ((android.os.IInterface) target).asBinder();
    }

    static int send(android.app.PendingIntent intent, Context context, Intent fillIn,
            android.app.PendingIntent.OnFinished completion, Handler handler,
            ActivityOptions options) throws Exception {
        // Changes the caller's options object in place before sending.
        options.setPendingIntentBackgroundActivityStartMode(3);
        Method method = android.app.PendingIntent.class.getDeclaredMethod("sendAndReturnResult",
                Context.class, int.class, Intent.class,
                android.app.PendingIntent.OnFinished.class, Handler.class,
                String.class, Bundle.class);
        if (method.getReturnType() != int.class)
            throw new NoSuchMethodException("shortcut start verdict");
        try {
            // Returns the int verdict of sendAndReturnResult. An Exception cause is rethrown
            // unwrapped; an Error stays wrapped.
            return (int) method.invoke(intent, context, 0, fillIn, completion, handler, null,
                    options.toBundle());
        } catch (java.lang.reflect.InvocationTargetException error) {
            if (error.getCause() instanceof Exception cause) throw cause;
            throw error;
        }
    }
}
