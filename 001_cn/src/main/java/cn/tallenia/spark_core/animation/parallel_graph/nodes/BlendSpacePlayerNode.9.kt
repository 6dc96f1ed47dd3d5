package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.AnimInstance
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.data.RootMotionData
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceSample
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.FMLEnvironment
import java.util.Locale

class BlendSpacePlayerNode : NodeInstance() {

    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null

    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()

    private data class InternalSampleState(
        var lastPose: PoseData? = null,
        var prevAnimTime: Float = 0f,
        var hasInitializedTime: Boolean = false,
        var lastRootMotion: RootMotionData = RootMotionData.ZERO
    )

    // Up to three samples with a noticeable weight, labelled "animation:weight" for debug display.
    private fun activeSampleDebugSummary(): List<String> {
        val weights = smoothedWeights ?: return emptyList()
        val samples = sampleByIndex ?: return emptyList()
        return samples.values
            .mapNotNull { sample ->
                val weight = weights.getOrNull(sample.sampleIndex) ?: return@mapNotNull null
                // Weights of 0.001 or less are dropped so faded-out samples do not crowd the
                // three-entry summary.
                if (weight <= 0.001f) return@mapNotNull null
                // Samples with a blank animation name fall back to their index, for example
                // "sample2".
                val name = sample.animation.ifBlank { "sample${sample.sampleIndex}" }
                "$name:${"%.3f".format(Locale.ROOT, weight)}"
            }
            .take(3)
    }

    /**
     * Weights are stored as a list so restoreDebugState can read them back through List<*>.
     */
    override fun saveDebugState(): Any = mapOf(
        "smoothedX" to smoothedX,
        "smoothedY" to smoothedY,
        "smoothedWeights" to smoothedWeights?.toList()
    )

    override fun restoreDebugState(state: Any?) {
        val map = state as? Map<*, *> ?: return
        smoothedX = (map["smoothedX"] as? Number)?.toFloat()
        smoothedY = (map["smoothedY"] as? Number)?.toFloat()
        val weightsList = map["smoothedWeights"] as? List<*>
        // A missing or malformed weights entry leaves the current weights untouched, while the two
        // axes are overwritten with null.
        if (weightsList != null) {
            // Entries that are not numbers become 0, so the restored array keeps the saved length
            // and indices still line up with sample indices.
            smoothedWeights = FloatArray(weightsList.size) { (weightsList[it] as? Number)?.toFloat() ?: 0f }
        }
    }

    private fun getClientBlendSpacePreview(blendSpaceId: String): ClientBlendSpacePreview? {
        // Off the client distribution the preview is never looked up, so server code never touches
        // the debug bridge; any failure inside the lookup also yields null instead of propagating.
        if (FMLEnvironment.dist != Dist.CLIENT) return null
        return runCatching {
            DebugBridge.getBlendSpacePreview(blendSpaceId)?.let { preview ->
                ClientBlendSpacePreview(preview.entityId, preview.x, preview.y)
            }
        }.getOrNull()
    }

    data class WeightedSampleInstance(
        val sampleIndex: Int,
        val instance: AnimInstance,
        val weight: Float
    )

    private data class ClientBlendSpacePreview(
        val entityId: Int,
        val x: Float,
        val y: Float
    )

    companion object
}
