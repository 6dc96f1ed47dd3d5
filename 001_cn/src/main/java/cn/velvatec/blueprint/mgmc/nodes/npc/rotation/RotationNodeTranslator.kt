/*
 * Turns one look-at-angle request into a one-shot rotation spec that points head, body and root at
 * the same yaw. Body and root get a longer duration than the head, so the head reaches the target
 * first.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc.rotation

import cn.velvatec.npc.ai.rotation.RotationAxis
import cn.velvatec.npc.ai.rotation.RotationAxisRequest
import cn.velvatec.npc.ai.rotation.RotationRequestSpec
import kotlin.math.ceil

object RotationNodeTranslator {
    private const val DEFAULT_OWNER = "rotation_node"
    private const val BODY_DURATION_SCALE = 1.25

    fun lookAtAngle(
        owner: String,
        targetYaw: Float,
        durationTicks: Int
    ): RotationRequestSpec.OneShot {
        val normalizedDuration = durationTicks.coerceAtLeast(0)
        // Negative durations are clamped to 0, and 0 stays 0 for every axis. Otherwise body and
        // root take 1.25 times as long, rounded up: 10 ticks gives head 10 and body and root
        // ceil(12.5) = 13.
        val bodyDuration = if (normalizedDuration == 0) {
            0
        } else {
            ceil(normalizedDuration * BODY_DURATION_SCALE).toInt()
        }
        return RotationRequestSpec.OneShot(
            owner = normalizedOwner(owner),
            axes = mapOf(
                RotationAxis.HEAD to RotationAxisRequest.OneShot(
                    targetYaw = targetYaw,
                    durationTicks = normalizedDuration
                ),
                RotationAxis.BODY to RotationAxisRequest.OneShot(
                    targetYaw = targetYaw,
                    durationTicks = bodyDuration
                ),
                RotationAxis.ROOT to RotationAxisRequest.OneShot(
                    targetYaw = targetYaw,
                    durationTicks = bodyDuration
                )
            )
        )
    }

    /**
     * Surrounding whitespace is trimmed, and an empty or whitespace-only owner falls back to the
     * default owner name.
     */
    private fun normalizedOwner(owner: String): String {
        return owner.trim().ifBlank { DEFAULT_OWNER }
    }
}
