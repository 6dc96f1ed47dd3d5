/*
 * Lists where a foot target position comes from and parses a source from loose text.
 */
package cn.tallenia.spark_core.animation.footplacement

import java.util.Locale

/**
 * 脚部目标位置的来源。
 */
enum class FootTargetSource {
    IK_BONE,
    VIRTUAL_BONE,
    FOOT_BONE,
    AUTO;

    companion object {
        fun parse(raw: String?): FootTargetSource {
            // Null becomes empty, and the text is trimmed and lowercased with the root locale. For
            // example, " IK-Bone " gives IK_BONE, while empty or unknown text gives AUTO.
            val n = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return when (n) {
                "ik", "ik-bone", "ik_bone" -> IK_BONE
                "virtual-bone", "virtual_bone", "virtual" -> VIRTUAL_BONE
                "foot-bone", "foot_bone", "foot" -> FOOT_BONE
                "auto", "" -> AUTO
                else -> AUTO
            }
        }
    }
}
