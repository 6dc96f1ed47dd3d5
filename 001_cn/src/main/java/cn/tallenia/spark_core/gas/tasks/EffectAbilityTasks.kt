/*
 * Flattens attribute-change and gameplay-effect events into string-keyed payload maps for task
 * results.
 */
package cn.tallenia.spark_core.gas.tasks

import cn.tallenia.spark_core.gas.AbilityAttributeChangeEvent
import cn.tallenia.spark_core.gas.GameplayEffectEvent

internal fun AbilityAttributeChangeEvent.payload(): Map<String, Any?> = let { event ->
    mapOf(
        "attribute" to event.attribute.path,
        "old_value" to event.oldValue,
        "new_value" to event.newValue,
        "source_effect" to event.source?.id,
    )
}

internal fun GameplayEffectEvent.payload(): Map<String, Any?> = let { event ->
    mapOf(
        "type" to event.type.name.lowercase(),
        "effect_id" to event.spec?.id,
        "effect_handle" to event.handle?.id,
        "old_stack_count" to event.oldStackCount,
        "new_stack_count" to event.newStackCount,
        "reason" to event.reason,
    )
}
