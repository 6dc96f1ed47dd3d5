/*
 * Builds the per-frame dedupe key that AnimNotifyQueue.enqueue checks, and turns a queued entry
 * back into a dispatch event. The key joins request, identity, sample source and phase id with
 * "|", using a placeholder for each blank part. toDispatchEvent copies the event with the enriched
 * payload and drops null values.
 */
@file:JvmName("AnimNotifyQueueKt")

package cn.tallenia.spark_core.animation.anim

internal fun animNotifyQueueDedupeKey(
    requestToken: String?,
    notifyInstanceId: String?,
    notifyKey: String,
    phase: AnimNotifyPhase,
    payload: Map<String, Any?>,
): String {
    // The context token takes precedence over a requestToken inside the payload.
    val request = requestToken?.trim()?.takeIf { it.isNotEmpty() }
        ?: payload["requestToken"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        ?: "no_request"
    // Without an instance id, identity is built from notifyKey and payload fields, with "_" for
    // each missing one; for example "step:walk:_:0.5:1.0" when trackIndex is absent.
    val identity = notifyInstanceId?.trim()?.takeIf { it.isNotEmpty() }
        ?: listOf(
            notifyKey,
            payload["animationId"],
            payload["trackIndex"],
            payload["startTime"],
            payload["duration"],
        ).joinToString(":") { it?.toString() ?: "_" }
    val sample = payload["sampleSource"]?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: "no_sample"
    return "$request|$identity|$sample|${phase.id}"
}

internal fun QueuedAnimNotify.toDispatchEvent(postUpdateGameTime: Long): AnimNotifyDispatchEvent {
    // The cast holds because filterValues removes every null value.
    @Suppress("UNCHECKED_CAST")
    return event.copy(
        payload = AnimNotifyQueue.enrichPayload(
            payload = event.payload,
            source = source,
            requestToken = requestToken,
            triggerWeight = triggerWeight,
            triggerWeightThreshold = triggerWeightThreshold,
            sampleSource = sampleSource,
            queueSequence = sequence,
            postUpdateGameTime = postUpdateGameTime,
        ).filterValues { it != null } as Map<String, Any>,
    )
}
