/*
 * Resolves overlay and locomotion-action tags to integer ids after trimming and lowercasing them.
 * The spark. and als. spellings of a tag share one id.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

/**
 * 模式标签到整数 id 的映射，未知标签返回 [UNKNOWN_ID]。
 *
 */
public object AnimationModeTagIds {
    /**
     * Returned for unknown tags. It equals the ids of spark.overlay.none and the none actions, so
     * those tags cannot be told apart from an unknown one.
     */
    public const val UNKNOWN_ID: Int = 0
    public const val DEFAULT_OVERLAY_TAG: String = "spark.overlay.default"
    public const val NO_ACTION_TAG: String = "spark.action.none"

    private val overlayModeIds: Map<String, Int> = mapOf(
        "spark.overlay.none" to 0,
        "spark.overlay.default" to 1,
        "als.overlay.default" to 1,
        "spark.overlay.rifle" to 10,
        "als.overlay.rifle" to 10,
        "spark.overlay.pistol" to 11,
        "als.overlay.pistol" to 11,
        "spark.overlay.tool" to 20,
    )

    private val locomotionActionIds: Map<String, Int> = mapOf(
        "spark.action.none" to 0,
        "als.action.none" to 0,
        "spark.action.mantle" to 10,
        "als.action.mantle" to 10,
        "spark.action.roll" to 20,
        "als.action.roll" to 20,
        "spark.action.ragdoll" to 30,
        "als.action.ragdoll" to 30,
        "spark.action.get_up" to 31,
        "als.action.get_up" to 31,
    )

    public fun overlayModeId(tag: String): Int {
        // For example, " ALS.Overlay.Rifle " normalizes to als.overlay.rifle and yields 10.
        return overlayModeIds[tag.normalize()] ?: UNKNOWN_ID
    }

    public fun locomotionActionId(tag: String): Int {
        return locomotionActionIds[tag.normalize()] ?: UNKNOWN_ID
    }

    private fun String.normalize(): String = trim().lowercase()
}
