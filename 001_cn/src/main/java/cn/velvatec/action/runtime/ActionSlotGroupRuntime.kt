/*
 * Blends the weight of one slot group's current action instance with the fading weights of the
 * instances it replaced. replace() freezes the previous frame's visible weights as a normalized
 * release basis, for the whole group and for each bone. Each evaluate() call then lets those older
 * instances give up their share as the current instance's weight rises and falls. complete() ends
 * either the current instance, which resets all state, or one releasing instance. Replacement
 * reads the weights that the last evaluate() saved, so calls are expected to interleave replace,
 * evaluate and complete on the same object.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionSlotGroupDefinition
import kotlin.math.max
import kotlin.math.min

class ActionSlotGroupRuntime(private val definition: ActionSlotGroupDefinition) {
    private var currentInstanceId: PlaybackInstanceId? = null
    private var globalRelease = ChannelHandoff()
    private var boneReleases = linkedMapOf<String, ChannelHandoff>()
    /**
     * Release basis copied into each bone channel that first appears in evaluate() after a
     * replacement. Instances are dropped from it once every channel has faded them out.
     */
    private var defaultBoneBasis = linkedMapOf<PlaybackInstanceId, Double>()
    /**
     * Weights from the most recent evaluate(), kept only so the next replace() can start its
     * release from what was visible.
     */
    private var lastWeights = linkedMapOf<PlaybackInstanceId, Double>()
    private var lastBoneWeights = linkedMapOf<String, LinkedHashMap<PlaybackInstanceId, Double>>()

    /**
     * Throws if slotId is not in the group definition. Returns an unapplied replacement when the
     * instance is already current or still fading out.
     */
    fun replace(slotId: String, instanceId: PlaybackInstanceId): ActionSlotReplacement {
        if (definition.slots.none { it.id == slotId }) {
            throw IllegalArgumentException("插槽不属于当前插槽组。")
        }
        if (currentInstanceId == instanceId || instanceId in releasingInstanceIds()) {
            // 当前实例或仍在释放中的实例不重复替换
            return ActionSlotReplacement(false, definition.id, slotId, instanceId, emptySet())
        }

        // Every instance that could still hold weight: releasing ones, ones seen on any bone last
        // frame, and the current one.
        val previousInstanceIds = buildSet {
            addAll(releasingInstanceIds())
            lastBoneWeights.values.forEach { addAll(it.keys) }
            currentInstanceId?.let { add(it) }
        }
        val previousWeights = lastWeights.filterKeys { it in previousInstanceIds }
        // Zero, negative or non-finite weights are dropped, so such instances are retired now
        // rather than carried into a release.
        val visiblePreviousWeights = previousWeights.filterValues { it.isFinite() && it > 0.0 }
        val visibleBoneWeights = lastBoneWeights
            .mapValues { (_, weights) -> weights.filterKeys { it in previousInstanceIds }.filterValues { it.isFinite() && it > 0.0 } }
            .filterValues { it.isNotEmpty() }
        val visibleInstanceIds = buildSet {
            addAll(visiblePreviousWeights.keys)
            visibleBoneWeights.values.forEach { addAll(it.keys) }
        }
        
        // 用上一帧权重作为插槽重新开始释放的基底。
        val releasedWeight = normalized(visiblePreviousWeights)
        // For example, last weights {A:0.3, B:0.6} become a basis {A:1/3, B:2/3} with an outgoing
        // total of 1.0.
        globalRelease = ChannelHandoff(releasedWeight)
        boneReleases = linkedMapOf<String, ChannelHandoff>().also { map -> visibleBoneWeights.mapValuesTo(map) { ChannelHandoff(normalized(it.value)) } }
        // Copied because updateHandoff clears a basis in place, which would otherwise also empty
        // this map.
        defaultBoneBasis = LinkedHashMap(releasedWeight)
        currentInstanceId = instanceId
        lastWeights = LinkedHashMap()
        lastBoneWeights = LinkedHashMap()

        // Previous instances with no visible weight on any channel.
        val retiredInstanceIds = previousInstanceIds - visibleInstanceIds
        return ActionSlotReplacement(true, definition.id, slotId, instanceId, previousInstanceIds, retiredInstanceIds)
    }

    fun evaluate(
        incomingWeight: Double,
        incomingBoneWeights: Map<String, Double> = emptyMap(),
    ): ActionSlotGroupEvaluation {
        // With no current instance there is nothing to blend, so an empty result is returned
        // before the weights are validated.
        val uuid = currentInstanceId ?: return ActionSlotGroupEvaluation(definition.id, emptyList(), emptySet())
        if (!incomingWeight.isFinite()) {
            throw IllegalArgumentException("Action 曲线权重必须是有限数值。")
        }
        require(incomingBoneWeights.values.all { it.isFinite() }) {
            "分骨骼 Action 曲线权重必须是有限数值。"
        }
        val uuidWeight = incomingWeight.coerceIn(0.0, 1.0)
        val normalizedBoneWeights = incomingBoneWeights.mapValues { (_, boneWeight) -> boneWeight.coerceIn(0.0, 1.0) }
        // A bone seen for the first time starts fading from the group-level basis instead of
        // dropping the old instances at once.
        normalizedBoneWeights.keys.forEach { boneName -> boneReleases.getOrPut(boneName) { ChannelHandoff(LinkedHashMap(defaultBoneBasis)) } }
        // Snapshot taken before the handoffs update, so the difference afterwards gives the
        // instances that finished fading this frame.
        val previousInstanceIds = releasingInstanceIds()
        val newWeights = channelWeights(uuidWeight, globalRelease, uuid)

        val boneChannels = linkedSetOf<String>().also {
            it.addAll(boneReleases.keys)
            it.addAll(normalizedBoneWeights.keys)
        }
        val newerBoneWeights = linkedMapOf<String, LinkedHashMap<PlaybackInstanceId, Double>>()
        boneChannels.forEach { boneName ->
            val boneWeight = normalizedBoneWeights[boneName] ?: uuidWeight
            val release = boneReleases.getValue(boneName)
            newerBoneWeights[boneName] = channelWeights(boneWeight, release, uuid)
        }
        
        val retiredInstanceIds = previousInstanceIds - releasingInstanceIds()
        retiredInstanceIds.forEach { releasedInstanceId ->
            defaultBoneBasis.remove(releasedInstanceId)
        }
        // Copies are stored so that later changes to the returned maps cannot alter the basis for
        // the next replace().
        lastWeights = LinkedHashMap(newWeights)
        lastBoneWeights = LinkedHashMap(newerBoneWeights.mapValues { (_, value) -> LinkedHashMap(value) })
        return ActionSlotGroupEvaluation(
            definition.id, newWeights.map { (instanceId, weight) -> ActionSlotInstanceWeight(instanceId, weight) },
            retiredInstanceIds, newerBoneWeights.mapValues { (_, weights) -> weights.map { (instanceId, weight) -> ActionSlotInstanceWeight(instanceId, weight) } },
        )
    }

    /**
     * Scales each released instance's normalized share by the channel's outgoing total and omits
     * shares at or below WEIGHT_EPSILON. The current instance is always listed, even at weight 0.
     */
    private fun channelWeights(uuidWeight: Double, release: ChannelHandoff, uuid: PlaybackInstanceId): LinkedHashMap<PlaybackInstanceId, Double> {
        updateHandoff(release, uuidWeight)
        val channelWeights = linkedMapOf<PlaybackInstanceId, Double>()
        release.basis.forEach { (instanceId, releasedWeight) ->
            val effectiveWeight = releasedWeight * release.outgoingWeightTotal
            if (effectiveWeight > WEIGHT_EPSILON) {
                channelWeights[instanceId] = effectiveWeight
            }
        }
        channelWeights[uuid] = uuidWeight
        return channelWeights
    }

    /**
     * Only ever lowers outgoingWeightTotal. While the incoming weight climbs, the old share is
     * capped at 1 minus the peak. Once the incoming weight falls, the old share shrinks in
     * proportion to it.
     */
    private fun updateHandoff(release: ChannelHandoff, uuidWeight: Double) {
        if (release.basis.isEmpty()) {
            return
        }
        // Once the weight drops more than WEIGHT_EPSILON below its peak, the channel stays on the
        // falling side.
        if (!release.incomingOnFallingSide && uuidWeight + WEIGHT_EPSILON < release.maximumIncomingWeight) {
            release.incomingOnFallingSide = true
        }
        if (!release.incomingOnFallingSide) {
            release.maximumIncomingWeight = max(release.maximumIncomingWeight, uuidWeight)
            release.outgoingWeightTotal = min(release.outgoingWeightTotal, 1.0 - uuidWeight)
        } else {
            val releaseStartWeight = release.maximumIncomingWeight.coerceIn(0.0, 1.0)
            val releaseWindow = (1.0 - releaseStartWeight).coerceAtLeast(0.0)
            // Example: a peak of 0.6 gives a window of 0.4. An incoming weight of 0.3 gives a
            // relative value of 0.5, so the outgoing total is at most 0.2.
            val relativeWeight = if (releaseStartWeight > WEIGHT_EPSILON) { uuidWeight / releaseStartWeight }else { 0.0 }
            release.outgoingWeightTotal = min(release.outgoingWeightTotal, releaseWindow * relativeWeight.coerceIn(0.0, 1.0))
        }
        // 待释放实例的来源集合固定，但 old+new 不能再超过 1；否则旧实例仍自然占满时，新实例就会同时再接近 1。
        release.outgoingWeightTotal = min(release.outgoingWeightTotal, (1.0 - uuidWeight).coerceAtLeast(0.0))
        // The basis is cleared, which is how an instance leaves releasingInstanceIds and gets
        // reported as retired.
        if (release.outgoingWeightTotal <= WEIGHT_EPSILON) {
            release.basis.clear()
            release.outgoingWeightTotal = 0.0
        }
    }

    fun complete(instanceId: PlaybackInstanceId): ActionSlotCompletion? {
        if (currentInstanceId == instanceId) {
            // The ids still releasing are reported as released together with the current instance.
            // The current id itself is not in this set.
            val releasedInstanceIds = releasingInstanceIds()
            currentInstanceId = null
            globalRelease = ChannelHandoff()
            boneReleases.clear()
            defaultBoneBasis.clear()
            lastWeights.clear()
            lastBoneWeights.clear()
            return ActionSlotCompletion(definition.id, releasedInstanceIds)
        }

        var removed = removeFromHandoff(globalRelease, instanceId)
        // The call comes before the || so that every bone channel is cleaned, not just the first
        // one that matches.
        boneReleases.values.forEach { release -> removed = removeFromHandoff(release, instanceId) || removed }
        if (!removed) {
            return null
        }
        defaultBoneBasis.remove(instanceId)
        lastWeights.remove(instanceId)
        lastBoneWeights.values.forEach { weights -> weights.remove(instanceId) }
        // Returns null when the id was in no handoff at all.
        return ActionSlotCompletion(definition.id, emptySet())
    }

    fun instanceIds(): Set<PlaybackInstanceId> = buildSet {
        addAll(releasingInstanceIds())
        currentInstanceId?.let(::add)
    }

    private fun releasingInstanceIds(): Set<PlaybackInstanceId> = buildSet {
        addAll(globalRelease.basis.keys)
        boneReleases.values.forEach { addAll(it.basis.keys) }
    }

    /**
     * The remaining instances are renormalized to absorb the removed share. For example, {A:1/3,
     * B:2/3} without A becomes {B:1.0}, while the outgoing total stays the same.
     */
    private fun removeFromHandoff(release: ChannelHandoff, instanceId: PlaybackInstanceId): Boolean {
        if (release.basis.remove(instanceId) == null) {
            return false
        }
        release.basis = normalized(release.basis)
        if (release.basis.isEmpty()) {
            release.outgoingWeightTotal = 0.0
        }
        return true
    }

    /**
     * Fade-out state for one channel: the fixed shares of the old instances, the incoming peak,
     * the combined old weight and whether the incoming weight has started falling.
     */
    private data class ChannelHandoff(
        var basis: LinkedHashMap<PlaybackInstanceId, Double> = linkedMapOf(),
        var maximumIncomingWeight: Double = 0.0,
        var outgoingWeightTotal: Double = if (basis.isEmpty()) 0.0 else 1.0,
        var incomingOnFallingSide: Boolean = false,
    )

    /**
     * Returns an empty map when no positive finite weight remains. Otherwise the values sum to 1.
     */
    private fun normalized(weights: Map<PlaybackInstanceId, Double>): LinkedHashMap<PlaybackInstanceId, Double> {
        val filtered = weights.filterValues { it.isFinite() && it > 0.0 }
        val total = filtered.values.sum()
        if (total <= 0.0) {
            return linkedMapOf()
        }
        return filtered.mapValuesTo(linkedMapOf()) { (_, releaseWeight) -> releaseWeight / total }
    }

    private companion object {
        /**
         * Weights at or below this threshold count as zero when channels are pruned or a fade-out
         * ends.
         */
        const val WEIGHT_EPSILON = 0.000_000_001
    }
}
