/*
 * Captures one animation notify event as an immutable snapshot and turns it into a flat
 * string-keyed map. The companion `from` reads the live animation instance and the notify
 * definition, merges their custom data, and computes a normalized playback position. `toMap` then
 * writes the built-in fields, the whole custom map, and any custom entries whose names don't clash
 * with `SYSTEM_KEYS`. A payload is a copy of values taken at call time, so later changes to the
 * animation do not reach it.
 */
package cn.tallenia.spark_core.animation.anim

import net.minecraft.world.entity.Entity

data class AnimNotifyPayload(
    val notifyName: String,
    val notifyKey: String,
    val notifyInstanceId: String?,
    val notifyType: String,
    val phase: AnimNotifyPhase,
    val gameTime: Long,
    val animationId: String,
    val timeSeconds: Float,
    val normalizedTime: Float,
    val trackIndex: Int? = null,
    val startTime: Float? = null,
    val duration: Float? = null,
    val stateMachineId: String? = null,
    val stateId: String? = null,
    val stack: List<String> = emptyList(),
    val entityId: Int? = null,
    val customPayload: Map<String, Any> = emptyMap(),
) {
    companion object {
        /**
         * Reserved names that custom entries may not use at the top level of `toMap`; it also
         * covers names that are not fields here, so a custom entry with such a name stays only
         * inside the nested `customPayload`.
         */
        val SYSTEM_KEYS: Set<String> = setOf(
            "notifyName",
            "notifyKey",
            "notifyInstanceId",
            "notifyType",
            "phase",
            "gameTime",
            "animationId",
            "timeSeconds",
            "normalizedTime",
            "trackIndex",
            "startTime",
            "duration",
            "stateMachineId",
            "stateId",
            "stack",
            "entityId",
            "customPayload",
            "requestToken",
            "notifySource",
            "triggerWeight",
            "triggerWeightThreshold",
            "sampleSource",
            "queueSequence",
            "postUpdateGameTime",
            "branching",
            "authoredNotifyTime",
            "sampleTime",
            "collectedGameTime",
        )

        fun from(anim: AnimInstance, notify: AnimNotify, phase: AnimNotifyPhase, extra: Map<String, Any> = emptyMap()): AnimNotifyPayload {
            val length = anim.maxLength
            val time = anim.typedTime
            // The ratio is clamped to 0..1, so time 3.0 over length 2.0 gives 1.0; a zero or
            // negative length yields 0 and avoids dividing by zero.
            val normalized = if (length > 0f) (time / length).coerceIn(0f, 1f) else 0f
            val context = anim.currentNotifyContext
            // Notify entries go in first and `extra` second, so `extra` wins on a shared key;
            // blank keys are skipped and `LinkedHashMap` keeps insertion order.
            val mergedCustomPayload = LinkedHashMap<String, Any>().apply {
                notify.customPayload.forEach { (key, value) -> if (key.isNotBlank()) put(key, value) }
                extra.forEach { (key, value) -> if (key.isNotBlank()) put(key, value) }
            }
            // With no level, `gameTime` becomes `Long.MIN_VALUE`; each stack pair becomes
            // "first:second", and `entityId` stays null unless the animatable is an `Entity`.
            return AnimNotifyPayload(
                notifyName = notify.notifyName,
                notifyKey = notify.notifyKey,
                notifyInstanceId = notify.notifyInstanceId,
                notifyType = notify.notifyType,
                phase = phase,
                gameTime = anim.holder.animLevel?.gameTime ?: Long.MIN_VALUE,
                animationId = anim.animIndex.toString(),
                timeSeconds = time,
                normalizedTime = normalized,
                trackIndex = notify.trackIndex,
                startTime = notify.startTime,
                duration = notify.duration,
                stateMachineId = context?.stateMachineId,
                stateId = context?.stateId,
                stack = context?.stack?.map { "${it.first}:${it.second}" } ?: emptyList(),
                entityId = (anim.holder.animatable as? Entity)?.id,
                customPayload = mergedCustomPayload,
            )
        }
    }

    // Custom entries are flattened in too, but never override the built-in keys; null values are dropped.
    @Suppress("UNCHECKED_CAST")
    fun toMap(): Map<String, Any> = buildMap<String, Any?> {
        put("notifyName", notifyName)
        put("notifyKey", notifyKey)
        put("notifyInstanceId", notifyInstanceId)
        put("notifyType", notifyType)
        // The phase is written as its `id` rather than the enum itself.
        put("phase", phase.id)
        put("gameTime", gameTime)
        put("animationId", animationId)
        put("timeSeconds", timeSeconds)
        put("normalizedTime", normalizedTime)
        put("trackIndex", trackIndex)
        put("startTime", startTime)
        put("duration", duration)
        put("stateMachineId", stateMachineId)
        put("stateId", stateId)
        put("stack", stack)
        put("entityId", entityId)
        // The full custom map is kept nested here even when its entries are also flattened below.
        put("customPayload", customPayload)
        // For example, a custom key "phase" appears only in the nested map, while "damage" also
        // appears at the top level.
        customPayload.forEach { (key, value) ->
            if (key.isNotBlank() && key !in SYSTEM_KEYS) {
                put(key, value)
            }
        }
    }.filterValues { it != null } as Map<String, Any>
}
