/*
 * Holds an action event's id, optional source entity UUID and string fields, and prepares them for
 * routing. normalized canonicalizes the id through ActionRouteEventCatalog and trims the fields.
 * validationError then checks that result against the catalog and the companion limits, comparing
 * ids and keys exactly as stored, so it should run on the normalized copy.
 */
package cn.velvatec.action.input

import java.util.UUID

data class ActionEventPayload(
    val eventId: String,
    val sourceEntityUuid: UUID? = null,
    val fields: Map<String, String> = emptyMap(),
) {
    /**
     * Keys and values are trimmed, and keys left empty are dropped. If two keys trim to the same
     * text, associate keeps the later entry, so " A" and "A" collapse into one field.
     */
    fun normalized(): ActionEventPayload {
        val normalizedEventId = ActionRouteEventCatalog.normalize(eventId)
        return copy(
            eventId = normalizedEventId,
            fields =
            fields.entries.associate { (key, value) ->
                key.trim() to value.trim()
            }.filterKeys { it.isNotEmpty() },
        )
    }

    /**
     * Returns the error code of the first failing check in this order, or null when every check
     * passes.
     */
    fun validationError(): String? {
        if (!ActionRouteEventCatalog.contains(eventId)) {
            return "event_unknown"
        }
        if (eventId.length > MAX_EVENT_ID_LENGTH) {
            return "event_id_too_long"
        }
        if (fields.size > MAX_FIELDS) {
            return "event_fields_too_many"
        }
        fields.forEach { (key, value) ->
            if (key.isBlank() || key.length > MAX_FIELD_KEY_LENGTH) {
                return "event_field_key_invalid"
            }
            if (value.length > MAX_FIELD_VALUE_LENGTH) {
                return "event_field_value_too_long"
            }
        }
        // be_parried must carry AttackHand as exactly "left" or "right"; there is no case folding,
        // so "Left" is rejected.
        if (eventId == "be_parried") {
            val attackHand = fields["AttackHand"] ?: return "be_parried_attack_hand_required"
            if (attackHand != "left" && attackHand != "right") {
                return "be_parried_attack_hand_invalid"
            }
        }
        return null
    }

    companion object {
        const val MAX_FIELDS = 64
        const val MAX_EVENT_ID_LENGTH = 64
        const val MAX_FIELD_KEY_LENGTH = 128
        const val MAX_FIELD_VALUE_LENGTH = 2048
    }
}
