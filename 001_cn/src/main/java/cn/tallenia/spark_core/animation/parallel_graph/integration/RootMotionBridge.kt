/*
 * Bridges root motion from the parallel animation graph to the entity's AnimController. Three
 * entry points take a whole pose, a weighted list of root transforms, or ready-made
 * RootMotionData. The pose and blended paths build one root transform, turn it into a delta
 * through a single shared RootMotionDeltaCalculator, and forward it only when it is not
 * negligible. The RootMotionData path forwards its input unchanged. When the runtime policy turns
 * extraction off, the pose and blended paths reset the calculator and submit an empty KeyAnimData,
 * while the RootMotionData path only logs and returns.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionDeltaCalculator
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionSampling
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.debug.RootMotionDiagnostics
import cn.tallenia.spark_core.debug.SparkRuntimeDiagnostics
import cn.tallenia.spark_core.util.math.toEuler
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * 50,000,000 ns is 50 ms; logRootMotionBridgeDiag stays silent unless the total time or the
 * controller time reaches it.
 */
private const val ROOT_MOTION_BRIDGE_DIAG_SLOW_NANOS = 50_000_000L

class RootMotionBridge(private val animController: AnimController) {

    private val logger = LoggerFactory.getLogger(this::class.java)

    /**
     * One calculator is shared by processRootMotion and processBlendedRootMotion, so alternating
     * between those two paths feeds the same instance; reset() and any call made with extraction
     * disabled reset it.
     */
    private val v1DeltaCalculator = RootMotionDeltaCalculator()

    /**
     * System.nanoTime of the last BridgeIn trace, used to keep those traces at least 250 ms apart
     * for this bridge instance.
     */
    private var lastRootMotionBridgeTraceNanos = 0L

    /**
     * Maps "entityId:path:source" to the game tick it was last logged, so each combination of
     * entity, path and source is throttled on its own.
     */
    private val disabledExtractionLogTicks = LinkedHashMap<String, Long>()

    /**
     * 从PoseData中提取root motion 并转换为 KeyAnimData，复用现有RootMotionDeltaCalculator
     */
    fun processRootMotion(poseData: PoseData, config: RootMotionConfig, source: Any = "PARALLEL_GRAPH", owner: AnimInstance? = null) {
        val policy = config.runtimePolicy

        // Logging goes through logExtractionDisabled, which emits at most once per 40 game ticks
        // for each key.
        if (!policy.extractsRootMotion) {
            logExtractionDisabled("pose", source, config, owner, rootMotionData = null)
            // 不提取时重置v1增量状态，并向控制器提交空变换
            v1DeltaCalculator.reset()
            animController.handleRootMotionFromGraph(KeyAnimData(), source, owner)
            return
        }

        // 1. 获取模型和root骨骼名称
        val model = animController.animatable.modelController.model
        val rootBoneName = animController.resolveRootMotionBoneName(model?.origin, owner)

        // 2. 提取root motion变换
        val rootTransform = extractRootTransform(poseData, rootBoneName)
        // A missing root bone returns without resetting the calculator and without submitting
        // anything to the controller, unlike the disabled-extraction branch above.
        if (rootTransform == null) {
            logger.trace("姿态中没有root骨骼[$rootBoneName]，跳过RootMotion处理")
            return
        }

        // 3. 获取Living实体
        val entity = animController.animatable.animatable as? LivingEntity ?: run {
            logger.trace("实体不是LivingEntity，无法应用RootMotion")
            return
        }

        // 4. 复用现有的RootMotionDeltaCalculator计算增量
        val contributor = owner ?: source
        val deltaData = v1DeltaCalculator.computeDelta(rootTransform, contributor, owner)

        // 5. 应用到实体（复用现有逻辑）
        // 只有当有意义的位移时才应用
        val rotation = deltaData.rotation
        // Squared lengths are compared with 1e-12, so magnitudes under 1e-6 are dropped. For
        // example, translation (1e-7, 0, 0) gives 1e-14 and is skipped, while a rotation of 0.001
        // on one axis gives 1e-6 and is applied. The calculator has already been advanced either
        // way.
        if (deltaData.translation.lengthSqr() >= 1e-12 || rotation.x * rotation.x + rotation.y * rotation.y + rotation.z * rotation.z >= 1e-12) {
            animController.handleRootMotionDeltaFromGraph(deltaData, source, owner)
        }
    }

    private fun extractRootTransform(poseData: PoseData, rootBoneName: String): KeyAnimData? {
        val model = animController.animatable.modelController.model
        val origin = model?.origin
        // Only component-space poses are converted to local space. If the model has no origin, the
        // pose is sampled as it is, even when it is in component space.
        val localPose = if (poseData.space == PoseSpace.COMPONENT && origin != null) {
            poseData.toLocalSpace(origin)
        } else {
            poseData
        }

        return RootMotionSampling.sampleRootMotionTransformFromPose(localPose, rootBoneName, origin)
    }

    /**
     * Only the delta calculator is cleared; the trace timestamp and the tick map used for
     * throttling are kept.
     */
    fun reset() {
        v1DeltaCalculator.reset()
        logger.debug("重置RootMotion桥接状态")
    }

    fun processBlendedRootMotion(
        transforms: List<KeyAnimData>,
        weights: List<Float>,
        config: RootMotionConfig,
        source: Any = "PARALLEL_GRAPH_BLENDED",
        owner: AnimInstance? = null
    ) {
        // The two lists pair up index by index; mismatched sizes throw IllegalArgumentException
        // before the policy is even checked.
        require(transforms.size == weights.size) { "变换数量(${transforms.size})和权重数量(${weights.size})必须相同" }

        val policy = config.runtimePolicy

        // An empty transform list with extraction enabled matches neither branch and does nothing
        // at all.
        if (transforms.isNotEmpty() && policy.extractsRootMotion) {
            val totalWeight = weights.sum()
            // Negative weights are accepted as long as the sum stays positive; the later filter
            // removes them.
            if (totalWeight <= 0f) {
                logger.warn("总权重为0，无法混合RootMotion")
                return
            }

            // Example: weights [1, 3] sum to 4 and normalize to [0.25, 0.75].
            val normalizedWeights = weights.map { it / totalWeight }

            // 过滤掉权重不大于0的变换
            val validTransforms = transforms.zip(normalizedWeights).filter { it.second > 0f }

            if (validTransforms.isEmpty()) {
                logger.trace("没有可用的root骨骼数据")
                return
            }

            // When a single pair survives, blendKeyAnimData returns its transform unscaled,
            // whatever its weight.
            val blendedTransform = blendKeyAnimData(validTransforms)

            // The living-entity check comes after blending but before computeDelta, matching
            // processRootMotion.
            val entity = animController.animatable.animatable as? LivingEntity ?: run {
                logger.trace("实体不是LivingEntity，无法应用RootMotion")
                return
            }

            val contributor = owner ?: source
            val deltaData = v1DeltaCalculator.computeDelta(blendedTransform, contributor, owner)

            val rotation = deltaData.rotation
            if (deltaData.translation.lengthSqr() >= 1e-12 || rotation.x * rotation.x + rotation.y * rotation.y + rotation.z * rotation.z >= 1e-12) {
                animController.handleRootMotionDeltaFromGraph(deltaData, source, owner)
            }
        } else if (!policy.extractsRootMotion) {
            logExtractionDisabled("blended_pose", source, config, owner, rootMotionData = null)
            // 不提取时重置v1增量状态，并向控制器提交空变换
            v1DeltaCalculator.reset()
            animController.handleRootMotionFromGraph(KeyAnimData(), source, owner)
        }
    }

    /**
     * This path bypasses the delta calculator and the 1e-12 magnitude check, and with extraction
     * disabled it neither resets nor submits an empty transform.
     */
    fun processRootMotionData(
        rootMotionData: RootMotionData,
        config: RootMotionConfig,
        source: Any = "PARALLEL_GRAPH_RM_DATA",
        owner: AnimInstance? = null
    ) {
        val totalStartNanos = System.nanoTime()
        var traceNanos = 0L
        var controllerNanos = 0L
        val policy = config.runtimePolicy

        // 如果策略不提取Root Motion，直接返回
        if (!policy.extractsRootMotion) {
            logExtractionDisabled("root_motion_data", source, config, owner, rootMotionData)
            return
        }

        // 直接从中间格式应用增量到实体
        val entity = animController.animatable.animatable as? LivingEntity ?: run {
            logger.trace("实体不是LivingEntity，无法应用RootMotion")
            return
        }

        // 直接应用增量到实体
        val traceStartNanos = System.nanoTime()
        traceRootMotionBridgeInput(rootMotionData, config, source, owner)
        traceNanos = System.nanoTime() - traceStartNanos
        val controllerStartNanos = System.nanoTime()
        animController.handleRootMotionDeltaFromGraph(rootMotionData, source, owner)
        controllerNanos = System.nanoTime() - controllerStartNanos
        logRootMotionBridgeDiag("rootMotionData", totalStartNanos, traceNanos, controllerNanos, rootMotionData, config, source, owner)
    }

    /**
     * 诊断辅助：当 RootMotion 桥接耗时超过阈值时输出日志。
     */
    private fun logRootMotionBridgeDiag(
        path: String,
        totalStartNanos: Long,
        traceNanos: Long,
        controllerNanos: Long,
        rootMotionData: RootMotionData?,
        config: RootMotionConfig,
        source: Any,
        owner: AnimInstance?
    ) {
        // The whole diagnostic costs only this check unless performance tracing is on.
        if (!SparkRuntimeDiagnostics.performanceTraceEnabled()) return

        val totalNanos = System.nanoTime() - totalStartNanos
        // Example: total 30 ms with controller 10 ms stays silent; total 60 ms logs even if the
        // controller took 5 ms.
        if (totalNanos < ROOT_MOTION_BRIDGE_DIAG_SLOW_NANOS && controllerNanos < ROOT_MOTION_BRIDGE_DIAG_SLOW_NANOS) return

        // Non-living entities produce no log, since the side, type and tick come from the entity.
        val entity = animController.animatable.animatable as? LivingEntity ?: return
        logger.info(
            "[RootMotionBridgeDiag] side={} entity={} path={} total={}ms trace={}ms controller={}ms source={} owner={} " +
                "enabled={} applies={} extracts={} input={} blend={} tick={} frame={}",
            if (entity.level().isClientSide) "CLIENT" else "SERVER",
            "${entity.type.descriptionId}#${entity.id}",
            path,
            totalNanos / 1_000_000L,
            traceNanos / 1_000_000L,
            controllerNanos / 1_000_000L,
            source,
            owner?.animIndex?.name ?: "null",
            config.enabled,
            config.runtimePolicy.appliesRootMotion,
            config.runtimePolicy.extractsRootMotion,
            formatDebugVec3(rootMotionData?.translation),
            rootMotionData?.blendWeight ?: 0f,
            entity.level().gameTime,
            animController.ikSamplingDebugFrameIndex,
        )
    }

    private fun traceRootMotionBridgeInput(
        rootMotionData: RootMotionData,
        config: RootMotionConfig,
        source: Any,
        owner: AnimInstance?
    ) {
        // Tracing runs when either issue tracing or verbose diagnostics are enabled.
        if (!RootMotionDiagnostics.issueTraceEnabled() && !RootMotionDiagnostics.verboseEnabled()) return

        val now = System.nanoTime()
        // The 250 ms gate is shared by every source and owner on this bridge, so inputs arriving
        // within the window are skipped regardless of who sent them.
        if (now - lastRootMotionBridgeTraceNanos < 250_000_000L) return
        lastRootMotionBridgeTraceNanos = now

        val entity = animController.animatable.animatable as? LivingEntity
        val translation = rootMotionData.translation
        logger.info(
            "[RootMotion-BridgeIn] entity={} source={} owner={} enabled={} applies={} retention={} weight={} rm=({}, {}, {}) inputBlend={}",
            entity?.id,
            source,
            owner?.animIndex,
            config.enabled,
            config.runtimePolicy.appliesRootMotion,
            fmtRootMotionTrace(config.vanillaMovementRetention),
            fmtRootMotionTrace(config.blendWeight),
            fmtRootMotionTrace(translation.x),
            fmtRootMotionTrace(translation.y),
            fmtRootMotionTrace(translation.z),
            fmtRootMotionTrace(rootMotionData.blendWeight.toDouble())
        )
    }

    private fun fmtRootMotionTrace(value: Double?): String {
        // Null, NaN and infinite values all print as "null"; Locale.ROOT keeps '.' as the decimal
        // separator.
        return if (value?.isFinite() == true) String.format(Locale.ROOT, "%.4f", value) else "null"
    }

    private fun logExtractionDisabled(
        path: String,
        source: Any,
        config: RootMotionConfig,
        owner: AnimInstance?,
        rootMotionData: RootMotionData?
    ) {
        // Unlike the nanoTime-based trace gate, this throttle counts game ticks, so it pauses
        // whenever the level's game time stops advancing.
        val entity = animController.animatable.animatable as? LivingEntity ?: return
        val now = entity.level().gameTime
        val key = "${entity.id}:$path:$source"
        val lastTick = disabledExtractionLogTicks[key]
        // With a 40-tick window, a key logged at tick 100 is suppressed through tick 139 and logs
        // again at tick 140.
        if (lastTick != null && now - lastTick < 40) return
        disabledExtractionLogTicks[key] = now

        val policy = config.runtimePolicy
        logger.debug(
            "[RootMotion-BridgeDrop] entity={} gameTick={} path={} source={} owner={} enabled={} mode={} rootBone={} retention={} extracts={} applies={} inputTranslation={} inputBlendWeight={}",
            entity.id,
            now,
            path,
            source,
            owner?.animIndex,
            config.enabled,
            config.rootMotionMode,
            config.rootBoneName,
            config.vanillaMovementRetention,
            policy.extractsRootMotion,
            policy.appliesRootMotion,
            formatDebugVec3(rootMotionData?.translation),
            rootMotionData?.blendWeight
        )
    }

    /**
     * Formats each component to four decimals with Locale.ROOT, or returns "null" when there is no
     * vector.
     */
    private fun formatDebugVec3(value: Vec3?): String {
        return if (value != null) {
            String.format(Locale.ROOT, "(%.4f, %.4f, %.4f)", value.x, value.y, value.z)
        } else {
            "null"
        }
    }

    /**
     * Converts the quaternion rotation to Euler angles in radians and copies the single scale
     * factor onto all three axes.
     */
    private fun convertRootMotionDataToKeyAnimData(rootMotionData: RootMotionData): KeyAnimData {
        val position = rootMotionData.translation
        
        // Quaternion -> Vec3 欧拉角（弧度）
        val euler = rootMotionData.rotation.toEuler()
        val rotation = Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
        val scale = Vec3(rootMotionData.scale.toDouble(), rootMotionData.scale.toDouble(), rootMotionData.scale.toDouble())
        
        return KeyAnimData(
            position = position,
            rotation = rotation,
            scale = scale
        )
    }
    
    /**
     * Takes a component-wise weighted sum of position, Euler rotation and scale. For example, yaws
     * of 0.2 and 0.4 at weights 0.5 and 0.5 blend to 0.3, and unit scales whose weights sum to 1
     * stay at 1.
     */
    private fun blendKeyAnimData(transforms: List<Pair<KeyAnimData, Float>>): KeyAnimData {
        if (transforms.size == 1) return transforms[0].first
        
        var blendedPos = Vec3.ZERO
        var blendedRot = Vec3.ZERO
        var blendedScale = Vec3.ZERO
        
        for ((transform, weight) in transforms) {
            val w = weight.toDouble()
            
            blendedPos = blendedPos.add(transform.position.scale(w))
            blendedRot = blendedRot.add(transform.rotation.scale(w))
            blendedScale = blendedScale.add(transform.scale.scale(w))
        }
        
        // Positional arguments follow the order position, rotation, scale, the same order as the
        // named arguments used in convertRootMotionDataToKeyAnimData.
        return KeyAnimData(blendedPos, blendedRot, blendedScale)
    }
}
