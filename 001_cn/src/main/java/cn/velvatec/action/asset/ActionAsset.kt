/*
 * Holds one action's definition as an immutable value. It needs an id and a model binding. The
 * blend, root-motion, head-look and tag-rule settings default to fresh instances, and segments,
 * windows and markers default to empty.
 */
package cn.velvatec.action.asset

import cn.velvatec.action.tag.ActionTagRuleAsset

data class ActionAsset(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val id: String,
    val model: ActionModelBinding,
    val blend: ActionBlendConfig = ActionBlendConfig(),
    val rootMotion: ActionRootMotionConfig = ActionRootMotionConfig(),
    val headLook: ActionHeadLookConfig = ActionHeadLookConfig(),
    val segments: List<ActionAnimationSegment> = emptyList(),
    val windows: List<ActionWindow> = emptyList(),
    val markers: List<ActionMarker> = emptyList(),
    val slotId: String? = null,
    val tagRules: ActionTagRuleAsset = ActionTagRuleAsset()
) {
    companion object {
        const val MIN_SUPPORTED_SCHEMA_VERSION: Int = 2
        /**
         * New assets take version 9 by default, and 2 is the lowest declared supported version.
         */
        const val CURRENT_SCHEMA_VERSION: Int = 9
    }
}
