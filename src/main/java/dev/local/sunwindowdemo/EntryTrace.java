/*
 * Logs a limited trace of window-manager activity for one package. arm opens a 20-second window
 * with a budget of 100 lines, and stop ends it early. transaction, state and resumed are entry
 * points that receive framework objects. Each does nothing until attach supplies the
 * window-manager lock; then it takes that lock, resolves the activity record by reflection through
 * FrameworkAccess and emits a line only when matches accepts the record. Locks are always taken in
 * the same order, the window-manager lock first and this object's monitor second, and exceptions
 * become TRACE_ERROR lines that count against the same budget.
 */
package dev.local.sunwindowdemo;

import android.content.res.Configuration;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.function.Consumer;

/** Bounded framework trace for entry layout diagnosis. */
final class EntryTrace {
    private final FrameworkAccess framework;
    private final Consumer<String> log;
    /**
     * Read without locking at the start of each entry point, so volatile makes a lock set by
     * attach visible to those threads.
     */
    private volatile Object wmLock;
    private String pkg;
    private long request;
    /**
     * Elapsed-realtime deadline in milliseconds; stop sets it to zero.
     */
    private long until;
    /**
     * Lines still allowed before the budget is spent.
     */
    private int remaining;

    EntryTrace(FrameworkAccess framework, Consumer<String> diagnosticLogger) {
        this.framework = framework;
        log = diagnosticLogger;
    }

    void attach(Object lock) {
        wmLock = lock;
    }

    synchronized void arm(String packageName, long requestId) {
        pkg = packageName;
        request = requestId;
        // Re-arming replaces the package and request id and restarts both the deadline and the
        // budget.
        until = SystemClock.elapsedRealtime() + 20_000;
        remaining = 100;
        log.accept("ENTRY_LAYOUT_TRACE_ARM request=" + request + " package=" + pkg
                + " budget=100 windowMs=20000");
    }

    synchronized void stop() {
        // A zero deadline fails the elapsedRealtime check in matches from then on, while pkg,
        // request and remaining keep their values until the next arm.
        until = 0;
    }

    private synchronized boolean matches(Object record) throws Exception {
        // Dividing the uid by Android's per-user range of 100000 keeps only user 0: uid 10123
        // passes, but 1010123, user 10, does not.
        return record != null && remaining > 0
                && SystemClock.elapsedRealtime() < until
                && pkg != null && pkg.equals(framework.field(record, "packageName"))
                && framework.integer(record, "getUid") / 100_000 == 0;
    }

    private synchronized void emit(String value) {
        // Post-decrement means the 100th call after arm sees 1 and logs, and the 101st sees 0 and
        // logs nothing.
        if (remaining-- > 0) log.accept("ENTRY_LAYOUT_" + value + " request=" + request);
    }

    private Object record(IBinder token) throws Exception {
        if (token == null) return null;
        // The static lookup takes a null receiver; callers invoke it only inside their
        // synchronized (wmLock) blocks.
        return framework.method(framework.activity, "forTokenLocked", IBinder.class).invoke(null, token);
    }

    private String identity(Object record) throws Exception {
        Object task = framework.call(record, "getTask");
        // Reports task -1 when the record has no task; the identity hash separates two records of
        // the same package.
        return " task=" + (task == null ? -1 : framework.field(task, "mTaskId"))
                + " package=" + framework.field(record, "packageName")
                + " record=" + Integer.toHexString(System.identityHashCode(record))
                + " state=" + framework.call(record, "getState")
                + " relaunching=" + framework.bool(record, "isRelaunching");
    }

    private String config(Configuration configuration) throws Exception {
        // A missing configuration prints as null instead of failing the whole line.
        if (configuration == null) return "null";
        Object window = framework.field(configuration, "windowConfiguration");
        return "{mode=" + framework.integer(window, "getWindowingMode")
                + ",bounds=" + framework.call(window, "getBounds")
                + ",appBounds=" + framework.call(window, "getAppBounds")
                + ",maxBounds=" + framework.call(window, "getMaxBounds")
                + ",orientation=" + configuration.orientation
                + ",rotation=" + framework.integer(window, "getRotation")
                + ",displayRotation=" + framework.integer(window, "getDisplayRotation")
                + ",density=" + configuration.densityDpi
                + ",dp=" + configuration.screenWidthDp + "x" + configuration.screenHeightDp
                + ",smallest=" + configuration.smallestScreenWidthDp + "}";
    }

    void transaction(IBinder token, String item, int before,
                     Object outgoing, Object incoming, boolean preTransaction) {
        // Nothing is traced before attach, so early calls cost only this check.
        if (wmLock == null) return;
        try {
            synchronized (wmLock) {
                Object record = record(token);
                if (!matches(record)) return;
                // Handles a plain Configuration pair or a MergedConfiguration pair, whose merged
                // configurations are unwrapped first; any other argument type produces no line.
                if (outgoing instanceof Configuration) {
                    Configuration effective = (Configuration) outgoing;
                    Configuration desired = (Configuration) incoming;
                    emit("TX_CONFIG item=" + item + " arg=" + before
                            + " owned=" + preTransaction
                            + identity(record)
                            + " before=" + config(effective)
                            + " outgoing=" + config(desired));
                } else if (outgoing != null
                        && outgoing.getClass().getName().equals("android.util.MergedConfiguration")) {
                    Configuration effective = (Configuration) framework.call(
                            outgoing, "getMergedConfiguration");
                    Configuration desired = (Configuration) framework.call(
                            incoming, "getMergedConfiguration");
                    emit("TX_CONFIG item=" + item + " arg=" + before
                            + " owned=" + preTransaction
                            + identity(record)
                            + " before=" + config(effective)
                            + " outgoing=" + config(desired));
                }
            }
        } catch (Exception e) {
            // Runs after the lock block has been left, so an error line never holds the
            // window-manager lock.
            emit("TRACE_ERROR " + FrameworkAccess.reason(e));
        }
    }

    void state(String event, Object record) {
        if (wmLock == null) return;
        try {
            synchronized (wmLock) {
                if (matches(record)) {
                    emit(event + identity(record)
                            + " effective=" + config(framework.config(record, false)));
                }
            }
        } catch (Exception e) {
            emit("TRACE_ERROR " + FrameworkAccess.reason(e));
        }
    }

    void resumed(IBinder token) {
        if (wmLock == null) return;
        try {
            // state takes wmLock again; Java monitors allow that on the same thread.
            synchronized (wmLock) { state("SERVER_RESUMED", record(token)); }
        } catch (Exception e) {
            emit("TRACE_ERROR " + FrameworkAccess.reason(e));
        }
    }
}
