/*
 * Left or right leg side, parsed from loose text.
 */
package cn.tallenia.spark_core.animation.predictik

enum class LegSide {
    LEFT,
    RIGHT;

    companion object {
        /**
         * Trims and upper-cases input, so " left " parses; null or unknown text gives null.
         */
        fun fromString(value: String?): LegSide? = when (value?.trim()?.uppercase()) {
            "LEFT" -> LEFT
            "RIGHT" -> RIGHT
            else -> null
        }
    }
}
