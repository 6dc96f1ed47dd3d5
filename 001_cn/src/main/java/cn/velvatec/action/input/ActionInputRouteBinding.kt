/*
 * Describes one route that starts a target action from either an input tag or an event id, and
 * gives three derived forms of it: a cleaned copy, a copy pointed at another action, and a text
 * key. The key is built from the trigger, its source value and the target fields.
 */
package cn.velvatec.action.input

import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import java.util.UUID

data class ActionInputRouteBinding(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = false,
    val triggerSource: ActionRouteTriggerSource = ActionRouteTriggerSource.INPUT,
    val inputTag: String = "",
    val eventId: String = "",
    val targetPack: String = "default",
    val targetAction: String = "",
    val targetSlot: String = "",
    val startingSection: String = "",
    val priority: Int = 0,
    val allowRetrigger: Boolean = false
) {

    /**
     * Returns a cleaned copy: ids and targets are trimmed, a blank pack becomes "default", and
     * only the field that matches the trigger source is kept while the other is cleared. Priority
     * is clamped, so 5000 becomes 1000 and -2000 becomes -1000.
     */
    fun normalized(): ActionInputRouteBinding = copy(
        id = id.trim(),
        inputTag = if (triggerSource == ActionRouteTriggerSource.INPUT) {
            GameplayTagNameRules.clean(inputTag)
        } else {
            ""
        },
        eventId = if (triggerSource == ActionRouteTriggerSource.EVENT) {
            // For an event route with a blank eventId, the inputTag value is used instead, so
            // older routes still get an event id.
            ActionRouteEventCatalog.normalize(eventId.ifBlank { inputTag })
        } else {
            ""
        },
        targetPack = targetPack.trim().ifEmpty { "default" },
        targetAction = targetAction.trim(),
        targetSlot = targetSlot.trim(),
        startingSection = startingSection.trim(),
        priority = priority.coerceIn(MIN_PRIORITY, MAX_PRIORITY)
    )

    /**
     * The old starting section is cleared because it belonged to the previous action; the new pack
     * and action are stored as given, not trimmed.
     */
    fun retargetAction(packId: String, actionId: String): ActionInputRouteBinding = copy(
        targetPack = packId,
        targetAction = actionId,
        startingSection = ""
    )

    /**
     * Id, enabled, priority and allowRetrigger are left out of the key, so two routes that differ
     * only in those fields produce the same signature.
     */
    fun signature(): String = listOf(
        triggerSource.name,
        if (triggerSource == ActionRouteTriggerSource.INPUT) {
            GameplayTagRegistry.resolve(inputTag)
        } else {
            ActionRouteEventCatalog.normalize(eventId)
        },
        targetPack,
        targetAction,
        targetSlot,
        startingSection
    ).joinToString("|")

    companion object {
        const val MIN_PRIORITY = -1000
        const val MAX_PRIORITY = 1000
    }
}
