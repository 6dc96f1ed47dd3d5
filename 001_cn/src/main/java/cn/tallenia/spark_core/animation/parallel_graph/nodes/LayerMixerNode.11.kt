package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.NodeOutput
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.execution.GraphContext
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance

/**
 * 按 layer 和播放顺序混合多条输入的姿态。
 *
 * LayerMixerNode 接收多个输入条目，按 layer 分组后根据骨骼遮罩和权重依次混合，
 * 最后叠加 additive 条目。
 */
class LayerMixerNode : NodeInstance() {
    private enum class RootMotionSourceMode {
        BASE,
        ROOT_BONE,
        BLEND,
        NONE
    }

    private val playbackSessions = mutableMapOf<Int, EntryPlaybackSession>()
    private val replacementIncomingByOutgoing = mutableMapOf<Int, Int>()

    private fun resolveEntryCondition(index: Int): String {
        // The indexed parameter is checked first, then "entry{index}Condition". Blank means
        // "always".
        return firstNonBlank(
            getExpressionParameter(entryConditionParam(index), ""),
            getExpressionParameter("entry${index}Condition", "")
        ).ifBlank { "always" }
    }

    private fun entryConditionSatisfied(index: Int, context: GraphContext): Boolean {
        return entryConditionSatisfied(resolveEntryCondition(index), context)
    }

    private fun entryConditionSatisfied(condition: String, context: GraphContext): Boolean {
        return GraphConditionRules.evaluate(condition.ifBlank { "always" }, context, false)
    }

    private fun canUseSingleEntryFastPath(entry: EntryInput): Boolean {
        // Additive entries and near-zero weights never take the single-entry path.
        return !entry.config.additive && hasPoseData(entry) && maximumEffectiveWeight(entry) > 0.0001f
    }

    private fun singleEntryRootMotionSources(
        mode: RootMotionSourceMode,
        context: GraphContext,
        base: NodeOutput,
        entry: EntryInput,
    ): Array<Pair<NodeOutput?, Float>> {
        val entryWeight = entry.effectiveWeight.coerceIn(0f, 1f)
        val weights = when (mode) {
            RootMotionSourceMode.BASE -> BranchWeight(1f, emptyMap())
            RootMotionSourceMode.NONE -> BranchWeight(0f, emptyMap())
            RootMotionSourceMode.ROOT_BONE -> {
                val rootBone = rootMotionBoneName(context)
                // The entry feeds root motion only if it has visual output and its mask covers the
                // root bone.
                if (entry.visualOutput != null && affectsBone(entry.config, rootBone)) {
                    BranchWeight(
                        baseWeight = (1f - entryWeight).coerceAtLeast(0f),
                        entryWeights = mapOf(entry.config.index to entryWeight)
                    )
                } else {
                    BranchWeight(1f, emptyMap())
                }
            }
            RootMotionSourceMode.BLEND -> {
                if (entry.visualOutput == null) {
                    BranchWeight(1f, emptyMap())
                } else {
                    BranchWeight(
                        baseWeight = (1f - entryWeight).coerceAtLeast(0f),
                        entryWeights = mapOf(entry.config.index to entryWeight)
                    )
                }
            }
        }
        return arrayOf(
            base to weights.baseWeight,
            entry.visualOutput to (weights.entryWeights[entry.config.index] ?: 0f)
        )
    }

    private fun singleEntryHeadLookSources(
        base: NodeOutput,
        entry: EntryInput,
        context: GraphContext,
    ): Array<Pair<NodeOutput?, Float>> {
        // Falls back to "head" when there is no model or no match.
        val headBone = context.modelController.model?.origin?.findBoneName("head") ?: "head"
        val entryWeight = if (entry.visualOutput != null && affectsBone(entry.config, headBone)) {
            weightForBone(entry, headBone)
        } else {
            0f
        }
        return arrayOf(
            base to (1f - entryWeight).coerceAtLeast(0f),
            entry.visualOutput to entryWeight
        )
    }

    private fun singleEntryPlaybackSources(
        base: NodeOutput,
        entry: EntryInput,
    ): Array<Pair<NodeOutput?, Float>> {
        val entryWeight = entry.effectiveWeight.coerceIn(0f, 1f)
        // The base loses weight only when the entry output carries a playback payload. Otherwise
        // it stays at 1.
        val baseWeight = if (NodeOutput.playbackPayloadOf(entry.output) != null) {
            (1f - entryWeight).coerceAtLeast(0f)
        } else {
            1f
        }
        return arrayOf(base to baseWeight, entry.output to entryWeight)
    }

    private fun blendEntries(basePose: PoseData, entries: List<EntryInput>): PoseData {
        val overrideEntries = entries.filterNot { it.config.additive }
        val additiveEntries = entries.filter { it.config.additive }

        // Entries with no weight are still kept when they are the incoming side of a live
        // replacement, so the replacement can fade them in.
        val blendedOverride = overrideEntries
            .filter { hasPoseData(it) && (maximumEffectiveWeight(it) > 0f || replacementIncomingByOutgoing.containsValue(it.config.index)) }
            .groupBy { it.config.layer }
            .toSortedMap()
            .values
            .fold(basePose) { currentBase, layerEntries ->
                layerEntries.forEach { entry ->
                    val entryPose = entry.pose ?: return@forEach
                    // Every pose in a layer must share the running base's space, or this throws
                    // IllegalArgumentException.
                    require(currentBase.space == entryPose.space) {
                        "Cannot blend poses in different spaces: ${currentBase.space} vs ${entryPose.space}"
                    }
                }
                blendEntryGroup(currentBase, layerEntries)
            }

        // Additive entries are layered on only after all override layers.
        return applyAdditiveEntries(blendedOverride, additiveEntries, overrideEntries)
    }

    private fun hasPoseData(entry: EntryInput): Boolean {
        return entry.pose?.boneTransforms?.isNotEmpty() == true
    }

    private fun weightForBone(entry: EntryInput, boneName: String): Float {
        // A per-bone weight replaces the entry's overall weight for that bone, not multiplies it.
        return entry.boneContributionWeights[boneName]?.coerceIn(0f, 1f)
            ?: entry.effectiveWeight.coerceIn(0f, 1f)
    }

    /**
     * The largest of the overall and per-bone weights, clamped to [0, 1]. An overall weight of 0
     * with a bone weight of 0.6 gives 0.6, so the entry still counts.
     */
    private fun maximumEffectiveWeight(entry: EntryInput): Float {
        return maxOf(
            entry.effectiveWeight,
            entry.boneContributionWeights.values.maxOrNull() ?: 0f
        ).coerceIn(0f, 1f)
    }

    private fun blendEntryGroup(basePose: PoseData, group: List<EntryInput>): PoseData {
        if (group.size == 1) return blendSingleEntry(basePose, group.first())
        val blended = basePose.boneTransforms.toMutableMap()
        val boneNames = linkedSetOf<String>().apply {
            addAll(basePose.boneTransforms.keys)
            group.forEach { addAll(it.pose?.boneTransforms?.keys ?: emptySet()) }
        }
        // 有有效播放会话序号时按序号排序，否则退回静态播放顺序
        val orderedEntries = group.sortedWith(compareBy<EntryInput> { entry ->
            playbackSessions[entry.config.index]?.sequence?.takeIf { it > 0L } ?: staticPlaybackOrder(entry.config.index)
        }.thenBy { it.config.index })
        val replacementGroups = liveReplacementGroups(orderedEntries)
        val replacementOwnerByEntry = replacementGroups.flatMap { (incomingIndex, entries) ->
            entries.map { it.config.index to incomingIndex }
        }.toMap()
        boneNames.forEach { boneName ->
            var current = blended[boneName] ?: KeyAnimData()
            var touched = false
            orderedEntries.forEach { entry ->
                val replacementOwner = replacementOwnerByEntry[entry.config.index]
                if (replacementOwner != null) {
                    // Only the group's owner, the incoming entry, blends the whole replacement
                    // group. Other members are skipped, so the group is applied once, at the
                    // owner's place in the order.
                    if (entry.config.index != replacementOwner) return@forEach
                    val involved = replacementGroups[replacementOwner].orEmpty()
                    val replaced = blendLiveReplacementBone(current, boneName, involved) ?: return@forEach
                    current = replaced
                    touched = true
                    return@forEach
                }

                val next = entry.pose?.boneTransforms?.get(boneName) ?: return@forEach
                if (!affectsBone(entry.config, boneName)) return@forEach
                val boneWeight = weightForBone(entry, boneName)
                if (boneWeight <= 0.0001f) return@forEach
                // Near-full weight takes the entry's transform outright. Otherwise it blends
                // linearly: weight 0.25 gives current 0.75 and next 0.25.
                current = if (boneWeight >= 0.9999f) next else blendWeightedTransforms(listOf(
                    WeightedTransform(current, 1f - boneWeight),
                    WeightedTransform(next, boneWeight)
                ))
                touched = true
            }
            // Bones no entry changed keep the base transform. Bones that only an entry has are
            // left out unless that entry wrote them.
            if (touched) {
                blended[boneName] = current
            }
        }
        // Pose properties are not carried into the blended result.
        return PoseData(space = basePose.space, boneTransforms = blended, properties = emptyMap())
    }
}
