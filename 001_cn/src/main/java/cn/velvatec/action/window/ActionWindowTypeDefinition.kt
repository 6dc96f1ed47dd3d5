/*
 * Describes one window-kind action type and checks its metadata when it is built, so any instance
 * that exists holds valid ids, text and capabilities. Capability checks read the capabilities set.
 * asActionTypeDefinition turns it into a generic WINDOW entry. defaultParameters builds a fresh
 * JSON parameter object seeded from the field defaults.
 */
package cn.velvatec.action.window

import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.action.registry.ActionTypeDefinition
import cn.velvatec.action.registry.ActionTypeIds
import cn.velvatec.authoring.AuthoringFieldSchema
import com.google.gson.Gson
import com.google.gson.JsonObject

data class ActionWindowTypeDefinition(
    val id: String,
    val localId: String,
    val displayName: String,
    val description: String,
    val iconKey: String,
    val fields: List<AuthoringFieldSchema> = emptyList(),
    val defaultDuration: Double = 0.2,
    val capabilities: Set<ActionWindowCapability> = emptySet(),
    val installDefaultTemplate: Boolean = false,
    val includedInLegacyDefaultSet: Boolean = false,
    val minSpan: Double = 0.0,
    val supportsMetadataPasteboard: Boolean = false
) {
    init {
        require(ActionTypeIds.isValid(id)) { "Invalid Action window type id: $id" }
        // The first character must be a lowercase letter or digit, and the rest may add
        // underscore, dot or hyphen: "slash.v2" passes, while "_a" and "Slash" fail.
        require(LOCAL_ID_PATTERN.matches(localId)) { "Invalid Action window local id: $localId" }
        require(displayName.isNotBlank()) { "Action window display name is blank." }
        require(description.isNotBlank()) { "Action window description is blank." }
        require(iconKey.isNotBlank()) { "Action window icon is blank." }
        require(defaultDuration >= 0.0) { "Action window default duration cannot be negative." }
        // This fails only when includedInLegacyDefaultSet is true and installDefaultTemplate is
        // false.
        require(!includedInLegacyDefaultSet || installDefaultTemplate) {
            "Legacy default membership requires default template installation."
        }
        // Names must be unique because defaultParameters keys typedFields by name, and duplicates
        // would silently collapse into one entry.
        require(fields.map { it.name }.distinct().size == fields.size) {
            "Action window fields contain duplicate names: $id"
        }
        // A set with no hitbox capability passes whatever else it holds; one with any of the three
        // hitbox kinds also needs NOTIFY_GRAPH.
        require(
            capabilities.none {
                it == ActionWindowCapability.ATTACK_HITBOX ||
                    it == ActionWindowCapability.DEFENSE_HITBOX ||
                    it == ActionWindowCapability.COLLISION_HITBOX
            } || capabilities.contains(ActionWindowCapability.NOTIFY_GRAPH)
        ) { "Combat hitbox windows must support notify graphs: $id" }
    }

    val supportsNotifyGraph: Boolean
        get() = capabilities.contains(ActionWindowCapability.NOTIFY_GRAPH)

    fun has(capability: ActionWindowCapability): Boolean = capability in capabilities

    fun asActionTypeDefinition(): ActionTypeDefinition = ActionTypeDefinition(
        id = id,
        kind = ActionEntryKind.WINDOW,
        displayName = displayName
    )

    fun defaultParameters(): JsonObject = JsonObject().also {
        it.addProperty("nodeType", "NOTIFY_STATE")
        it.addProperty("payloadClass", "")
        it.addProperty("triggerWeight", 0.0)
        // Gson serializes the name-to-default map, so an empty fields list yields {}.
        it.add("typedFields", Gson().toJsonTree(fields.associate { field -> field.name to field.defaultValue }))
        it.add("customPayload", JsonObject())
        it.addProperty("branching", false)
    }

    private companion object {
        val LOCAL_ID_PATTERN = Regex("^[a-z0-9][a-z0-9_.-]*$")
    }
}
