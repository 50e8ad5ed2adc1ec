package dev.local.sunwindowdemo;

import android.content.pm.ActivityInfo;

/** Side-effect-free window policy rules. */
final class WindowPolicy {
    /** True when the start matches the recorded foreground activity, package, uid and task and is not yet dispatched. */
    static boolean nativeForeground(Object foreground, Object activity, String foregroundPackage,
                                    String activityPackage, int foregroundUid, int uid,
                                    Object foregroundTask, Object task, int activityType, boolean dispatched) {
        // Activity and task are compared by reference, not with equals.
        return foreground != null
                && foreground == activity
                && foregroundPackage != null
                && foregroundPackage.equals(activityPackage)
                && foregroundUid == uid
                && foregroundTask != null
                && foregroundTask == task
                && activityType == 1
                && !dispatched;
    }

    /** Automatic mini entry for a normal window with no assist hold and no restore in progress. */
    static boolean autoMini(boolean enabled, boolean defaultAvailable, boolean assistHold,
                            String pendingMode, boolean restoring) {
        // pendingMode must be exactly "normal"; a null mode fails.
        return enabled && defaultAvailable && !assistHold
                && "normal".equals(pendingMode) && !restoring;
    }

    /** Maps the first line of an internal failure to a short user-facing message. */
    static String failureMessage(String raw) {
        // Only the first line is matched; null becomes empty and falls through to the final
        // fallback message. The first two patterns share a single message.
        String message = raw == null ? "" : raw.split("\n", 2)[0];
        if (message.contains("等待当前任务转场")
                || message.contains("\u684c\u9762\u8f6c\u573a\u5c1a\u672a\u7ed3\u675f")) {
            return "系统转场尚未结束，请稍后重试";
        }
        if (message.contains("\u9ed8\u8ba4\u7a97\u5df2\u88ab\u5360\u7528")) {
            return "\u8bf7\u5148\u5173\u95ed\u5f53\u524d\u9ed8\u8ba4\u5c0f\u7a97";
        }
        if (message.contains("\u5148\u89e3\u9501")) return "\u8bf7\u5148\u89e3\u9501\u5c4f\u5e55";
        return "\u5c0f\u7a97\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
    }

    /** The binder caller must be an app UID that owns the task and matches the optional uid. */
    static boolean sameWindowCaller(int taskUid, int optionUid, int binderUid,
                                    String taskPackage, String binderPackage) {
        // A uid option below 0 means no uid constraint. A null or empty binder package always
        // fails.
        return binderUid >= 10_000
                && taskUid == binderUid
                && (optionUid < 0 || optionUid == binderUid)
                && binderPackage != null
                && !binderPackage.isEmpty()
                && binderPackage.equals(taskPackage);
    }

    /** Refresh the root layout only for a settled task that is resumed, paused or stopped. */
    static boolean refreshRootLayout(boolean hookEnabled, boolean currentTask, boolean transition,
                                      boolean restoreOwned, boolean transitionActive, String state) {
        // state must match one of the three names exactly; null or any other state fails.
        return hookEnabled && currentTask && !transition && !restoreOwned && !transitionActive
                && ("RESUMED".equals(state) || "PAUSED".equals(state) || "STOPPED".equals(state));
    }

    /** Both initial signals must agree on landscape. */
    static boolean initialLandscape(int requestedRotation, int configRotation) {
        // Unrecognized orientations count as portrait here, because previous is false.
        return landscape(requestedRotation, false) && landscape(configRotation, false);
    }

    /** Falls back to the remembered orientation when one exists. */
    static boolean initialLandscape(int requestedRotation, int configRotation,
                                    int persistedRotation, Boolean rememberedLandscape) {
        // The remembered value is only the default for landscape, so an explicit persisted
        // rotation still wins. For example, persisted portrait gives false even when landscape was
        // remembered.
        if (initialLandscape(requestedRotation, configRotation)) return true;
        return rememberedLandscape != null && landscape(persistedRotation, rememberedLandscape);
    }

    /** An explicit landscape or portrait orientation wins; otherwise the requested orientation decides. */
    static boolean currentLandscape(int orientation, int configRotation, boolean previous) {
        if (orientation == 2) return true;
        // Any value other than 1 or 2 defers to configRotation, and previous is kept for
        // unrecognized rotations.
        if (orientation != 1) {
            return landscape(configRotation, previous);
        }
        return false;
    }

    /** WeChat uses client mode 5; every other package uses 1. */
    static int clientMode(String packageName) {
        return "com.tencent.mm".equals(packageName) ? 5 : 1;
    }

    static boolean landscape(int orientation, boolean previous) {
        return switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> true;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> false;
            // Every other value, including unspecified and full sensor, keeps previous.
            default -> previous;
        };
    }

    /** Maps a raw coordinate through translation and scale; invalid transforms leave it unchanged. */
    static float logicalRaw(float raw, float translation, float scale) {
        // raw is returned unchanged for a non-finite translation or for a scale that is
        // non-finite, zero or negative. For example, raw 300, translation 100 and scale 2 give
        // 100.
        return !Float.isFinite(scale) || scale <= 0f || !Float.isFinite(translation)
                ? raw
                : (raw - translation) / scale;
    }

    /** Busy while an operation runs or the back navigation state is non-zero. */
    static boolean entryBusy(boolean operationBusy, int backNavigationState) {
        return operationBusy || backNavigationState != 0;
    }

    /** Normal focus may be restored for a form in 1..99 when not restoring and resumed. */
    static boolean mayRestoreNormalFocus(int currentForm, boolean restoring, int resumed) {
        // Form 0 and forms of 100 or more never qualify, and resumed must be exactly 1.
        return currentForm >= 1 && currentForm <= 99
                && !restoring
                && resumed == 1;
    }

    /** One mini activity already alive on the same task can be morphed in place. */
    static boolean morphEntry(boolean operationBusy, boolean enabled, boolean miniForm, int resumed) {
        return !operationBusy && enabled && miniForm && resumed == 1;
    }

    /** Same task object, task id and user id. */
    static boolean sameLiveTask(Object currentTask, Object boundTask, int currentTaskId, int boundTaskId,
                                int currentUserId, int boundUserId) {
        // Requires reference identity plus matching ids, so a reused task id on a new object is
        // not the same task.
        return currentTask != null && currentTask == boundTask
                && currentTaskId == boundTaskId && currentUserId == boundUserId;
    }

    /** A settled, visible and resumed mini window in windowing mode 6 with no transition pending. */
    static boolean steadyMiniTransition(boolean enabled, boolean pendingFull, int windowingMode,
                                        boolean windowVisible, boolean resumed, boolean shellTransition,
                                        boolean transitionHeld) {
        return enabled
                && !pendingFull
                && windowingMode == 6
                && windowVisible
                && resumed
                && !shellTransition
                && !transitionHeld;
    }
}
