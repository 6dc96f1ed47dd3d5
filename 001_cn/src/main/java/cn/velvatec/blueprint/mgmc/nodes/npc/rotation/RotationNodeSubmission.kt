/*
 * The result of each RotationNodeBridge call; rejected() is shorthand for a false outcome.
 */
package cn.velvatec.blueprint.mgmc.nodes.npc.rotation

import kotlin.jvm.JvmStatic

data class RotationNodeSubmission(val accepted: Boolean) {
    companion object {
        @JvmStatic
        fun rejected(): RotationNodeSubmission = RotationNodeSubmission(false)
    }
}
