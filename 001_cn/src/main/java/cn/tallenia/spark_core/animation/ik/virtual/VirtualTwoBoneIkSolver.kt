/*
 * Solves a prepared chain toward a target by passing its root, segment lengths, pole direction and
 * current root-to-tip vector to VirtualIkMath.twoBoneSolve.
 */
package cn.tallenia.spark_core.animation.ik.virtual

import net.minecraft.world.phys.Vec3

object VirtualTwoBoneIkSolver {

    fun solve(
        chain: VirtualIkPreparedChain,
        target: Vec3,
        options: VirtualIkSolveOptions = VirtualIkSolveOptions()
    ): VirtualTwoBoneSolution =
        VirtualIkMath.twoBoneSolve(
            chain.root,
            target,
            chain.upperLength,
            chain.lowerLength,
            chain.poleDir,
            options,
            chain.tip.subtract(chain.root)
        )
}
