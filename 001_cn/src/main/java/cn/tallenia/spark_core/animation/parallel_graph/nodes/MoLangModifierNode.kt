/*
 * Each evaluation builds a fresh script value from the "script" parameter and evaluates it with
 * variables taken from the graph context. The result is scaled by intensity and added to the Y
 * rotation of every masked bone except "root". Root motion always passes through unchanged, with
 * the input as its source. Three early exits exist: a missing input pose gives an empty pose with
 * zero root motion, while an empty script or a near-zero result returns the input pose itself.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import cn.tallenia.spark_core.js.molang.JSMolangValue
import cn.tallenia.spark_core.js.molang.evalAsDouble
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory
import kotlin.math.abs

/**
 * MoLang 动画修改器节点
 *
 * 通过 MoLang 脚本计算实时参数，用于动态修改姿态
 *
 * 工作流程:
 * 1. 获取输入姿态
 * 2. 使用 MoLang 脚本计算参数（朝向、行走速度等）
 * 3. 根据参数实时修改目标骨骼
 * 4. 输出应用后的姿态
 *
 * 内置MoLang变量:
 * - speed: 移动速度大小
 * - on_ground: 是否落地
 * - body_yaw: 身体朝向
 * - head_yaw: 头部视角朝向
 * - local_yaw: 局部朝向
 * - precise_body_yaw: 精确身体朝向
 */
class MoLangModifierNode : NodeInstance() {

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // 获取输入姿态
        val input = getInputOrNull("inputPose")
        val inputPose = input?.pose
        if (inputPose == null) {
            // 如果没有输入，返回空姿态
            logger.warn("MoLangModifierNode '{}' 输入姿态为空, 返回空 Pose", id)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }

        // This cannot be null here, because inputPose was read from input and has already been
        // checked.
        val inputRootMotion = input!!.rootMotion

        // ========== 读取参数 ==========
        val scriptId = getStringParameter("script", "", context)
        // 如果没有脚本，直接返回输入姿态
        if (scriptId.isEmpty()) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // The list is split on commas, trimmed, and stripped of blanks, so " spine, head,,"
        // becomes {spine, head}. An empty set means every bone is eligible.
        val affectedBonesStr = getStringParameter("affectedBones", "", context)
        val affectedBones = if (affectedBonesStr.isNotEmpty()) {
            affectedBonesStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        } else {
            emptySet()
        }
        // Values outside the range are clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        val intensity = getFloatParameter("intensity", 1.0f, context).coerceIn(0f, 1f)
        val rootName = "root"

        // 创建 MoLang 表达式对象
        val molangExpression = JSMolangValue(scriptId)

        // ========== 构建 MoLang 变量上下文 ==========
        val variables = mutableMapOf<String, Any>()

        // Optional context values are added only when non-null, so the script may lack those
        // variables, while body_yaw is always present. Speed is the length of the velocity vector.
        context.entityVelocity?.let { variables["speed"] = it.length() }
        context.entityOnGround?.let { variables["on_ground"] = it }
        variables["body_yaw"] = context.bodyYawDeg
        context.headYawDeg?.let { variables["head_yaw"] = it }
        context.localYawDeg?.let { variables["local_yaw"] = it }
        context.preciseBodyYawDeg?.let { variables["precise_body_yaw"] = it }

        // 执行 MoLang 脚本（返回弧度）
        val baseDeltaYawRad = try {
            molangExpression.evalAsDouble(variables) * intensity
        } catch (e: Exception) {
            logger.error("MoLangModifierNode '{}' 执行脚本失败: {}", id, e.message)
            0.0
        }

        // 如果偏移量为 0 或接近 0，返回原始姿态
        if (abs(baseDeltaYawRad) < 1e-6) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        // ========== 应用偏移到指定骨骼 ==========
        val modifiedTransforms = mutableMapOf<String, KeyAnimData>()

        inputPose.boneTransforms.forEach { (boneName, transform) ->
            val inMask = affectedBones.isEmpty() || boneName in affectedBones

            // If intensity is at most 0.0001 but the scaled value still passed the 1e-6 check,
            // every bone is copied unchanged, yet a new pose with modifier metadata is still
            // returned.
            if (inMask && boneName != rootName && !(intensity <= 0.0001f)) {
                // 在旋转的 Y 轴（yaw）上添加 MoLang 计算的偏移
                val newRot = Vec3(
                    transform.rotation.x,
                    transform.rotation.y + baseDeltaYawRad,
                    transform.rotation.z
                )
                // Position and scale are reused as-is, and only the yaw component changes.
                modifiedTransforms[boneName] = KeyAnimData(
                    transform.position,
                    newRot,
                    transform.scale
                )
            } else {
                // 保持原样
                modifiedTransforms[boneName] = transform
            }
        }

        // 创建新的 Pose
        val modifiedPose = PoseData(
            space = inputPose.space,
            boneTransforms = modifiedTransforms,
            metadata = inputPose.metadata + mapOf(
                "molangModifier" to id,
                "script" to scriptId
            )
        )

        return NodeOutput.fromPoseWithRootMotionSource(modifiedPose, inputRootMotion, input)
    }

    /**
     * These values come from the definition's raw defaults, not from values resolved through the
     * context. Missing entries report "", "" and 1.
     */
    override fun getDebugCustomData(): Map<String, Any> {
        val script = definition.defaultParams["script"]?.asString("") ?: ""
        val affectedBones = definition.defaultParams["affectedBones"]?.asString("") ?: ""
        val intensity = definition.defaultParams["intensity"]?.asFloat(1f) ?: 1f

        return mapOf(
            "script" to script,
            "affectedBones" to affectedBones,
            "intensity" to intensity
        )
    }

    companion object {
        private val logger = LoggerFactory.getLogger(MoLangModifierNode::class.java)

        const val IMPL_ID = "sparkcore:molang_modifier"
    }
}
