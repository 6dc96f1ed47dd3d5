/*
 * Tracks particle instances started inside an action window, keyed by window execution ID and then
 * by node ID, and ends them according to each playback's EndMode. restart records a playback for a
 * node and force-removes any previous playback for that node. update takes the window's elapsed
 * seconds, finishes the playbacks whose duration has passed, and drops the window's map once it is
 * empty. close ends every remaining playback of a window, forcing removal when interrupted. Ending
 * goes through ParticleEffects, which either stops an instance or only stops its emission.
 */
package cn.velvatec.particle.action;

import cn.velvatec.particle.api.ParticleEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * 动作窗口内正在播放的粒子实例的运行时记录，按窗口执行 ID 与节点 ID 跟踪。
 *
 * <p>时间源为窗口已执行的秒数。</p>
 */
public final class ActionWindowParticlePlayback {
    /**
     * 播放结束时对粒子实例的处理方式。
     */
    public enum EndMode {
        REMOVE,
        STOP_EMITTING,
        LET_FINISH;

        public static EndMode fromInput(String value) {
            // Null, blank or unrecognised input falls back to REMOVE; matching ignores case and
            // surrounding spaces, so " Let_Finish " gives LET_FINISH.
            return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
                case "stop_emitting" -> STOP_EMITTING;
                case "let_finish" -> LET_FINISH;
                default -> REMOVE;
            };
        }
    }

    private record ActivePlayback(List<UUID> instanceIds,
                                  float startedAtSeconds,
                                  int durationTicks,
                                  boolean continuous,
                                  EndMode endMode) {
    }

    /**
     * Static state shared by all owners; a window's inner map leaves it when update finds it empty
     * or when close runs.
     */
    private static final Map<UUID, Map<String, ActivePlayback>> ACTIVE = new ConcurrentHashMap<>();

    private ActionWindowParticlePlayback() {
    }

    public static void restart(Entity owner,
                               UUID windowExecutionId,
                               String nodeId,
                               List<UUID> instanceIds,
                               float startedAtSeconds,
                               int durationTicks,
                               boolean continuous,
                               EndMode endMode) {
        if (owner == null || windowExecutionId == null || nodeId == null || nodeId.isBlank()) {
            return;
        }
        Map<String, ActivePlayback> byNode = ACTIVE.computeIfAbsent(windowExecutionId, ignored -> new ConcurrentHashMap<>());
        // Negative durations are clamped to 0, which hasDurationElapsed never treats as elapsed,
        // so such a playback ends only through a later restart of the node or through close.
        ActivePlayback previous = byNode.put(nodeId, new ActivePlayback(List.copyOf(instanceIds), startedAtSeconds,
                Math.max(0, durationTicks), continuous, endMode));
        if (previous != null) {
            // A replaced playback is always force-removed, whatever its EndMode.
            finish(owner.level(), previous, true);
        }
    }

    public static void update(Entity owner, UUID windowExecutionId, float windowElapsedSeconds) {
        if (owner == null || windowExecutionId == null) {
            return;
        }
        Map<String, ActivePlayback> byNode = ACTIVE.get(windowExecutionId);
        if (byNode == null) {
            return;
        }
        List<String> completed = new ArrayList<>();
        for (Map.Entry<String, ActivePlayback> entry : byNode.entrySet()) {
            ActivePlayback playback = entry.getValue();
            if (hasDurationElapsed(playback.startedAtSeconds(), windowElapsedSeconds, playback.durationTicks())) {
                finish(owner.level(), playback, false);
                completed.add(entry.getKey());
            }
        }
        completed.forEach(byNode::remove);
        if (byNode.isEmpty()) {
            // The two-argument remove drops the entry only if the key still maps to this same
            // inner map.
            ACTIVE.remove(windowExecutionId, byNode);
        }
    }

    public static void close(Entity owner, UUID windowExecutionId, boolean interrupted) {
        if (owner == null || windowExecutionId == null) {
            return;
        }
        // The window map is removed before its playbacks are finished, so later update calls for
        // this ID find nothing.
        Map<String, ActivePlayback> byNode = ACTIVE.remove(windowExecutionId);
        if (byNode == null) {
            return;
        }
        byNode.values().forEach(playback -> finish(owner.level(), playback, interrupted));
    }

    /**
     * 时长为正且窗口时间已达到起点加时长时返回 true；零时长不会按时长结束。
     */
    static boolean hasDurationElapsed(float startedAtSeconds, float windowElapsedSeconds, int durationTicks) {
        // Durations are in ticks at 20 per second, so a 30-tick playback started at 1.0 s ends
        // once the window reaches 2.5 s.
        return durationTicks > 0 && windowElapsedSeconds - startedAtSeconds >= durationTicks / 20.0f;
    }

    /**
     * 中断时无条件移除；否则仅 REMOVE 模式立即移除。
     */
    static boolean shouldRemoveImmediately(boolean interrupted, EndMode endMode) {
        return interrupted || endMode == EndMode.REMOVE;
    }

    /**
     * STOP_EMITTING 总是停止发射；LET_FINISH 仅对持续粒子停止发射。
     */
    public static boolean shouldStopEmitting(boolean continuous, EndMode endMode) {
        // Because && binds tighter than ||, this reads as STOP_EMITTING, or LET_FINISH with a
        // continuous playback; REMOVE yields false.
        return endMode == EndMode.STOP_EMITTING || endMode == EndMode.LET_FINISH && continuous;
    }

    private static void finish(Level level, ActivePlayback playback, boolean forceRemove) {
        for (UUID instanceId : playback.instanceIds()) {
            // Removal takes precedence over stopping emission, and LET_FINISH on a non-continuous
            // playback leaves the instance untouched so it runs out by itself.
            if (shouldRemoveImmediately(forceRemove, playback.endMode())) {
                ParticleEffects.stop(level, instanceId);
            } else if (shouldStopEmitting(playback.continuous(), playback.endMode())) {
                ParticleEffects.stopEmitting(level, instanceId);
            }
        }
    }
}
