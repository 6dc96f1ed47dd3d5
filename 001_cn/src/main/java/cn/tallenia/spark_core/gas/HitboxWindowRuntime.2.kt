package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object HitboxWindowRuntime {

    private val logger = SparkCore.logger("HitboxWindow")
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    private val externallyDrivenWindows: ConcurrentHashMap.KeySetView<WindowKey, Boolean> = ConcurrentHashMap.newKeySet()
    private val windowGenerations = AtomicLong()
    private val lastSlowRefreshLogNanos = ConcurrentHashMap<UUID, Long>()

    private const val POSE_REFRESH_GAP_NANOS: Long = 75_000_000L
    private const val SLOW_REFRESH_BATCH_NANOS: Long = 5_000_000L
    private const val SLOW_CONTACT_EVENT_NANOS: Long = 5_000_000L
    private const val DIAGNOSTIC_COOLDOWN_NANOS: Long = 1_000_000_000L

    @JvmStatic
    fun key(owner: Entity?, scopeId: String?, windowId: String?): WindowKey? {
        // A missing owner or blank scope gives no key; a blank window id falls back to "default",
        // so "  " and null name the same window.
        val owner = owner ?: return null
        val scope = scopeId?.trim().orEmpty()
        val window = windowId?.trim().orEmpty().ifBlank { "default" }
        if (scope.isBlank()) return null
        return WindowKey(owner.uuid, scope, window)
    }

    @JvmStatic
    fun open(owner: Entity?, key: WindowKey?, config: WindowConfig): Boolean {
        return open(owner, key, config, WindowCallbacks())
    }

    @JvmStatic
    fun open(owner: Entity?, key: WindowKey?, config: WindowConfig, callbacks: WindowCallbacks): Boolean {
        return openInternal(owner, key, config, callbacks, externallyDriven = false)
    }

    /**
     * 外部驱动窗口不会由 [tickOwner] 采样；有效期由调用方决定, 并且必须显式调用 [close]。
     * 若同一 key 已有内部驱动窗口则返回 false；已有外部驱动窗口时只重新 arm。
     */
    @JvmStatic
    fun openExternallyDriven(
        owner: Entity?,
        key: WindowKey?,
        config: WindowConfig,
        callbacks: WindowCallbacks,
    ): Boolean {
        // Client levels never get externally driven windows; an existing internally driven window
        // under this key is left untouched and reported as failure.
        if (owner == null || key == null || owner.level().isClientSide) return false
        val existing = windows[key]
        if (existing != null) {
            if (!externallyDrivenWindows.contains(key)) {
                return false
            }
            // Re-arming keeps the existing state and its generation, so handles captured earlier
            // still close it.
            existing.arm(owner, key, config, callbacks)
            return true
        }
        return openInternal(owner, key, config, callbacks, externallyDriven = true)
    }

    /**
     * 只对外部驱动窗口返回其状态的就绪标志；其他窗口总是 false。
     */
    @JvmStatic
    fun isReady(key: WindowKey?): Boolean {
        if (key == null || !externallyDrivenWindows.contains(key)) return false
        return windows[key]?.isReady() ?: false
    }

    private fun openInternal(
        owner: Entity?,
        key: WindowKey?,
        config: WindowConfig,
        callbacks: WindowCallbacks,
        externallyDriven: Boolean,
    ): Boolean {
        if (owner == null || key == null) return false
        val pos = owner.position()
        // Any failure reading the physics level counts as unavailable, and the window is not
        // opened.
        val level = runCatching { owner.level().physicsLevel }.getOrNull() ?: run {
            logger.warn(
                "Hitbox window could not open because the physics level is unavailable: owner={} scope={} window={}",
                owner.id, key.scopeId, key.windowId,
            )
            return false
        }
        val initialBounds = sensorBounds(pos, pos, config.shape, config.offset, owner)
        // Custom fields are normalized once here, so later reads of the config see the normalized
        // map.
        val normalizedConfig = config.copy(customFields = HitboxCustomFields.fromMap(config.customFields))
        val dimension = owner.level().dimension()
        val replacement = WindowState(
            normalizedConfig,
            callbacks,
            level,
            dimension,
            owner,
            key,
            pos,
            pos,
            externallyDriven,
        )
        // put replaces any window under the same key atomically; the previous state's sensor is
        // destroyed only after the new state is visible, so lookups never see an empty slot during
        // replacement.
        val previous = windows.put(key, replacement)
        if (previous != null) {
            logger.warn(
                "[CombatHitboxTrace] phase=window_replaced owner={} scope={} window={} " +
                    "previousGeneration={} generation={} previousPoseRefreshes={}",
                owner.id, key.scopeId, key.windowId, previous.generation,
                replacement.generation, previous.poseRefreshCount(),
            )
            previous.destroySensor()
        }
        // The externally driven flag is kept in a separate set and must match the state just
        // stored, otherwise tickOwner would sample a window its caller drives, or skip one it
        // should drive.
        if (externallyDriven) {
            externallyDrivenWindows.add(key)
        } else {
            externallyDrivenWindows.remove(key)
        }
        replacement.createSensor(owner, key, initialBounds)
        if (!owner.level().isClientSide && replacement.config.customFields.isNotEmpty() &&
            java.lang.Boolean.getBoolean("spark_core.hitbox_field_trace")
        ) {
            logger.info(
                "[CombatHitboxFields] open owner={} scope={} window={} fieldCount={} fields={}",
                owner.id, key.scopeId, key.windowId, replacement.config.customFields.size,
                replacement.config.customFields,
            )
        }
        return true
    }

    @JvmStatic
    fun close(key: WindowKey?): SampleResult? = close(null, key)

    @JvmStatic
    fun close(owner: Entity?, key: WindowKey?): SampleResult? {
        if (key == null) return null
        return close(owner, key, expectedGeneration = null)
    }

    /**
     * With an expected generation, only the exact state captured earlier is removed; remove(key,
     * current) fails if another thread replaced the window in between, so a reopened window is
     * never closed by a stale handle.
     */
    private fun close(owner: Entity?, key: WindowKey, expectedGeneration: Long?): SampleResult? {
        val state = if (expectedGeneration == null) {
            windows.remove(key) ?: return null
        } else {
            val current = windows[key] ?: return null
            if (current.generation != expectedGeneration) return null
            if (!windows.remove(key, current)) return null
            current
        }
        // Removing the key from the set tells whether the closed window was externally driven;
        // hits are consumed here only for internally driven windows, which the runtime sampled
        // itself.
        val externallyDriven = externallyDrivenWindows.remove(key)
        state.logCloseWithoutPoseRefresh(key)
        owner?.let {
            val collected = if (externallyDriven) {
                SampleResult(key, state.lastPayload + collectedPayload(state))
            } else {
                consumePendingHits(owner, key, state, state.lastFrom, state.lastTo)
            }
            // For hitOnce windows that are not externally driven, hits gathered at close are
            // delivered through onHit once, here.
            if (!externallyDriven &&
                state.config.hitOnce && collected.acceptedContacts.isNotEmpty()) {
                state.callbacks.onHit?.accept(collected)
            }
            val generation = state.generation
            val config = state.config
            // Debug bounds prefer the attached sensor, then the last sampled bounds, and only then
            // recompute from the last positions.
            val bounds = state.attachedBounds() ?: state.lastBounds
                ?: sensorBounds(
                    state.lastFrom, state.lastTo, state.config.shape, state.config.offset, owner,
                )
            syncDebug(owner, key, generation, config, bounds, active = false)
        }
        state.destroySensor()
        // The result always merges the last payload with everything collected, whether or not an
        // owner was given.
        return SampleResult(key, state.lastPayload + collectedPayload(state))
    }

    @JvmStatic
    fun captureOwnerScope(owner: Entity?, scopeId: String?): List<WindowHandle> {
        val owner = owner ?: return emptyList()
        val scope = scopeId?.trim().orEmpty()
        if (scope.isBlank()) return emptyList()
        val ownerUuid = owner.uuid
        return windows.entries
            .filter { (key, _) -> key.ownerUuid == ownerUuid && key.scopeId == scope }
            .map { (key, state) -> WindowHandle(key, state.generation) }
    }

    @JvmStatic
    fun closeOwnerScope(owner: Entity?, scopeId: String?): Int {
        val owner = owner ?: return 0
        val scope = scopeId?.trim().orEmpty()
        if (scope.isBlank()) return 0
        val ownerUuid = owner.uuid
        // Keys are copied first because close removes entries while the loop runs.
        val snapshot = windows.keys.filter { it.ownerUuid == ownerUuid && it.scopeId == scope }
        var closed = 0
        for (key in snapshot) {
            if (close(owner, key) != null) closed++
        }
        return closed
    }

    @JvmStatic
    fun closeOwnerScope(owner: Entity?, handles: Collection<WindowHandle>?): Int {
        if (owner == null || handles.isNullOrEmpty()) return 0
        var closed = 0
        for (handle in handles) {
            // Handles for other owners are skipped, so one owner cannot close another owner's
            // windows.
            if (handle.key.ownerUuid != owner.uuid) continue
            if (close(owner, handle.key, handle.generation) != null) closed++
        }
        return closed
    }

    @JvmStatic
    fun isOpen(key: WindowKey?): Boolean {
        return key != null && windows.containsKey(key)
    }

    @JvmStatic
    fun tickOwner(owner: Entity?) {
        if (owner == null) return
        val ownerUuid = owner.uuid
        // The key list is a snapshot; a window closed during the loop makes sample return null and
        // is skipped.
        val keys = windows.keys.filter { it.ownerUuid == ownerUuid }
        for (key in keys) {
            if (key in externallyDrivenWindows) continue
            // Sampling uses the current position as both sweep start and end, so each tick tests a
            // single pose.
            val pos = owner.position()
            val result = sample(owner, key, pos, pos) ?: continue
            if (result.acceptedContacts.isNotEmpty()) {
                // The state is looked up again because sample may have replaced or closed it; a
                // missing window drops the hit silently.
                windows[key]?.callbacks?.onHit?.accept(result)
            }
        }
    }

    @JvmStatic
    fun snapshot(key: WindowKey?): SampleResult? {
        if (key == null) return null
        val state = windows[key] ?: return null
        return SampleResult(key, state.lastPayload + collectedPayload(state))
    }

    /**
     * Unlike snapshot, this returns only the last payload without the collected contacts.
     */
    @JvmStatic
    fun snapshotCurrent(key: WindowKey?): SampleResult? {
        if (key == null) return null
        val state = windows[key] ?: return null
        return SampleResult(key, state.lastPayload)
    }

    @JvmStatic
    fun debugSnapshots(dimension: ResourceKey<Level>): List<DebugSnapshot> =
        windows.mapNotNull { (key, state) ->
            if (state.dimension != dimension) {
                null
            } else {
                DebugSnapshot(
                    key,
                    state.dimension,
                    state.lastBounds?.box ?: sweptBox(
                        state.lastFrom, state.lastTo, state.config.shape, state.config.offset, null,
                    ),
                    state.collectedTargets.size,
                )
            }
        }

}
