/*
 * Carries everything one evaluation of a parallel animation graph reads: the animatable and its
 * controllers, the graph definition, the runtime parameter map, and per-frame snapshots of entity
 * motion, curves, IK, GAS, state graphs and input. Parameter reads go through a ParameterResolver,
 * which by default wraps the same parameter map together with the definition. The class never
 * changes its own fields. Variants come from createSubContext, withIkEnv, withCurves, copyWith,
 * withParameterResolver and withParameterOverlays, each of which builds a new instance that passes
 * the untouched fields through by reference. runtimeGraphPath starts as the definition id, and
 * each nested sub-context extends it with "/" plus the child id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.execution

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.anim.play.root.WarpTarget
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurve
import cn.tallenia.spark_core.animation.parallel_graph.data.DistanceCurveType
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.DefaultParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.debug.OverlayParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.debug.ParameterResolver
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.util.DistanceCurveProvider
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf

/**
 * 并行图执行上下文
 *
 * * 集中管理动画控制器、模型状态、并行图、全局参数与实体状态等获取。
 * * 提供统一入口读取全局参数，屏蔽实体状态细节。
 *
 * @param animatable 当前可播放的实体
 * @param animController 当前动画控制器
 * @param modelController 当前模型控制器
 * @param graphDefinition 当前并行图定义
 * @param randomSource 随机数源
 * @param bodyYawDeg 当前模型的身体 Yaw（度）
 * @param animationNames 运行时可用动画名集合
 * @param parameterResolver 参数解析器
 * @param entityPosition 实体位置（可选）
 * @param entityVelocity 实体速度（可选）
 * @param entityLookDirection 实体朝向（可选）
 * @param entityYawDeg 实体 Yaw（度，可选）
 * @param entityPitchDeg 实体 Pitch（度，可选）
 * @param entityOnGround 实体是否着地（可选）
 * @param headYawDeg 头部 Yaw（度，可选）
 * @param bodyYawDegFromCache 身体 Yaw（度，可选）
 * @param localYawDeg 本地 Yaw（度，可选）
 * @param localYawRad 本地 Yaw（弧度，可选）
 * @param preciseBodyYawDeg 精确 Body Yaw（度，可选）
 * @param warpTargetsSnapshot WarpTarget 集合
 * @param rootMotionTargetYawSnapshot RootMotion 目标 Yaw（可选）
 * @param curves 动画曲线快照
 * @param transitionPoseCache 跨图共享的姿态快照缓存
 * @param gasSnapshot GAS 能力系统状态快照
 *
 */
class GraphContext(
    val animatable: IAnimatable<*>,
    val animController: AnimController,
    val modelController: ModelController,
    val graphDefinition: ParallelGraphDefinition,
    val randomSource: RandomSource,
    val bodyYawDeg: Float,
    private val graphParameters: Map<String, Any>,
    val animationNames: Set<String> = emptySet(),
    val parameterResolver: ParameterResolver = DefaultParameterResolver(graphParameters, graphDefinition),
    // 以下字段为可选扩展
    val entityPosition: net.minecraft.world.phys.Vec3? = null,
    val entityVelocity: net.minecraft.world.phys.Vec3? = null,
    val entityLookDirection: net.minecraft.world.phys.Vec3? = null,
    val entityYawDeg: Float? = null,
    val entityPitchDeg: Float? = null,
    val entityOnGround: Boolean? = null,
    val headYawDeg: Float? = null,
    val bodyYawDegFromCache: Float? = null,
    val localYawDeg: Float? = null,
    val localYawRad: Float? = null,
    val preciseBodyYawDeg: Float? = null,
    val warpTargetsSnapshot: Map<String, WarpTarget> = emptyMap(),
    val rootMotionTargetYawSnapshot: Double? = null,
    // 动画曲线快照
    val curves: Map<String, Float> = emptyMap(),
    // IK 环境快照
    val ikEnv: IkEnvironmentSnapshot? = null,
    // 跨图共享的姿态快照缓存
    val transitionPoseCache: Map<String, PoseData> = emptyMap(),
    // GAS 能力系统状态快照
    val gasSnapshot: GasSnapshot = GasSnapshot.EMPTY,
    // 状态图快照
    val stateGraphSnapshot: StateGraphSnapshotContainer = StateGraphSnapshotContainer.EMPTY,
    // 运动组件额外字段
    val actorYawRad: Float? = null,
    val componentRotation: Quaternionf? = null,
    val componentTranslation: net.minecraft.world.phys.Vec3? = null,
    val viewYawDeg: Float? = null,                   // 视角 Yaw（度）
    val viewYawSpeed: Float? = null,                 // 视角 Yaw 角速度
    val horizontalSpeed: Float? = null,              // 水平速度
    // 输入快照
    val inputSnapshot: InputSnapshot = InputSnapshot.EMPTY,
    // 距离曲线提供者
    val distanceCurveProvider: DistanceCurveProvider? = null,
    // 时间信息
    val deltaTime: Float = 0.05f,                    // 当前帧时间步长（默认 1/20）
    val isTeleporting: Boolean = false,              // 是否处于传送
    // 当前执行阶段（PreIk / PostIk）
    val executionPhase: GraphExecutionPhase = GraphExecutionPhase.POST_IK,
    // 根运动控制器的 baseId；-1 表示该 Context 未关联根运动控制器。
    val movementBaseId: Long = -1L,
    val runtimeGraphPath: String = graphDefinition.id.toString()
) {
    // Lookups go to parameterResolver rather than to graphParameters, so the result reflects
    // whatever resolver is installed, including overlays added by withParameterOverlays or a
    // resolver handed to createSubContext or withParameterResolver.
    fun getGraphParameter(name: String): Any? = parameterResolver.getParameter(name)
    // This checks only the raw graphParameters map and bypasses the resolver. A name whose value
    // comes only from an overlay or a replacement resolver therefore reports false here, even
    // though getGraphParameter may return a value for it.
    fun hasRuntimeGraphParameter(name: String): Boolean = graphParameters.containsKey(name)
    // The typed getters pass the caller's default straight to the resolver, and the resolver
    // decides when to fall back to it, for example on a missing name or a value of another type.
    fun getFloatParameter(name: String, default: Float): Float = parameterResolver.getFloatParameter(name, default)
    fun getIntParameter(name: String, default: Int): Int = parameterResolver.getIntParameter(name, default)
    fun getBooleanParameter(name: String, default: Boolean): Boolean = parameterResolver.getBooleanParameter(name, default)
    fun getStringParameter(name: String, default: String): String = parameterResolver.getStringParameter(name, default)

    /**
     * 获取所有在图定义中标注为 networked 的参数值，用于网络同步。
     */
    fun getNetworkedParameters(): Map<String, Any> =
        graphParameters.filterKeys { name -> graphDefinition.parameters[name]?.networked == true }

    /**
     * 创建嵌套图的子上下文（仅使用参数映射）
     */
    fun createSubContext(
        subGraphDefinition: ParallelGraphDefinition,
        parameterMapping: Map<String, Any> = emptyMap()
    ): GraphContext = createSubContext(subGraphDefinition, parameterMapping, null)

    /**
     * 创建嵌套图的子上下文
     *
     * @param subGraphDefinition 子图定义
     * @param parameterMapping 子图参数（参数名 -> 参数值），覆盖 parameterStorage 中的同名项
     * @param parameterStorage 基础参数集合（可为 null）
     * @param transitionPoseCacheOverride 覆盖 transitionPoseCache（若非 null 则替代父缓存）
     * @return 新的子上下文
     */
    fun createSubContext(
        subGraphDefinition: ParallelGraphDefinition,
        parameterMapping: Map<String, Any>,
        parameterStorage: Map<String, Any>?,
        transitionPoseCacheOverride: Map<String, PoseData>? = null,
        parameterResolverOverride: ParameterResolver? = null,
        runtimeGraphPathOverride: String? = null
    ): GraphContext {
        // Builds the child's parameter map from the given arguments only; the parent's
        // graphParameters are not inherited. parameterStorage is put first and parameterMapping
        // second, so mapping wins on duplicate keys. Example: storage {speed=1, mode="a"} with
        // mapping {speed=2} gives {speed=2, mode="a"}. With a null storage and an empty mapping,
        // which is what the short overload passes by default, the child has no runtime parameters.
        // The capacity is only a sizing hint and overestimates when keys repeat.
        val subParameters = buildMap((parameterStorage?.size ?: 0) + parameterMapping.size) {
            // A null storage adds nothing, so the mapping alone forms the map.
            parameterStorage?.let { putAll(it) }
            putAll(parameterMapping)
        }
        // When an override resolver is given, it answers every parameter read in the child.
        // subParameters is still stored as graphParameters below, so hasRuntimeGraphParameter and
        // getNetworkedParameters in the child read the merged map and not the override.
        val subResolver = parameterResolverOverride
            ?: DefaultParameterResolver(
            parameters = subParameters,
            graphDefinition = subGraphDefinition
            )
        // Without an override the path nests one level per sub-context. Example: a parent path
        // "root" and a child id "locomotion" give "root/locomotion", and a further child "idle"
        // gives "root/locomotion/idle". An override replaces the whole path, not just the last
        // segment.
        val childRuntimeGraphPath = runtimeGraphPathOverride ?: "$runtimeGraphPath/${subGraphDefinition.id}"
        // Apart from the definition, parameters, resolver and path, every field is the parent's
        // own reference. This includes ikEnv, executionPhase, deltaTime and movementBaseId, so a
        // sub-graph runs in the same phase and on the same frame data as its parent, and a cache
        // override applies only to transitionPoseCache.
        return GraphContext(
            animatable = animatable,
            animController = animController,
            modelController = modelController,
            graphDefinition = subGraphDefinition,
            randomSource = randomSource,
            bodyYawDeg = bodyYawDeg,
            graphParameters = subParameters,
            animationNames = animationNames,
            parameterResolver = subResolver,
            entityPosition = entityPosition,
            entityVelocity = entityVelocity,
            entityLookDirection = entityLookDirection,
            entityYawDeg = entityYawDeg,
            entityPitchDeg = entityPitchDeg,
            entityOnGround = entityOnGround,
            headYawDeg = headYawDeg,
            bodyYawDegFromCache = bodyYawDegFromCache,
            localYawDeg = localYawDeg,
            localYawRad = localYawRad,
            preciseBodyYawDeg = preciseBodyYawDeg,
            warpTargetsSnapshot = warpTargetsSnapshot,
            rootMotionTargetYawSnapshot = rootMotionTargetYawSnapshot,
            // 子图共享与父图同一份快照（Map 实例复用，避免拷贝开销）
            curves = curves,
            ikEnv = ikEnv,
            transitionPoseCache = transitionPoseCacheOverride ?: transitionPoseCache,
            gasSnapshot = gasSnapshot,
            stateGraphSnapshot = stateGraphSnapshot,
            actorYawRad = actorYawRad,
            componentRotation = componentRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = viewYawDeg,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed,
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
            executionPhase = executionPhase,
            movementBaseId = movementBaseId,
            runtimeGraphPath = childRuntimeGraphPath
        )
    }

    /**
     * 获取指定名称的曲线值
     */
    fun getCurve(name: String): Float? = curves[name]

    /**
     * 获取指定动画的距离曲线
     *
     * @param animationName 动画名
     * @param type 曲线类型
     * @return 距离曲线，无提供者或无曲线时返回 null
     */
    fun getDistanceCurve(animationName: String, type: DistanceCurveType): DistanceCurve? {
        // With no provider installed this returns null without a lookup. Otherwise the provider
        // alone decides whether a curve exists for the name and type.
        return distanceCurveProvider?.getCurve(animationName, type)
    }

    /**
     * 获取动画的平均移动速度（基于线性平移曲线）
     *
     * @param animationName 动画名
     * @return 平均速度，无曲线则返回 1.0f
     */
    fun getAnimatedSpeed(animationName: String): Float {
        // Only the LINEAR_TRANSLATION curve is consulted. Both a missing provider and a missing
        // curve yield 1.0f, so callers always get a number. To a caller, a missing curve looks the
        // same as a curve whose average speed is 1.0.
        return getDistanceCurve(animationName, DistanceCurveType.LINEAR_TRANSLATION)?.getAverageSpeed() ?: 1.0f
    }

    /**
     * 便捷构造：显式注入 IK 环境
     */
    fun withIkEnv(ikEnv: IkEnvironmentSnapshot?, executionPhase: GraphExecutionPhase = this.executionPhase): GraphContext =
        GraphContext(
            runtimeGraphPath = runtimeGraphPath,
            animatable = animatable,
            animController = animController,
            modelController = modelController,
            graphDefinition = graphDefinition,
            randomSource = randomSource,
            bodyYawDeg = bodyYawDeg,
            graphParameters = graphParameters,
            animationNames = animationNames,
            parameterResolver = parameterResolver,
            entityPosition = entityPosition,
            entityVelocity = entityVelocity,
            entityLookDirection = entityLookDirection,
            entityYawDeg = entityYawDeg,
            entityPitchDeg = entityPitchDeg,
            entityOnGround = entityOnGround,
            headYawDeg = headYawDeg,
            bodyYawDegFromCache = bodyYawDegFromCache,
            localYawDeg = localYawDeg,
            localYawRad = localYawRad,
            preciseBodyYawDeg = preciseBodyYawDeg,
            warpTargetsSnapshot = warpTargetsSnapshot,
            rootMotionTargetYawSnapshot = rootMotionTargetYawSnapshot,
            curves = curves,
            ikEnv = ikEnv,
            transitionPoseCache = transitionPoseCache,
            gasSnapshot = gasSnapshot,
            stateGraphSnapshot = stateGraphSnapshot,
            actorYawRad = actorYawRad,
            componentRotation = componentRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = viewYawDeg,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed,
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
            executionPhase = executionPhase,
            movementBaseId = movementBaseId
        )

    /**
     * 便捷构造：显式注入整帧曲线快照
     */
    fun withCurves(curves: Map<String, Float>): GraphContext =
        GraphContext(
            runtimeGraphPath = runtimeGraphPath,
            animatable = animatable,
            animController = animController,
            modelController = modelController,
            graphDefinition = graphDefinition,
            randomSource = randomSource,
            bodyYawDeg = bodyYawDeg,
            graphParameters = graphParameters,
            animationNames = animationNames,
            parameterResolver = parameterResolver,
            entityPosition = entityPosition,
            entityVelocity = entityVelocity,
            entityLookDirection = entityLookDirection,
            entityYawDeg = entityYawDeg,
            entityPitchDeg = entityPitchDeg,
            entityOnGround = entityOnGround,
            headYawDeg = headYawDeg,
            bodyYawDegFromCache = bodyYawDegFromCache,
            localYawDeg = localYawDeg,
            localYawRad = localYawRad,
            preciseBodyYawDeg = preciseBodyYawDeg,
            warpTargetsSnapshot = warpTargetsSnapshot,
            rootMotionTargetYawSnapshot = rootMotionTargetYawSnapshot,
            curves = curves,
            ikEnv = ikEnv,
            transitionPoseCache = transitionPoseCache,
            gasSnapshot = gasSnapshot,
            stateGraphSnapshot = stateGraphSnapshot,
            actorYawRad = actorYawRad,
            componentRotation = componentRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = viewYawDeg,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed,
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
            executionPhase = executionPhase,
            movementBaseId = movementBaseId
        )

    /**
     * 便捷构造：复制并覆写部分字段（不变字段复用引用）
     *
     * 未传递的参数保持当前值。换了图定义时，运行时路径取新图的 ID。
     */
    fun copyWith(
        graphDefinition: ParallelGraphDefinition = this.graphDefinition,
        randomSource: RandomSource = this.randomSource,
        graphParameters: Map<String, Any> = this.graphParameters,
        animationNames: Set<String> = this.animationNames,
        parameterResolver: ParameterResolver = this.parameterResolver,
        curves: Map<String, Float> = this.curves,
        ikEnv: IkEnvironmentSnapshot? = this.ikEnv,
        isTeleporting: Boolean = this.isTeleporting,
        executionPhase: GraphExecutionPhase = this.executionPhase
    ): GraphContext =
        GraphContext(
            runtimeGraphPath = if (graphDefinition === this.graphDefinition) runtimeGraphPath else graphDefinition.id.toString(),
            animatable = animatable,
            animController = animController,
            modelController = modelController,
            graphDefinition = graphDefinition,
            randomSource = randomSource,
            bodyYawDeg = bodyYawDeg,
            graphParameters = graphParameters,
            animationNames = animationNames,
            parameterResolver = parameterResolver,
            entityPosition = entityPosition,
            entityVelocity = entityVelocity,
            entityLookDirection = entityLookDirection,
            entityYawDeg = entityYawDeg,
            entityPitchDeg = entityPitchDeg,
            entityOnGround = entityOnGround,
            headYawDeg = headYawDeg,
            bodyYawDegFromCache = bodyYawDegFromCache,
            localYawDeg = localYawDeg,
            localYawRad = localYawRad,
            preciseBodyYawDeg = preciseBodyYawDeg,
            warpTargetsSnapshot = warpTargetsSnapshot,
            rootMotionTargetYawSnapshot = rootMotionTargetYawSnapshot,
            curves = curves,
            ikEnv = ikEnv,
            transitionPoseCache = transitionPoseCache,
            gasSnapshot = gasSnapshot,
            stateGraphSnapshot = stateGraphSnapshot,
            actorYawRad = actorYawRad,
            componentRotation = componentRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = viewYawDeg,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed,
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
            executionPhase = executionPhase,
            movementBaseId = movementBaseId
        )

    /** 便捷探针：查询 GAS 指定标签是否存在（仅查 snapshot） */
    fun hasGasTag(tagPath: String): Boolean = gasSnapshot.hasTag(tagPath)

    /**
     * 便捷探针：查询标签是否存在（同时查询 GAS 快照与外部标签快照，外部标签支持前缀匹配）
     */
    fun hasGameplayTag(tagPath: String): Boolean {
        // Surrounding whitespace is dropped, so " a.b " is treated as "a.b". The trimmed form is
        // used for both sources below.
        val normalized = tagPath.trim()
        // An empty or whitespace-only path is rejected before any snapshot is read. Without this
        // check, the prefix test below would become startsWith("."), which could match unrelated
        // external tags.
        if (normalized.isEmpty()) {
            return false
        }
        // The external snapshot is fetched from the registry on every call, keyed by this context,
        // and before the GAS check. The registry read therefore happens even when GAS alone would
        // answer true.
        val snapshot = GameplayTagsDataSourceRegistry.readSnapshot(this)
        // The GAS side uses GasSnapshot's own matching rule. It is called with the already-trimmed
        // path.
        val gasMatched = gasSnapshot.hasTag(normalized)
        // External tags are trimmed as well, so stray whitespace in stored tags does not block a
        // match.
        val externalMatched = snapshot.tags.any { tag ->
            val actual = tag.trim()
            // A tag matches on equality or as a dotted descendant. Example: the query
            // "state.combat" matches "state.combat" and "state.combat.melee", but the required dot
            // keeps it from matching "state.combatant". The query "state" matches both of those
            // tags.
            actual == normalized || actual.startsWith("$normalized.")
        }
        // Either source is enough; a tag present only in the external snapshot still counts even
        // when GAS lacks it.
        return gasMatched || externalMatched
    }

    /** 便捷探针：查询 GAS 指定能力是否激活 */
    fun isAbilityActive(abilityId: String): Boolean = gasSnapshot.isAbilityActive(abilityId)

    /**
     * 便捷探针：查询指定状态图的当前状态
     *
     * @param graphId 状态图 ID
     * @return 当前状态名，如果状态图不存在则返回 null
     */
    fun getStateGraphCurrentState(graphId: String): String? =
        stateGraphSnapshot.getCurrentState(graphId)

    /**
     * 便捷探针：查询指定状态图的当前状态是否拥有指定标签
     *
     * @param graphId 状态图 ID
     * @param tagPath 标签路径
     * @return 如果当前状态拥有该标签则返回 true
     */
    fun hasStateGraphTag(graphId: String, tagPath: String): Boolean =
        stateGraphSnapshot.hasTag(graphId, tagPath)

    /**
     * 便捷构造：覆写参数解析器
     */
    fun withParameterResolver(resolver: ParameterResolver): GraphContext =
        GraphContext(
            runtimeGraphPath = runtimeGraphPath,
            animatable = animatable,
            animController = animController,
            modelController = modelController,
            graphDefinition = graphDefinition,
            randomSource = randomSource,
            bodyYawDeg = bodyYawDeg,
            graphParameters = graphParameters,
            animationNames = animationNames,
            parameterResolver = resolver,
            entityPosition = entityPosition,
            entityVelocity = entityVelocity,
            entityLookDirection = entityLookDirection,
            entityYawDeg = entityYawDeg,
            entityPitchDeg = entityPitchDeg,
            entityOnGround = entityOnGround,
            headYawDeg = headYawDeg,
            bodyYawDegFromCache = bodyYawDegFromCache,
            localYawDeg = localYawDeg,
            localYawRad = localYawRad,
            preciseBodyYawDeg = preciseBodyYawDeg,
            warpTargetsSnapshot = warpTargetsSnapshot,
            rootMotionTargetYawSnapshot = rootMotionTargetYawSnapshot,
            curves = curves,
            ikEnv = ikEnv,
            transitionPoseCache = transitionPoseCache,
            gasSnapshot = gasSnapshot,
            stateGraphSnapshot = stateGraphSnapshot,
            actorYawRad = actorYawRad,
            componentRotation = componentRotation,
            componentTranslation = componentTranslation,
            viewYawDeg = viewYawDeg,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed,
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = deltaTime,
            isTeleporting = isTeleporting,
            executionPhase = executionPhase,
            movementBaseId = movementBaseId
        )

    /**
     * 便捷构造：增加参数覆盖层
     *
     * 将给定 overlays 包装进现有解析器之上。
     */
    fun withParameterOverlays(overlays: Map<String, Any>): GraphContext {
        // An empty overlay map returns this same instance instead of adding a resolver layer that
        // would change nothing.
        if (overlays.isEmpty()) return this
        // The overlay wraps whatever resolver is current, which may itself be an overlay. Repeated
        // calls therefore nest one layer per call, and how a layer chooses between its own entries
        // and its delegate is defined by OverlayParameterResolver.
        val overlayResolver = OverlayParameterResolver(
            delegate = parameterResolver,
            overlays = overlays
        )
        // Only the resolver changes; graphParameters stays as it was. Overlay values are visible
        // through the get*Parameter methods but not through hasRuntimeGraphParameter or
        // getNetworkedParameters.
        return withParameterResolver(overlayResolver)
    }
}
