package cn.velvatec.npc.ai.navigation.core

import net.minecraft.world.level.block.Block

/** What a path may use: the agent it is for, blocks it never stands on, and whether it may leap gaps. */
data class NavFilter(
    val agent: NavAgentProfile,
    val avoidedFloors: Set<Block> = emptySet(),
    val allowLeaps: Boolean = true,
) {
    companion object {
        /**
         * No floors avoided and leaps allowed.
         */
        @JvmStatic
        fun default(agent: NavAgentProfile): NavFilter = NavFilter(agent)
    }
}
