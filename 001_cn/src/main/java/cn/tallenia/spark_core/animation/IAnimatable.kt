package cn.tallenia.spark_core.animation

import au.edu.federation.caliko.FabrikChain3D
import cn.tallenia.spark_core.animation.anim.AnimController
import cn.tallenia.spark_core.animation.anim.IkEnvironmentSnapshot
import cn.tallenia.spark_core.animation.ik.IKManager
import cn.tallenia.spark_core.animation.model.ModelController
import cn.tallenia.spark_core.animation.model.ModelIndex
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f

/**
 * Something that wears a model and plays animations on it: an entity (see [IEntityAnimatable]) or
 * anything else that can place its model in the world.
 */
interface IAnimatable<T> {

    /** The object animated. */
    val animatable: T

    /**
     * It runs the tick, root motion, notifies and IK sampling. See AnimController.
     */
    val animController: AnimController

    val modelController: ModelController

    /** The model put on when no other is chosen. */
    val defaultModelIndex: ModelIndex

    /**
     * This is null while the animatable is in no level. AnimController then ticks with game time
     * 0, and IK sampling returns null or its last snapshot.
     */
    val animLevel: Level?

    val ikChains: Map<String, FabrikChain3D>

    val ikManager: IKManager

    /**
     * This is null until the ground under the feet has been sampled at least once.
     */
    val ikEnvironmentSnapshot: IkEnvironmentSnapshot?

    /** Model space to world: the visible mesh position at [partialTicks] and the facing. */
    fun getWorldPositionMatrix(partialTicks: Number = 1f): Matrix4f

    /** Model space to world without the animation's mesh offset. */
    fun getCapsuleWorldPositionMatrix(partialTicks: Number = 1f): Matrix4f

    /**
     * Moves and turns the animatable by one tick of root motion: [deltaPos] in the world,
     * [deltaYaw] in radians, weighted by [blendWeight].
     */
    fun applyRootMotion(deltaPos: Vec3, deltaYaw: Double, blendWeight: Double)
}
