/*
 * Describes one queued playback: its deduplication id, target pack, action and slot, plus an
 * optional start section, event payload, per-segment animation names and a sync flag.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.input.ActionEventPayload
import java.util.UUID

data class ActionSlotPlaybackRequest(
    val requestId: String,
    val actionId: String,
    val packId: String,
    val slotId: String,
    val sequence: Long,
    val startingSectionName: String = "",
    val eventPayload: ActionEventPayload? = null,
    val resolvedSegmentAnimations: Map<UUID, String> = emptyMap(),
    val syncBeforePlayback: Boolean = false
)
