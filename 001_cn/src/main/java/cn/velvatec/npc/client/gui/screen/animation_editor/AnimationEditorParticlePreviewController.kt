/*
 * Drives a live preview of the particle-effect windows attached to animation-editor notify nodes.
 * Each tick receives the timeline time and playback mode and decides whether to rebuild every
 * group. It then works out which windows should show particles, and reuses, creates or retires
 * grouped emitters to match. New groups are fast-forwarded so they look as if they started at
 * their window start. Groups for windows covering the current time live in active, ended groups
 * still playing out live in tails, render draws both, and clear resets all state so the next tick
 * rebuilds.
 */
package cn.velvatec.npc.client.gui.screen.animation_editor

import cn.velvatec.particle.action.ActionParticleWindowConfig
import cn.velvatec.particle.action.ActionWindowParticlePlayback
import cn.velvatec.particle.client.ParticleCollisionResolver
import cn.velvatec.particle.client.ParticleDefinitionLoader
import cn.velvatec.particle.client.render.ParticleRenderer
import cn.velvatec.particle.common.ParticleEffectGroupLayout
import cn.velvatec.particle.common.ParticleEmitterInstance
import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.model.ModelInstance
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.renderer.LightTexture
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.UUID
import java.util.function.Consumer
import kotlin.math.abs

/** 动画编辑器中的动作粒子窗口实时预览。 */
internal class AnimationEditorParticlePreviewController {
    /**
     * Groups for windows that cover the current time, keyed by node guid; insertion order follows
     * creation order.
     */
    private val active = LinkedHashMap<UUID, ActivePreview>()
    /**
     * Shared by all reused groups, so the reuse log line is written once every 20 reuses in total,
     * not per group.
     */
    private var continuousDiagnosticTicks = 0
    /**
     * Ended groups that keep rendering until all their emitters expire; expired entries are
     * dropped at the end of every tick.
     */
    private val tails = mutableListOf<ActivePreview>()
    private val renderer = ParticleRenderer()
    /**
     * Null before the first tick and after clear, which makes shouldRebuild return true.
     */
    private var lastTime: Float? = null
    private var lastMode = AnimationEditorPlaybackMode.STOPPED

    /**
     * samplePoseAt poses the model at a given time and returns whether that worked; this class
     * always calls it again with the current time afterwards, so the caller's pose ends at time.
     */
    fun tick(
        entity: Entity,
        level: Level,
        model: ModelInstance,
        nodes: List<AnimationEditorNotifyNode>,
        time: Float,
        mode: AnimationEditorPlaybackMode,
        samplePoseAt: (Float) -> Boolean
    ) {
        // Time since the previous tick, 0 on the first call; it is used only to advance already
        // running groups during forward playback.
        val delta = lastTime?.let { time - it } ?: 0f
        // 进度跳转或倒退时清空现有预览，之后完全重建粒子。
        val rebuild = shouldRebuild(lastTime, time, mode, lastMode)
        // On rebuild both collections are emptied without applying end behaviour, so every wanted
        // group is created fresh and simulated from its window start.
        if (rebuild) {
            active.clear()
            tails.clear()
        }

        val desired = LinkedHashMap<UUID, DesiredPreview>()
        // Only particle-window nodes are considered, sorted by track and then start so groups are
        // created in a fixed order; nodes whose fields give no config are skipped.
        nodes.asSequence()
            .filter { it.typedNotifyType == "dbe:particle_effect_window" }
            .sortedWith(compareBy<AnimationEditorNotifyNode> { it.trackIndex }.thenBy { it.startTime })
            .forEach { node ->
                val config = ActionParticleWindowConfig.fromFields(node.typedFields) ?: return@forEach
                val activeNow = isActiveAt(node.startTime, node.duration, time)
                // An inactive window is kept only during a rebuild whose tail still needs
                // reconstructing; outside rebuilds, ended windows are retired through finish
                // below.
                if (!activeNow && (!rebuild || !shouldReconstructTail(node.startTime, node.duration, time, config.endMode))) {
                    return@forEach
                }
                // Two nodes with the same guid leave only the later one in the sorted order.
                desired[node.guid] = DesiredPreview(node, config, activeNow)
            }

        // 未重建时，结束已经离开窗口的粒子组。
        if (!rebuild) {
            // The keys are copied by filterNot before removal; finish applies the end mode and
            // moves the group to tails unless it is REMOVE.
            active.keys.filterNot(desired::containsKey).forEach { id ->
                active.remove(id)?.let(::finish)
            }
        }

        // Groups created this tick are already simulated up to time, so the forward advance below
        // skips them to avoid counting delta twice.
        val evaluatedThisTick = mutableSetOf<UUID>()
        desired.forEach { (groupId, entry) ->
            val node = entry.node
            val config = entry.config
            val preview = active[groupId]
            // 配置未变时复用已有粒子实例，只更新跟随变换。
            if (preview != null && preview.config == config) {
                if (config.follow) {
                    resolveTransform(config, model)?.let {
                        applyTransform(preview, it)
                        if (config.boneRelative) {
                            firstEmitter(preview)?.reportBoneRotationDiagnostic(
                                aeText("particle.action_preview"), "bone:${config.bone}", true, true, false)
                        }
                    }
                }
                if (++continuousDiagnosticTicks >= 20) {
                    continuousDiagnosticTicks = 0
                    SparkCore.LOGGER.info(
                        "[粒子预览检测] 更新方式=连续复用 模式={} 时间={} 实例={}",
                        mode, time, firstEmitter(preview)?.getInstanceId()
                    )
                }
                return@forEach
            }
            // A group whose config changed is dropped at once, with no end behaviour and no tail,
            // and rebuilt below.
            if (preview != null) {
                active.remove(groupId)
            }

            // A null transform (missing bone) skips the group; since it is not stored, creation is
            // tried again next tick.
            val initialTransform = resolveCreationTransform(
                config, node.startTime, time, model, samplePoseAt
            ) ?: return@forEach
            val rebuilt = createPreview(groupId, entity, level, config, initialTransform) ?: return@forEach
            SparkCore.LOGGER.info(
                "[粒子预览检测] 更新方式={} 模式={} 时间={} 完整效果数={}",
                if (rebuild) "进度跳转重建" else "首次创建",
                mode, time, rebuilt.members.size
            )
            // Example: window start 1.0 and time 3.5 give 2.5 seconds; time 8.0 gives 7.0, capped
            // to 5.
            val totalElapsed = previewCatchUpSeconds(time - node.startTime)
            // For an ended window only its duration counts as emitting time: duration 1.0 and
            // total 2.5 give 1.0 active and 1.5 tail.
            val activeElapsed = if (entry.activeNow) {
                totalElapsed
            } else {
                totalElapsed.coerceAtMost(node.duration.coerceAtLeast(0f))
            }
            simulate(rebuilt, level, activeElapsed, node.startTime, time, config, model, samplePoseAt)
            if (entry.activeNow) {
                active[groupId] = rebuilt
                evaluatedThisTick += groupId
            } else {
                // The result is ignored because inactive entries only exist when
                // shouldReconstructTail passed, which excludes REMOVE.
                applyNaturalEnd(rebuilt)
                val tailElapsed = (totalElapsed - activeElapsed).coerceAtLeast(0f)
                if (tailElapsed > TIME_EPSILON && !isExpired(rebuilt)) {
                    // The tail continues from the window's end: elapsedOffset keeps pose sampling
                    // at start + activeElapsed onward, and initialize = false avoids a second zero
                    // tick.
                    simulate(
                        rebuilt, level, tailElapsed, node.startTime, time, config, model,
                        samplePoseAt, activeElapsed, initialize = false
                    )
                }
                if (!isExpired(rebuilt)) {
                    tails += rebuilt
                }
            }
        }

        // Groups already running advance in place only during forward playback with positive
        // delta; stopped and reverse modes leave them frozen unless a rebuild happens.
        if (!rebuild && mode == AnimationEditorPlaybackMode.FORWARD && delta > TIME_EPSILON) {
            active.forEach { (groupId, preview) ->
                if (groupId !in evaluatedThisTick) tickPreview(preview, level, delta)
            }
            // Following tails track the current pose; resolveTransform also returns the local
            // transform for non-bone windows.
            tails.forEach { preview ->
                if (preview.config.follow) {
                    resolveTransform(preview.config, model)?.let { applyTransform(preview, it) }
                }
                tickPreview(preview, level, delta)
            }
        }

        tails.removeIf(::isExpired)
        lastTime = time
        lastMode = mode
    }

    /**
     * View angles arrive in radians and are passed on in degrees; particles are drawn full-bright
     * regardless of world light.
     */
    fun render(
        graphics: GuiGraphics,
        viewYawRadians: Float,
        viewPitchRadians: Float,
        partialTick: Float,
        mode: AnimationEditorPlaybackMode
    ) {
        // Emitters from both collections are drawn together, skipping those no longer active.
        val emitters = (active.values + tails)
            .flatMap { preview -> preview.members.map { it.emitter } }
            .filter(ParticleEmitterInstance::isActive)
        if (emitters.isEmpty()) return
        renderer.renderPreviewAll(
            emitters,
            graphics.pose(),
            graphics.bufferSource(),
            Math.toDegrees(viewYawRadians.toDouble()).toFloat(),
            Math.toDegrees(viewPitchRadians.toDouble()).toFloat(),
            renderPartialTick(mode, partialTick),
            LightTexture.FULL_BRIGHT
        )
    }

    /**
     * lastTime is reset to null so the next tick rebuilds every group from scratch.
     */
    fun clear() {
        active.clear()
        tails.clear()
        lastTime = null
        lastMode = AnimationEditorPlaybackMode.STOPPED
    }

    /**
     * REMOVE groups are simply dropped; other end modes keep rendering as tails.
     */
    private fun finish(preview: ActivePreview) {
        if (applyNaturalEnd(preview)) tails += preview
    }

    /**
     * 应用动作窗口自然结束后的粒子行为，并返回该组是否仍需继续渲染。
     *
     * @param preview 已经完成最终窗口模拟的粒子预览分组
     * @return `true` 表示现有粒子会在结束后显式停止或让寿命正常结束；
     * `false` 表示它们立即被移除，不能加入结束后的渲染列表
     */
    private fun applyNaturalEnd(preview: ActivePreview): Boolean = when (preview.config.endMode) {
        // REMOVE drops the group; STOP_EMITTING always stops emitters; LET_FINISH stops them only
        // for continuous windows, letting one-shot emissions run out.
        ActionWindowParticlePlayback.EndMode.REMOVE -> false
        ActionWindowParticlePlayback.EndMode.STOP_EMITTING -> {
            preview.members.forEach { it.emitter.stopEmitting() }
            true
        }
        ActionWindowParticlePlayback.EndMode.LET_FINISH -> {
            if (preview.config.continuous) {
                preview.members.forEach { it.emitter.stopEmitting() }
            }
            true
        }
    }

    /**
     * Returns null when the effect id has no loaded definition. Child emitters spawned later
     * arrive through childSink into pendingMembers, with identity offset and no group following,
     * and are moved into members only by flushPendingMembers.
     */
    private fun createPreview(
        groupId: UUID,
        entity: Entity,
        level: Level,
        config: ActionParticleWindowConfig,
        transform: PreviewTransform
    ): ActivePreview? {
        val definition = ParticleDefinitionLoader.getInstance().getDefinition(config.effectId) ?: return null
        val baseTransform = transform.toMatrix()
        val preview = ActivePreview(config)
        // One shared horizontal plane at 0.0 serves as the collision reference for the group and
        // its children.
        val previewCollision = ParticleCollisionResolver.horizontalPlane(0.0)
        val childSink = Consumer<ParticleEmitterInstance> { child ->
            // 预览不查询世界方块，统一以水平面作为碰撞参考。
            child.setCollisionStrategy(previewCollision)
            child.setWorldBlockQueriesEnabled(false)
            preview.pendingMembers += PreviewMember(child, Matrix4f(), false)
        }
        // 按分组布局为每个成员创建发射器，并叠加各自的组内偏移。
        for (index in 0 until ParticleEffectGroupLayout.effectCount(config.count)) {
            val localOffset = ParticleEffectGroupLayout.offset(groupId, index, config.range)
            val offsetMatrix = Matrix4f().translate(
                localOffset.x.toFloat(),
                localOffset.y.toFloat(),
                localOffset.z.toFloat()
            )
            val emitter = ParticleEmitterInstance(
                definition,
                level,
                ParticleEffectGroupLayout.memberId(groupId, index),
                groupId,
                childSink
            ).apply {
                // Base times offset, so the member offset is applied in the group's rotated local
                // frame.
                setTransform(Matrix4f(baseTransform).mul(offsetMatrix))
                setCollisionStrategy(previewCollision)
                setWorldBlockQueriesEnabled(false)
                // Looping is allowed only for continuous windows.
                setAllowLooping(config.continuous)
                bindQueriesToEntity(entity)
                triggerInitialManualEmission()
            }
            preview.members += PreviewMember(emitter, offsetMatrix, followsGroupTransform = true)
        }
        // Moves children spawned by the initial emissions into members after the creation loop.
        flushPendingMembers(preview)
        if (config.boneRelative) {
            preview.members.firstOrNull()?.emitter?.reportBoneRotationDiagnostic(
                aeText("particle.action_preview"), "bone:${config.bone}", true, config.follow, true
            )
        }
        return preview
    }

    /**
     * Non-bone windows use their configured position and rotation directly. Bone windows return
     * null when the bone is absent from the model origin; otherwise the position goes through the
     * bone's pivot matrix and the rotation is the normalized bone rotation followed by the local
     * rotation.
     */
    private fun resolveTransform(
        config: ActionParticleWindowConfig,
        model: ModelInstance
    ): PreviewTransform? {
        val localPosition = config.finalPosition
        val localRotation = config.finalRotation()
        if (!config.boneRelative) {
            return PreviewTransform(localPosition, localRotation)
        }

        model.origin.getBone(config.bone) ?: return null
        val boneMatrix = Matrix4f(model.pose.getBonePose(config.bone).getSpaceBonePivotMatrix(1f))
        val position = boneMatrix.transformPosition(
            Vector3f(localPosition.x.toFloat(), localPosition.y.toFloat(), localPosition.z.toFloat())
        )
        val rotation = boneMatrix.getUnnormalizedRotation(Quaternionf())
            .normalize()
            .mul(localRotation)
        return PreviewTransform(
            Vec3(position.x.toDouble(), position.y.toDouble(), position.z.toDouble()),
            rotation
        )
    }

    /**
     * 骨骼相对时先把模型姿态采样到窗口开始时刻再解析初始变换，
     * 之后恢复到当前时间的姿态。
     */
    private fun resolveCreationTransform(
        config: ActionParticleWindowConfig,
        startTime: Float,
        currentTime: Float,
        model: ModelInstance,
        samplePoseAt: (Float) -> Boolean
    ): PreviewTransform? {
        // Sampling failure falls back to the current pose, in which case no restore call is made.
        if (!config.boneRelative) return resolveTransform(config, model)
        if (!samplePoseAt(startTime)) return resolveTransform(config, model)
        // The finally block restores the current pose even when resolving throws.
        return try {
            resolveTransform(config, model)
        } finally {
            // 无论读取是否成功，都恢复到当前进度的姿态。
            samplePoseAt(currentTime)
        }
    }

    /**
     * Translation is applied before rotation, so the rotation acts about the resolved position.
     */
    private fun PreviewTransform.toMatrix(): Matrix4f =
        Matrix4f()
            .translate(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
            .rotate(rotation)

    /**
     * Only group members follow; spawned children keep the transform they were created with.
     */
    private fun applyTransform(preview: ActivePreview, transform: PreviewTransform) {
        val baseTransform = transform.toMatrix()
        preview.members.forEach { member ->
            if (member.followsGroupTransform) {
                member.emitter.setFollowTransform(Matrix4f(baseTransform).mul(member.groupOffset))
            }
        }
    }

    private fun flushPendingMembers(preview: ActivePreview) {
        if (preview.pendingMembers.isEmpty()) return
        preview.members += preview.pendingMembers
        preview.pendingMembers.clear()
    }

    private fun firstEmitter(preview: ActivePreview): ParticleEmitterInstance? =
        preview.members.firstOrNull()?.emitter

    private fun isExpired(preview: ActivePreview): Boolean =
        preview.members.all { it.emitter.isExpired() }

    private fun simulate(
        preview: ActivePreview,
        level: Level,
        elapsed: Float,
        startTime: Float,
        currentTime: Float,
        config: ActionParticleWindowConfig,
        model: ModelInstance,
        samplePoseAt: (Float) -> Boolean,
        elapsedOffset: Float = 0f,
        initialize: Boolean = true
    ) {
        // The clamp is also applied here. Example: 0.12 seconds runs steps of 0.05, 0.05 and 0.02.
        var remaining = elapsed.coerceIn(0f, MAX_PREVIEW_CATCH_UP_SECONDS)
        var simulated = elapsedOffset.coerceAtLeast(0f)
        // A zero-length tick lets the initial emissions happen before any time passes; the copy
        // lets children be added while iterating.
        if (initialize) {
            preview.members.toList().forEach { it.emitter.tick(level, 0f) }
            flushPendingMembers(preview)
        }
        // Returning here happens before the try, so no pose restore is needed.
        if (remaining <= TIME_EPSILON) return

        try {
            while (remaining > TIME_EPSILON && !isExpired(preview)) {
                val step = remaining.coerceAtMost(PREVIEW_TICK_SECONDS)
                simulated += step
                // Following bone groups sample the pose at each simulated moment, so catch-up
                // tracks bone motion; non-following groups never re-sample.
                if (config.boneRelative && config.follow
                    && samplePoseAt(startTime + simulated)
                ) {
                    resolveTransform(config, model)?.let { applyTransform(preview, it) }
                }
                // Iterating a copy keeps children added during the tick out of this step until the
                // flush.
                preview.members.toList().forEach { member ->
                    if (!member.emitter.isExpired()) {
                        member.emitter.tick(level, step)
                    }
                }
                flushPendingMembers(preview)
                remaining -= step
            }
        } finally {
            // 结束时恢复到当前时间的姿态。
            samplePoseAt(currentTime)
        }
    }

    /**
     * Same stepping as simulate but without the 5-second cap or pose sampling; delta comes from
     * the time between two forward ticks.
     */
    private fun tickPreview(preview: ActivePreview, level: Level, delta: Float) {
        var remaining = delta.coerceAtLeast(0f)
        while (remaining > TIME_EPSILON && !isExpired(preview)) {
            val step = remaining.coerceAtMost(PREVIEW_TICK_SECONDS)
            preview.members.toList().forEach { member ->
                if (!member.emitter.isExpired()) {
                    member.emitter.tick(level, step)
                }
            }
            flushPendingMembers(preview)
            remaining -= step
        }
    }

    /**
     * pendingMembers buffers children created while members is being iterated.
     */
    private class ActivePreview(
        val config: ActionParticleWindowConfig,
        val members: MutableList<PreviewMember> = mutableListOf()
    ) {
        val pendingMembers = mutableListOf<PreviewMember>()
    }

    private data class DesiredPreview(
        val node: AnimationEditorNotifyNode,
        val config: ActionParticleWindowConfig,
        val activeNow: Boolean
    )

    private data class PreviewMember(
        val emitter: ParticleEmitterInstance,
        val groupOffset: Matrix4f,
        val followsGroupTransform: Boolean
    )

    private data class PreviewTransform(
        val position: Vec3,
        val rotation: Quaternionf
    )

    companion object {
        /**
         * One simulation step, giving 20 steps per simulated second.
         */
        private const val PREVIEW_TICK_SECONDS = 0.05f

        /** 时间比较使用的容差。 */
        private const val TIME_EPSILON = 0.0001f

        /** 一次补算允许模拟的最长时间。 */
        private const val MAX_PREVIEW_CATCH_UP_SECONDS = 5f

        /** 连续播放时可原地推进的最大时间步长，超过则重建预览。 */
        private const val MAX_CONTINUOUS_STEP = 0.26f

        /**
         * Zero-length windows still count as active for 0.033333335 seconds: start 1.0 and
         * duration 0 are active for times from 0.9999 up to, not including, about 1.0333.
         */
        internal fun isActiveAt(startTime: Float, duration: Float, time: Float): Boolean {
            val endTime = startTime + duration.coerceAtLeast(0.033333335f)
            return time + TIME_EPSILON >= startTime && time < endTime
        }

        /** 返回加速或跳转后需要补算的粒子存活时长，限制在补算上限内。 */
        internal fun previewCatchUpSeconds(elapsed: Float): Float =
            elapsed.coerceIn(0f, MAX_PREVIEW_CATCH_UP_SECONDS)

        /** 判断已结束的窗口在重建时是否仍需补出结束后的粒子。 */
        internal fun shouldReconstructTail(
            startTime: Float,
            duration: Float,
            time: Float,
            endMode: ActionWindowParticlePlayback.EndMode
        ): Boolean {
            // Example: start 1.0, duration 1.0, LET_FINISH at time 4.0 gives elapsed 3.0, so the
            // tail is rebuilt; at time 7.0 it is not.
            if (endMode == ActionWindowParticlePlayback.EndMode.REMOVE) return false
            val elapsed = time - startTime
            return elapsed >= duration.coerceAtLeast(0f) &&
                elapsed <= MAX_PREVIEW_CATCH_UP_SECONDS
        }

        /**
         * 判断时间变化是否需要重建全部预览：首次调用、倒退或超过
         * [MAX_CONTINUOUS_STEP] 的跳转都需要重建。
         */
        internal fun shouldRebuild(
            previousTime: Float?,
            time: Float,
            mode: AnimationEditorPlaybackMode,
            previousMode: AnimationEditorPlaybackMode
        ): Boolean {
            // STOPPED rebuilds on any time change unless the previous mode was FORWARD and the
            // change is a forward step of at most 0.26; FORWARD rebuilds on rewind or larger
            // jumps; REVERSE rebuilds on any change beyond TIME_EPSILON.
            if (previousTime == null) return true
            val delta = time - previousTime
            return when (mode) {
                AnimationEditorPlaybackMode.STOPPED ->
                    abs(delta) > TIME_EPSILON && (
                        previousMode != AnimationEditorPlaybackMode.FORWARD ||
                            delta < -TIME_EPSILON || delta > MAX_CONTINUOUS_STEP
                        )
                AnimationEditorPlaybackMode.FORWARD ->
                    delta < -TIME_EPSILON || delta > MAX_CONTINUOUS_STEP
                AnimationEditorPlaybackMode.REVERSE ->
                    abs(delta) > TIME_EPSILON
            }
        }

        /** 停止时固定使用完整帧，否则把插值系数限制在 0 到 1。 */
        internal fun renderPartialTick(
            mode: AnimationEditorPlaybackMode,
            partialTick: Float
        ): Float = if (mode == AnimationEditorPlaybackMode.STOPPED) {
            // A stopped timeline is rendered at the end of the frame.
            1f
        } else {
            partialTick.coerceIn(0f, 1f)
        }
    }
}
