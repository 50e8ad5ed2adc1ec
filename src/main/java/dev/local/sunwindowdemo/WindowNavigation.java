/*
 * Holds the state of one window-navigation launch and the rule for the form a window wakes into.
 * The launch fields set at construction are fixed; the volatile fields are filled in as the launch
 * proceeds.
 */
package dev.local.sunwindowdemo;

import android.os.IBinder;

/** Launch bookkeeping and wake rules for window navigation. */
final class WindowNavigation {
    static final class Launch {
        final long generation;
        final String hint;
        final String expectedPackage;
        final int userId;
        final IBinder sender;
        final long sentAt;
        final String foregroundPackage;
        WindowEngine.NativeForeground foreground;
        /**
         * Volatile because these are set after construction and may be read from other threads.
         */
        volatile Object task;
        volatile String targetPackage;
        volatile int taskId = -1;
        volatile boolean nativeTarget;
        volatile boolean dispatched;

        Launch(long generation, String hint, String expectedPackage, int userId,
               IBinder sender, long sentAt, String foregroundPackage) {
            this.generation = generation;
            this.hint = hint;
            this.expectedPackage = expectedPackage;
            this.userId = userId;
            this.sender = sender;
            this.sentAt = sentAt;
            this.foregroundPackage = foregroundPackage;
        }

        /**
         * The generation must match, and either the sender binder is equal or the task is the same
         * object; a null sender or task cannot match on that side.
         */
        boolean accepts(long generation, IBinder sender, Object task) {
            return this.generation == generation
                    && (this.sender != null && this.sender.equals(sender)
                    || this.task != null && this.task == task);
        }

        /**
         * A null expectedPackage accepts any package that passes the allow-list check for the
         * launch's user.
         */
        boolean targetAllowed(String pkg, int startedUserId) {
            return startedUserId == userId && Wire.allowedPackage(pkg)
                    && (expectedPackage == null || expectedPackage.equals(pkg));
        }

        /**
         * True only for a launch without an expected package whose target was marked native.
         */
        boolean keepNativeForeground() { return expectedPackage == null && nativeTarget; }
    }

    /** Only a recorded native mini window wakes back into mini form; everything else wakes normal. */
    static String wakeForm(String currentForm, boolean onTheRecord, boolean native0) {
        // For example, form "mini" on the record but not native gives "normal".
        return native0 && onTheRecord && "mini".equals(currentForm)
                ? "restore-mini"
                : "normal";
    }
}
