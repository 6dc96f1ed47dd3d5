package cn.tallenia.spark_core.physics.terrain

import net.minecraft.world.phys.AABB

/** Where terrain must be built (collision shapes made) and where it must be active (in the world). */
data class TerrainDemand(
    val buildBoxes: List<AABB>,
    val activationBoxes: List<AABB>,
) {
    /**
     * Both fields hold the same list instance, so building and activation always cover the same
     * region.
     */
    companion object {
        /** One set of boxes for both building and activation. */
        fun shared(boxes: List<AABB>): TerrainDemand = TerrainDemand(boxes, boxes)
    }
}
