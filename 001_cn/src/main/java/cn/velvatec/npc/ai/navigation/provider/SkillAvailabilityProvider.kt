package cn.velvatec.npc.ai.navigation.provider

import cn.velvatec.npc.ai.navigation.core.Path
import net.minecraft.core.BlockPos

/** Decides whether an NPC may cross an edge that needs a traversal skill now. */
fun interface SkillAvailabilityProvider {
    enum class Decision {
        ALLOW,
        /** Not this way: the path should be found again. */
        DENY,
        /** Not yet: asked again next tick. */
        DELAY,
    }

    /**
     * A single abstract method, so a lambda can serve as a provider.
     */
    fun canUseSkillForTraversal(edgeTag: Path.EdgeTag, pos: BlockPos, nextPos: BlockPos?): Decision
}
