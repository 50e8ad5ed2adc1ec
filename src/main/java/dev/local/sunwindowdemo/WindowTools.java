/*
 * Uses reflection to drive SystemUI's quick settings screen-record tile, and injects a SysRq key
 * press to take a screenshot. install must run first. It resolves and checks the tile methods,
 * then hooks the tile factory so the factory instance is captured whenever SystemUI creates a
 * tile, and reports the outcome through the callback. record then uses the captured factory to
 * build one screenrecord tile, caches it, and clicks it. All state is static and shared across
 * calls, and both actions catch their exceptions and return false.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;
import java.util.function.Consumer;

final class WindowTools {
    /**
     * Filled in by the createTile hook. It stays null until SystemUI has created a tile, and until
     * then record returns false.
     */
    private static Object factory;
    private static Method create;
    private static Method click;
    private static Method setSpec;
    /**
     * Created lazily and reused, so every click after the first goes to the same tile instance.
     */
    private static Object recordTile;

    static void install(XposedInterface xposed, ClassLoader loader,
                        Consumer<String> onReady) {
        try {
            Class<?> factoryClass = Class.forName(
                    "com.android.systemui.qs.tileimpl.QSFactoryImpl", false, loader);
            Class<?> tileClass = Class.forName(
                    "com.android.systemui.qs.tileimpl.QSTileImpl", false, loader);
            Class<?> expandableClass = Class.forName(
                    "com.android.systemui.animation.Expandable", false, loader);
            Method createTile = factoryClass.getDeclaredMethod("createTile", String.class);
            Method clickTile = tileClass.getDeclaredMethod("click", expandableClass);
            Method setTileSpec = tileClass.getDeclaredMethod("setTileSpec", String.class);
            // Checks return types as well as names. If the shape differs, the thrown exception
            // lands in the catch below and is reported as unavailable, with the exception's simple
            // name.
            if (!createTile.getReturnType().getName()
                    .equals("com.android.systemui.plugins.qs.QSTile")
                    || clickTile.getReturnType() != void.class
                    || setTileSpec.getReturnType() != void.class) {
                throw new NoSuchMethodException("recording tile shape");
            }
            createTile.setAccessible(true);
            clickTile.setAccessible(true);
            setTileSpec.setAccessible(true);
            xposed.hook(createTile)
                    .setExceptionMode(
                            XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept(chain -> {
                // Returns the real tile untouched; the hook only records which factory object did
                // the creating.
                Object tile = chain.proceed();
                factory = chain.getThisObject();
                return tile;
            });
            create = createTile;
            click = clickTile;
            setSpec = setTileSpec;
            onReady.accept("WINDOW_RECORD_ADAPTER_READY");
        } catch (Throwable failure) {
            onReady.accept("WINDOW_RECORD_ADAPTER_UNAVAILABLE "
                    + failure.getClass().getSimpleName());
        }
    }

    static boolean record() {
        try {
            if (factory == null || create == null) return false;
            // If creation returns null, nothing is cached, and the next call tries again.
            if (recordTile == null) {
                recordTile = create.invoke(factory, "screenrecord");
                if (recordTile == null) return false;
                setSpec.invoke(recordTile, "screenrecord");
            }
            // Passes a single null argument for the Expandable parameter. The explicit array keeps
            // null from being read as a null varargs array.
            click.invoke(recordTile, new Object[]{null});
            return true;
        } catch (Exception failure) {
            Log.w("NativeComplements", "WINDOW_RECORD_FAILED", failure);
            return false;
        }
    }

    static boolean screenshot(Context context) {
        try {
            InputManager manager = context.getSystemService(InputManager.class);
            Method inject = InputManager.class.getDeclaredMethod(
                    "injectInputEvent", InputEvent.class, int.class);
            inject.setAccessible(true);
            long now = SystemClock.uptimeMillis();
            // Sends a down event and then an up event with the same timestamps. The result is true
            // only if both injections report success.
            boolean down = (boolean) inject.invoke(manager,
                    new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_SYSRQ, 0), 0);
            boolean up = (boolean) inject.invoke(manager,
                    new KeyEvent(now, now, KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_SYSRQ, 0), 0);
            return down && up;
        } catch (Exception failure) {
            Log.w("NativeComplements", "WINDOW_SCREENSHOT_FAILED", failure);
            return false;
        }
    }
}
