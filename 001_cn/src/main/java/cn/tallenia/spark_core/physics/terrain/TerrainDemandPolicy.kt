package cn.tallenia.spark_core.physics.terrain

import cn.tallenia.spark_core.physics.level.PhysicsLevel
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/** The boxes bodies and players ask terrain for. */
object TerrainDemandPolicy {
    /** Blocks kept around a player's box for activation. */
    const val ACTIVATION_MARGIN = 2.0

    /** Extra blocks built beyond the activation region, ahead along the look direction. */
    const val BUILD_LOOK_AHEAD = 4.0

    /** Game ticks of a player's motion covered ahead. */
    const val MOTION_TICKS = 10.0

    /**
     * A dynamic body's box swept along its velocity (blocks per second) over [simulateTicks]
     * physics ticks, plus one block.
     */
    fun predictedDynamicBodyBox(bodyBox: AABB, linearVelocity: Vec3, simulateTicks: Int): AABB {
        // Converts physics ticks to seconds through PhysicsLevel.TPS. expandTowards grows the box
        // only on the velocity's side, so the result covers both the start and the end position.
        val seconds = simulateTicks.toDouble() / PhysicsLevel.TPS
        return bodyBox.expandTowards(linearVelocity.scale(seconds)).inflate(1.0)
    }

    /** The player's box grown by the margin and swept along its motion. */
    fun legacyPlayerBox(playerBox: AABB, deltaMovement: Vec3, lookVector: Vec3): AABB =
        playerBox.inflate(ACTIVATION_MARGIN).expandTowards(deltaMovement.scale(MOTION_TICKS))

    /** Activation as [legacyPlayerBox]; building reaches further along the look direction too. */
    fun splitPlayerDemand(playerBox: AABB, deltaMovement: Vec3, lookVector: Vec3): PlayerTerrainDemand {
        // deltaMovement is per game tick, so MOTION_TICKS scales it to ten ticks of travel.
        val activation = legacyPlayerBox(playerBox, deltaMovement, lookVector)
        // The vertical look is dropped, so looking up or down never stretches the build box
        // vertically.
        val look = Vec3(lookVector.x, 0.0, lookVector.z)
        // Looking straight up or down leaves a near-zero vector, which is not normalized. The
        // build region then adds only the one-block inflate.
        val ahead = if (look.lengthSqr() > 1.0e-6) look.normalize().scale(BUILD_LOOK_AHEAD) else Vec3.ZERO
        // expandTowards and inflate only grow the box, so the build box always contains the
        // activation box.
        return PlayerTerrainDemand(activation.expandTowards(ahead).inflate(1.0), activation)
    }
}
