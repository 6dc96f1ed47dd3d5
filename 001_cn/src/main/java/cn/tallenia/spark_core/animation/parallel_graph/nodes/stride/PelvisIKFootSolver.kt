/*
 * Works out how far to lower the pelvis along gravity so that every foot target lies within its
 * leg length, then eases the stored amount toward that target on each call. State persists in
 * currentPullDown between calls, and reset() returns it to 0.
 */
package cn.tallenia.spark_core.animation.parallel_graph.nodes.stride

import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

/**
 * 骨盆下压求解：步幅缩放把 IK 脚推远后，骨盆沿重力方向下移，直到每条腿都能以其 FK 腿长够到 IK 脚。
 * 下压量按 [pullDownInterpSpeed] 平滑，状态保存在实例中。
 */
class PelvisIKFootSolver(
    val pullDownInterpSpeed: Float = 10f,
) {
    /** 当前（平滑后的）沿重力方向的下压距离。 */
    var currentPullDown: Float = 0f
        private set

    fun calculateOffset(
        initialPelvisPos: Vec3,
        fkLegLengths: List<Float>,
        ikFootLocations: List<Vec3>,
        gravityDirection: Vec3,
        deltaTime: Float,
    ): Vec3 {
        val gravity = if (gravityDirection.lengthSqr() > 1.0E-8) gravityDirection.normalize() else Vec3(0.0, -1.0, 0.0)
        // 没有腿可解时不改变状态，只报告当前下压。
        if (fkLegLengths.isEmpty() || ikFootLocations.isEmpty()) {
            return gravity.scale(currentPullDown.toDouble())
        }
        var target = 0.0
        for (index in 0 until minOf(fkLegLengths.size, ikFootLocations.size)) {
            val legLength = fkLegLengths[index].toDouble()
            val toFoot = ikFootLocations[index].subtract(initialPelvisPos)
            // Legs that already reach their foot, and legs with non-finite lengths, add nothing.
            // Because target starts at 0, the pelvis is never raised.
            if (!legLength.isFinite() || toFoot.length() <= legLength) continue
            val along = toFoot.dot(gravity)
            val perpendicularSqr = (toFoot.lengthSqr() - along * along).coerceAtLeast(0.0)
            // 沿重力移动 t 后到脚的距离为 sqrt((along - t)^2 + perp^2)；取等于腿长的较小解，够不到时移到最近点。
            val reach = legLength * legLength - perpendicularSqr
            // Example: with leg 1 and a foot 1.2 below and 0.6 to the side, along is 1.2, perp² is
            // 0.36 and reach is 0.64, so pullDown = 1.2 − 0.8 = 0.4.
            val pullDown = if (reach >= 0.0) along - sqrt(reach) else along
            target = maxOf(target, pullDown)
        }
        currentPullDown = if (deltaTime > 0f) {
            // The blend factor is speed × dt, capped at 1; for example, speed 10 at dt 0.05 moves
            // halfway. A dt of 0 or less snaps straight to the target.
            val factor = (pullDownInterpSpeed * deltaTime).coerceIn(0f, 1f)
            currentPullDown + (target.toFloat() - currentPullDown) * factor
        } else {
            target.toFloat()
        }
        return gravity.scale(currentPullDown.toDouble())
    }

    fun reset() {
        currentPullDown = 0f
    }

    companion object {
        /** 每次取用都是新实例，节点之间不共享下压状态。 */
        val DEFAULT: PelvisIKFootSolver
            get() = PelvisIKFootSolver()
    }
}
