package cn.velvatec.npc.ai.navigation.core

/** The body a path is found for: its size in blocks, how high it steps up and how far it drops. */
data class NavAgentProfile(
    val width: Double,
    val height: Double,
    val maxStepUp: Int,
    val maxDrop: Int,
) {
    /** Blocks of headroom the agent needs above its feet block, counting that block. */
    val clearanceBlocks: Int get() = kotlin.math.ceil(height).toInt().coerceAtLeast(1)

    companion object {
        // Height 1.8 needs two clear blocks. It steps up one block, and drops land at most two
        // blocks lower.
        @JvmField
        val HUMANOID = NavAgentProfile(width = 0.6, height = 1.8, maxStepUp = 1, maxDrop = 3)
    }
}
