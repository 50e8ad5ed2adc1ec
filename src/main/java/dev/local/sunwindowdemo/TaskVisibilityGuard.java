/*
 * Keeps a task's surface invisible during a handoff by setting its alpha to 0, together with any
 * extra leash surfaces it is given. It can also force the task translucent while remembering the
 * earlier setting. hold or hide starts the masking, inTransaction carries it into outside
 * transactions, and release, transfer or continueWith end it. Once finished is set, most methods
 * return at once, and the leash restore can only be reapplied through afterTransaction.
 */
package dev.local.sunwindowdemo;

import android.view.SurfaceControl;

import java.util.LinkedHashSet;
import java.util.Set;

final class TaskVisibilityGuard {
    final Object task;
    private final FrameworkAccess access;
    private final SurfaceControl surface;
    /**
     * Kept in insertion order without duplicates; holds surfaces other than the task's own that
     * are masked along with it.
     */
    private final Set<SurfaceControl> leashes = new LinkedHashSet<>();
    /**
     * Translucency from before the first preserveBackdrop; null means there is nothing to restore.
     */
    private Boolean backdropOriginal;
    private volatile boolean finished;

    TaskVisibilityGuard(FrameworkAccess access, Object task) throws Exception {
        this.access = access;
        this.task = task;
        this.surface = (SurfaceControl) access.field(task, "mSurfaceControl");
        // The surface is captured once; hold later throws if the task has moved to a different
        // surface.
        if (surface == null || !surface.isValid())
            throw new IllegalStateException("handoff surface unavailable");
    }

    boolean holding() { return !finished; }

    void preserveBackdrop() throws Exception {
        if (finished) throw new IllegalStateException("mask already released");
        // Recorded only on the first call, so a repeat call does not store the already forced
        // true.
        if (backdropOriginal == null)
            backdropOriginal = access.bool(task, "isForceTranslucent");
        access.call(task, "setForceTranslucent", new Class[] {boolean.class}, true);
    }

    boolean originalTranslucent() throws Exception {
        return backdropOriginal != null ? backdropOriginal : access.bool(task, "isForceTranslucent");
    }

    /**
     * Forgets the recorded value, so ending the guard leaves the task translucent.
     */
    void adoptBackdrop() { backdropOriginal = null; }

    private void restoreBackdrop() throws Exception {
        if (backdropOriginal == null) return;
        access.call(task, "setForceTranslucent", new Class[] {boolean.class}, backdropOriginal);
        backdropOriginal = null;
    }

    /**
     * Sets alpha 0 both in the task's pending transaction and in a transaction applied
     * immediately.
     */
    void hide() throws Exception {
        if (finished) return;
        hold();
        commit(0f);
    }

    void hold() throws Exception {
        if (finished) return;
        if (!surface.isValid() || access.field(task, "mSurfaceControl") != surface)
            throw new IllegalStateException("handoff surface changed");
        pending(0f);
    }

    /**
     * Masks the task surface and every recorded leash inside the caller's transaction; a valid
     * addition that is not the task surface is recorded first.
     */
    void inTransaction(SurfaceControl.Transaction transaction, SurfaceControl addition) {
        if (finished) return;
        if (addition != null && addition.isValid() && addition != surface)
            leashes.add(addition);
        for (SurfaceControl leash : leashes)
            if (leash.isValid()) transaction.setAlpha(leash, 0f);
        if (surface.isValid()) transaction.setAlpha(surface, 0f);
    }

    /**
     * Ends the guard with the leashes back at full alpha but the task surface still at 0.
     */
    void transfer() throws Exception {
        if (finished) return;
        restoreBackdrop();
        restoreLeashes(0f);
        finished = true;
    }

    void release() throws Exception {
        release(1f);
    }

    void release(float alpha) throws Exception {
        if (finished) return;
        // Clamps to 0..1 and maps NaN or infinity to 0: 1.4 gives 1 and -0.2 gives 0.
        alpha = Float.isFinite(alpha)
                ? Math.max(0f, Math.min(1f, alpha)) : 0f;
        if (surface.isValid()) pending(alpha);
        restoreBackdrop();
        restoreLeashes(alpha);
        finished = true;
    }

    /**
     * Reapplies the final leash and surface alpha after a later transaction may have changed them.
     */
    void afterTransaction(float alpha) {
        if (finished) restoreLeashes(alpha);
    }

    /**
     * Hands this finished guard's leashes to a target that is still holding, and masks them and
     * the target's surface at once.
     */
    void continueWith(TaskVisibilityGuard target) {
        if (!finished || target == this || !target.holding()) return;
        target.leashes.addAll(leashes);
        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
            for (SurfaceControl leash : target.leashes)
                if (leash.isValid()) transaction.setAlpha(leash, 0f);
            target.inTransaction(transaction, null);
            transaction.apply();
        }
    }

    private void restoreLeashes(float alpha) {
        try (SurfaceControl.Transaction restore = new SurfaceControl.Transaction()) {
            for (SurfaceControl leash : leashes)
                if (leash.isValid()) restore.setAlpha(leash, 1f);
            if (surface.isValid()) restore.setAlpha(surface, alpha);
            restore.apply();
        }
    }

    private void pending(float alpha) throws Exception {
        Object transaction = access.call(task, "getPendingTransaction");
        access.call(transaction, "setAlpha", new Class[] {SurfaceControl.class, float.class},
                surface, alpha);
    }

    private void commit(float alpha) {
        try (SurfaceControl.Transaction transaction = new SurfaceControl.Transaction()) {
            transaction.setAlpha(surface, alpha).apply();
        }
    }
}
