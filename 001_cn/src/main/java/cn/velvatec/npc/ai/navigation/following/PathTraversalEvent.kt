package cn.velvatec.npc.ai.navigation.following

/** What a traversal request tells about the edge ahead. */
object PathTraversalEvent {
    data class SafetyCheck(
        val groundUnderNext: Boolean,
        val tooHighUnderClearance: Boolean,
        val fallRiskLow: Boolean,
    )
}
