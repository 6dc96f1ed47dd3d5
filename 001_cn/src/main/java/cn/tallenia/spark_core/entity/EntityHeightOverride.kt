/*
 * Keeps per-entity height overrides for living entities in two concurrent maps keyed by UUID, one
 * for client-side entities and one for the rest. Setters record a target height and either apply
 * it at once or, when smoothSeconds is positive, let onEntityTick move currentHeight toward it
 * each tick. applyHeight stores the new height, can shift the entity so its top stays put, and
 * calls refreshDimensions. onEntitySize then rescales only the vertical part of the size being
 * computed so it matches currentHeight. Synced setters send a payload to tracking clients, which
 * arrives through applyRemote or clearRemote with position shifting turned off.
 */
package cn.tallenia.spark_core.entity

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * 实体高度调整入口（通用）。
 * - setHeight(height /方块)、setHeightScale(scale) 或 setHeightDelta(delta) 只调整碰撞箱高度，宽度不变
 * - 若 smoothSeconds > 0，则在实体 tick 里向目标高度平滑插值
 * - keepTop 默认开启：在 applyPosition 时移动实体坐标以保持顶端位置不变
 */
object EntityHeightOverride {

    /**
     * EPS is the tolerance for treating two heights or smoothing times as equal; MIN_HEIGHT is the
     * floor every requested target is raised to.
     */
    private const val EPS = 0.0001f
    private const val MIN_HEIGHT = 0.05f

    /**
     * baseHeight is the reference for delta calls, currentHeight is what the size event applies, a
     * NaN lastAppliedHeight means no refresh has happened yet, and a lastGameTime of -1 means no
     * smoothing step has run.
     */
    private data class OverrideState(
        var baseHeight: Float,
        var targetHeight: Float,
        var currentHeight: Float,
        var smoothSeconds: Float,
        var keepTop: Boolean,
        var applyPosition: Boolean,
        var lastAppliedHeight: Float = Float.NaN,
        var lastGameTime: Long = -1L,
    )

    private val overrides = ConcurrentHashMap<UUID, OverrideState>()
    private val clientOverrides = ConcurrentHashMap<UUID, OverrideState>()

    /**
     * Choosing the map by side keeps a client entity and a server entity with the same UUID from
     * sharing state.
     */
    private fun overridesOf(entity: LivingEntity): ConcurrentHashMap<UUID, OverrideState> =
        if (entity.level().isClientSide) clientOverrides else overrides

    /** 直接指定最终高度（单位：方块）。 */
    fun setHeight(entity: LivingEntity, height: Double, keepTop: Boolean = true, smoothSeconds: Double = 0.0) {
        setHeightInternal(entity, height, keepTop, smoothSeconds, applyPosition = true)
    }

    /** 以当前姿态的默认高度为基准乘以比例（scale=2 表示翻倍）。 */
    fun setHeightScale(entity: LivingEntity, scale: Double, keepTop: Boolean = true, smoothSeconds: Double = 0.0) {
        // For example, scale 2 on a pose height of 1.8 requests 3.6.
        val base = entity.getDimensions(entity.pose).height
        setHeight(entity, base * scale, keepTop, smoothSeconds)
    }

    /** 以原始高度为基准进行增量调整（delta 单位：方块）。 */
    fun setHeightDelta(entity: LivingEntity, delta: Double, keepTop: Boolean = true, smoothSeconds: Double = 0.0) {
        setHeightDeltaInternal(entity, delta, keepTop, smoothSeconds, applyPosition = true, sync = false)
    }

    /** 指定最终高度并同步到客户端（单位：方块）。 */
    fun setHeightSynced(entity: LivingEntity, height: Double, keepTop: Boolean = true, smoothSeconds: Double = 0.0) {
        // This is clamped the same way setHeightInternal clamps, so the change check compares
        // against the value that will be stored.
        val hf = height.toFloat().coerceAtLeast(MIN_HEIGHT)
        val existing = overridesOf(entity)[entity.uuid]
        val smooth = smoothSeconds.toFloat().coerceAtLeast(0f)
        // A packet is sent only for a new state or a different target, smoothing time or keepTop,
        // so repeating an identical call every tick sends nothing.
        val changed =
            existing == null ||
                abs(existing.targetHeight - hf) > EPS ||
                abs(existing.smoothSeconds - smooth) > EPS ||
                existing.keepTop != keepTop
        val applied = setHeightInternal(entity, hf.toDouble(), keepTop, smoothSeconds, applyPosition = true)
        if (!entity.level().isClientSide && changed) {
            EntityHeightOverridePayload.sendToTracking(entity, true, applied, keepTop, smooth)
        }
    }

    /** 以原始高度为基准增量调整并同步到客户端（delta 单位：方块）。 */
    fun setHeightDeltaSynced(entity: LivingEntity, delta: Double, keepTop: Boolean = true, smoothSeconds: Double = 0.0) {
        setHeightDeltaInternal(entity, delta, keepTop, smoothSeconds, applyPosition = true, sync = true)
    }

    /** 清理调整，恢复到原始尺寸，并同步到客户端。 */
    fun clearSynced(entity: LivingEntity) {
        // The local state is removed on either side, but only the server sends the clear.
        clear(entity)
        if (!entity.level().isClientSide) {
            EntityHeightOverridePayload.sendToTracking(entity, false, 0f, false, 0f)
        }
    }

    fun clear(entity: LivingEntity) {
        // Dimensions are refreshed only when state was actually removed, so the size event finds
        // no entry and the game's own size returns.
        if (overridesOf(entity).remove(entity.uuid) != null) {
            entity.refreshDimensions()
        }
    }

    fun isActive(entity: LivingEntity): Boolean = overridesOf(entity).containsKey(entity.uuid)

    fun currentHeight(entity: LivingEntity): Float? = overridesOf(entity)[entity.uuid]?.currentHeight

    @SubscribeEvent
    fun onEntitySize(event: EntityEvent.Size) {
        val living = event.entity as? LivingEntity ?: return
        val state = overridesOf(living)[living.uuid] ?: return
        val targetHeight = state.currentHeight
        // A non-finite or non-positive current height leaves the computed size untouched.
        if (!targetHeight.isFinite() || targetHeight <= 0f) return

        val oldSize = event.newSize
        val baseHeight = oldSize.height
        // This guard avoids dividing by a near-zero base height.
        if (baseHeight <= EPS) return

        // For example, a base of 1.8 and a current height of 0.9 give a factor of 0.5, and the
        // width factor of 1 keeps the width.
        val heightFactor = targetHeight / baseHeight
        event.newSize = oldSize.scale(1f, heightFactor)
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Pre) {
        val living = event.entity as? LivingEntity ?: return
        val state = overridesOf(living)[living.uuid] ?: return
        // State for dead or removed entities is dropped so the map does not keep stale UUIDs.
        if (!living.isAlive || living.isRemoved) {
            overridesOf(living).remove(living.uuid)
            return
        }

        val target = state.targetHeight
        val current = state.currentHeight
        val newHeight = if (state.smoothSeconds <= EPS) {
            target
        } else {
            val gameTime = living.level().gameTime
            val last = state.lastGameTime
            // 首次插值时按一个 tick（0.05 秒）计算
            val dtSeconds = if (last < 0) 0.05f else (gameTime - last).coerceAtLeast(0L) / 20f
            state.lastGameTime = gameTime
            // Each step covers the fraction alpha of the remaining gap. With smoothSeconds 1 and
            // one tick, alpha is 0.05, so moving from 1.8 toward 0.9 goes first to 1.755. The
            // height only approaches the target, and the EPS check below ends the movement.
            val alpha = (dtSeconds / state.smoothSeconds).coerceIn(0f, 1f)
            current + (target - current) * alpha
        }

        // Once the step is within EPS, a refresh happens only if the last applied height differs,
        // so a settled override does not refresh every tick.
        if (abs(newHeight - current) <= EPS) {
            if (state.lastAppliedHeight.isNaN() || abs(state.lastAppliedHeight - newHeight) > EPS) {
                applyHeight(living, state, newHeight, force = true)
            }
            return
        }

        applyHeight(living, state, newHeight, force = false)
    }

    private fun applyHeight(entity: LivingEntity, state: OverrideState, newHeight: Float, force: Boolean) {
        val oldHeight = state.currentHeight
        state.currentHeight = newHeight

        if (state.keepTop && state.applyPosition) {
            // Shrinking from 1.8 to 0.9 raises y by 0.9, which keeps the top at the same height.
            // Remote states have applyPosition false and skip this.
            val deltaUp = (oldHeight - newHeight).toDouble()
            if (abs(deltaUp) > 1.0e-9) {
                entity.setPos(entity.x, entity.y + deltaUp, entity.z)
            }
        }

        // refreshDimensions fires the size event, which reads the currentHeight set above, so this
        // must come after that assignment.
        if (force || state.lastAppliedHeight.isNaN() || abs(state.lastAppliedHeight - newHeight) > EPS) {
            entity.refreshDimensions()
            state.lastAppliedHeight = newHeight
        }
    }

    internal fun applyRemote(entity: LivingEntity, height: Float, keepTop: Boolean, smoothSeconds: Float) {
        // Deltas are not sent, so the client's own pose height becomes the base height for a new
        // state.
        val base = entity.getDimensions(entity.pose).height
        setHeightInternal(entity, height.toDouble(), keepTop, smoothSeconds.toDouble(), applyPosition = false, baseHeightHint = base)
    }

    internal fun clearRemote(entity: LivingEntity) {
        clear(entity)
    }

    private fun setHeightInternal(
        entity: LivingEntity,
        height: Double,
        keepTop: Boolean,
        smoothSeconds: Double,
        applyPosition: Boolean,
        baseHeightHint: Float? = null,
    ): Float {
        val target = height.toFloat().coerceAtLeast(MIN_HEIGHT)
        val base = entity.getDimensions(entity.pose).height

        // Reusing currentHeight, baseHeight, lastAppliedHeight and lastGameTime lets a new target
        // smooth from where the entity already is. A fresh state starts at the pose height.
        val state = overridesOf(entity).compute(entity.uuid) { _, existing ->
            val current = existing?.currentHeight ?: base
            val baseH = existing?.baseHeight ?: (baseHeightHint ?: base)
            OverrideState(
                baseHeight = baseH,
                targetHeight = target,
                currentHeight = current,
                smoothSeconds = smoothSeconds.toFloat().coerceAtLeast(0f),
                keepTop = keepTop,
                applyPosition = applyPosition,
                lastAppliedHeight = existing?.lastAppliedHeight ?: Float.NaN,
                lastGameTime = existing?.lastGameTime ?: -1L,
            )
        }!!

        state.targetHeight = target
        state.keepTop = keepTop
        state.applyPosition = applyPosition
        state.smoothSeconds = smoothSeconds.toFloat().coerceAtLeast(0f)

        // With no smoothing the target is applied immediately and forced; otherwise onEntityTick
        // moves toward it.
        if (state.smoothSeconds <= EPS) {
            applyHeight(entity, state, target, force = true)
        }
        // The clamped target is returned, and synced callers send it.
        return target
    }

    private fun setHeightDeltaInternal(
        entity: LivingEntity,
        delta: Double,
        keepTop: Boolean,
        smoothSeconds: Double,
        applyPosition: Boolean,
        sync: Boolean,
    ) {
        val existing = overridesOf(entity)[entity.uuid]
        // Deltas are measured from the base height captured when the override began, so they do
        // not stack: +0.5 on 1.8 gives 2.3 however often it is called.
        val baseHeight = existing?.baseHeight ?: entity.getDimensions(entity.pose).height
        val target = (baseHeight + delta.toFloat()).coerceAtLeast(MIN_HEIGHT)
        val smooth = smoothSeconds.toFloat().coerceAtLeast(0f)
        val changed =
            existing == null ||
                abs(existing.targetHeight - target) > EPS ||
                abs(existing.smoothSeconds - smooth) > EPS ||
                existing.keepTop != keepTop
        val applied = setHeightInternal(entity, target.toDouble(), keepTop, smoothSeconds, applyPosition, baseHeightHint = baseHeight)
        // Packets go out only when the caller asked to sync, the code runs off the client side,
        // and something changed.
        if (sync && !entity.level().isClientSide && changed) {
            EntityHeightOverridePayload.sendToTracking(entity, true, applied, keepTop, smooth)
        }
    }
}
