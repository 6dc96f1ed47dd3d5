/*
 * Holds the ground hits sampled for IK: top-level left and right feet, foot pairs per group, and
 * hits per effector. It also stores the hip adjustment and the mesh Y offset at sampling time.
 * Lookups try the requested group, then "default", then the top-level values, so callers get the
 * most specific hit stored.
 */
package cn.tallenia.spark_core.animation.anim

/**
 * IK 环境采样快照。
 *
 * 记录预计算时的全局高度调整量与网格 Y 偏移，用于在实际应用时按“当前网格 Y - 预计算网格 Y”进行补差。
 */
data class IkEnvironmentSnapshot(
    val leftFoot: FootHitInfo?,
    val rightFoot: FootHitInfo?,
    val groupedFeet: Map<String, IkFootPair> = emptyMap(),
    val groupedEffectorFeet: Map<String, Map<String, FootHitInfo?>> = emptyMap(),
    val effectorFeet: Map<String, FootHitInfo?> = emptyMap(),
    val hipHeightAdjustment: Float = 0f,
    val meshOffsetYAtSample: Float = 0f,
    val snapshotTick: Long = 0L,
    val snapshotFrame: Long = 0L,
    val snapshotSource: String = "unknown",
    val isValid: Boolean = leftFoot != null || rightFoot != null || groupedFeet.isNotEmpty() || effectorFeet.isNotEmpty() || groupedEffectorFeet.isNotEmpty()
) {
    /**
     * Positive when the mesh has risen since sampling; for example, sampled at 0.5 and now at 0.8
     * gives 0.3.
     */
    fun meshDeltaY(currentMeshOffsetY: Double): Double {
        return currentMeshOffsetY - meshOffsetYAtSample.toDouble()
    }

    fun resolveEffectorFoot(group: String?, effectorId: String?): FootHitInfo? {
        // Effector ids are trimmed and lowercased, so " Left " matches "left", but group names are
        // not normalized; a null or blank id returns null.
        val normalizedEffectorId = effectorId?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        val normalizedGroup = group?.takeIf { it.isNotBlank() } ?: "default"
        // Lookup order is requested group, "default" group, ungrouped effector map, then the foot
        // pair for ids "left" or "right"; a stored null also falls through.
        return groupedEffectorFeet[normalizedGroup]?.get(normalizedEffectorId)
            ?: groupedEffectorFeet["default"]?.get(normalizedEffectorId)
            ?: effectorFeet[normalizedEffectorId]
            ?: when (normalizedEffectorId) {
                "left" -> resolveFoot(group, isLeft = true)
                "right" -> resolveFoot(group, isLeft = false)
                else -> null
            }
    }

    fun resolveFoot(group: String?, isLeft: Boolean): FootHitInfo? {
        val normalizedGroup = group?.takeIf { it.isNotBlank() } ?: "default"
        // An unknown group uses the "default" pair, and a pair with a null side still falls back
        // to the top-level foot.
        val groupedHit = groupedFeet[normalizedGroup] ?: groupedFeet["default"]
        return if (isLeft) {
            groupedHit?.leftFoot ?: leftFoot
        } else {
            groupedHit?.rightFoot ?: rightFoot
        }
    }
}
