package cn.velvatec.npc.ai.searching.vision

import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

/**
 * How well an NPC sees a target: [RAY_COUNT] rays from its eyes to points over the target's box
 * (three heights by four sides), counted when no block is in the way.
 */
object NpcSearchVision {
    const val RAY_COUNT = 12
    private const val NEAR_DISTANCE = 4.0
    private const val FAR_DISTANCE = 16.0

    fun visibleRayCount(npc: BlankNpcEntity, target: LivingEntity): Int {
        val eye = npc.eyePosition
        val box = target.boundingBox
        val halfX = (box.maxX - box.minX) / 2.0
        val halfZ = (box.maxZ - box.minZ) / 2.0
        val centerX = (box.minX + box.maxX) / 2.0
        val centerZ = (box.minZ + box.maxZ) / 2.0
        var visible = 0
        // Aims near the feet, the middle and near the top. On a 1.8-tall box at y 64, that is
        // 64.27, 64.9 and 65.62.
        for (heightFraction in doubleArrayOf(0.15, 0.5, 0.9)) {
            val y = box.minY + (box.maxY - box.minY) * heightFraction
            for ((ox, oz) in SIDES) {
                // Each point is the middle of one side face of the box, not a corner.
                val point = Vec3(centerX + ox * halfX, y, centerZ + oz * halfZ)
                // Only block collision shapes stop a ray; fluids and entities do not.
                val hit = npc.level().clip(ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc))
                if (hit.type == HitResult.Type.MISS) visible++
            }
        }
        return visible
    }

    /** A step up for targets close by and down for far ones: +1 within 4 blocks, -1 past 16, else 0. */
    fun distanceCorrection(npc: BlankNpcEntity, target: LivingEntity): Int {
        val distance = npc.distanceTo(target).toDouble()
        return when {
            distance <= NEAR_DISTANCE -> 1
            distance > FAR_DISTANCE -> -1
            else -> 0
        }
    }

    private val SIDES = listOf(1.0 to 0.0, -1.0 to 0.0, 0.0 to 1.0, 0.0 to -1.0)
}
