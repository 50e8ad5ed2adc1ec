/*
 * Finds, opens and trims this app's own tasks through ActivityManager.AppTask. A diagnostic task
 * is recognised by its component and by a valid token in the intent identifier. openDiagnostic
 * reuses such a task or starts a fresh one, and trimIdle finishes surplus main and diagnostic
 * tasks.
 */
package dev.local.sunwindowdemo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;

import java.util.List;

final class TaskTools {
    /**
     * Task id of the diagnostic task trimIdle keeps; while it is negative, trimIdle picks the
     * highest diagnostic task id instead.
     */
    static int liveDiagnostic = -1;

    static boolean diagnostic(Intent intent) {
        return intent != null && intent.getComponent() != null
                && "dev.nativecomplements.module".equals(intent.getComponent().getPackageName())
                && DiagnosticActivity.class.getName().equals(intent.getComponent().getClassName())
                && Wire.validToken(intent.getIdentifier());
    }

    /**
     * Brings the first diagnostic task it finds to the front. Only when none is found does it
     * start DiagnosticActivity in a new task carrying a new token. A RuntimeException from one
     * task skips just that task.
     */
    static void openDiagnostic(Activity activity) {
        for (ActivityManager.AppTask task : activity.getSystemService(ActivityManager.class).getAppTasks())
            try {
                if (diagnostic(task.getTaskInfo().baseIntent)) { task.moveToFront(); return; }
            } catch (RuntimeException ignored) {}
        activity.startActivity(new Intent(activity, DiagnosticActivity.class)
                .setIdentifier(Wire.token())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void trimIdle(Activity activity) {
        List<ActivityManager.AppTask> tasks = activity.getSystemService(ActivityManager.class).getAppTasks();
        int kept = liveDiagnostic;
        if (kept < 0)
            for (ActivityManager.AppTask task : tasks)
                try {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (diagnostic(info.baseIntent)) kept = Math.max(kept, info.taskId);
                } catch (RuntimeException ignored) {}
        for (ActivityManager.AppTask task : tasks)
            try {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                Intent intent = info.baseIntent;
                // && binds tighter than ||, so a task is finished when it is a MainActivity task
                // of the module package or a diagnostic task, and is neither the caller's task nor
                // kept. With diagnostic tasks 12 and 17 and liveDiagnostic at -1, kept becomes 17
                // and task 12 is finished.
                if (info.taskId != activity.getTaskId() && info.taskId != kept && intent != null
                        && intent.getComponent() != null
                        && ("dev.nativecomplements.module".equals(intent.getComponent().getPackageName())
                            && MainActivity.class.getName().equals(intent.getComponent().getClassName())
                            || diagnostic(intent)))
                    task.finishAndRemoveTask();
            } catch (RuntimeException ignored) {}
    }
}
