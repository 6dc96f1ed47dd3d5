/*
 * Stretches or shrinks a locomotion pose's IK foot targets along the travel direction so that
 * stride length follows the speed the character actually moves at. Each tick, onEvaluate resolves
 * a speed and a component-space direction and turns them into a raw stride scale. It smooths that
 * scale through the held StrideScaleModifierState, then either passes the input pose through with
 * a skip reason or calls applyStrideWarpingUE. That method scales each leg's foot about a plane
 * through the thigh, gets a pelvis offset from pelvisSolver, then rotates thighs and clamps feet.
 * onInitialize must run first to build the foot definitions.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.animation.parallel_graph.nodes.stride.PelvisIKFootSolver
import cn.tallenia.spark_core.animation.parallel_graph.nodes.stride.StrideScaleModifier
import cn.tallenia.spark_core.animation.parallel_graph.nodes.stride.StrideScaleModifierState
import cn.tallenia.spark_core.animation.parallel_graph.nodes.stride.StrideWarpingFootDefinition
import cn.tallenia.spark_core.util.math.VectorMath


import java.util.Locale

import kotlin.math.abs
import kotlin.math.sqrt

import net.minecraft.world.phys.Vec3

import org.joml.Vector2f
import org.slf4j.LoggerFactory

/**
 * 步幅缩放混合节点（Stride Warping）
 */
class StrideWarpNode : NodeInstance() {

    // ============================================================================
    // 内部状态（持有 StrideScaleModifier 状态）
    // ============================================================================

    private val strideScaleModifierState = StrideScaleModifierState()
    /**
     * Replaced by parseAndCacheConfig and reset in onInitialize. Its currentPullDown is what the
     * debug parameters, getDebugCustomData and saveDebugState report.
     */
    private var pelvisSolver: PelvisIKFootSolver = PelvisIKFootSolver.DEFAULT

    // ============================================================================
    // 配置缓存（在 onInitialize 时解析）
    // ============================================================================

    // 多足配置
    private var cachedFootDefinitions: List<StrideWarpingFootDefinition>? = null

    // ============================================================================
    // 步幅缩放配置
    // ============================================================================
    private var cachedStrideScaleModifier: StrideScaleModifier = StrideScaleModifier.DEFAULT

    // 上一次诊断日志的签名，签名不变时不重复输出
    private var strideDiagLastSignature: String? = null

    /**
     * Holds the log thresholds and the direction defaults that are shared by every node instance.
     */
    companion object {
        /**
         * Identifier string for this node type.
         */
        const val IMPL_ID = "sparkcore:stride_warp"

        private val logger = LoggerFactory.getLogger(StrideWarpNode::class.java)

        /**
         * A smoothed ratio whose distance from 1 is less than this (for example 0.995) counts as
         * "no warp needed", and the pose passes through.
         */
        private const val SPEED_RATIO_THRESHOLD = 0.01f
        /**
         * Compared with the squared length, so a direction shorter than about 0.0316 (the square
         * root of 0.001) is treated as zero.
         */
        private const val DIRECTION_LENGTH_THRESHOLD = 0.001f
        /**
         * The default gravity points straight down and the default floor normal straight up, so
         * their dot product is -1 and the plane-origin step always finds an intersection.
         */
        private val DEFAULT_GRAVITY = Vec3(0.0, -1.0, 0.0)
        private val DEFAULT_FLOOR_NORMAL = Vec3(0.0, 1.0, 0.0)
    }

    /**
     * Config is parsed before the reset so that reset acts on the solver instance just chosen.
     * Clearing the signature makes the first evaluation log its diagnostics again.
     */
    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        parseAndCacheConfig()
        strideScaleModifierState.reset()
        pelvisSolver.reset()
        strideDiagLastSignature = null
    }

    /**
     * 从 `defaultParams` 解析并缓存配置：腿部定义（由 legacy left/right foot 参数合成）、
     * 步幅缩放修饰器与骨盆求解器。
     */
    private fun parseAndCacheConfig() {
        // Runs in this order: leg list, then modifier, then solver. Each result replaces the
        // previous cached value.
        cachedFootDefinitions = parseFootDefinitionsFromDefaultParams()
        cachedStrideScaleModifier = parseStrideScaleModifierFromDefaultParams()
        pelvisSolver = parsePelvisSolverFromDefaultParams()
    }

    private fun parseFootDefinitionsFromDefaultParams(): List<StrideWarpingFootDefinition> {
        // Falls back to the bone names "leftFoot" and "rightFoot" when the keys are absent. Thigh
        // names stay null when they are not configured.
        val leftFoot = definition.defaultParams["leftFootBone"]?.asString("leftFoot") ?: "leftFoot"
        val rightFoot = definition.defaultParams["rightFootBone"]?.asString("rightFoot") ?: "rightFoot"
        val leftThigh = definition.defaultParams["leftThighBone"]?.asString(null)
        val rightThigh = definition.defaultParams["rightThighBone"]?.asString(null)
        // Synthesizes the multi-leg list from the two-foot parameters. That list is what the warp
        // loop iterates over.
        return StrideWarpingFootDefinition.fromLegacyParams(leftFoot, rightFoot, leftThigh, rightThigh)
    }

    private fun parseStrideScaleModifierFromDefaultParams(): StrideScaleModifier = StrideScaleModifier.DEFAULT

    private fun parsePelvisSolverFromDefaultParams(): PelvisIKFootSolver = PelvisIKFootSolver.DEFAULT

    /**
     * The input pose is required. Every parameter is read per tick through the context, so
     * graph-driven values can change between frames.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose")
        val inputPose = input?.pose
        // A missing port or a port without a pose gives an empty pose with zero root motion,
        // rather than a passthrough.
        if (input == null || inputPose == null) {
            logger.warn("StrideWarpNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        // Missing root motion becomes ZERO. In GRAPH_DRIVEN mode its planar distance is then 0, so
        // the speed lookup falls back to the graph speed.
        val inputRootMotion = input.rootMotion ?: RootMotionData.ZERO

        // 1. 读取参数
        val locomotionDirRaw = getVec3Parameter("locomotionDirection", Vec3.ZERO, context) ?: Vec3.ZERO

        // The default string maps to DISABLED_FOR_ROOT_MOTION. Any unrecognised string becomes
        // SPEED_RATIO.
        val strideScaleMode = StrideScaleMode.fromRaw(
            getStringParameter("strideScaleMode", "disabled_for_root_motion", context)
        )
        // Used only in MANUAL_SCALE mode. It still passes through the modifier state like every
        // other mode.
        val manualStrideScale = getFloatParameter("manualStrideScale", 1f, context)

        val rawLocomotionSpeed = getFloatParameter("locomotionSpeed", 0f, context)
        val animatedSpeed = getFloatParameter("animatedSpeed", 1f, context)
        val pelvisBone = getStringParameter("pelvisBone", "body", context)
        // Clamped to [0,1] so the later lerp between the original and warped foot never
        // extrapolates.
        val blendAlpha = getFloatParameter("strideWarpingBlendAlpha", 1f, context).coerceIn(0f, 1f)
        val floorNormal = getVec3Parameter("floorNormalDirection", DEFAULT_FLOOR_NORMAL, context) ?: DEFAULT_FLOOR_NORMAL
        val gravityDirection = getVec3Parameter("gravityDirection", DEFAULT_GRAVITY, context) ?: DEFAULT_GRAVITY
        // Lowercased so that "Component" also matches. Any value other than "component" is treated
        // as world space.
        val directionSpace = getStringParameter("directionSpace", "world", context).lowercase()
        val minSpeedThreshold = getFloatParameter("minRootMotionSpeedThreshold", 0.1f, context)
        // Only consulted by forcedSkipReason, and only in DISABLED_FOR_ROOT_MOTION mode.
        val rootMotionOwnsPlanar = rootMotionOwnsPlanar(context)
        // GRAPH_DRIVEN takes its speed from root motion or the graph "speed" parameter. The other
        // modes use the locomotionSpeed parameter as given.
        val locomotionSpeed = resolveLocomotionSpeed(
            strideScaleMode = strideScaleMode,
            rawLocomotionSpeed = rawLocomotionSpeed,
            graphSpeed = readFiniteFloat(context.getGraphParameter("speed")),
            inputRootMotion = inputRootMotion,
            deltaTime = context.deltaTime
        )

        val compensateThigh = getBoolParameter("compensateIKUsingFKThighRotation", true, context)
        val clampIK = getBoolParameter("clampIKUsingFKLimits", true, context)
        val orientByFloorNormal = getBoolParameter("orientStrideDirectionUsingFloorNormal", true, context)

        // 多足配置来自 onInitialize 时的缓存（由 legacy left/right foot 参数合成）。
        val footDefinitions = cachedFootDefinitions ?: return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)

        // 2. 方向转换（世界空间 → 组件空间）
        val locomotionDir = if (directionSpace == "component") {
            // Used as given: the caller declared it already in component space.
            locomotionDirRaw
        } else {
            // Rotated by the inverse of context.componentRotation, or returned unchanged when that
            // rotation is null.
            worldToComponentDirection(locomotionDirRaw, context)
        }.let {
            // floorNormal is applied without any world-to-component conversion, in whatever space
            // the parameter supplies.
            if (orientByFloorNormal) VectorMath.orientDirectionByFloorNormal(it, floorNormal) else it
        }

        // 3. 模式分支 → 得到目标 stride scale，再经统一平滑/夹紧状态后作为本帧 actualStrideScale。
        val rawStrideScale = when (strideScaleMode) {
            // The manual value is taken as is. Range limiting, if any, comes only from the
            // modifier state below.
            StrideScaleMode.MANUAL_SCALE -> manualStrideScale
            // Divides by animatedSpeed floored at 0.01. For example, speed 6 over animated speed 4
            // gives 1.5, while speed 0.5 with animated speed 0 gives 0.5 / 0.01 = 50 before
            // smoothing.
            StrideScaleMode.GRAPH_DRIVEN, StrideScaleMode.DISABLED_FOR_ROOT_MOTION, StrideScaleMode.SPEED_RATIO -> {
                val safeAnimSpeed = animatedSpeed.coerceAtLeast(0.01f)
                locomotionSpeed / safeAnimSpeed
            }
        }
        // Non-null only in DISABLED_FOR_ROOT_MOTION mode while root motion owns planar movement.
        val forcedSkipReason = forcedSkipReason(strideScaleMode, rootMotionOwnsPlanar)
        // Called every tick, even on ticks that end up skipped, so the smoothed value keeps
        // tracking the raw scale.
        val speedRatio = strideScaleModifierState.apply(cachedStrideScaleModifier, rawStrideScale, context.deltaTime)

        // A forced reason takes priority over the others. MANUAL_SCALE ignores the minimum-speed
        // check, so a manual scale applies at standstill, but it still needs a non-zero direction.
        val skipReason = forcedSkipReason ?: resolveSkipReason(
            speedRatio = speedRatio,
            locomotionDir = locomotionDir,
            blendAlpha = blendAlpha,
            locomotionSpeed = locomotionSpeed,
            minSpeedThreshold = minSpeedThreshold,
            applyMinSpeedThreshold = strideScaleMode != StrideScaleMode.MANUAL_SCALE
        )
        // Logged before branching so that skipped ticks report their reason too. Duplicate states
        // are suppressed inside the logger.
        logStrideWarpDiagnostics(
            locomotionDirRaw = locomotionDirRaw,
            locomotionDirResolved = locomotionDir,
            directionSpace = directionSpace,
            strideScaleMode = strideScaleMode,
            locomotionSpeed = locomotionSpeed,
            animatedSpeed = animatedSpeed,
            rawStrideScale = rawStrideScale,
            speedRatio = speedRatio,
            blendAlpha = blendAlpha,
            floorNormal = floorNormal,
            isActive = skipReason == null,
            skipReason = skipReason
        )

        // Any reason skips the warp. The debug parameters record isActive as false and a zero
        // pelvis offset.
        if (skipReason != null) {
            // Matches the lowercase mode naming used in the diagnostics log.
            val modeName = strideScaleMode.name.lowercase()
            writeDebugParamsEnhanced(
                speedRatio, rawStrideScale, modeName, locomotionSpeed, animatedSpeed, blendAlpha,
                false, locomotionDir, Vec3.ZERO
            )
            // The pose is returned untouched, and root motion is forwarded unchanged through the
            // input's root-motion source.
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // 4. 执行步幅缩放
        val warpedPose = applyStrideWarpingUE(
            pose = inputPose,
            strideDirection = locomotionDir,
            strideScale = speedRatio,
            pelvisBone = pelvisBone,
            footDefinitions = footDefinitions,
            floorNormal = floorNormal,
            gravityDirection = gravityDirection,
            blendAlpha = blendAlpha,
            compensateThigh = compensateThigh,
            clampIK = clampIK,
            context = context
        )

        // 写入增强的调试参数
        val modeName = strideScaleMode.name.lowercase()
        writeDebugParamsEnhanced(
            speedRatio, rawStrideScale, modeName, locomotionSpeed, animatedSpeed, blendAlpha,
            true, locomotionDir, pelvisSolver.calculateOffset(
                initialPelvisPos = inputPose.boneTransforms[pelvisBone]?.position ?: Vec3.ZERO,
                fkLegLengths = emptyList(),
                ikFootLocations = emptyList(),
                gravityDirection = gravityDirection,
                deltaTime = 0f
            )
        )
        // Only bone transforms change. Root motion is forwarded exactly as it arrived.
        return NodeOutput.fromPoseWithRootMotionSource(warpedPose, inputRootMotion, input)
    }

    // ============================================================================
    // 核心函数
    // ============================================================================

    enum class StrideScaleMode {
        /**
         * Raw scale is locomotionSpeed / animatedSpeed, using the locomotionSpeed parameter. This
         * is also the fallback for unknown mode strings.
         */
        SPEED_RATIO,
        /**
         * Raw scale comes from the manualStrideScale parameter.
         */
        MANUAL_SCALE,
        /**
         * Speed comes from planar root motion, then graph speed, then locomotionSpeed.
         */
        GRAPH_DRIVEN,
        /**
         * Behaves like SPEED_RATIO unless root motion owns planar movement, in which case the warp
         * is always skipped.
         */
        DISABLED_FOR_ROOT_MOTION;

        companion object {
            /**
             * Trims and lowercases before matching. For example, " Manual " gives MANUAL_SCALE,
             * and "speed_ratio" or a misspelling gives SPEED_RATIO.
             */
            fun fromRaw(raw: String): StrideScaleMode {
                return when (raw.trim().lowercase()) {
                    "manual", "manual_scale" -> MANUAL_SCALE
                    "graph", "graph_driven" -> GRAPH_DRIVEN
                    "disable_for_root_motion", "root_motion_disabled", "disabled_for_root_motion" -> DISABLED_FOR_ROOT_MOTION
                    else -> SPEED_RATIO
                }
            }
        }
    }

    /**
     * Uses the same floored division as onEvaluate, then clamps to [x, y]. For example, 6 / 4 =
     * 1.5 with range (0.5, 1.25) gives 1.25. coerceIn throws if x is greater than y.
     */
    private fun calculateSpeedRatio(locomotionSpeed: Float, animatedSpeed: Float, speedScaleRange: Vector2f): Float {
        val safeAnimSpeed = animatedSpeed.coerceAtLeast(0.01f)
        val rawRatio = locomotionSpeed / safeAnimSpeed
        return rawRatio.coerceIn(speedScaleRange.x, speedScaleRange.y)
    }

    /**
     * 判断是否应跳过步幅缩放：speedRatio 接近 1.0、方向为零、alpha 为零，
     * 或（启用时）速度低于最小阈值。
     */
    private fun shouldSkipWarping(
        speedRatio: Float,
        locomotionDir: Vec3,
        blendAlpha: Float,
        locomotionSpeed: Float = 0f,
        minSpeedThreshold: Float = 0f,
        applyMinSpeedThreshold: Boolean = true
    ): Boolean {
        // Boolean form of resolveSkipReason: any reason means skip.
        return resolveSkipReason(
            speedRatio = speedRatio,
            locomotionDir = locomotionDir,
            blendAlpha = blendAlpha,
            locomotionSpeed = locomotionSpeed,
            minSpeedThreshold = minSpeedThreshold,
            applyMinSpeedThreshold = applyMinSpeedThreshold
        ) != null
    }

    /**
     * Checks run in a fixed order and the first match is reported. For example, a ratio of 1.0
     * with a zero direction reports speed_ratio_near_one.
     */
    private fun resolveSkipReason(
        speedRatio: Float,
        locomotionDir: Vec3,
        blendAlpha: Float,
        locomotionSpeed: Float,
        minSpeedThreshold: Float,
        applyMinSpeedThreshold: Boolean
    ): String? {
        if (abs(speedRatio - 1.0f) < SPEED_RATIO_THRESHOLD) return "speed_ratio_near_one"
        if (locomotionDir.lengthSqr() < DIRECTION_LENGTH_THRESHOLD) return "zero_direction"
        if (blendAlpha < 0.001f) return "zero_blend_alpha"
        // The threshold compares the resolved speed, so in GRAPH_DRIVEN mode it tests root-motion
        // or graph speed.
        if (applyMinSpeedThreshold && locomotionSpeed < minSpeedThreshold) return "below_min_speed"
        return null
    }

    /**
     * Non-finite values keep their toString form. Locale.ROOT keeps the decimal point a dot
     * whatever the default locale is.
     */
    private fun formatDebugScalar(value: Double): String {
        if (!value.isFinite()) return value.toString()
        return String.format(Locale.ROOT, "%.3f", value)
    }

    private fun formatDebugVec3(value: Vec3): String {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", value.x, value.y, value.z)
    }

    /**
     * Any exception while reading the config yields false. DISABLED_FOR_ROOT_MOTION then warps
     * just like SPEED_RATIO.
     */
    internal fun rootMotionOwnsPlanar(context: GraphContext): Boolean {
        return try {
            // 仅从 runtimePolicy 读取；读取失败时视为不接管平面位移。
            context.animController.getRootMotionConfig().runtimePolicy.ownsPlanarMovement
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 速度来源仲裁：
     * - MANUAL/SPEED_RATIO/DISABLED 使用图输入 locomotionSpeed。
     * - GRAPH_DRIVEN 优先消费本 tick 的 root-motion 平面速度；若没有 root-motion，
     *   再回退同 tick 的 graph speed，最后才回退 locomotionSpeed。
     */
    internal fun resolveLocomotionSpeed(
        strideScaleMode: StrideScaleMode,
        rawLocomotionSpeed: Float,
        graphSpeed: Float?,
        inputRootMotion: RootMotionData,
        deltaTime: Float
    ): Float {
        // Example for GRAPH_DRIVEN: a translation of (0.3, 0.1, 0.4) over deltaTime 0.05 gives a
        // planar distance of 0.5 and a speed of 10. Zero motion falls through to graphSpeed, then
        // to rawLocomotionSpeed.
        return when (strideScaleMode) {
            StrideScaleMode.MANUAL_SCALE,
            StrideScaleMode.DISABLED_FOR_ROOT_MOTION,
            StrideScaleMode.SPEED_RATIO -> rawLocomotionSpeed

            StrideScaleMode.GRAPH_DRIVEN -> {
                planarRootMotionSpeed(inputRootMotion, deltaTime)
                    ?: graphSpeed
                    ?: rawLocomotionSpeed
            }
        }
    }

    /**
     * Ignores the vertical axis. It returns null for a non-finite or tiny deltaTime, or for a
     * near-zero distance, so the caller can fall back instead of dividing by almost nothing.
     */
    private fun planarRootMotionSpeed(rootMotion: RootMotionData, deltaTime: Float): Float? {
        if (!deltaTime.isFinite() || deltaTime <= 1.0e-5f) return null
        val translation = rootMotion.translation
        val planarDistance = sqrt(translation.x * translation.x + translation.z * translation.z)
        if (planarDistance <= 1.0e-6) return null
        return (planarDistance / deltaTime).toFloat()
    }

    /**
     * Only the combination of DISABLED_FOR_ROOT_MOTION mode and root motion owning planar movement
     * forces a skip.
     */
    private fun forcedSkipReason(strideScaleMode: StrideScaleMode, rootMotionOwnsPlanar: Boolean): String? {
        if (strideScaleMode == StrideScaleMode.DISABLED_FOR_ROOT_MOTION && rootMotionOwnsPlanar) {
            return "disabled_for_root_motion"
        }
        return null
    }

    /**
     * Accepts any Number or a numeric string. NaN and infinities (including the string "Infinity")
     * become null, so the speed fallback moves on to the next source.
     */
    private fun readFiniteFloat(value: Any?): Float? {
        val f = when (value) {
            is Float -> value
            is Double -> value.toFloat()
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        } ?: return null
        return f.takeIf { it.isFinite() }
    }

    /**
     * Logs at info level only when the state changes. The signature rounds values to two decimals
     * and uses only the x and z of the resolved direction, so changes only to the raw direction,
     * floor normal or direction space do not log again.
     */
    private fun logStrideWarpDiagnostics(
        locomotionDirRaw: Vec3,
        locomotionDirResolved: Vec3,
        directionSpace: String,
        strideScaleMode: StrideScaleMode,
        locomotionSpeed: Float,
        animatedSpeed: Float,
        rawStrideScale: Float,
        speedRatio: Float,
        blendAlpha: Float,
        floorNormal: Vec3,
        isActive: Boolean,
        skipReason: String?
    ) {
        // Skips building the signature altogether when info logging is off.
        if (!logger.isInfoEnabled) return
        val signature = listOf(
            isActive,
            skipReason ?: "active",
            "%.2f".format(Locale.ROOT, speedRatio),
            "%.2f".format(Locale.ROOT, rawStrideScale),
            "%.2f".format(Locale.ROOT, locomotionSpeed),
            "%.2f".format(Locale.ROOT, animatedSpeed),
            "%.2f".format(Locale.ROOT, blendAlpha),
            "%.2f".format(Locale.ROOT, locomotionDirResolved.x),
            "%.2f".format(Locale.ROOT, locomotionDirResolved.z)
        ).joinToString("|")
        // The last signature is stored per node instance, so each node deduplicates its own log
        // lines.
        if (signature == strideDiagLastSignature) return
        strideDiagLastSignature = signature
        logger.info(
            "[StrideWarpDiag] node={} active={} reason={} dirSpace={} mode={} rawDir={} resolvedDir={} locomotionSpeed={} animatedSpeed={} rawScale={} speedRatio={} blend={} floor={}",
            id,
            isActive,
            skipReason ?: "active",
            directionSpace,
            strideScaleMode.name.lowercase(),
            formatDebugVec3(locomotionDirRaw),
            formatDebugVec3(locomotionDirResolved),
            formatDebugScalar(locomotionSpeed.toDouble()),
            formatDebugScalar(animatedSpeed.toDouble()),
            formatDebugScalar(rawStrideScale.toDouble()),
            formatDebugScalar(speedRatio.toDouble()),
            formatDebugScalar(blendAlpha.toDouble()),
            formatDebugVec3(floorNormal)
        )
    }

    /**
     * UE 风格步幅缩放。
     *
     * 1. 支持多足（每个 IK 脚骨一条腿）
     * 2. 计算平面原点（大腿沿重力方向与地面的交点）
     * 3. 在平面内沿步幅方向缩放 IK 脚位置
     * 4. 由 PelvisIKFootSolver 根据 FK 腿长计算骨盆偏移
     * 5. 可选的大腿旋转补偿与 IK 夹紧
     */
    private fun applyStrideWarpingUE(
        pose: PoseData,
        strideDirection: Vec3,
        strideScale: Float,
        pelvisBone: String,
        footDefinitions: List<StrideWarpingFootDefinition>,
        floorNormal: Vec3,
        gravityDirection: Vec3,
        blendAlpha: Float,
        compensateThigh: Boolean,
        clampIK: Boolean,
        context: GraphContext
    ): PoseData {
        // 每条腿的步幅缩放中间数据
        data class FootWarpData(
            val def: StrideWarpingFootDefinition,
            var ikFootLocation: Vec3,
            val fkFootLocation: Vec3,
            val thighLocation: Vec3,
            val fkLegLength: Float
        )

        // A new map, so the input pose's map is never modified. Changed bones are replaced with
        // copies.
        val transforms = pose.boneTransforms.toMutableMap()
        // Without the pelvis bone no warp happens and the original pose is returned.
        val pelvisTransform = transforms[pelvisBone] ?: run {
            logger.debug("StrideWarpNode '{}' 找不到骨盆骨骼 '{}'，跳过 Warping", id, pelvisBone)
            return pose
        }

        val pelvisPos = pelvisTransform.position
        val initialPelvisPos = pelvisPos

        // Falls back to +Z for a degenerate direction, although onEvaluate has already skipped
        // near-zero directions.
        val actualStrideDir = VectorMath.safeNormalize(strideDirection, Vec3(0.0, 0.0, 1.0))

        // 收集所有脚的 FK 腿长和 IK 位置
        val fkLegLengths = mutableListOf<Float>()
        val ikFootLocations = mutableListOf<Vec3>()
        val footWarpDataList = mutableListOf<FootWarpData>()

        // --- 核心步幅缩放计算 ---
        for (footDef in footDefinitions) {
            // Legs missing an IK foot or thigh bone are skipped entirely. This keeps fkLegLengths
            // and ikFootLocations index-aligned, with one entry per accepted leg.
            val ikFootTransform = transforms[footDef.ikFootBone] ?: continue
            val fkFootTransform = transforms[footDef.fkFootBone]
            val thighTransform = transforms[footDef.thighBone] ?: continue

            val ikFootLocation = ikFootTransform.position
            // A missing FK foot falls back to the IK foot, so leg length and clamping use the IK
            // position.
            val fkFootLocation = fkFootTransform?.position ?: ikFootLocation
            val thighLocation = thighTransform.position

            // FK 腿长：骨盆到 FK 脚的距离
            val fkLegLength = initialPelvisPos.distanceTo(fkFootLocation).toFloat()
            fkLegLengths.add(fkLegLength)

            // ========================================================
            // 计算平面原点（用于步幅缩放投影）
            // ========================================================
            val strideWarpingPlaneOrigin = calculateStrideWarpingPlaneOrigin(
                thighLocation, ikFootLocation, floorNormal, gravityDirection
            )

            // 将 IK 脚投影到过平面原点、以步幅方向为法线的平面，再沿步幅方向缩放偏移
            val scaleOrigin = VectorMath.pointPlaneProject(ikFootLocation, strideWarpingPlaneOrigin, actualStrideDir)
            // The offset is the foot's displacement along the stride direction from the plane. For
            // example, with direction +Z, plane origin z = 0.2 and foot z = 0.8, the offset is 0.6
            // along Z.
            val offset = ikFootLocation.subtract(scaleOrigin)
            // Continuing the example, scale 1.5 gives z = 0.2 + 0.9 = 1.1. Components across the
            // stride are unchanged.
            val warpedLocation = scaleOrigin.add(offset.scale(strideScale.toDouble()))

            // 应用 Alpha 混合
            val finalIkLocation = if (blendAlpha >= 1f) warpedLocation
                                  else VectorMath.lerp(ikFootLocation, warpedLocation, blendAlpha.toDouble())
            // The solver sees the alpha-blended foot positions, not the fully warped ones.
            ikFootLocations.add(finalIkLocation)

            // Holds the blended IK target for the second pass, which runs after the pelvis offset
            // is known.
            footWarpDataList.add(FootWarpData(footDef, finalIkLocation, fkFootLocation, thighLocation, fkLegLength))
        }

        // ========================================================
        // 使用 PelvisIKFootSolver 计算骨盆下压
        // ========================================================
        val pelvisOffset = pelvisSolver.calculateOffset(
            initialPelvisPos = initialPelvisPos,
            fkLegLengths = fkLegLengths,
            ikFootLocations = ikFootLocations,
            gravityDirection = gravityDirection,
            deltaTime = context.deltaTime
        )

        // Offsets shorter than 0.001 leave the pelvis transform as it was. The offset is still
        // applied to the thighs below.
        if (pelvisOffset.lengthSqr() > 0.000001) {
            transforms[pelvisBone] = pelvisTransform.copy(position = initialPelvisPos.add(pelvisOffset))
        }

        // 应用到每条腿（大腿补偿 + IK 夹紧）
        for (footData in footWarpDataList) {
            // Starts from the blended target stored in the first pass.
            var finalIkLocation = footData.ikFootLocation

            // With compensation off, clamping is skipped as well and the foot gets the blended
            // target directly.
            if (compensateThigh) {
                // Read from transforms, so a thigh bone shared by two legs would pick up the first
                // leg's adjusted transform.
                val thighTransform = transforms[footData.def.thighBone] ?: continue
                // Recomputed here because the clamp needs the shifted thigh position that
                // compensateThighRotation also uses.
                val adjustedThighPos = thighTransform.position.add(pelvisOffset)
                val adjustedThighTransform = compensateThighRotation(
                    thighTransform, footData.fkFootLocation, finalIkLocation, pelvisOffset
                )
                // Writes both the shifted position and the new rotation.
                transforms[footData.def.thighBone] = adjustedThighTransform

                // Limits the foot to the FK thigh-to-foot length, measured from the shifted thigh.
                if (clampIK) {
                    finalIkLocation = clampIKFootPosition(
                        finalIkLocation, adjustedThighPos,
                        footData.fkFootLocation, footData.thighLocation
                    )
                }
            }

            // A leg whose IK foot bone is missing from the map at this point is left untouched.
            val footTransform = transforms[footData.def.ikFootBone] ?: continue
            transforms[footData.def.ikFootBone] = footTransform.copy(position = finalIkLocation)
        }

        // Returns a copy of the pose with the new map. Other pose fields are kept.
        return pose.copy(boneTransforms = transforms)
    }

    /**
     * 计算步幅缩放平面原点：大腿沿重力方向的直线与地面平面的交点。
     */
    private fun calculateStrideWarpingPlaneOrigin(
        thighLocation: Vec3,
        ikFootLocation: Vec3,
        floorNormal: Vec3,
        gravityDirection: Vec3
    ): Vec3 {
        // Example with the defaults: gravity (0,-1,0) and normal (0,1,0) give |dot| = 1, so the
        // origin is where a vertical line through the thigh meets the floor plane through the
        // foot.
        val dotGravityNormal = abs(gravityDirection.dot(floorNormal))
        if (dotGravityNormal > 1e-6) {
            // 重力线与地面平面相交，取交点
            return VectorMath.linePlaneIntersection(thighLocation, gravityDirection, ikFootLocation, floorNormal)
        } else {
            // 重力与地面平行，无交点，返回 ikFoot 位置
            return ikFootLocation
        }
    }

    /**
     * 旋转补偿大腿：将大腿旋转到从 FK 脚方向转向 IK 脚方向，并叠加骨盆偏移。
     */
    private fun compensateThighRotation(
        thighTransform: KeyAnimData,
        fkFootLocation: Vec3,
        ikFootLocation: Vec3,
        pelvisOffset: Vec3
    ): KeyAnimData {
        // The shift matches the pelvis offset, so thigh and pelvis move together.
        val adjustedThighPos = thighTransform.position.add(pelvisOffset)
        // The initial direction runs from the unshifted thigh to the FK foot, and the target
        // direction from the shifted thigh to the IK foot. Both fall back to straight down if
        // degenerate.
        val initialDir = VectorMath.safeNormalize(fkFootLocation.subtract(thighTransform.position), Vec3(0.0, -1.0, 0.0))
        val targetDir = VectorMath.safeNormalize(ikFootLocation.subtract(adjustedThighPos), Vec3(0.0, -1.0, 0.0))
        // The delta turns the FK leg direction onto the IK one.
        val deltaRotation = VectorMath.findRotationBetweenVectors(initialDir, targetDir)
        val originalEuler = thighTransform.rotation
        // Rotation is stored as Euler degrees (x pitch, y yaw, z roll). It is converted to a
        // quaternion so the delta can be composed.
        val originalQuat = eulerToQuaternion(originalEuler)
        // Copies deltaRotation before multiplying so it is not mutated. The product is delta ×
        // original, so the delta is applied after the existing rotation.
        val newQuat = org.joml.Quaternionf(deltaRotation).mul(originalQuat)
        // Converted back to the same YXZ degree convention used on the way in.
        val newEuler = quaternionToEuler(newQuat)
        return thighTransform.copy(
            position = adjustedThighPos,
            rotation = newEuler
        )
    }

    /**
     * IK 位置夹紧：大腿到 IK 脚的距离不超过 FK 腿长。
     */
    private fun clampIKFootPosition(
        ikFootLocation: Vec3,
        adjustedThighLocation: Vec3,
        fkFootLocation: Vec3,
        originalThighLocation: Vec3
    ): Vec3 {
        // Example: an FK length of 0.9 against an IK length of 1.2 moves the foot along the same
        // direction to 0.9 from the shifted thigh. Equal or shorter distances are unchanged.
        val fkLength = fkFootLocation.distanceTo(originalThighLocation)
        val ikLength = ikFootLocation.distanceTo(adjustedThighLocation)
        if (ikLength > fkLength) {
            val targetDir = VectorMath.safeNormalize(ikFootLocation.subtract(adjustedThighLocation), Vec3(0.0, -1.0, 0.0))
            return adjustedThighLocation.add(targetDir.scale(fkLength))
        }
        return ikFootLocation
    }

    /** 旧版简化步幅缩放（无 FK 腿长支持） */
    private fun applyStrideWarpingLegacy(
        pose: PoseData,
        moveDir: Vec3,
        speedRatio: Float,
        pelvisBone: String,
        leftFootBone: String,
        rightFootBone: String,
        blendAlpha: Float,
        floorNormal: Vec3
    ): PoseData {
        // Works on the same copied-map principle as the main warp path, with offsets measured from
        // the pelvis.
        val transforms = pose.boneTransforms.toMutableMap()
        val pelvisTransform = transforms[pelvisBone] ?: return pose
        val pelvisPos = pelvisTransform.position

        // Flattens the move direction onto the floor. A degenerate result becomes +Z.
        val moveDirXZ = normalizeToFloor(moveDir, floorNormal)

        // Each foot is warped only if its bone exists. A missing foot leaves the other one
        // unaffected.
        transforms[leftFootBone]?.let { footTransform ->
            val warpedPos = warpFootPositionLegacy(footTransform.position, pelvisPos, moveDirXZ, speedRatio, blendAlpha)
            transforms[leftFootBone] = footTransform.copy(position = warpedPos)
        }

        transforms[rightFootBone]?.let { footTransform ->
            val warpedPos = warpFootPositionLegacy(footTransform.position, pelvisPos, moveDirXZ, speedRatio, blendAlpha)
            transforms[rightFootBone] = footTransform.copy(position = warpedPos)
        }

        return pose.copy(boneTransforms = transforms)
    }

    /**
     * 将方向向量限制在地面平面上
     * 默认使用 XZ 平面（Y-up）
     */
    private fun normalizeToFloor(dir: Vec3, floorNormal: Vec3 = Vec3(0.0, 1.0, 0.0)): Vec3 {
        // 将 dir 投影到 floorNormal 的切平面上
        val normalLen = sqrt(floorNormal.x * floorNormal.x + floorNormal.y * floorNormal.y + floorNormal.z * floorNormal.z)
        // A zero-length normal falls back to plain XZ flattening.
        if (normalLen < 1e-6) return normalizeToFloorXZ(dir)
        val nx = floorNormal.x / normalLen
        val ny = floorNormal.y / normalLen
        val nz = floorNormal.z / normalLen
        // Removes the component along the normal. For example, dir (1,1,0) with normal (0,1,0)
        // gives (1,0,0).
        val dot = dir.x * nx + dir.y * ny + dir.z * nz
        val projX = dir.x - dot * nx
        val projY = dir.y - dot * ny
        val projZ = dir.z - dot * nz
        val projLen = sqrt(projX * projX + projY * projY + projZ * projZ)
        // The normalised projection. A direction parallel to the normal has nothing left and
        // returns +Z.
        return if (projLen > 1e-6) Vec3(projX / projLen, projY / projLen, projZ / projLen)
               else Vec3(0.0, 0.0, 1.0)
    }

    /**
     * Drops Y and normalises. For example, (3,5,4) gives (0.6,0,0.8). A vertical or zero direction
     * gives +Z.
     */
    private fun normalizeToFloorXZ(dir: Vec3): Vec3 {
        val len = kotlin.math.sqrt(dir.x * dir.x + dir.z * dir.z)
        return if (len > 1e-6) Vec3(dir.x / len, 0.0, dir.z / len) else Vec3(0.0, 0.0, 1.0)
    }

    /**
     * 将方向从世界空间转换为组件空间；没有组件旋转时原样返回。
     */
    private fun worldToComponentDirection(worldDir: Vec3, context: GraphContext): Vec3 {
        // No component rotation means world and component space coincide.
        val componentRotation = context.componentRotation ?: return worldDir
        // Conjugates into a new quaternion, leaving the context's rotation untouched. For a unit
        // quaternion the conjugate is the inverse.
        val invRot = componentRotation.conjugate(org.joml.Quaternionf())
        // Computed in float precision, then widened back to double.
        val worldVec = org.joml.Vector3f(worldDir.x.toFloat(), worldDir.y.toFloat(), worldDir.z.toFloat())
        val componentVec = invRot.transform(worldVec)
        return Vec3(componentVec.x.toDouble(), componentVec.y.toDouble(), componentVec.z.toDouble())
    }

    private fun warpFootPositionLegacy(
        footPos: Vec3,
        pelvisPos: Vec3,
        moveDirXZ: Vec3,
        speedRatio: Float,
        blendAlpha: Float
    ): Vec3 {
        // Example: offset (0.2,-0.9,0.6), direction (0,0,1), ratio 1.5. The projection is 0.6,
        // which scales to 0.9, giving (0.2,-0.9,0.9). Height is always preserved.
        val offset = footPos.subtract(pelvisPos)
        val projectionLength = offset.x * moveDirXZ.x + offset.z * moveDirXZ.z
        val projectedOffset = moveDirXZ.scale(projectionLength.toDouble())
        val perpendicularOffset = Vec3(
            offset.x - projectedOffset.x,
            offset.y,
            offset.z - projectedOffset.z
        )
        val scaledProjection = projectedOffset.scale(speedRatio.toDouble())
        val warpedOffset = Vec3(
            scaledProjection.x + perpendicularOffset.x,
            perpendicularOffset.y,
            scaledProjection.z + perpendicularOffset.z
        )
        // Blends offsets relative to the pelvis rather than absolute positions, which gives the
        // same result since both share pelvisPos.
        val finalOffset = if (blendAlpha >= 1f) warpedOffset else lerpVec3(offset, warpedOffset, blendAlpha.toDouble())
        return pelvisPos.add(finalOffset)
    }

    /** 线性插值两个 Vec3 */
    private fun lerpVec3(a: Vec3, b: Vec3, t: Double): Vec3 {
        // t is not clamped here. The only caller passes blendAlpha, which onEvaluate clamps to
        // [0,1].
        return Vec3(
            a.x + (b.x - a.x) * t,
            a.y + (b.y - a.y) * t,
            a.z + (b.z - a.z) * t
        )
    }

    // ============================================================================
    // 参数读取辅助方法
    // ============================================================================

    private fun getVec2ParameterLocal(name: String, default: Vector2f, context: GraphContext): Vector2f {
        // Accepts a Vector2f, a list or an array. Missing or non-numeric entries take the matching
        // default component, and any exception returns the whole default.
        return try {
            when (val v = getParameter(name, context)) {
                is Vector2f -> v
                is List<*> -> Vector2f((v.getOrNull(0) as? Number)?.toFloat() ?: default.x, (v.getOrNull(1) as? Number)?.toFloat() ?: default.y)
                is Array<*> -> Vector2f((v.getOrNull(0) as? Number)?.toFloat() ?: default.x, (v.getOrNull(1) as? Number)?.toFloat() ?: default.y)
                else -> default
            }
        } catch (_: Exception) { default }
    }

    /**
     * 写入增强的调试参数。
     */
    private fun writeDebugParamsEnhanced(
        speedRatio: Float,
        rawStrideScale: Float = 1f,
        strideScaleMode: String = "speed_ratio",
        locomotionSpeed: Float = 0f,
        animatedSpeed: Float = 0f,
        blendAlpha: Float = 0f,
        isActive: Boolean = false,
        strideDirection: Vec3 = Vec3.ZERO,
        pelvisOffset: Vec3 = Vec3.ZERO
    ) {
        // All exceptions are swallowed, so writing debug values never fails evaluation.
        try {
            // Keys are namespaced per node id, so several stride-warp nodes in one graph do not
            // overwrite each other.
            val prefix = "stride_warp.$id"
            val gp = graphInstance
            // actualStrideScale and speedRatio both receive the smoothed value. rawStrideScale
            // holds the pre-smoothing one.
            gp.setParameter("$prefix.actualStrideScale", speedRatio)
            gp.setParameter("$prefix.speedRatio", speedRatio)
            gp.setParameter("$prefix.rawStrideScale", rawStrideScale)
            gp.setParameter("$prefix.strideScaleMode", strideScaleMode)
            gp.setParameter("$prefix.locomotionSpeed", locomotionSpeed)
            gp.setParameter("$prefix.animatedSpeed", animatedSpeed)
            gp.setParameter("$prefix.blendAlpha", blendAlpha)
            // Written as 1 or 0 so it is stored as a float like the other values.
            gp.setParameter("$prefix.isActive", if (isActive) 1f else 0f)
            gp.setParameter("$prefix.strideDirection.x", strideDirection.x.toFloat())
            gp.setParameter("$prefix.strideDirection.y", strideDirection.y.toFloat())
            gp.setParameter("$prefix.strideDirection.z", strideDirection.z.toFloat())
            gp.setParameter("$prefix.pelvisOffset.x", pelvisOffset.x.toFloat())
            gp.setParameter("$prefix.pelvisOffset.y", pelvisOffset.y.toFloat())
            gp.setParameter("$prefix.pelvisOffset.z", pelvisOffset.z.toFloat())
            // Read from the solver after any calculateOffset call in this tick.
            gp.setParameter("$prefix.pelvisPullDown", pelvisSolver.currentPullDown)
        } catch (_: Exception) {}
    }

    // ============================================================================
    // 调试和状态管理
    // ============================================================================

    override fun getDebugCustomData(): Map<String, Any> {
        // isActive here means the smoothed value is not exactly 1. This can differ from
        // onEvaluate's decision, which also skips near-one ratios, zero direction, zero alpha and
        // low speed.
        return mapOf(
            "actualStrideScale" to strideScaleModifierState.currentValue,
            "isActive" to (strideScaleModifierState.currentValue != 1.0f),
            "pelvisPullDown" to pelvisSolver.currentPullDown,
            "footDefinitionCount" to (cachedFootDefinitions?.size ?: 0)
        )
    }

    /**
     * A snapshot of the smoothed scale and pull-down only. restoreDebugState ignores it.
     */
    override fun saveDebugState(): Any {
        return mapOf(
            "strideScaleModifierState" to strideScaleModifierState.currentValue,
            "pelvisSolverPullDown" to pelvisSolver.currentPullDown
        )
    }

    override fun restoreDebugState(state: Any?) {
        // 不恢复任何状态
    }

    private fun eulerToQuaternion(euler: Vec3): org.joml.Quaternionf {
        // Input degrees are converted to radians, with x treated as pitch, y as yaw and z as roll.
        val pitchRad = Math.toRadians(euler.x).toFloat()
        val yawRad = Math.toRadians(euler.y).toFloat()
        val rollRad = Math.toRadians(euler.z).toFloat()
        // rotateYXZ composes yaw, then pitch, then roll. quaternionToEuler reads angles back in
        // the same YXZ order.
        return org.joml.Quaternionf().rotateYXZ(yawRad, pitchRad, rollRad)
    }

    private fun quaternionToEuler(quat: org.joml.Quaternionf): Vec3 {
        val euler = org.joml.Vector3f()
        // Extracts angles in YXZ order, matching eulerToQuaternion. The angles returned may differ
        // from the originals but describe the same rotation.
        quat.getEulerAnglesYXZ(euler)
        return Vec3(
            Math.toDegrees(euler.x.toDouble()),
            Math.toDegrees(euler.y.toDouble()),
            Math.toDegrees(euler.z.toDouble())
        )
    }
}
