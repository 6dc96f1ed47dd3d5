/*
 * A callback that receives an action and the runtime events it produced; NONE ignores both.
 */
package cn.velvatec.action.runtime

import cn.velvatec.action.asset.ActionAsset

fun interface ActionWindowEffectExecutor {
    fun consume(
        action: ActionAsset,
        events: List<ActionRuntimeEvent>,
    )

    companion object {
        val NONE = ActionWindowEffectExecutor { _, _ -> }
    }
}
