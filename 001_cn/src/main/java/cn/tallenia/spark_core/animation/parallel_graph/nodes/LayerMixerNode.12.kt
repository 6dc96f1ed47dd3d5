package cn.tallenia.spark_core.animation.parallel_graph.nodes

import cn.tallenia.spark_core.animation.anim.KeyAnimData
import cn.tallenia.spark_core.animation.parallel_graph.data.PoseData
import cn.tallenia.spark_core.animation.parallel_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3

class LayerMixerNode : NodeInstance() {
    private val replacementIncomingByOutgoing = mutableMapOf<Int, Int>()

    /**
     * Blends one entry over the base pose. Without masks or per-bone weights the whole pose is
     * replaced or blended at once; otherwise each affected bone is blended on its own.
     */
    private fun blendSingleEntry(basePose: PoseData, entry: EntryInput): PoseData {
        val pose = entry.pose ?: return basePose
        require(basePose.space == pose.space) {
            "Cannot blend poses in different spaces: ${basePose.space} vs ${pose.space}"
        }
        val weight = entry.effectiveWeight.coerceIn(0f, 1f)
        // Entries whose maximum weight is negligible leave the base pose untouched, so no per-bone
        // work is done for them.
        if (maximumEffectiveWeight(entry) <= 0.0001f) return basePose
        val fullWeight = weight >= 0.9999f
        if (entry.boneContributionWeights.isEmpty() && entry.config.boneMask.isEmpty() && !entry.config.maskInverted) {
            // Full-weight replacement takes only the entry's bones, so bones that exist only in
            // the base pose are dropped from the result.
            return if (fullWeight) PoseData(basePose.space, pose.boneTransforms, emptyMap())
            else basePose.blend(pose, weight)
        }
        val blended = basePose.boneTransforms.toMutableMap()
        // An inverted mask can affect bones that only the base pose has
        val sourceBones = if (entry.config.maskInverted) {
            LinkedHashSet<String>().apply {
                addAll(basePose.boneTransforms.keys)
                addAll(pose.boneTransforms.keys)
            }
        } else {
            pose.boneTransforms.keys
        }
        sourceBones.forEach { boneName ->
            if (!affectsBone(entry.config, boneName)) return@forEach
            // A bone selected by the mask but missing from the entry pose keeps its base
            // transform.
            val transform = pose.boneTransforms[boneName] ?: return@forEach
            val boneWeight = weightForBone(entry, boneName)
            if (boneWeight <= 0.0001f) return@forEach
            blended[boneName] = if (boneWeight >= 0.9999f) {
                transform
            } else {
                (blended[boneName] ?: KeyAnimData()).lerp(transform, boneWeight)
            }
        }
        return PoseData(basePose.space, blended, emptyMap())
    }

    /**
     * For each bone, adds the highest eligible additive entry at or above the bone's top override
     * layer onto the base pose, as an offset from the identity transform.
     */
    private fun applyAdditiveEntries(
        basePose: PoseData,
        additiveEntries: List<EntryInput>,
        overrideEntries: List<EntryInput>
    ): PoseData {
        // Zero-weight additives are still kept when they are the incoming side of a replacement,
        // so they can join a live group. The layer-then-index sort fixes the order in which group
        // members are blended.
        val activeAdditives = additiveEntries.filter {
            hasPoseData(it) &&
                    (maximumEffectiveWeight(it) > 0f || replacementIncomingByOutgoing.containsValue(it.config.index))
        }.sortedWith(compareBy<EntryInput> { it.config.layer }.thenBy { it.config.index })
        if (activeAdditives.isEmpty()) return basePose

        val result = basePose.boneTransforms.toMutableMap()
        val boneNames = LinkedHashSet<String>().apply {
            addAll(basePose.boneTransforms.keys)
            activeAdditives.forEach { addAll(it.pose?.boneTransforms?.keys ?: emptySet()) }
        }
        for (boneName in boneNames) {
            // Int.MIN_VALUE means no override touches this bone, so every additive layer
            // qualifies.
            val baseLayer = highestOverrideLayerForBone(boneName, overrideEntries)
            val candidates = activeAdditives.filter {
                it.config.layer >= baseLayer &&
                        affectsBone(it.config, boneName) &&
                        it.pose?.boneTransforms?.containsKey(boneName) == true
            }
            // Only one additive applies per bone: the highest layer wins, and ties go to the
            // higher index.
            val selected = candidates.maxWithOrNull(compareBy<EntryInput> { it.config.layer }.thenBy { it.config.index }) ?: continue
            val zeroReference = KeyAnimData()
            val role = result[boneName] ?: KeyAnimData()
            val replacementGroups = liveReplacementGroups(candidates)
            val replacementGroup = replacementGroups.entries.firstOrNull { (_, group) ->
                group.any { it.config.index == selected.config.index }
            }?.value
            val selectedKey = if (replacementGroup != null) {
                // The reference is the lower transform here, so a group total below one fades the
                // offset toward no change. The weights are already inside this blend, which is why
                // the weight below is 1.
                blendLiveReplacementBone(zeroReference, boneName, replacementGroup)
            } else {
                selected.pose?.boneTransforms?.get(boneName)
            } ?: continue
            val selectedWeight = if (replacementGroup != null) 1f else weightForBone(selected, boneName)
            result[boneName] = addWeightedTransform(role, selectedKey, zeroReference, selectedWeight)
        }

        return PoseData(basePose.space, result, emptyMap())
    }

    private fun highestOverrideLayerForBone(boneName: String, entries: List<EntryInput>): Int {
        return entries.asSequence()
            .filter { affectsBone(it.config, boneName) }
            .filter { weightForBone(it, boneName) > 0.0001f }
            .map { it.config.layer }
            .maxOrNull() ?: Int.MIN_VALUE
    }

    /**
     * Adds the additive transform's offset from the reference onto the base, scaled by the weight.
     * Scale is applied as a ratio to the reference scale.
     */
    private fun addWeightedTransform(
        base: KeyAnimData,
        additive: KeyAnimData,
        reference: KeyAnimData,
        weight: Float
    ): KeyAnimData {
        val safeWeight = weight.coerceIn(0f, 1f).toDouble()
        // A zero reference component would divide by zero, so the additive scale is used as the
        // ratio directly.
        val scaleRelative = Vec3(
            if (reference.scale.x == 0.0) additive.scale.x else additive.scale.x / reference.scale.x,
            if (reference.scale.y == 0.0) additive.scale.y else additive.scale.y / reference.scale.y,
            if (reference.scale.z == 0.0) additive.scale.z else additive.scale.z / reference.scale.z
        )
        // For example, base position 2, additive 1, reference 0 and weight 0.5 give 2.5. Scale
        // ratio 1.2 at weight 0.5 multiplies the base scale by 1.1.
        return KeyAnimData(
            position = base.position.add(additive.position.subtract(reference.position).scale(safeWeight)),
            rotation = base.rotation.add(additive.rotation.subtract(reference.rotation).scale(safeWeight)),
            scale = Vec3(
                base.scale.x * (1.0 + (scaleRelative.x - 1.0) * safeWeight),
                base.scale.y * (1.0 + (scaleRelative.y - 1.0) * safeWeight),
                base.scale.z * (1.0 + (scaleRelative.z - 1.0) * safeWeight)
            )
        )
    }

    private fun blendWeightedTransforms(contributions: List<WeightedTransform>): KeyAnimData {
        val positive = contributions.filter { it.weight > 0.0001f }
        // With no positive weights the result is a default KeyAnimData.
        if (positive.isEmpty()) return KeyAnimData()
        var result = positive.first().transform
        var totalWeight = positive.first().weight.coerceAtLeast(0f)
        for (i in 1 until positive.size) {
            val contribution = positive[i]
            totalWeight += contribution.weight
            // Each lerp uses its share of the running total, which gives a weighted average. For
            // example, weights 1, 1 and 2 give alphas 0.5 and 0.5, so the shares are 0.25, 0.25
            // and 0.5.
            val alpha = if (totalWeight > 0.0001f) contribution.weight / totalWeight else 0f
            result = result.lerp(contribution.transform, alpha)
        }
        return result
    }

    /**
     * Groups the candidates by replacement target: each incoming index present among them, together
     * with the entries replaced by it. A group is kept only while one of its outgoing entries still
     * has a live weight.
     */
    private fun liveReplacementGroups(candidates: List<EntryInput>): Map<Int, List<EntryInput>> {
        if (candidates.isEmpty() || replacementIncomingByOutgoing.isEmpty()) return emptyMap()
        val byIndex = candidates.associateBy { it.config.index }
        return replacementIncomingByOutgoing.values.toSet().mapNotNull { incomingIndex ->
            byIndex[incomingIndex] ?: return@mapNotNull null
            val group = candidates.filter { entry ->
                entry.config.index == incomingIndex ||
                        replacementIncomingByOutgoing[entry.config.index] == incomingIndex
            }
            val hasActiveNonReplacementSource = group.any {
                it.config.index != incomingIndex && it.effectiveWeight > 0.0001f
            }
            // Once no outgoing entry has weight left, the group dissolves and the incoming entry
            // is applied like any other additive.
            if (!hasActiveNonReplacementSource) return@mapNotNull null
            incomingIndex to group
        }.toMap()
    }

    /**
     * Blends the group's transforms for one bone by their weights. When the total weight stays
     * below one, the lower transform fills the remainder.
     */
    private fun blendLiveReplacementBone(
        lowerTransform: KeyAnimData,
        boneName: String,
        entries: List<EntryInput>
    ): KeyAnimData? {
        val replacements = entries.mapNotNull { entry ->
            if (!affectsBone(entry.config, boneName)) return@mapNotNull null
            val transform = entry.pose?.boneTransforms?.get(boneName) ?: return@mapNotNull null
            val weight = weightForBone(entry, boneName)
            if (weight <= 0.0001f) null else WeightedTransform(transform, weight)
        }
        if (replacements.isEmpty()) return null
        val totalWeight = replacements.sumOf { it.weight.toDouble() }.toFloat()
        val contributions = buildList {
            // With a total of 0.6, the lower transform gets 0.4. Totals of one or more get no fill
            // and are normalised by the blend.
            if (totalWeight < 0.9999f) {
                add(WeightedTransform(lowerTransform, 1f - totalWeight))
            }
            addAll(replacements)
        }
        return blendWeightedTransforms(contributions)
    }

}
