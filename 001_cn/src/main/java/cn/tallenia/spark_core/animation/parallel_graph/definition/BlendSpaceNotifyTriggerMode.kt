/*
 * Selects whether blend-space notifies fire only from the highest-weighted animation or from all
 * animations. A string codec accepts several spellings of each choice.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.mojang.serialization.Codec

enum class BlendSpaceNotifyTriggerMode {
    HIGHEST_WEIGHTED_ANIMATION,
    ALL_ANIMATIONS;

    companion object {
        /**
         * Decoding never fails: unrecognized text falls back to HIGHEST_WEIGHTED_ANIMATION, while
         * encoding writes the full snake_case name.
         */
        val CODEC: Codec<BlendSpaceNotifyTriggerMode> = Codec.STRING.xmap(
            { raw -> fromString(raw) ?: HIGHEST_WEIGHTED_ANIMATION },
            {
                when (it) {
                    HIGHEST_WEIGHTED_ANIMATION -> "highest_weighted_animation"
                    ALL_ANIMATIONS -> "all_animations"
                }
            }
        )

        fun fromString(value: String?): BlendSpaceNotifyTriggerMode? {
            if (value == null) return null
            // Trimming, replacing hyphens and spaces, and lowercasing turn " All-Animations " into
            // all_animations.
            val normalized = value.trim().replace("-", "_").replace(" ", "_").lowercase()
            return when (normalized) {
                "all_animations", "all", "all_animation" -> ALL_ANIMATIONS
                "highest", "highest_weighted", "highest_weighted_animation" -> HIGHEST_WEIGHTED_ANIMATION
                else -> null
            }
        }
    }
}
