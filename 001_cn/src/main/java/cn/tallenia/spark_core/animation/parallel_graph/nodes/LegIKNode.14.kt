package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.ik.IKSpaceSolver
import cn.tallenia.spark_core.animation.model.ModelInstance
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.debug.gizmo.IKDebugSupport
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 腿部IK节点
 */
class LegIKNode : NodeInstance(), IKDebugSupport {

    enum class FootLockMode { CURVE, AUTO }

    enum class FootLockPhaseSource { ANIM_NOTIFY, IK_ENV_GROUNDED }

    private enum class IkSolveMode {
        AUTO, TWO_BONE, FABRIK, CCDIK;

        companion object {
            // 接受多种写法的别名，未识别时回退为 AUTO
            fun fromString(raw: String): IkSolveMode = when (raw.trim().lowercase()) {
                "two_bone", "two-bone", "twobone", "2bone", "2_bone" -> TWO_BONE
                "fabrik" -> FABRIK
                "ccdik", "ccd_ik", "ccd" -> CCDIK
                else -> AUTO
            }
        }
    }

    data class LegIkBaseTargetSelection(
        val baseTargetComponent: Vec3,
        val applyOffset: Boolean,
        val source: String
    )

    enum class LegSide {
        LEFT, RIGHT;

        companion object {
            /**
             * Only "right" or "r" (any case) select RIGHT; everything else, including blank or
             * misspelt input, becomes LEFT.
             */
            fun fromString(s: String): LegSide = when (s.lowercase()) {
                "right", "r" -> RIGHT
                else -> LEFT
            }
        }
    }

    private data class ForcedFootHoldPlanarLatch(
        var active: Boolean = false,
        var component: Vec3? = null
    )

    private data class ForcedFootWorldLockLatch(
        var active: Boolean = false,
        var worldPosition: Vec3? = null
    )

    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount = 0f
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()
    private var lastHorizontalReferenceComponent: Vec3? = null
    private var lastBodyYawDeg = 0f
    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null
    /**
     * Long.MIN_VALUE marks that no movement base id has been recorded yet.
     */
    private var lastMovementBaseId = Long.MIN_VALUE

    override fun restoreDebugState(state: Any?) {
        // Anything other than a map leaves every field untouched; missing or mistyped keys fall
        // back to null, 0f or Long.MIN_VALUE.
        val map = state as? Map<*, *> ?: return

        // Returns null when fewer than three entries are present; a non-numeric entry becomes 0.0
        // instead of rejecting the whole vector.
        fun toVec3(list: List<*>): Vec3? {
            if (list.size < 3) return null
            val x = (list[0] as? Number)?.toDouble() ?: 0.0
            val y = (list[1] as? Number)?.toDouble() ?: 0.0
            val z = (list[2] as? Number)?.toDouble() ?: 0.0
            return Vec3(x, y, z)
        }

        lockedFootWorldPos = (map["lockedFootWorldPos"] as? List<*>)?.let { toVec3(it) }
        lockedFootComponentPos = (map["lockedFootComponentPos"] as? List<*>)?.let { toVec3(it) }
        footLockAmount = (map["footLockAmount"] as? Number)?.toFloat() ?: 0f
        forcedFootHoldPlanarLatch.component = (map["forcedFootHoldPlanarComponent"] as? List<*>)?.let { toVec3(it) }
        // The latch is only active when its stored component also parsed, so a restored state
        // never has an active planar hold with no position to hold.
        forcedFootHoldPlanarLatch.active = (map["forcedFootHoldPlanarActive"] as? Boolean ?: false) &&
            forcedFootHoldPlanarLatch.component != null
        forcedFootWorldLockLatch.worldPosition = (map["forcedFootWorldLockPos"] as? List<*>)?.let { toVec3(it) }
        // Same rule as the planar latch: an active world lock requires a parsed world position,
        // otherwise it restores as inactive.
        forcedFootWorldLockLatch.active = (map["forcedFootWorldLockActive"] as? Boolean ?: false) &&
            forcedFootWorldLockLatch.worldPosition != null
        lastHorizontalReferenceComponent = (map["lastHorizontalReferenceComponent"] as? List<*>)?.let { toVec3(it) }
        lastBodyYawDeg = (map["lastBodyYawDeg"] as? Number)?.toFloat() ?: 0f
        lastFinalTargetComponent = (map["lastFinalTargetComponent"] as? List<*>)?.let { toVec3(it) }
        lastSolvedFootWorldPos = (map["lastSolvedFootWorldPos"] as? List<*>)?.let { toVec3(it) }
        // Long.MIN_VALUE is the same "no movement base seen" value the field starts with, so a
        // missing key matches a fresh node.
        lastMovementBaseId = (map["lastMovementBaseId"] as? Number)?.toLong() ?: Long.MIN_VALUE
    }

    private fun onEvaluateToComponent(context: GraphContext, worldTarget: Vec3): Vec3 {
        return visibleWorldToComponent(context, worldTarget)
    }

    private fun applyFootLockingToComponent(context: GraphContext, worldPos: Vec3): Vec3 {
        return worldToComponent(context, worldPos)
    }

    private fun resolveBoneTransform(
        inputPose: PoseData,
        model: ModelInstance,
        cache: MutableMap<String, Matrix4f>,
        boneName: String?
    ): IKSpaceSolver.GlobalTransform? {
        // Null or blank bone names yield null without querying the pose.
        if (boneName.isNullOrBlank()) return null
        return IKSpaceSolver.computeGlobalTransform(inputPose, boneName, model.origin, cache)
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIKNode::class.java)
        private val TRACE_LOGGING_ENABLED = false

        /**
         * Debug tracing needs both the compile-time switch and an enabled debug level; with the
         * switch false this is always false.
         */
        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        /**
         * A per-frame request forces tracing even when debug tracing is off.
         */
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }
    }

}
