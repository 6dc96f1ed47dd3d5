/*
 * Delivers a scripted blueprint event to an entity's action runtime and returns true only when
 * routing reports an action was submitted. A null target returns false immediately. IsDead is
 * taken from the target's alive state.
 */
package cn.velvatec.action.input

import net.minecraft.world.entity.Entity

object ActionBlueprintEventBridge {
    @JvmStatic
    fun send(target: Entity?, source: Entity?, eventName: String, rawFields: Any?): Boolean {
        if (target == null) return false
        val payload = buildActionBlueprintEventPayload(
            eventName = eventName,
            sourceEntityUuid = source?.uuid,
            rawFields = rawFields,
            isDead = !target.isAlive,
        )
        val result = ActionEventRouter.handle(target, payload)
        return result.decision == ActionInputRoutingDecision.ACTION_SUBMITTED
    }
}
