/*
 * Parses a role case-insensitively after trimming; null or unrecognised text falls back to FOOT.
 */
package cn.tallenia.spark_core.animation.predictik

enum class PredictIkEffectorRole {
    FOOT,
    HAND,
    TAIL,
    OTHER;

    companion object {
        fun fromString(value: String?): PredictIkEffectorRole = when (value?.trim()?.uppercase()) {
            "FOOT" -> FOOT
            "HAND" -> HAND
            "TAIL" -> TAIL
            "OTHER" -> OTHER
            else -> FOOT
        }
    }
}
