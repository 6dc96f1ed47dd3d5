/*
 * Turns footstep markers into gameplay events, then passes each frame on to a delegate graph
 * executor. execute dispatches the preset before calling the delegate. forHost builds an instance
 * whose sink forwards events to the host's ability system component, and it drops events when the
 * host or component is null.
 */
package cn.velvatec.action.runtime

import cn.tallenia.spark_core.animation.anim.AnimNotifyPayloadJson
import cn.tallenia.spark_core.gas.AbilityEvent
import cn.tallenia.spark_core.gas.AbilityHost
import cn.tallenia.spark_core.gas.GameplayTag

/**
 * Converts marker presets into gameplay events; graph execution is left to the delegate.
 */
class ActionMarkerPresetExecutor(
    private val eventSink: ActionMarkerGameplayEventSink,
    private val delegate: ActionMarkerGraphExecutor = ActionMarkerGraphExecutor.NONE,
) : ActionMarkerGraphExecutor {
    override fun execute(frame: ActionMarkerGraphFrame) {
        dispatchPreset(frame)
        // Called for every marker type, not only footsteps, unless dispatchPreset throws.
        delegate.execute(frame)
    }

    private fun dispatchPreset(frame: ActionMarkerGraphFrame) {
        // Only this type id emits an event; any other marker goes straight to the delegate.
        if (frame.marker.typeId != "dbe:footstep") return
        val fields = frame.marker.parameters.get("typedFields")
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
        // A missing, non-primitive or blank effectTag falls back to the default; for example "  "
        // trims to empty and gives "ability.footstep".
        val tag = fields?.get("effectTag")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "ability.footstep"
        val payload = linkedMapOf<String, Any?>(
            "actionName" to frame.action.id,
            "markerId" to frame.marker.id.toString(),
            "markerExecutionId" to frame.markerExecutionId.toString(),
            "markerType" to frame.marker.typeId,
            "animationTime" to frame.animationTime,
            "cycle" to frame.cycle,
        )
        if (fields != null) {
            // Typed fields are added last, so one with the same key, such as cycle, replaces the
            // built-in entry.
            AnimNotifyPayloadJson.jsonObjectToMap(fields)?.let(payload::putAll)
        }
        eventSink.emit(AbilityEvent(GameplayTag(tag), payload))
    }

    companion object {
        fun forHost(
            host: AbilityHost?,
            delegate: ActionMarkerGraphExecutor = ActionMarkerGraphExecutor.NONE,
        ): ActionMarkerPresetExecutor {
            return ActionMarkerPresetExecutor(
                eventSink = ActionMarkerGameplayEventSink { event ->
                    host?.abilitySystemComponent?.handleGameplayEvent(event)
                },
                delegate = delegate,
            )
        }
    }
}
