/*
 * Holds a rotation mode plus overlay and locomotion-action tags, with integer ids resolved through
 * AnimationModeTagIds.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

/**
 * ALS 模式桥接采样。
 *
 */
public data class AnimationModeSample(
    val rotationMode: Int = 0,
    val overlayModeTag: String = AnimationModeTagIds.DEFAULT_OVERLAY_TAG,
    val locomotionActionTag: String = AnimationModeTagIds.NO_ACTION_TAG,
    val overlayModeId: Int = AnimationModeTagIds.overlayModeId(overlayModeTag),
    val locomotionActionId: Int = AnimationModeTagIds.locomotionActionId(locomotionActionTag),
) {
    public companion object {
        /**
         * Leaves the id parameters at their defaults, so each id is looked up from its tag.
         * Calling the constructor with explicit ids instead can pair a tag with a different id.
         */
        public fun fromTags(
            rotationMode: Int = 0,
            overlayModeTag: String = AnimationModeTagIds.DEFAULT_OVERLAY_TAG,
            locomotionActionTag: String = AnimationModeTagIds.NO_ACTION_TAG,
        ): AnimationModeSample = AnimationModeSample(
            rotationMode = rotationMode,
            overlayModeTag = overlayModeTag,
            locomotionActionTag = locomotionActionTag,
        )
    }
}
