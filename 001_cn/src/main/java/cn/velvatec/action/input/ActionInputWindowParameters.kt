/*
 * Turns an action window's JSON parameters into a pre-input config or an input-routing config. It
 * returns null when the window type differs or a required value is missing or invalid. Every read
 * goes through field, which looks in a nested "typedFields" object before the top-level keys. The
 * string, double and int readers swallow conversion failures and return a fallback. A routing tag
 * must pass the name rules and also be present in the tag registry, and referencedTags applies the
 * same check.
 */
package cn.velvatec.action.input

import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.tag.asset.GameplayTagNameRules
import cn.velvatec.tag.registry.GameplayTagRegistry
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object ActionInputWindowParameters {
    const val INPUT_TAG = "inputTag"
    const val CACHE_SECONDS = "cacheSeconds"
    const val PRIORITY = "priority"
    const val ROUTE_TARGET = "routeTarget"
    const val TARGET_SECTION = "targetSection"
    const val TARGET_PACK = "targetPack"
    const val TARGET_ACTION = "targetAction"
    const val TARGET_SLOT = "targetSlot"
    const val STARTING_SECTION = "startingSection"

    const val DEFAULT_CACHE_SECONDS = 0.5
    const val MIN_CACHE_SECONDS = 0.05
    const val MAX_CACHE_SECONDS = 10.0
    const val MIN_PRIORITY = -1000
    const val MAX_PRIORITY = 1000

    /**
     * Cache time falls back to 0.5 when it is missing, unreadable or not finite, and is otherwise
     * clamped to 0.05–10. For example, 30 becomes 10.0 and NaN becomes 0.5.
     */
    fun preInput(window: ActionWindow): ActionPreInputConfig? {
        if (window.typeId != "dbe:pre_input_window") return null
        return ActionPreInputConfig(
            cacheSeconds = double(window.parameters, CACHE_SECONDS, DEFAULT_CACHE_SECONDS)
                .takeIf(Double::isFinite)?.coerceIn(MIN_CACHE_SECONDS, MAX_CACHE_SECONDS) ?: DEFAULT_CACHE_SECONDS,
            priority = int(window.parameters, PRIORITY, 0).coerceIn(MIN_PRIORITY, MAX_PRIORITY),
        )
    }

    fun route(window: ActionWindow): ActionInputRouteConfig? {
        if (window.typeId != "dbe:input_routing_window") return null
        val tag = registeredTag(string(window.parameters, INPUT_TAG)) ?: return null
        // Target matching ignores case, so "Action" selects ACTION; any other value rejects the
        // window.
        val target = when (string(window.parameters, ROUTE_TARGET).lowercase()) {
            "internal_section" -> ActionInputRouteTarget.INTERNAL_SECTION
            "external_section" -> ActionInputRouteTarget.EXTERNAL_SECTION
            "action" -> ActionInputRouteTarget.ACTION
            else -> return null
        }
        val section = string(window.parameters, TARGET_SECTION)
        val action = string(window.parameters, TARGET_ACTION)
        // Section targets need a section name, while action and external-section targets need an
        // action name.
        if (target != ActionInputRouteTarget.ACTION && section.isBlank()) return null
        if (target == ActionInputRouteTarget.ACTION && action.isBlank()) return null
        if (target == ActionInputRouteTarget.EXTERNAL_SECTION && action.isBlank()) return null
        // Fields a target does not use are emptied: internal sections keep only the section, and
        // only action targets keep startingSection. A blank pack becomes "default" for
        // non-internal targets.
        return ActionInputRouteConfig(
            inputTag = tag,
            target = target,
            targetSection = section.takeUnless { target == ActionInputRouteTarget.ACTION }.orEmpty(),
            targetPack = string(window.parameters, TARGET_PACK).ifBlank { "default" }
                .takeUnless { target == ActionInputRouteTarget.INTERNAL_SECTION }.orEmpty(),
            targetAction = action.takeUnless { target == ActionInputRouteTarget.INTERNAL_SECTION }.orEmpty(),
            targetSlot = string(window.parameters, TARGET_SLOT)
                .takeUnless { target == ActionInputRouteTarget.INTERNAL_SECTION }.orEmpty(),
            startingSection = string(window.parameters, STARTING_SECTION)
                .takeIf { target == ActionInputRouteTarget.ACTION }.orEmpty(),
            priority = int(window.parameters, PRIORITY, 0).coerceIn(MIN_PRIORITY, MAX_PRIORITY),
        )
    }

    /**
     * The LinkedHashSet keeps first-seen order and drops duplicate tags, and windows with
     * unregistered tags are skipped.
     */
    fun referencedTags(windows: Iterable<ActionWindow>): Set<String> = windows.mapNotNullTo(LinkedHashSet()) { window ->
        if (window.typeId == "dbe:input_routing_window") registeredTag(string(window.parameters, INPUT_TAG)) else null
    }

    private fun registeredTag(raw: String): String? {
        val clean = GameplayTagNameRules.clean(raw)
        if (!GameplayTagNameRules.isValid(clean)) return null
        // The cleaned name is resolved through the registry, and null is returned unless the
        // resolved name is registered.
        return GameplayTagRegistry.resolve(clean).takeIf(GameplayTagRegistry::contains)
    }

    /**
     * If "typedFields" is an object but lacks the key, the top-level key is used instead.
     */
    private fun field(parameters: JsonObject, key: String): JsonElement? =
        parameters.takeIf { it["typedFields"]?.isJsonObject == true }?.getAsJsonObject("typedFields")?.get(key) ?: parameters[key]

    private fun string(parameters: JsonObject, key: String): String = runCatching { field(parameters, key)?.asString?.trim().orEmpty() }.getOrDefault("")

    private fun double(parameters: JsonObject, key: String, fallback: Double): Double =
        runCatching { field(parameters, key)?.asDouble ?: fallback }.getOrDefault(fallback)

    private fun int(parameters: JsonObject, key: String, fallback: Int): Int =
        runCatching { field(parameters, key)?.asInt ?: fallback }.getOrDefault(fallback)
}
