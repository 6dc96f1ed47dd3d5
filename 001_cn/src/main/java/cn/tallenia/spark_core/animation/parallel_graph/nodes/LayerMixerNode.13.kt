package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.play.root.AxisMask
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionConfig
import cn.tallenia.spark_core.animation.anim.play.root.RootMotionMode
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

class LayerMixerNode : NodeInstance() {

    private val connectedEntryWeightCache: MutableMap<Int, Float> = LinkedHashMap()

    private enum class RootMotionSourceMode {
        BASE,
        ROOT_BONE,
        BLEND,
        NONE
    }

    /**
     * BASE and NONE give root motion entirely to, or entirely away from, the base pose. ROOT_BONE
     * and BLEND derive it from the entries.
     */
    private fun resolveRootMotionWeights(
        mode: RootMotionSourceMode,
        context: GraphContext,
        entries: List<EntryInput>,
    ): BranchWeight {
        return when (mode) {
            RootMotionSourceMode.BASE -> BranchWeight(
                baseWeight = 1f,
                entryWeights = emptyMap()
            )

            RootMotionSourceMode.NONE -> BranchWeight(
                baseWeight = 0f,
                entryWeights = emptyMap()
            )

            // Uses the entries' resolved weights without their per-bone contribution, layered over
            // the root bone.
            RootMotionSourceMode.ROOT_BONE -> {
                val rootBoneName = rootMotionBoneName(context)
                layeredBoneWeights(
                    boneName = rootBoneName,
                    entries = entries,
                    useBoneContribution = false
                )
            }

            // Ignores layers and bone masks. Only entries with output and a positive weight count.
            RootMotionSourceMode.BLEND -> {
                val entryWeights = entries
                    .filter { it.visualOutput != null }
                    .associate { it.config.index to it.effectiveWeight }
                    .filterValues { it > 0f }
                normalizeEntryWeights(entryWeights)
            }
        }
    }

    private fun rootMotionSources(
        base: NodeOutput,
        entries: List<EntryInput>,
        weights: BranchWeight
    ): Array<Pair<NodeOutput?, Float>> {
        return buildList {
            // The base always comes first. Entries follow in list order, so an entry without
            // output or weight still holds its slot, weighted 0.
            add(base to weights.baseWeight)
            entries.forEach { entry ->
                add(entry.visualOutput to (weights.entryWeights[entry.config.index] ?: 0f))
            }
        }.toTypedArray()
    }

    private fun blendRootMotionConfig(
        mode: RootMotionSourceMode,
        sources: Array<Pair<NodeOutput?, Float>>
    ): RootMotionConfig? {
        if (mode == RootMotionSourceMode.NONE) return null
        val selectedConfig = NodeOutput.blendAuthorizedRootMotionConfig(*sources) ?: return null
        // An authorized config whose mode is NONE is promoted to EVERYTHING.
        val mode = selectedConfig.rootMotionMode.takeIf { it != RootMotionMode.NONE } ?: RootMotionMode.EVERYTHING
        // The axis mask is the union over authorized sources with positive weight only.
        val axes = sources
            .asSequence()
            .filter { (it.first?.anyValue as? RootMotionConfig)?.isAuthorized == true && it.second > 0f }
            .mapNotNull { (it.first?.anyValue as? RootMotionConfig)?.axisMask }
            .fold(AxisMask.NONE) { left, right -> mergeAxisMasks(left, right) }
        return selectedConfig.copy(
            enabled = true,
            axes = axes,
            weight = 1.0,
            rootMotionMode = mode,
        )
    }

    private fun headLookSources(
        base: NodeOutput,
        entries: List<EntryInput>,
        context: GraphContext
    ): Array<Pair<NodeOutput?, Float>> {
        val model = context.modelController.model
        // Falls back to the literal "head" when there is no model or the bone is not found.
        val headBone = model?.origin?.findBoneName("head") ?: "head"
        val weights = layeredBoneWeights(headBone, entries)
        return buildList {
            add(base to weights.baseWeight)
            entries.forEach { entry ->
                add(entry.visualOutput to (weights.entryWeights[entry.config.index] ?: 0f))
            }
        }.toTypedArray()
    }

    private fun layeredBoneWeights(
        boneName: String,
        entries: List<EntryInput>,
        useBoneContribution: Boolean = true,
    ): BranchWeight {
        val entryWeights = LinkedHashMap<Int, Float>()
        var baseWeight = 1f
        // Layers are applied in ascending order; each layer covers the base and all lower layers.
        entries
            .filter { it.visualOutput != null && layeredBoneWeightsResolvedWeight(it, useBoneContribution, this, boneName) > 0f }
            .filter { it.config.affectsBone(boneName) }
            .groupBy { it.config.layer }
            .toSortedMap()
            .forEach { (_, layerEntries) ->
                val totalWeight = layerEntries
                    .sumOf { layeredBoneWeightsResolvedWeight(it, useBoneContribution, this, boneName).toDouble() }
                    .toFloat()
                    .coerceAtLeast(0f)
                if (totalWeight <= 0f) return@forEach

                // Each layer covers the base and lower layers by its total weight, capped at 1.
                // With layer 0 at 0.5 and layer 1 at 0.4: base 0.3, entry0 0.3, entry1 0.4, still
                // summing to 1.
                val cover = totalWeight.coerceAtMost(1f)
                baseWeight *= 1f - cover
                entryWeights.keys.toList().forEach { index ->
                    entryWeights[index] = (entryWeights[index] ?: 0f) * (1f - cover)
                }

                layerEntries.forEach { entry ->
                    val boneWeight = layeredBoneWeightsResolvedWeight(entry, useBoneContribution, this, boneName)
                    // A layer whose weights exceed 1 is scaled to sum to 1. For example, 0.8 and
                    // 0.6 become about 0.57 and 0.43.
                    val normalized = if (totalWeight > 1f) {
                        boneWeight / totalWeight
                    } else {
                        boneWeight
                    }
                    entryWeights[entry.config.index] = (entryWeights[entry.config.index] ?: 0f) + normalized
                }
            }

        // Weights at or below 0.0001 are dropped.
        return BranchWeight(
            baseWeight = baseWeight.coerceIn(0f, 1f),
            entryWeights = entryWeights.filterValues { it > 0.0001f }
        )
    }

    /**
     * Sums above 1 are normalized and the base gets nothing. Otherwise the base keeps the
     * remainder, so 0.3 + 0.2 leaves the base at 0.5.
     */
    private fun normalizeEntryWeights(rawEntryWeights: Map<Int, Float>): BranchWeight {
        val sum = rawEntryWeights.values.sum()
        return if (sum > 1f) {
            BranchWeight(
                baseWeight = 0f,
                entryWeights = rawEntryWeights.mapValues { (_, weight) -> weight / sum }
            )
        } else {
            BranchWeight(
                baseWeight = (1f - sum).coerceAtLeast(0f),
                entryWeights = rawEntryWeights
            )
        }
    }

    /**
     * A readable connected input wins and is cached. The cached value then outlives an absent or
     * unreadable input, so parameters only apply before any connected value was read. With nothing
     * found, the weight defaults to 1.
     */
    private fun resolveRawEntryWeight(index: Int, context: GraphContext): Float {
        getInputOrNull(entryWeightPort(index))?.let { input ->
            readFloat(input)?.coerceIn(0f, 1f)?.also {
                connectedEntryWeightCache[index] = it
                return it
            }
        }
        connectedEntryWeightCache[index]?.let { return it }

        return firstFinite(
            getFloatParameter(entryWeightPort(index), Float.NaN, context),
            getFloatParameter("entry${index}Weight", Float.NaN, context),
            getFloatParameter("layer${index}_weight", Float.NaN, context),
            getFloatParameter("layer${index}Weight", Float.NaN, context)
        )?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    }

    private fun resolveEntryMaxWeight(index: Int, context: GraphContext): Float {
        return firstFinite(
            getFloatParameter(entryMaxWeightParam(index), Float.NaN, context),
            getFloatParameter("entry${index}MaxWeight", Float.NaN, context),
            getFloatParameter("layer${index}_max_weight", Float.NaN, context),
            getFloatParameter("layer${index}MaxWeight", Float.NaN, context)
        )?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
    }

    /**
     * floatValue is preferred. Otherwise a number or numeric string is accepted, and non-finite
     * results give null.
     */
    private fun readFloat(output: NodeOutput): Float? {
        output.floatValue?.takeIf { it.isFinite() }?.let { return it }
        val value = output.anyValue
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }?.takeIf { it.isFinite() }
    }

    /**
     * Case and dashes are ignored. Blank or unknown values fall back to ROOT_BONE.
     */
    private fun resolveRootMotionSourceMode(context: GraphContext): RootMotionSourceMode {
        val raw = firstNonBlank(
            getStringParameter("root_motion_source", "", context),
            getStringParameter("rootMotionSource", "", context)
        )
            .trim()
            .lowercase()
            .replace('-', '_')
        return when (raw) {
            "base", "main", "base_pose" -> RootMotionSourceMode.BASE
            "none", "zero", "ignore" -> RootMotionSourceMode.NONE
            "blend", "weighted", "layers", "entry_weights", "mixed", "layer_weights",
            "entry_weight", "layer_weight" -> RootMotionSourceMode.BLEND
            else -> RootMotionSourceMode.ROOT_BONE
        }
    }

    private fun rootMotionBoneName(context: GraphContext): String {
        val model = context.modelController.model?.origin
        val rootName = context.animController
            .resolveRootMotionBoneName(model, null)
            .takeIf { it.isNotBlank() }
            ?: "root"
        return model?.findBoneName(rootName) ?: rootName
    }
}
