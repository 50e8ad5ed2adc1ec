package dev.local.sunwindowdemo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.AtomicFile;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class WindowEngine {
    final FrameworkAccess frameworkAccess;
    private final AtomicFile journal = new AtomicFile(new File("/data/system/sunwindow-demo5.json"));
    private final WindowHistory history = new WindowHistory();
    private final Map<Integer, Long> fullscreenSeen = new HashMap<>();
    private final Consumer<String> log;
    private Context context;
    private Handler handler;
    private WindowAudio audio;
    private Object wms, atm, root, lock;
    private volatile Session active;
    private volatile Session pinned;
    private volatile java.util.List<Session> sessions = java.util.List.of();
    private int endedTaskId = -1;
    private boolean recoveryReadyRechecked;
    private int recoveryWaits;
    private volatile boolean recovering;
    private Session pendingRecovery;
    private Runnable recoveryRetry;
    private String last = "后端正在初始化";
    /**
     * The new list is written to the journal before it replaces sessions, so a failed write leaves
     * both the journal and the in-memory list unchanged. The list stays immutable and is always
     * swapped whole.
     */
    private void forget(Session s) throws Exception { var next=new java.util.ArrayList<>(sessions); next.remove(s); writeJournal(next); sessions = java.util.List.copyOf(next); handler.post(this::updateContinuation);
        // The uid is unmuted only after the updated list is published, and only if no other
        // session still uses it. Sessions sharing a uid keep it muted until the last one is
        // forgotten.
        if (audio!=null&&s.uid>=0) handler.post(()->{ if (sessions.stream().noneMatch(o->o.uid==s.uid)) audio.setMuted(s.uid,false); });
        if (s.restoreForeground) { history.removed(s.taskId); fullscreenSeen.remove(s.taskId); saveHistory(); notifyRecents(); log.accept("HISTORY_FULLSCREEN_RELEASED task="+s.taskId+" source=foreground-restore"); }
        // A rotation mask that is still holding passes its hold on through transfer() before being
        // finalised.
        s.rotation.clear(); s.rotationTransitions.clear(); if (s.rotationMask!=null) { if (s.rotationMask.holding()) s.rotationMask.transfer(); s.rotationMask.afterTransaction(1f); }
        if (s.cover!=null&&!s.restoreForeground) endCover(s); if (s.decoration!=null) s.decoration.dispose();
        if (s.lease!=null&&s.death!=null) try{s.lease.unlinkToDeath(s.death,0);}catch(RuntimeException ignored){} endedTaskId=s.taskId; }
    // A mask that is still holding is kept; otherwise a new one takes over from the previous mask.
    private void holdRestoreMask(Session s, Object task) throws Exception { if (s.startMask!=null&&s.startMask.holding()) { s.startMask.hold(); return; } var previous=s.startMask; var replacement=new TaskVisibilityGuard(frameworkAccess,task); replacement.hide(); s.startMask=replacement; if (previous!=null) previous.continueWith(replacement); }
    void restoreFloatingCompat(Object task) throws Exception {
        // forAllActivities takes a Consumer, which cannot throw checked exceptions, so failures
        // are wrapped in IllegalStateException.
        frameworkAccess.call(task,"forAllActivities",new Class<?>[]{Consumer.class},(Consumer<Object>)activity -> { try {
            var controller=frameworkAccess.field(activity,"mAppCompatController"); var policy=frameworkAccess.call(controller,"getSizeCompatModePolicy"); var insets=frameworkAccess.call(policy,"getAppCompatDisplayInsets");
            // Floating size-compat insets are cleared and then read again. If they remain, the
            // restore fails rather than proceeding.
            if (insets!=null&&(Boolean)frameworkAccess.field(insets,"mIsFloating")) { frameworkAccess.call(policy,"clearSizeCompatMode"); var remaining=frameworkAccess.call(policy,"getAppCompatDisplayInsets"); if (remaining!=null&&(Boolean)frameworkAccess.field(remaining,"mIsFloating")) throw new IllegalStateException("浮动页面兼容配置尚未释放"); log.accept("FULLSCREEN_COMPAT_RELEASED task="+frameworkAccess.field(task,"mTaskId")+" page="+frameworkAccess.field(activity,"mActivityComponent")+" bounds="+frameworkAccess.call(frameworkAccess.windowConfig(activity,false),"getBounds")); }
        } catch(Exception e){ throw new IllegalStateException(e); } });
    }
    /**
     * Ready only for sessions without a live task reference, once the user is unlocked and recent
     * tasks are loaded for that user.
     */
    private boolean recoveryStateReady(Session s) throws Exception { return s.task==null&&context.getSystemService(UserManager.class).isUserUnlocked()&&(boolean)frameworkAccess.call(frameworkAccess.field(atm,"mRecentTasks"),"isRecentTasksLoaded",new Class<?>[]{int.class},s.userId); }
    private boolean releaseStaleRecovery(Session s,String reason) throws Exception { history.removed(s.taskId); fullscreenSeen.remove(s.taskId); saveHistory(); notifyRecents(); log.accept("RECOVERY_STALE_RELEASED task="+s.taskId+" reason="+reason); return true; }
    private boolean restoreTask(Session s, boolean foreground) throws Exception {
        boolean recoveryReady=recoveryStateReady(s); Object t=find(s.taskId); boolean existing=t!=null; if (!existing) t=frameworkAccess.lookup.invoke(root,s.taskId,1);
        // When the task is gone and recovery state is ready, the stale record is released and true
        // is returned, so the caller forgets it. Otherwise this returns true only if a live task
        // was already held, and false means wait.
        if (t==null) { if (recoveryReady) return releaseStaleRecovery(s,"missing-after-recents-loaded"); return s.task!=null; }
        // A reused id or a different task object is released once recovery is ready and fails
        // otherwise. With no task, no baseId and state not ready, the restore waits.
        if(!identity(t,s)||(s.task!=null&&s.task!=t)) { if (recoveryReady) return releaseStaleRecovery(s,"task-id-reused"); throw new IllegalStateException("恢复任务身份已改变"); } if (s.task==null&&s.baseId==null&&!recoveryReady) return false;
        // An attached task must still be a root leaf task directly under a task display area on
        // display 0. A nonzero relative rotation defers the restore.
        boolean attached=existing&&frameworkAccess.bool(t,"isAttached"); if (attached) { var display=frameworkAccess.call(t,"getDisplayContent"); if (display==null||(int)frameworkAccess.field(display,"mDisplayId")!=0||!frameworkAccess.bool(t,"isRootTask")||!frameworkAccess.bool(t,"isLeafTask")||!frameworkAccess.tda.isInstance(frameworkAccess.call(t,"getParent"))) throw new IllegalStateException("恢复任务层级已改变"); if (frameworkAccess.integer(t,"getRelativeDisplayRotation")!=0) return false;
        if (s.task==null) s.task=t; if (!foreground) holdRestoreMask(s,t); } if(frameworkAccess.animating(t)) return false;
        // A background restore first moves the task to the back and returns false, so a later
        // attempt continues once that move completes. If the move fails, backRequested is cleared
        // so the next attempt tries again. After that, the restore keeps waiting while the move is
        // incomplete or the task still requests visibility.
        if (attached&&!foreground&&!s.backRequested&&frameworkAccess.call(t,"topRunningActivity")!=null) { frameworkAccess.call(t,"setAlwaysOnTop",new Class<?>[]{boolean.class},false); frameworkAccess.call(t,"setFocusable",new Class<?>[]{boolean.class},true); frameworkAccess.call(frameworkAccess.field(t,"mTransitionController"),"setNoAnimation",new Class<?>[]{frameworkAccess.wc},t); s.backRequested=true; s.backComplete=false; try { if (!(boolean)frameworkAccess.call(t,"moveTaskToBack",new Class<?>[]{frameworkAccess.task},t)) throw new IllegalStateException("系统未允许任务退到后台"); } catch (Exception e) { s.backRequested=false; throw e; } return false; } if (attached&&!foreground&&((s.backRequested&&!s.backComplete)||frameworkAccess.bool(t,"isVisibleRequested"))) return false;
        // Every deferWindowLayout is matched by continueWindowLayout in the finally block, even
        // when verification throws.
        frameworkAccess.call(atm,"deferWindowLayout"); try { if(s.decoration!=null&&attached) s.decoration.remove(t); if (attached) { frameworkAccess.call(t,"setFocusable",new Class<?>[]{boolean.class},true); if (foreground) frameworkAccess.call(t,"moveToFront",new Class<?>[]{String.class},"NativeComplements-fullscreen-endpoint"); }
        if (s.restoreTranslucent) frameworkAccess.call(t,"setForceTranslucent",new Class<?>[]{boolean.class},s.forceTranslucent);
        if (attached) frameworkAccess.call(t,"setAlwaysOnTop",new Class<?>[]{boolean.class},s.alwaysOnTop); if (attached) { frameworkAccess.call(t,"setWindowingMode",new Class<?>[]{int.class},s.mode); frameworkAccess.call(t,"setBounds",new Class<?>[]{Rect.class},new Rect(s.bounds)); }
        // The requested override config must read back with the session's mode, bounds and top
        // state, or the restore throws. Resetting mLastSurfaceSize to (-1,-1) forces
        // updateSurfaceSize to apply a size. If it stays negative, the surface gets a zero style
        // and (0,0) is stored instead.
        Configuration c=s.originalConfig!=null?s.originalConfig:frameworkAccess.config(t,true); Configuration restored=new Configuration(c); frameworkAccess.call(frameworkAccess.field(restored,"windowConfiguration"),"setAlwaysOnTop",new Class<?>[]{int.class},s.topState); frameworkAccess.call(t,"onRequestedOverrideConfigurationChanged",new Class<?>[]{Configuration.class},restored); restoreFloatingCompat(t); var verify=frameworkAccess.windowConfig(t,true); if(frameworkAccess.integer(verify,"getWindowingMode")!=s.mode||!s.bounds.equals(frameworkAccess.call(verify,"getBounds"))||(int)frameworkAccess.field(verify,"mAlwaysOnTop")!=s.topState) throw new IllegalStateException("原请求配置尚未恢复"); if(attached) { if(frameworkAccess.integer(t,"getWindowingMode")!=1) throw new IllegalStateException("原全屏模式尚未恢复"); Point p=new Point(); frameworkAccess.call(t,"getRelativePosition",new Class<?>[]{Point.class},p); frameworkAccess.transform(t,1f,p.x,p.y); Point last=(Point)frameworkAccess.field(t,"mLastSurfaceSize"); last.set(-1,-1); frameworkAccess.call(t,"updateSurfaceSize",new Class<?>[]{SurfaceControl.Transaction.class},frameworkAccess.call(t,"getPendingTransaction")); if(last.x<0||last.y<0){ frameworkAccess.style(t,0,0,0f); last.set(0,0); } frameworkAccess.call(frameworkAccess.call(t,"getPendingTransaction"),"setCornerRadius",new Class<?>[]{SurfaceControl.class,float.class},frameworkAccess.field(t,"mSurfaceControl"),0f); new TaskDecoration(frameworkAccess).restoreLayer(t); if (s.startMask!=null) { if (s.startMask.holding()) s.startMask.release(); s.startMask.afterTransaction(1f); } s.rotation.clear(); if (s.rotationMask!=null) { if (s.rotationMask.holding()) s.rotationMask.release(); s.rotationMask.afterTransaction(1f); } surfaceVisible(s,true); frameworkAccess.opacity(t,1f); } frameworkAccess.call(root,"ensureActivitiesVisible"); frameworkAccess.call(root,"resumeFocusedTasksTopActivities"); frameworkAccess.call(wms,"requestTraversal"); } finally { frameworkAccess.call(atm,"continueWindowLayout"); } return true; }
    private void finishGroup(Session chosen, boolean foreground, String reason) {
        // The chosen session is moved to the end so it is restored last.
        var group=new java.util.ArrayList<Session>(); for (var s:sessions) if (s.token.equals(chosen.token)) group.add(s); group.remove(chosen); group.add(chosen);
        // If the finishing group held the active slot, the pinned session takes its place.
        try { synchronized(lock) { if(active!=null&&active.token.equals(chosen.token)) { active=pinned; pinned=null; } if(pinned!=null&&pinned.token.equals(chosen.token)) pinned=null; for(var s:group){rememberOrientation(s); s.restoreForeground=foreground&&s==chosen; s.restoring=true; s.animationRev++; s.entering=false; s.transitioning=false; s.recoveryReason=reason; s.backRequested=false; if(s.task!=null&&frameworkAccess.bool(s.task,"isAttached")) { if (s.decoration!=null) s.decoration.hide(s.task); if (!s.restoreForeground) holdRestoreMask(s,s.task); frameworkAccess.opacity(s.task,0f); }} }
        restoreGroup(group,0); report("SLOT_RESTORING");
        } catch(Throwable x) { recover("窗口恢复失败："+FrameworkAccess.reason(x)); } }
    private void restoreGroup(java.util.List<Session> group,int attempt) {
        // One session per pass: the first group member still in sessions. Once none remain, the
        // group is closed.
        if (recovering) return; try { synchronized(lock) { Session current=group.stream().filter(sessions::contains).findFirst().orElse(null);
        if(current==null) { handler.post(()->endClosedApplications(group)); report("SLOT_CLOSED"); return; } if (restoreTask(current,current.restoreForeground)) { forget(current); handler.post(()->restoreGroup(group,0)); return; }
        // Retries every 100 ms, up to 100 attempts (about 10 s), then leaves the restore pending.
        if(attempt>=100) note("RECOVERY_PENDING：窗口恢复待完成"); else handler.postDelayed(()->restoreGroup(group,attempt+1),100L); } } catch(Throwable x) { note("RECOVERY_FAILED："+FrameworkAccess.reason(x)); } }
    private void endClosedApplications(java.util.List<Session> group) {
        // endOnClose is cleared first, so the force stop is attempted at most once. It applies
        // only to uid ≥ 10000 on user 0 with no other live session for that uid, and it skips
        // persistent apps and mismatched installed uids.
        for (var s:group) if (s.endOnClose) { s.endOnClose=false; try { if (s.uid<10_000||s.userId!=0||sessions.stream().anyMatch(o->o.uid==s.uid)) continue; var application=context.getPackageManager().getApplicationInfo(s.pkg,0); if (application.uid!=s.uid||(application.flags&ApplicationInfo.FLAG_PERSISTENT)!=0) continue;
        // The stop is cancelled if the focused task's top activity belongs to this uid.
        synchronized(lock) { var focused=frameworkAccess.focused.invoke(root); var top=focused==null?null:frameworkAccess.call(focused,"topRunningActivity"); if (top!=null&&frameworkAccess.integer(top,"getUid")==s.uid) { log.accept("CLOSE_END_APP_CANCELLED foreground="+s.pkg); continue; } }
        var manager=context.getSystemService(ActivityManager.class); frameworkAccess.call(manager,"forceStopPackageAsUser",new Class<?>[]{String.class,int.class},s.pkg,s.userId); log.accept("CLOSE_END_APP package="+s.pkg+" uid="+s.uid);
        } catch(Exception x){ log.accept("CLOSE_END_APP_FAILED "+FrameworkAccess.reason(x)); }}}
    /**
     * The first pass loads the journal when nothing is in memory and queues the active session
     * last. Only that session, and only for the two listed reasons, returns to the foreground.
     * Each later pass restores one session and then reschedules.
     */
    private void recover(String reason)
    { try { synchronized(lock){ if(recoveryRetry!=null){handler.removeCallbacks(recoveryRetry);recoveryRetry=null;} if(!recovering){ cancelStart("recovery"); if(sessions.isEmpty()){ if(!journal.getBaseFile().exists()){note("IDLE：无需恢复");return;} sessions=readJournal(); } Session chosen=active; var restore=new java.util.ArrayList<>(sessions); if(chosen!=null){restore.remove(chosen);restore.add(chosen);} for(var s:restore){ s.restoreForeground=(s==chosen&&("小窗动画进入全屏".equals(reason)||"手动恢复".equals(reason))); s.restoring=true; s.animationRev++; s.entering=false; s.transitioning=false; s.opacity=0f; s.backRequested=false; s.recoveryReason=reason; if(s.task!=null&&frameworkAccess.bool(s.task,"isAttached")){ if (s.decoration!=null) s.decoration.hide(s.task); if (!s.restoreForeground) holdRestoreMask(s,s.task); frameworkAccess.opacity(s.task,0f); } } sessions=java.util.List.copyOf(restore); recovering=true; active=null; pinned=null; recoveryWaits=0; recoveryReadyRechecked=false; } if(sessions.isEmpty()){recovering=false;pendingRecovery=null;recoveryWaits=0;journal.delete();notifyRecents();note("RESTORED："+reason);return;} Session s=sessions.get(0); pendingRecovery=s; if(restoreTask(s,s.restoreForeground)) { forget(s); pendingRecovery=null; recoveryWaits=0; handler.post(recoveryRetry=()->recover(reason)); return; }
        // The wait counter resets after each restored task, so the limit of 100 waits at 100 ms
        // applies per task. Records are kept so recovery can be restarted by hand.
        if(++recoveryWaits>100) note("RECOVERY_PENDING：保留全部恢复记录，可手动恢复"); else handler.postDelayed(recoveryRetry=()->recover(reason),100L); } } catch(Throwable x){ note("RECOVERY_FAILED："+FrameworkAccess.reason(x)+"；保留全部恢复记录"); } }
    /**
     * Display size is logical size times scale, rounded, e.g. 1000×2000 at scale 0.5 shows
     * 500×1000.
     */
    private String describe(Session s) { var p=s.placement; return "taskId="+s.taskId+" package="+s.pkg+"\n"+(p==null?"等待转场结束":"逻辑="+p.width()+"×"+p.height()+"；显示="+Math.round(p.width()*p.scale())+"×"+Math.round(p.height()*p.scale())+"；scale="+p.scale())+"\n运行时长="+((SystemClock.elapsedRealtime()-s.startedAt)/1000)+" 秒（无定时退出）\n窗口配置=系统统一下发；普通应用无需作用域"; }
    /**
     * The reported state is the text before the first full-width colon, e.g. "RECOVERY_FAILED：x"
     * gives "RECOVERY_FAILED".
     */
    private void note(String text) { last=text; log.accept(text); report(text.split("：",2)[0]); }
    /**
     * True when the top fullscreen opaque window belongs to another task and requests no system
     * bars. Any failure counts as false.
     */
    private boolean backgroundImmersive(Session s) { if(s==null||s.restoring) return false; try { synchronized(lock) { var d=frameworkAccess.call(s.task,"getDisplayContent"); var policy=frameworkAccess.call(d,"getDisplayPolicy"); var top=frameworkAccess.field(policy,"mTopFullscreenOpaqueWindowState"); return top!=null&&frameworkAccess.call(top,"getTask")!=s.task&&(frameworkAccess.integer(top,"getRequestedVisibleTypes")&WindowInsets.Type.systemBars())==0; } } catch(Exception ignored){ return false; } }
}
