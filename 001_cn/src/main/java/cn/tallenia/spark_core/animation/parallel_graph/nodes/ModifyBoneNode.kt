/*
 * Applies a one-bone transform override to an upstream pose in the animation graph and blends it
 * in by an alpha weight. onEvaluate reads the input pose and the string, float and vector
 * parameters. It passes the pose through unchanged when the bone name is empty or no change would
 * result; otherwise it dispatches by space to one of three apply methods. The world-space path
 * converts translation and rotation into component space and then delegates to the component-space
 * path. That path converts the whole pose to component space, edits one bone, and converts back
 * when the input was local. Each path builds its target with computeTargetTransform and blends it
 * with lerp.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.ik.IkVectorSpaceUtils
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.PoseSpace
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Vector3d
import org.joml.Vector3f
import org.slf4j.LoggerFactory

/**
 * ModifyBoneNode - 单骨骼修改节点。
 * 
 * 修改单个骨骼的姿态，支持位置/旋转的 IGNORE/ADD/REPLACE 操作，以及缩放的 IGNORE/MULTIPLY/REPLACE 操作。
 * 
 * ## 支持空间
 * - LOCAL（默认）：在局部空间应用修改
 * - COMPONENT：在组件空间应用修改
 * - WORLD：在世界空间应用修改（先将世界位置/旋转转换到组件空间）
 * 
 * ## Alpha 权重
 * - alpha 参数控制修改强度：0.0 为无修改，1.0 为完全修改
 * 
 * ## 使用示例
 * ```
 * ModifyBone:
 *   inputPose: <上游 Pose>
 *   boneName: "head"
 *   translationMode: "add"
 *   translation: [0, 0.1, 0]
 *   rotationMode: "replace"
 *   rotation: [0, 45, 0]
 *   alpha: 0.8
 *   space: "local"
 * ```
 */
class ModifyBoneNode : NodeInstance() {

    companion object {
        const val IMPL_ID = "sparkcore:modify_bone"
        /**
         * Shared by every instance; used only for the warnings on empty input, empty bone name and
         * a missing model.
         */
        private val logger = LoggerFactory.getLogger(ModifyBoneNode::class.java)
    }

    /**
     * 位置/旋转模式。
     */
    enum class ModifyMode {
        IGNORE,    // 忽略（使用原值）
        ADD,       // 加法
        REPLACE;   // 替换

        companion object {
            /**
             * Matching ignores case and any unrecognised string becomes IGNORE, so "Add" gives ADD
             * while a typo such as "ad" silently disables the channel instead of failing.
             */
            fun fromString(s: String): ModifyMode {
                return when (s.lowercase()) {
                    "add" -> ADD
                    "replace" -> REPLACE
                    else -> IGNORE
                }
            }
        }
    }

    /**
     * 缩放模式。
     */
    enum class ScaleMode {
        IGNORE,    // 忽略（使用原值）
        MULTIPLY,  // 乘法
        REPLACE;   // 替换

        companion object {
            /**
             * Only "multiply" and "replace" are recognised here, so the position/rotation word
             * "add" maps to IGNORE for scale.
             */
            fun fromString(s: String): ScaleMode {
                return when (s.lowercase()) {
                    "multiply" -> MULTIPLY
                    "replace" -> REPLACE
                    else -> IGNORE
                }
            }
        }
    }

    /**
     * Chooses which pose space the edit is applied in; any unrecognised string falls back to
     * LOCAL.
     */
    enum class ModifySpace {
        LOCAL,
        COMPONENT,
        WORLD;

        companion object {
            fun fromString(s: String): ModifySpace {
                return when (s.lowercase()) {
                    "component" -> COMPONENT
                    "world" -> WORLD
                    else -> LOCAL
                }
            }
        }
    }

    /**
     * Resolves parameters through the context on every evaluation, so a parameter bound to graph
     * data can change the edit from one evaluation to the next.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // 1. 获取输入姿态
        val inputRef = getInputOrNull("inputPose")
        
        val inputPose = inputRef?.pose
        // Both the reference and its pose must be present; a reference with a null pose is treated
        // the same as an unconnected port.
        if (inputRef == null || inputPose == null) {
            logger.warn("ModifyBoneNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            // This is the only return that drops the upstream root motion and reports zero
            // instead.
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        
        val inputRootMotion = inputRef.rootMotion
        
        // 2. 获取修改参数
        val boneName = getStringParameter("boneName", "", context)
        if (boneName.isEmpty()) {
            logger.warn("ModifyBoneNode '{}' boneName 为空，直接透传", id)
            // An empty name is treated as "no bone selected" and the pose is forwarded as-is
            // rather than edited under an empty key.
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputRef)
        }
        
        val translationModeStr = getStringParameter("translationMode", "ignore", context)
        val translationMode = ModifyMode.fromString(translationModeStr)
        
        val rotationModeStr = getStringParameter("rotationMode", "ignore", context)
        val rotationMode = ModifyMode.fromString(rotationModeStr)
        
        val scaleModeStr = getStringParameter("scaleMode", "ignore", context)
        val scaleMode = ScaleMode.fromString(scaleModeStr)
        
        val spaceStr = getStringParameter("space", "local", context)
        val space = ModifySpace.fromString(spaceStr)
        
        // Clamped so that, for example, 1.5 acts as 1.0 and -0.2 acts as 0.0, which then takes the
        // fast path below.
        val alpha = getFloatParameter("alpha", 1.0f, context).coerceIn(0.0f, 1.0f)
        
        // 3. 快速路径：如果所有模式都是 IGNORE 或 alpha=0，直接透传
        if ((translationMode == ModifyMode.IGNORE && 
             rotationMode == ModifyMode.IGNORE && 
             scaleMode == ScaleMode.IGNORE) || 
            alpha <= 0.0f) {
            // Returns before any vector parsing or model lookup, so a disabled node costs only the
            // string and float reads.
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, inputRef)
        }
        
        // 4. 获取修改值
        val translation = parseVec3Parameter("translation", Vec3.ZERO, context)
        // Rotation is given in degrees and only turned into radians inside computeTargetTransform.
        val rotation = parseVec3Parameter("rotation", Vec3.ZERO, context)
        // Defaults to ones so MULTIPLY with no scale parameter leaves scale unchanged, while
        // REPLACE with no parameter sets it to (1, 1, 1).
        val scale = parseVec3Parameter("scale", Vec3(1.0, 1.0, 1.0), context)
        
        // 5. 获取模型以处理组件空间与世界空间
        val model = context.modelController.model
        // A missing model makes COMPONENT and WORLD fall back to LOCAL below, because both need
        // the model origin to convert the pose.
        val modelOrigin = model?.origin

        // 6. 应用修改
        val modifiedPose = when (space) {
            // Local space needs no model, so this branch never depends on modelOrigin.
            ModifySpace.LOCAL -> applyModificationInLocalSpace(
                inputPose, boneName,
                translationMode, translation,
                rotationMode, rotation,
                scaleMode, scale,
                alpha
            )
            ModifySpace.COMPONENT -> {
                // Falls back with a warning rather than returning the unmodified pose, so the edit
                // still happens but in the wrong space.
                if (modelOrigin == null) {
                    logger.warn("ModifyBoneNode '{}' 无法获取模型，回退到 LOCAL 空间", id)
                    applyModificationInLocalSpace(
                        inputPose, boneName,
                        translationMode, translation,
                        rotationMode, rotation,
                        scaleMode, scale,
                        alpha
                    )
                } else {
                    applyModificationInComponentSpace(
                        inputPose, boneName,
                        translationMode, translation,
                        rotationMode, rotation,
                        scaleMode, scale,
                        alpha,
                        modelOrigin
                    )
                }
            }
            ModifySpace.WORLD -> {
                // Same fallback as COMPONENT: without a model neither the world conversion nor the
                // component conversion can run.
                if (modelOrigin == null) {
                    logger.warn("ModifyBoneNode '{}' 无法获取模型，回退到 LOCAL 空间", id)
                    applyModificationInLocalSpace(
                        inputPose, boneName,
                        translationMode, translation,
                        rotationMode, rotation,
                        scaleMode, scale,
                        alpha
                    )
                } else {
                    applyModificationInWorldSpace(
                        inputPose, boneName,
                        translationMode, translation,
                        rotationMode, rotation,
                        scaleMode, scale,
                        alpha,
                        modelOrigin,
                        context
                    )
                }
            }
        }
        
        // Root motion is always forwarded from the input reference; this node edits only bone
        // transforms.
        return NodeOutput.fromPoseWithRootMotionSource(modifiedPose, inputRootMotion, inputRef)
    }
    
    /**
     * 在局部空间应用修改。
     */
    private fun applyModificationInLocalSpace(
        inputPose: PoseData,
        boneName: String,
        translationMode: ModifyMode,
        translation: Vec3,
        rotationMode: ModifyMode,
        rotation: Vec3,
        scaleMode: ScaleMode,
        scale: Vec3,
        alpha: Float
    ): PoseData {
        
        // 获取原骨骼变换
        val originalTransform = inputPose.getBoneTransform(boneName) ?: KeyAnimData()
        
        // 计算目标变换
        val targetTransform = computeTargetTransform(
            originalTransform,
            translationMode, translation,
            rotationMode, rotation,
            scaleMode, scale
        )
        
        // 按 alpha 混合
        val finalTransform = if (alpha >= 1.0f) {
            // Alpha is clamped, so this branch means exactly 1.0 and skips the lerp. When the bone
            // is absent from the pose, the original here is a default-constructed KeyAnimData.
            targetTransform
        } else {
            // Interpolates from the original toward the target, so with alpha 0.8 an ADD of 0.1 on
            // y moves the bone by about 0.08.
            originalTransform.lerp(targetTransform, alpha.toDouble())
        }
        
        // 返回新姿态
        return inputPose.withBoneTransform(boneName, finalTransform)
    }
    
    /**
     * 在组件空间应用修改。
     */
    private fun applyModificationInComponentSpace(
        inputPose: PoseData,
        boneName: String,
        translationMode: ModifyMode,
        translation: Vec3,
        rotationMode: ModifyMode,
        rotation: Vec3,
        scaleMode: ScaleMode,
        scale: Vec3,
        alpha: Float,
        model: OModel
    ): PoseData {
        // 转换到组件空间
        val componentPose = inputPose.toComponentSpace(model)
        
        // 获取原骨骼变换
        val originalTransform = componentPose.getBoneTransform(boneName) ?: KeyAnimData()
        
        // 计算目标变换
        val targetTransform = computeTargetTransform(
            originalTransform,
            translationMode, translation,
            rotationMode, rotation,
            scaleMode, scale
        )
        
        // 按 alpha 混合
        val finalTransform = if (alpha >= 1.0f) {
            targetTransform
        } else {
            originalTransform.lerp(targetTransform, alpha.toDouble())
        }
        
        // 输入为局部空间时转换回局部空间
        val modifiedComponentPose = componentPose.withBoneTransform(boneName, finalTransform)
        // Only a LOCAL input is converted back; an input in any other space is returned as the
        // component-space pose.
        return if (inputPose.space == PoseSpace.LOCAL) {
            modifiedComponentPose.toLocalSpace(model)
        } else {
            modifiedComponentPose
        }
    }

    /**
     * 在世界空间应用修改：先将 world 位置/旋转转换到 component，再在 component 空间计算。
     */
    private fun applyModificationInWorldSpace(
        inputPose: PoseData,
        boneName: String,
        translationMode: ModifyMode,
        translation: Vec3,
        rotationMode: ModifyMode,
        rotation: Vec3,
        scaleMode: ScaleMode,
        scale: Vec3,
        alpha: Float,
        model: OModel,
        context: GraphContext
    ): PoseData {
        val modelOrigin = model

        // When translation is ignored, the raw value is passed on unconverted;
        // computeTargetTransform never reads it under IGNORE.
        val translationComponent = if (translationMode != ModifyMode.IGNORE) {
            // The world position is resolved relative to the animatable and the current input
            // pose, with no reference bone, before the component-space step runs. Under ADD the
            // value is an offset, so the converted world origin is subtracted from it.
            val converted = SpaceConversion.positionToComponentSpace(
                translation,
                SpaceConversion.IkVectorSpace.WORLD,
                context.animatable,
                inputPose,
                modelOrigin,
                referenceBone = null
            )
            if (translationMode == ModifyMode.ADD) {
                converted.subtract(
                    SpaceConversion.positionToComponentSpace(
                        Vec3.ZERO,
                        SpaceConversion.IkVectorSpace.WORLD,
                        context.animatable,
                        inputPose,
                        modelOrigin,
                        referenceBone = null
                    )
                )
            } else {
                converted
            }
        } else {
            translation
        }

        // The input rotation is in degrees, so it is turned into radians for the conversion call.
        val rotationComponent = if (rotationMode != ModifyMode.IGNORE) {
            val rotationRad = Vec3(
                Math.toRadians(rotation.x),
                Math.toRadians(rotation.y),
                Math.toRadians(rotation.z)
            )
            // Unlike the position conversion, this call uses only the animatable, not the pose or
            // the model.
            val rotationComponentRad = IkVectorSpaceUtils.rotationToComponentSpace(
                rotationRad,
                SpaceConversion.IkVectorSpace.WORLD,
                context.animatable
            )
            // Converted back to degrees because the component-space path runs
            // computeTargetTransform, which converts degrees to radians again.
            Vec3(
                Math.toDegrees(rotationComponentRad.x),
                Math.toDegrees(rotationComponentRad.y),
                Math.toDegrees(rotationComponentRad.z)
            )
        } else {
            rotation
        }

        // Scale is passed through without any space conversion.
        return applyModificationInComponentSpace(
            inputPose,
            boneName,
            translationMode,
            translationComponent,
            rotationMode,
            rotationComponent,
            scaleMode,
            scale,
            alpha,
            modelOrigin
        )
    }
    
    /**
     * 计算目标变换。
     */
    private fun computeTargetTransform(
        original: KeyAnimData,
        translationMode: ModifyMode,
        translation: Vec3,
        rotationMode: ModifyMode,
        rotation: Vec3,
        scaleMode: ScaleMode,
        scale: Vec3
    ): KeyAnimData {
        
        // 位置
        val newPosition = when (translationMode) {
            // Each channel is chosen independently, so one bone can replace position while adding
            // to rotation.
            ModifyMode.IGNORE -> original.position
            // Component-wise offset: position (0, 1, 0) with translation (0, 0.1, 0) gives (0,
            // 1.1, 0).
            ModifyMode.ADD -> original.position.add(translation)
            ModifyMode.REPLACE -> translation
        }
        
        // 旋转（度转弧度）
        val rotationRad = Vec3(
            Math.toRadians(rotation.x),
            Math.toRadians(rotation.y),
            Math.toRadians(rotation.z)
        )
        // Rotation is combined as three separate angles rather than composed as a rotation; ADD of
        // [0, 45, 0] on (0, 0, 0) gives (0, about 0.785, 0) radians.
        val newRotation = when (rotationMode) {
            ModifyMode.IGNORE -> original.rotation
            ModifyMode.ADD -> original.rotation.add(rotationRad)
            ModifyMode.REPLACE -> rotationRad
        }
        
        // 缩放
        val newScale = when (scaleMode) {
            ScaleMode.IGNORE -> original.scale
            // Per-axis product: original scale (1, 2, 1) times (2, 0.5, 1) gives (2, 1, 1).
            ScaleMode.MULTIPLY -> Vec3(
                original.scale.x * scale.x,
                original.scale.y * scale.y,
                original.scale.z * scale.z
            )
            ScaleMode.REPLACE -> scale
        }
        
        // copy keeps every field of the original other than these three.
        return original.copy(
            position = newPosition,
            rotation = newRotation,
            scale = newScale
        )
    }
    
    /**
     * 解析 Vec3 参数。
     */
    private fun parseVec3Parameter(name: String, default: Vec3, context: GraphContext): Vec3 {
        // A missing parameter yields the caller's default without inspecting any type.
        val raw = getParameter(name, context) ?: return default
        
        return when (raw) {
            is Vec3 -> raw
            is Vector3f -> Vec3(raw.x.toDouble(), raw.y.toDouble(), raw.z.toDouble())
            is Vector3d -> Vec3(raw.x, raw.y, raw.z)
            is List<*> -> {
                // Only the first three elements are used and extra ones are ignored; a shorter
                // list, or a non-number among the three, returns the default through the non-local
                // return.
                if (raw.size >= 3) {
                    Vec3(
                        (raw[0] as? Number)?.toDouble() ?: return default,
                        (raw[1] as? Number)?.toDouble() ?: return default,
                        (raw[2] as? Number)?.toDouble() ?: return default
                    )
                } else {
                    default
                }
            }
            is Map<*, *> -> {
                // Lowercase keys win over uppercase ones; if either form is missing for any axis,
                // the whole vector falls back to the default.
                Vec3(
                    (raw["x"] as? Number)?.toDouble() ?: (raw["X"] as? Number)?.toDouble() ?: return default,
                    (raw["y"] as? Number)?.toDouble() ?: (raw["Y"] as? Number)?.toDouble() ?: return default,
                    (raw["z"] as? Number)?.toDouble() ?: (raw["Z"] as? Number)?.toDouble() ?: return default
                )
            }
            else -> default
        }
    }

    /**
     * Reads the definition's default parameters rather than values resolved through a context, so
     * the data shown can differ from what an evaluation actually used.
     */
    override fun getDebugCustomData(): Map<String, Any> {
        return mapOf(
            "boneName" to (definition.defaultParams["boneName"]?.asString("") ?: ""),
            "translationMode" to (definition.defaultParams["translationMode"]?.asString("ignore") ?: "ignore"),
            "rotationMode" to (definition.defaultParams["rotationMode"]?.asString("ignore") ?: "ignore"),
            "scaleMode" to (definition.defaultParams["scaleMode"]?.asString("ignore") ?: "ignore"),
            "space" to (definition.defaultParams["space"]?.asString("local") ?: "local")
        )
    }
}
