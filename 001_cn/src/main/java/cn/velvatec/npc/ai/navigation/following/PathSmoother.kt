package cn.velvatec.npc.ai.navigation.following

import cn.velvatec.npc.ai.navigation.core.Path

/** Which edges may be cut short while following: plain walks only; jumps, drops and skills keep their nodes. */
object PathSmoother {
    /**
     * Jump, drop and leap nodes must each be reached in turn.
     */
    fun isSmoothableEdge(edgeTag: Path.EdgeTag): Boolean = edgeTag == Path.EdgeTag.WALK
}
