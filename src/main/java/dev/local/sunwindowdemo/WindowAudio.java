/*
 * Mutes playback of chosen app UIDs by applying a silent volume shaper to each of their active
 * players, reaching hidden framework getters, constructors and player methods through reflection.
 * setMuted edits the muted UID set, registers a playback callback on first mute, then calls sync
 * with the current active players. The callback calls sync again on every playback change. sync
 * shapes newly seen players of muted UIDs, tracks them by player id in shaped, and releases
 * players that ended or whose UID was unmuted. It unregisters the callback once no UID is muted;
 * instances come only from create, which returns null if any lookup fails.
 */
package dev.local.sunwindowdemo;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.VolumeShaper;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Per-UID playback mute through the framework player volume shaper. */
final class WindowAudio {
    /**
     * Both the mute configuration and the id-only reference configuration carry this id, so the
     * terminate sent with the reference names the shaper that mute installed.
     */
    private static final int SHAPER_ID = 21335;

    private final AudioManager audio;
    private final Handler handler;
    private final Consumer<String> log;
    private final Method clientUid;
    private final Method playerId;
    private final Method playerProxy;
    private final Method applyShaper;
    private final VolumeShaper.Configuration mute;
    private final VolumeShaper.Configuration reference;
    private final VolumeShaper.Operation terminate;
    /**
     * Concurrent set because isMuted and setMuted may read it from threads other than the callback
     * handler.
     */
    private final Set<Integer> muted = ConcurrentHashMap.newKeySet();
    /**
     * Player interface id to the configuration that was shaped; sync uses the stored configuration
     * to release or re-check the owner UID after the player changes.
     */
    private final Map<Integer, AudioPlaybackConfiguration> shaped = new HashMap<>();
    private final AudioManager.AudioPlaybackCallback callback =
            new AudioManager.AudioPlaybackCallback() {
                @Override public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                    sync(configs);
                }
            };
    /**
     * Set by setMuted on first registration and cleared by sync once the muted set is empty, so
     * the callback is registered at most once at a time.
     */
    private boolean registered;

    private WindowAudio(Context context, Handler handler, Consumer<String> log) throws Exception {
        this.audio = context.getSystemService(AudioManager.class);
        this.handler = handler;
        this.log = log;
        if (audio == null) throw new IllegalStateException("AudioManager missing");
        clientUid = AudioPlaybackConfiguration.class.getDeclaredMethod("getClientUid");
        playerId = AudioPlaybackConfiguration.class.getDeclaredMethod("getPlayerInterfaceId");
        playerProxy = AudioPlaybackConfiguration.class.getDeclaredMethod("getPlayerProxy");
        // These getters are hidden framework members, so each is made accessible before use.
        for (Method method : new Method[]{clientUid, playerId, playerProxy}) method.setAccessible(true);
        Class<?> playerType = playerProxy.getReturnType();
        applyShaper = playerType.getDeclaredMethod("applyVolumeShaper",
                VolumeShaper.Configuration.class, VolumeShaper.Operation.class);
        applyShaper.setAccessible(true);
        // Both curve points have volume 0, so over its 1 ms duration the shaper holds the player
        // at silence rather than fading.
        VolumeShaper.Configuration.Builder builder = new VolumeShaper.Configuration.Builder()
                .setDuration(1).setCurve(new float[]{0f, 1f}, new float[]{0f, 0f});
        Method setId = builder.getClass().getDeclaredMethod("setId", int.class);
        setId.setAccessible(true);
        // The builder's id setter is hidden; without it the mute shaper would not share SHAPER_ID
        // with reference.
        setId.invoke(builder, SHAPER_ID);
        mute = builder.build();
        Constructor<VolumeShaper.Configuration> reference =
                VolumeShaper.Configuration.class.getDeclaredConstructor(int.class);
        reference.setAccessible(true);
        // A configuration built from the id alone, used only to address the existing shaper when
        // terminating it.
        this.reference = reference.newInstance(SHAPER_ID);
        // The operation builder and its terminate step are not public, so the terminate operation
        // is assembled reflectively once here.
        Class<?> operationBuilderType = Class.forName("android.media.VolumeShaper$Operation$Builder");
        Constructor<?> operationBuilderConstructor = operationBuilderType.getDeclaredConstructor();
        operationBuilderConstructor.setAccessible(true);
        Object operationBuilder = operationBuilderConstructor.newInstance();
        Method terminateOperation = operationBuilderType.getDeclaredMethod("terminate");
        Method buildOperation = operationBuilderType.getDeclaredMethod("build");
        terminateOperation.setAccessible(true);
        buildOperation.setAccessible(true);
        terminateOperation.invoke(operationBuilder);
        terminate = (VolumeShaper.Operation) buildOperation.invoke(operationBuilder);
    }

    /**
     * Catches LinkageError too, so a missing hidden member yields null and a log line rather than
     * crashing the caller.
     */
    static WindowAudio create(Context context, Handler handler, Consumer<String> log) {
        try {
            WindowAudio audio = new WindowAudio(context, handler, log);
            log.accept("WINDOW_AUDIO_READY native per-UID volume shaper");
            return audio;
        } catch (Exception | LinkageError e) {
            log.accept("WINDOW_AUDIO_UNAVAILABLE " + FrameworkAccess.reason(e));
            return null;
        }
    }

    boolean isMuted(int uid) { return muted.contains(uid); }

    boolean setMuted(int uid, boolean enabled) {
        // UIDs below 10 000 are system UIDs, not apps, and are refused without touching state.
        if (uid < 10_000) return false;
        try {
            if (enabled) {
                if (!registered) {
                    audio.registerAudioPlaybackCallback(callback, handler);
                    registered = true;
                }
                muted.add(uid);
            } else {
                muted.remove(uid);
            }
            // Runs on unmute as well, so players of the removed UID are released and the callback
            // can be unregistered.
            sync(audio.getActivePlaybackConfigurations());
            log.accept("WINDOW_AUDIO uid=" + uid + " muted=" + enabled);
            return true;
        } catch (RuntimeException e) {
            // On failure the UID is dropped and sync runs with no active players, so every tracked
            // player counts as ended and is released.
            muted.remove(uid);
            sync(List.of());
            log.accept("WINDOW_AUDIO_FAILED " + FrameworkAccess.reason(e));
            return false;
        }
    }

    private void shape(AudioPlaybackConfiguration config, boolean enabled) throws Exception {
        // A null proxy is skipped silently, so sync still records the player as shaped.
        Object player = playerProxy.invoke(config);
        if (player != null) applyShaper.invoke(player,
                enabled ? mute : reference, enabled ? VolumeShaper.Operation.PLAY : terminate);
    }

    private void sync(List<AudioPlaybackConfiguration> configs) {
        Map<Integer, AudioPlaybackConfiguration> active = new HashMap<>();
        try {
            for (AudioPlaybackConfiguration config : configs) {
                int id = (int) playerId.invoke(config);
                active.put(id, config);
                // Skips players whose UID is not muted and players already shaped, so each player
                // gets the mute shaper once; active still records every player for the release
                // pass.
                if (!muted.contains((int) clientUid.invoke(config)) || shaped.containsKey(id)) continue;
                try {
                    shape(config, true);
                    // Recorded only after shaping succeeds, so a failed player is tried again on
                    // the next sync.
                    shaped.put(id, config);
                } catch (Exception e) {
                    log.accept("WINDOW_AUDIO_PLAYER_FAILED player=" + id + " " +
                            FrameworkAccess.reason(e));
                }
            }
            for (var iterator = shaped.entrySet().iterator(); iterator.hasNext();) {
                var entry = iterator.next();
                // Keeps an entry only while its player is still active and its UID is still muted;
                // anything else is released.
                if (active.containsKey(entry.getKey()) && muted.contains((int) clientUid.invoke(entry.getValue())))
                    continue;
                try {
                    shape(entry.getValue(), false);
                } catch (Exception e) {
                    log.accept("WINDOW_AUDIO_RELEASED_PLAYER player=" + entry.getKey() + " " +
                            FrameworkAccess.reason(e));
                }
                // Removed even when release threw, so a dead player is never retried.
                iterator.remove();
            }
        } catch (Exception e) {
            log.accept("WINDOW_AUDIO_SYNC_FAILED " + FrameworkAccess.reason(e));
        }
        // Checked even after a sync failure, so unmuting the last UID still unregisters the
        // callback.
        if (muted.isEmpty() && registered) {
            try {
                audio.unregisterAudioPlaybackCallback(callback);
                registered = false;
            } catch (RuntimeException e) {
                log.accept("WINDOW_AUDIO_UNREGISTER_FAILED " + FrameworkAccess.reason(e));
            }
        }
    }
}
