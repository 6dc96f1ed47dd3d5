package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import kotlin.UninitializedPropertyAccessException

class LayerMixerNode : NodeInstance() {

    private data class BaseReturnBlend(
        val fromPose: PoseData,
        val elapsed: Float,
        val duration: Float
    )

    private data class BaseReturnResult(
        val pose: PoseData,
        val mode: String,
        val blending: Boolean
    )

    private var previousCompositePose: PoseData? = null
    private var lastCompositePose: PoseData? = null
    private var cachedMaskModel: OModel? = null
    private val cachedBoneMasks: MutableMap<String, Set<String>> = mutableMapOf()
    private fun resolveBoneMask(mask: String, model: OModel?): Set<String> {
        val currentModel = model
        // The cache is keyed by model identity, because resolved bone names depend on the model,
        // so switching models drops every entry.
        if (cachedMaskModel !== currentModel) {
            cachedMaskModel = currentModel
            cachedBoneMasks.clear()
        }
        return cachedBoneMasks.getOrPut(mask) {
            mask
                .split(',', ';', '\n')
                .mapNotNull { name -> name.trim().takeIf { it.isNotEmpty() } }
                .map { name -> model?.findBoneName(name) ?: name }
                .toSet()
        }
    }

    private fun EntryConfig.affectsBone(boneName: String): Boolean {
        // An empty mask affects every bone, even when maskInverted is set.
        if (boneMask.isEmpty()) return true
        val selected = boneMask.any { it.equals(boneName, ignoreCase = true) }
        return if (maskInverted) !selected else selected
    }

    private fun rememberCompositePose(pose: PoseData) {
        // Only the last two composites are kept. The deep copy keeps later edits to the caller's
        // pose out of the stored one.
        previousCompositePose = lastCompositePose
        lastCompositePose = pose.deepCopy()
    }

    private fun mergeAxisMasks(left: AxisMask, right: AxisMask): AxisMask {
        return AxisMask(
            x = left.x || right.x,
            y = left.y || right.y,
            z = left.z || right.z,
            yaw = left.yaw || right.yaw
        )
    }

    private fun entryPosePortIndex(portName: String): Int? =
        indexedPortIndex(portName, "entry") ?: indexedPortIndex(portName, "layer")

    // Treats the port as connected while the graph is not yet available or nothing targets this node.
    private fun entryPosePortConnected(index: Int): Boolean {
        val entryPort = entryPosePort(index)
        val legacyPort = "layer$index"
        val connections = try {
            graphInstance.definition.connections.filter { it.targetNode == id }
        } catch (_: UninitializedPropertyAccessException) {
            return true
        }
        if (connections.isEmpty()) return true
        return connections.any { it.targetPort == entryPort || it.targetPort == legacyPort }
    }

    private fun entryWeightPortIndex(portName: String): Int? =
        indexedPortIndex(portName, "entry", "_weight") ?: indexedPortIndex(portName, "layer", "_weight")

    // Parses the decimal digits between prefix and suffix; indices of 16 or more are rejected.
    private fun indexedPortIndex(portName: String, prefix: String, suffix: String = ""): Int? {
        if (!portName.startsWith(prefix) || !portName.endsWith(suffix)) return null
        val start = prefix.length
        val end = portName.length - suffix.length
        // This rejects names with no digits, such as "entry" or "entry_weight".
        if (start >= end) return null
        var value = 0
        for (index in start until end) {
            val digit = portName[index] - '0'
            if (digit !in 0..9) return null
            value = value * 10 + digit
            // Checking inside the loop stops long digit runs before they overflow. Leading zeros
            // pass, so "entry03" gives 3.
            if (value >= 16) return null
        }
        return value
    }

}
