package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {
    private val logger = SparkCore.logger("HitboxWindow")

    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    private val lastSlowRefreshLogNanos = ConcurrentHashMap<UUID, Long>()

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    @JvmStatic
    fun sample(owner: Entity?, key: WindowKey?, from: Vec3?, to: Vec3?): SampleResult? {
        if (owner == null || key == null || from == null || to == null) return null
        val state = windows[key] ?: return null
        state.lastFrom = from
        state.lastTo = to
        if (state.isAttachedToNotifySource()) {
            if (state.attachedBounds() == null) {
                state.refreshAttachedPose(owner, key)
            }
        } else {
            state.updateSensorBounds(owner, from, to) { onSampleBoundsUpdated(owner, key, state, it) }
        }
        val attachedSamples = if (state.isAttachedToNotifySource()) state.queryPoseBounds() else null
        // Pending hits are consumed on every call, so each accepted contact is reported by one
        // sample only.
        val result = consumePendingHits(owner, key, state, from, to, attachedSamples)
        // Debug sync uses the newest pose bounds; an empty or null list sends nothing.
        if (!attachedSamples.isNullOrEmpty()) {
            syncDebug(owner, key, state.generation, state.config, attachedSamples.last(), true)
        }
        return result
    }

    @JvmStatic
    fun refresh(owner: Entity?, key: WindowKey?): Boolean {
        if (owner == null || key == null) return false
        val state = windows[key] ?: return false
        if (state.isAttachedToNotifySource()) {
            state.refreshAttachedPose(owner, key)
        } else {
            // A zero-length segment at the owner's position gives a sensor bounds update with no
            // sweep.
            val position = owner.position()
            state.updateSensorBounds(owner, position, position) { onRefreshBoundsUpdated(owner, key, state, it) }
        }
        return true
    }

    @JvmStatic
    fun refreshAttachedSensors(owner: Entity?) {
        if (owner == null) return
        val startedAt = System.nanoTime()
        var attachedCount = 0
        // Scans every registered window, so cost grows with all windows, not just this owner's.
        for ((key, state) in windows) {
            if (key.ownerUuid != owner.uuid) continue
            if (!state.isAttachedToNotifySource()) continue
            attachedCount++
            state.refreshAttachedPose(owner, key)
        }
        if (attachedCount == 0) return
        val endedAt = System.nanoTime()
        val durationNanos = endedAt - startedAt
        // Slow batches are logged at most once per second per owner.
        if (durationNanos >= 5_000_000L) {
            val lastLog = lastSlowRefreshLogNanos[owner.uuid] ?: 0L
            if (endedAt - lastLog >= 1_000_000_000L) {
                lastSlowRefreshLogNanos[owner.uuid] = endedAt
                logger.warn(
                    "[CombatHitboxTrace] phase=refresh_batch side={} owner={} gameTick={} windows={} durationMs={}",
                    if (owner.level().isClientSide) "CLIENT" else "SERVER",
                    owner.id,
                    owner.level().gameTime,
                    attachedCount,
                    durationNanos / 1_000_000.0,
                )
            }
        }
    }

    @JvmStatic
    fun sampleAndDispatch(owner: Entity?, key: WindowKey?, from: Vec3?, to: Vec3?): SampleResult? {
        val result = sample(owner, key, from, to) ?: return null
        // The role is read again after sampling; a window removed in between yields a null role
        // and no callback.
        val role = key?.let { windows[it]?.config?.role }
        if (shouldDispatchHitboxSample(role, result.acceptedContacts, result.observedContacts)) {
            windows[key]?.callbacks?.onHit?.accept(result)
        }
        return result
    }

    private fun onSampleBoundsUpdated(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        physicsBounds: SensorBounds,
    ) {
        syncDebug(owner, key, state.generation, state.config, physicsBounds, true)
    }

    private fun onRefreshBoundsUpdated(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        bounds: SensorBounds,
    ) {
        syncDebug(owner, key, state.generation, state.config, bounds, true)
    }

}
