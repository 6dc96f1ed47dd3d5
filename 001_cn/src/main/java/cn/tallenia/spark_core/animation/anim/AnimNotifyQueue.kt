/*
 * Collects animation notify events for one frame between beginFrame and drain. An event is refused
 * when no frame is open, when it is a blendspace notify whose trigger weight is too low, or when
 * its dedupe key was already seen this frame. Accepted events keep their normalized context and a
 * rising sequence number. drain puts branching-source events first, stamps each payload with the
 * queue metadata and closes the frame. Every public method is synchronized on the instance, so
 * calls from several threads are serialized.
 */
package cn.tallenia.spark_core.animation.anim

internal class AnimNotifyQueue {
    private val queued = ArrayList<QueuedAnimNotify>()
    private val seenKeys = LinkedHashSet<String>()
    /**
     * Null means no frame is open, and enqueue then returns INACTIVE; drain and clear both set it
     * back to null.
     */
    private var frameGameTime: Long? = null
    private var nextSequence = 1L

    @Synchronized
    fun beginFrame(gameTime: Long) {
        frameGameTime = gameTime
        queued.clear()
        seenKeys.clear()
        nextSequence = 1L
    }

    @Synchronized
    fun enqueue(event: AnimNotifyDispatchEvent, context: AnimNotifyDispatchContext): AnimNotifyQueueEnqueueResult {
        if (frameGameTime == null) return AnimNotifyQueueEnqueueResult.INACTIVE
        val source = context.effectiveSource
        // Only QUEUED_BLENDSPACE events that are not END can be skipped here, and this check runs
        // before dedupe, so a skipped event does not use up its key.
        if (shouldSkipByTriggerWeight(source, event.phase, context)) return AnimNotifyQueueEnqueueResult.SKIPPED
        val key = animNotifyQueueDedupeKey(
            requestToken = context.requestToken,
            notifyInstanceId = event.notifyInstanceId,
            notifyKey = event.notifyKey,
            phase = event.phase,
            payload = event.payload,
        )
        // A second event with the same request, identity, sample source and phase in one frame is
        // reported as DUPLICATE and is not queued.
        if (!seenKeys.add(key)) return AnimNotifyQueueEnqueueResult.DUPLICATE
        queued += QueuedAnimNotify(
            event = event,
            source = source,
            requestToken = context.requestToken?.trim()?.takeIf { it.isNotEmpty() },
            triggerWeight = context.triggerWeight?.takeIf { it.isFinite() },
            triggerWeightThreshold = context.triggerWeightThreshold?.takeIf { it.isFinite() && it >= 0.0f },
            sampleSource = context.sampleSource?.trim()?.takeIf { it.isNotEmpty() },
            sequence = nextSequence++,
        )
        return AnimNotifyQueueEnqueueResult.QUEUED
    }

    @Synchronized
    fun drain(postUpdateGameTime: Long): List<AnimNotifyDispatchEvent> {
        // Branching notifies first, otherwise in enqueue order
        val drained = queued
            .sortedWith(
                compareByDescending<QueuedAnimNotify> { it.source == AnimNotifyDispatchSource.BRANCHING }
                    .thenBy { it.sequence },
            )
            .map { it.toDispatchEvent(postUpdateGameTime) }
        // This leaves the same state as clear, so beginFrame must be called again before further
        // events are accepted.
        queued.clear()
        seenKeys.clear()
        frameGameTime = null
        nextSequence = 1L
        return drained
    }

    @Synchronized
    fun clear() {
        queued.clear()
        seenKeys.clear()
        frameGameTime = null
        nextSequence = 1L
    }

    companion object {
        const val DEFAULT_BLENDSPACE_NOTIFY_TRIGGER_WEIGHT_THRESHOLD = 0.001f

        fun enrichPayload(
            payload: Map<String, Any?>,
            source: AnimNotifyDispatchSource,
            requestToken: String?,
            triggerWeight: Float?,
            triggerWeightThreshold: Float?,
            sampleSource: String?,
            queueSequence: Long,
            postUpdateGameTime: Long,
        ): Map<String, Any?> {
            return LinkedHashMap<String, Any?>().also { map ->
                map.putAll(payload)
                map["notifySource"] = source.id
                map["requestToken"] = requestToken
                map["triggerWeight"] = triggerWeight
                map["triggerWeightThreshold"] = triggerWeightThreshold
                map["sampleSource"] = sampleSource
                map["queueSequence"] = queueSequence
                map["postUpdateGameTime"] = postUpdateGameTime
                // The fixed keys above overwrite same-named payload entries, but these two keep
                // any value the payload already has and are filled from gameTime and timeSeconds
                // only when absent.
                map.putIfAbsent("collectedGameTime", payload["gameTime"])
                map.putIfAbsent("sampleTime", payload["timeSeconds"])
            }
        }

        private fun shouldSkipByTriggerWeight(
            source: AnimNotifyDispatchSource,
            phase: AnimNotifyPhase,
            context: AnimNotifyDispatchContext,
        ): Boolean {
            if (source != AnimNotifyDispatchSource.QUEUED_BLENDSPACE || phase == AnimNotifyPhase.END) return false
            val threshold = context.triggerWeightThreshold
                ?.takeIf { it.isFinite() && it >= 0.0f }
                ?: DEFAULT_BLENDSPACE_NOTIFY_TRIGGER_WEIGHT_THRESHOLD
            val weight = context.triggerWeight?.takeIf { it.isFinite() } ?: 0.0f
            // A missing or non-finite weight counts as 0 and is always skipped; with no threshold,
            // a weight of 0.001 equals the default and is skipped, while 0.002 passes.
            return weight <= threshold
        }
    }
}
