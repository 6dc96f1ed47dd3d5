/*
 * Describes one action dispatch: the operation and phase, the sending action and its playback
 * instance, the target pack, action, slot, sections and time, and request ordering data.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.tag.ActionTagRuleAsset

/**
 * Only operation, owner and actionId have no defaults; the other text fields default to empty
 * strings.
 */
data class ActionDispatchRequest(
    val operation: ActionDispatchOperation,
    /** Defaults to execution. */
    val phase: ActionDispatchPhase = ActionDispatchPhase.EXECUTION,
    val owner: Any?,
    val sourcePackId: String = "",
    val sourceActionId: String = "",
    /** Current execution instance of the sending action. */
    val sourcePlaybackInstanceId: PlaybackInstanceId? = null,
    val packId: String = "",
    val actionId: String,
    val slotId: String = "",
    val sourceSectionName: String = "",
    val targetSectionName: String = "",
    val targetTime: Double? = null,
    val requestId: String = "",
    val requestSequence: Long = 0,
    val authoritative: Boolean = true,
    /** Current action-local stage tag selectors. */
    val tagRules: ActionTagRuleAsset? = null,
)
