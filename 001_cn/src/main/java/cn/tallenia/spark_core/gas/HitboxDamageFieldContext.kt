/*
 * Holds, per thread, the hitbox fields of the damage call now running, so code reached during that
 * call can read them. `hurt` builds a `DamageFields` record from the payload and installs it. It
 * then runs the action and puts back whatever record was there before, so nested calls stack and
 * unwind in order. `currentFields` and `currentActionFields` return their maps only when the
 * caller's attacker and target UUIDs match the installed record. `snapshotActionFields` flattens
 * payload entries, custom fields and built-in fields into one read-only map.
 */
package cn.tallenia.spark_core.gas

import cn.tallenia.spark_core.SparkCore
import net.minecraft.world.entity.Entity
import java.util.Collections
import java.util.UUID
import java.util.function.BooleanSupplier

object HitboxDamageFieldContext {

    private val logger = SparkCore.logger("HitboxDamageFields")
    /**
     * Null whenever no `hurt` call is running on this thread; a thread never sees another thread's
     * record.
     */
    private val current = ThreadLocal<DamageFields?>()

    @JvmStatic
    fun hurt(attacker: Entity, target: Entity, payload: Any?, action: BooleanSupplier): Boolean =
        hurt(attacker, target, payload, emptyMap(), action)

    @JvmStatic
    fun hurt(attacker: Entity, target: Entity, payload: Any?, builtInFields: Map<String, Any?>, action: BooleanSupplier): Boolean {
        // Saved so that a `hurt` nested inside another action restores the outer record on exit.
        val previous = current.get()
        // A payload that is not a map becomes null.
        val payloadMap = payload as? Map<*, *>
        val fields = HitboxCustomFields.fromPayload(payloadMap)
        val actionFields = snapshotActionFields(payloadMap, fields, builtInFields)
        current.set(DamageFields(attacker.uuid, target.uuid, fields, actionFields))
        try {
            return action.asBoolean
        } finally {
            // The outermost call clears the thread's entry instead of leaving a stale record
            // behind.
            if (previous == null) {
                current.remove()
            } else {
                current.set(previous)
            }
        }
    }

    @JvmStatic
    fun currentFields(attacker: Entity?, target: Entity?): Map<String, Any?> {
        val context = current.get() ?: return emptyMap()
        // A hit on any other attacker/target pair during the action gets no fields, even though a
        // record is installed.
        if (attacker == null || target == null || attacker.uuid != context.attackerId || target.uuid != context.targetId) {
            return emptyMap()
        }
        // Logs at most once per `hurt` call, and only when the JVM system property is true, for
        // example `-Dspark_core.hitbox_field_trace=true`.
        if (!context.logged && context.fields.isNotEmpty() && java.lang.Boolean.getBoolean("spark_core.hitbox_field_trace")) {
            context.logged = true
            logger.info(
                "[AttackHitboxFields] damaged attacker={} target={} fieldCount={} fields={}",
                attacker.id,
                target.id,
                context.fields.size,
                context.fields
            )
        }
        return context.fields
    }

    @JvmStatic
    fun currentActionFields(attacker: Entity?, target: Entity?): Map<String, Any?> {
        val context = current.get() ?: return emptyMap()
        if (attacker == null || target == null || attacker.uuid != context.attackerId || target.uuid != context.targetId) {
            return emptyMap()
        }
        return context.actionFields
    }

    /**
     * `logged` is the one mutable field; `currentFields` sets it so the trace line is not
     * repeated.
     */
    private data class DamageFields(
        val attackerId: UUID,
        val targetId: UUID,
        val fields: Map<String, Any?>,
        val actionFields: Map<String, Any?>,
        var logged: Boolean = false
    )

    internal fun snapshotActionFields(
        payload: Map<*, *>?,
        customFields: Map<String, Any?> = HitboxCustomFields.fromPayload(payload),
        builtInFields: Map<String, Any?> = emptyMap(),
    ): Map<String, Any?> {
        if (payload.isNullOrEmpty() && customFields.isEmpty() && builtInFields.isEmpty()) return emptyMap()
        val result = linkedMapOf<String, Any?>()
        payload?.forEach { (key, value) ->
            val name = key?.toString()?.trim().orEmpty()
            // Keys are trimmed, so " damage " is stored as "damage"; the two nested-field keys and
            // values such as maps or lists are skipped.
            if (name.isNotEmpty() && name != "custom_fields" && name != "customPayload" && value.isSimpleValue()) {
                result[name] = value
            }
        }
        // Keep custom-field values directly visible alongside built-in fields.
        // Expression actions can therefore read any custom field without
        // inspecting a nested `customPayload` structure.
        customFields.forEach { (key, value) ->
            if (key.isNotBlank() && value.isSimpleValue()) result[key] = value
        }
        // Built-in fields override same-name values added above.
        builtInFields.forEach { (key, value) ->
            if (key.isNotBlank() && value.isSimpleValue()) result[key] = value
        }
        /**
         * The linked map keeps first-insertion order for each key, and callers get a read-only
         * view.
         */
        return Collections.unmodifiableMap(result)
    }

    /**
     * Only scalar values and null pass; collections and other objects are dropped from action
     * fields.
     */
    private fun Any?.isSimpleValue(): Boolean = when (this) {
        null,
        is String,
        is Number,
        is Boolean,
        is Char,
        is Enum<*> -> true
        else -> false
    }
}
