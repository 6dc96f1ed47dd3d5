/*
 * Builds the event suggestions that a state tree editor offers while an author types an event
 * name, and produces their localized labels. Fixed entity, npc and state events, generated input
 * key events for each phase and device, animation notify events from the notify registry, and
 * hints supplied by the caller are merged by name. The merged list is then either sorted by group
 * or ranked against the query. hintFromEvent turns one typed or stored event into a hint, using
 * StateTreeEventAliases for canonical names and input key paths. All text passes through
 * localizedText, so a hint field may hold either a translation key or plain text.
 */
package cn.velvatec.state_tree.authoring

import cn.velvatec.state_tree.event.StateTreeEventAliases
import cn.velvatec.state_tree.event.StateTreeEventMemberCatalog
import cn.tallenia.spark_core.animation.anim.AnimNotifyEventNames
import cn.tallenia.spark_core.animation.anim.AnimNotifyNameRegistry
import net.minecraft.network.chat.Component

object StateTreeEventCatalog {

    /**
     * group, description and displayName may each hold a translation key or literal text. They are
     * resolved on every call, so the result follows the language active at that moment.
     */
    data class EventHint(
        val name: String,
        val group: String,
        val description: String,
        val aliases: List<String> = emptyList(),
        val displayName: String = ""
    ) {
        fun groupLabel(): String = localizedText(group)

        fun descriptionText(): String = localizedText(description)
        /**
         * For example, a display name that resolves to "Jump" on the event "entity.jump" gives
         * "Jump(entity.jump)". If the resolved label is blank, only the raw name is returned.
         */
        fun displayLabel(): String {
            val label = localizedText(displayName).trim()
            return if (label.isBlank()) name else "$label($name)"
        }
    }

    /**
     * Describes a namespace prefix rather than a complete event name, using the same key-or-text
     * convention as EventHint.
     */
    data class PrefixHint(
        val prefix: String,
        val group: String,
        val description: String
    ) {
        fun groupLabel(): String = localizedText(group)

        fun descriptionText(): String = localizedText(description)
    }

    /**
     * localizedText uses this prefix to tell translation keys from plain text, so every key in the
     * catalog must start with it.
     */
    private const val I18N_PREFIX = "screen.dbe_npc.state_tree_editor.event_catalog."

    const val GROUP_INPUT = I18N_PREFIX + "group.input"
    const val GROUP_ENTITY = I18N_PREFIX + "group.entity"
    const val GROUP_OTHER = I18N_PREFIX + "group.other"

    /**
     * rank comes from matchRank, and a lower rank is a better match. index is the position in the
     * merged list and breaks the last ties.
     */
    private data class IndexedHint(
        val hint: EventHint,
        val index: Int,
        val rank: Int
    )

    private data class InputKeyDevice(
        val id: String,
        val displayName: String
    )

    private data class InputKeyPhase(
        val id: String,
        val displayName: String
    )

    /**
     * The ids become the last segment of "input.key.<phase>.<device>". inputKeyDeviceHint compares
     * them exactly, so the case matters.
     */
    private val inputKeyDevices = listOf(
        InputKeyDevice("Keyboard", I18N_PREFIX + "input.device.keyboard"),
        InputKeyDevice("Mouse", I18N_PREFIX + "input.device.mouse"),
        InputKeyDevice("Gamepad", I18N_PREFIX + "input.device.gamepad")
    )

    private val inputKeyPhases = listOf(
        InputKeyPhase("press", I18N_PREFIX + "input.phase.press"),
        InputKeyPhase("release", I18N_PREFIX + "input.phase.release"),
        InputKeyPhase("repeat", I18N_PREFIX + "input.phase.repeat")
    )

    val prefixes: List<PrefixHint> = listOf(
        PrefixHint("entity.", GROUP_ENTITY, I18N_PREFIX + "prefix.entity.description"),
        PrefixHint("npc.", GROUP_OTHER, I18N_PREFIX + "prefix.npc.description"),
        PrefixHint("input.", GROUP_INPUT, I18N_PREFIX + "prefix.input.description"),
        PrefixHint("state.", GROUP_OTHER, I18N_PREFIX + "prefix.state.description")
    )

    /**
     * Each entry gets its name and description keys from event(). The aliases are other names, and
     * a search on any of them also finds the entry.
     */
    val events: List<EventHint> = listOf(
        event("entity.tick", GROUP_ENTITY, listOf("game.entity.tick")),
        event("entity.init", GROUP_ENTITY, listOf("npc.init")),
        event("entity.spawn", GROUP_ENTITY, listOf("game.entity.spawn")),
        event("entity.despawn", GROUP_ENTITY, listOf("game.entity.despawn")),
        event("entity.interacted", GROUP_ENTITY, listOf("game.entity.interacted")),
        event("entity.attack", GROUP_ENTITY, listOf("game.entity.attack")),
        event("entity.attack_prepare", GROUP_ENTITY),
        event("entity.damaged", GROUP_ENTITY, listOf("npc.damaged")),
        event("entity.knockback", GROUP_ENTITY, listOf("npc.knockback")),
        event("entity.melee_attack", GROUP_ENTITY, listOf("npc.melee_attack")),
        event("entity.ranged_attack", GROUP_ENTITY, listOf("npc.ranged_attack")),
        event("entity.target", GROUP_ENTITY, listOf("npc.target")),
        event("entity.target_loss", GROUP_ENTITY, listOf("npc.target_loss")),
        event("entity.death", GROUP_ENTITY, listOf("game.entity.death")),
        event("entity.kill", GROUP_ENTITY, listOf("game.entity.kill")),
        event("entity.jump", GROUP_ENTITY),
        event("entity.fall", GROUP_ENTITY),
        event("npc.jump_request", GROUP_OTHER),
        event("state.attack_done", GROUP_OTHER, listOf("state_tree:attack_done")),
        event("state.damage_done", GROUP_OTHER, listOf("state_tree:damage_done")),
        event("state.jump_done", GROUP_OTHER, listOf("state_tree:jump_done")),
        event("state.jump_failed", GROUP_OTHER, listOf("state_tree:jump_failed"))
    )

    /**
     * For example, "entity.tick" gets the keys I18N_PREFIX + "event.entity.tick.description" and
     * I18N_PREFIX + "event.entity.tick.name".
     */
    private fun event(name: String, group: String, aliases: List<String> = emptyList()): EventHint {
        return EventHint(
            name = name,
            group = group,
            description = I18N_PREFIX + "event.$name.description",
            aliases = aliases,
            displayName = I18N_PREFIX + "event.$name.name"
        )
    }

    /**
     * Returns null for blank input. If the canonical name is an input key device path, the full
     * input hint is returned at once and the group and description arguments are ignored.
     */
    fun hintFromEvent(rawEvent: String, group: String, description: String): EventHint? {
        val trimmed = rawEvent.trim()
        if (trimmed.isBlank()) {
            return null
        }
        val canonical = StateTreeEventAliases.canonicalName(trimmed)
        inputKeyDeviceHint(canonical)?.let { return it }
        // The canonical name is filtered out so that a hint never lists itself among its aliases.
        val compatibilityAliases = StateTreeEventAliases.compatibilityNames(trimmed).filter { alias -> alias != canonical }
        return EventHint(
            name = canonical,
            group = categoryForEvent(canonical, group),
            description = description,
            aliases = compatibilityAliases,
            displayName = localizedEventDisplayName(canonical)
        )
    }

    fun memberPorts(rawEvent: String): List<String> = StateTreeEventMemberCatalog.visiblePortsForEvent(rawEvent)

    /**
     * The whole list is rebuilt and localized on every call. A limit of zero or less is treated as
     * 1.
     */
    fun suggestions(
        rawQuery: String,
        limit: Int,
        extraEvents: Iterable<EventHint> = emptyList()
    ): List<EventHint> {
        val query = rawQuery.trim()
        // The merge order is: fixed events, input keys, notifies, then extras. The first hint with
        // a given name keeps its fields, and later hints with that name only add their aliases.
        val allEvents = mergeHints(events + inputKeyEventHints() + animNotifyHints() + extraEvents)
        // With no query, the hints are sorted by groupOrder and then by name.
        return if (query.isBlank()) {
            allEvents
                .asSequence()
                .sortedWith(eventHintComparator())
                .take(limit.coerceAtLeast(1))
                .toList()
        } else {
            // index is captured before filtering, so it records the merge position. The sort then
            // uses the raw displayName field, which may still be a translation key.
            allEvents
                .asSequence()
                .mapIndexed { index, event -> IndexedHint(event, index, matchRank(event, query)) }
                .filter { it.rank != Int.MAX_VALUE }
                .sortedWith(compareBy<IndexedHint> { it.rank }.thenBy { it.hint.displayName }.thenBy { it.hint.name }.thenBy { it.index })
                .map { it.hint }
                .take(limit.coerceAtLeast(1))
                .toList()
        }
    }

    /**
     * The best rank among the name and its aliases (0 to 3) wins. Only when no name matches are
     * the group label (4), display label (5) and description (6) searched. For example, the query
     * "tick" gives "entity.tick" rank 2, because the text after its last dot starts with "tick".
     */
    private fun matchRank(event: EventHint, query: String): Int {
        val namesMatch = (sequenceOf(event.name) + event.aliases.asSequence()).map { raw ->
            matchNameRank(raw, query)
        }.minOrNull() ?: Int.MAX_VALUE
        return when {
            namesMatch != Int.MAX_VALUE -> namesMatch
            event.groupLabel().contains(query, ignoreCase = true) -> 4
            event.displayLabel().contains(query, ignoreCase = true) -> 5
            event.descriptionText().contains(query, ignoreCase = true) -> 6
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Without a dot or colon, substringAfterLast returns the whole name, so that case is already
     * covered by rank 1. For example, "attack" against the alias "state_tree:attack_done" ranks 2
     * through the colon branch.
     */
    private fun matchNameRank(name: String, query: String): Int {
        return when {
            name.equals(query, ignoreCase = true) -> 0
            name.startsWith(query, ignoreCase = true) -> 1
            name.substringAfterLast('.').startsWith(query, ignoreCase = true) -> 2
            name.substringAfterLast(':').startsWith(query, ignoreCase = true) -> 2
            name.contains(query, ignoreCase = true) -> 3
            else -> Int.MAX_VALUE
        }
    }

    /**
     * Hints with blank names are dropped. The LinkedHashMap keeps the order in which names first
     * appear, and the aliases are deduplicated after each merge.
     */
    private fun mergeHints(hints: Iterable<EventHint>): List<EventHint> {
        val merged = linkedMapOf<String, EventHint>()
        hints.forEach { hint ->
            if (hint.name.isBlank()) {
                return@forEach
            }
            val existing = merged[hint.name]
            merged[hint.name] = if (existing == null) {
                hint.copy(aliases = hint.aliases.distinct())
            } else {
                existing.copy(aliases = (existing.aliases + hint.aliases).distinct())
            }
        }
        return merged.values.toList()
    }

    /**
     * Produces one hint for each event name that AnimNotifyEventNames suggests for each registered
     * notify. All of them go in the other group and share one description key.
     */
    private fun animNotifyHints(): List<EventHint> {
        return AnimNotifyNameRegistry.names().flatMap { notifyName ->
            AnimNotifyEventNames.suggestionNames(notifyName).map { eventName ->
                EventHint(
                    name = eventName,
                    group = GROUP_OTHER,
                    description = I18N_PREFIX + "notify.description",
                    aliases = emptyList(),
                    displayName = localizedNotifyDisplayName(notifyName, eventName)
                )
            }
        }
    }

    /**
     * Looks for a fixed event first, then builds a label from the prefix. An empty result makes
     * displayLabel fall back to the raw name.
     */
    private fun localizedEventDisplayName(eventName: String): String {
        events.firstOrNull { it.name == eventName }?.let { hint ->
            return localizedText(hint.displayName)
        }
        return when {
            eventName.startsWith("npc.") ->
                localizedText(I18N_PREFIX + "dynamic.npc", localizedTail(eventName.removePrefix("npc.")))
            eventName.startsWith("state.") ->
                localizedText(I18N_PREFIX + "dynamic.state", localizedTail(eventName.removePrefix("state.")))
            eventName.startsWith("anim.notify.") -> localizedNotifyEventName(eventName)
            eventName == "anim.notify" -> localizedText(I18N_PREFIX + "notify.generic")
            else -> ""
        }
    }

    /**
     * The phase comes from the suffix of the event name. For example, rawName "footstep" with
     * "anim.notify.footstep.begin" yields the with_phase pattern filled with the footstep label
     * and the begin label.
     */
    private fun localizedNotifyDisplayName(rawName: String, eventName: String): String {
        val base = localizedNotifyName(rawName)
        val phase = when {
            eventName.endsWith(".begin") -> localizedText(I18N_PREFIX + "notify.phase.begin")
            eventName.endsWith(".tick") -> localizedText(I18N_PREFIX + "notify.phase.tick")
            eventName.endsWith(".end") -> localizedText(I18N_PREFIX + "notify.phase.end")
            eventName.endsWith(".point") -> localizedText(I18N_PREFIX + "notify.phase.point")
            else -> ""
        }
        return if (phase.isBlank()) base else localizedText(I18N_PREFIX + "notify.with_phase", base, phase)
    }

    /**
     * For example, "anim.notify.attack_window.end" becomes the raw name "attack_window". Because
     * the removeSuffix calls are chained, a name ending in several phase suffixes can lose more
     * than one.
     */
    private fun localizedNotifyEventName(eventName: String): String {
        val tail = eventName.removePrefix("anim.notify.")
        val rawName = tail
            .removeSuffix(".begin")
            .removeSuffix(".tick")
            .removeSuffix(".end")
            .removeSuffix(".point")
        return localizedNotifyDisplayName(rawName, eventName)
    }

    private fun localizedNotifyName(rawName: String): String {
        // Known notify keys get fixed labels. Any other name falls back to a word-by-word
        // translation.
        return when (AnimNotifyEventNames.notifyKey(rawName)) {
            "gameplay_event_state" -> localizedText(I18N_PREFIX + "notify.name.gameplay_event_state")
            "motion_warp" -> localizedText(I18N_PREFIX + "notify.name.motion_warp")
            "action_finished" -> localizedText(I18N_PREFIX + "notify.name.action_finished")
            "footstep" -> localizedText(I18N_PREFIX + "notify.name.footstep")
            "attack_window" -> localizedText(I18N_PREFIX + "notify.name.attack_window")
            "custom_point" -> localizedText(I18N_PREFIX + "notify.name.custom_point")
            "custom_state" -> localizedText(I18N_PREFIX + "notify.name.custom_state")
            "ik_lock" -> localizedText(I18N_PREFIX + "notify.name.ik_lock")
            else -> localizedTail(rawName)
        }
    }

    // Splits a raw name into words and translates each through the token keys, keeping the word when no translation exists.
    private fun localizedTail(raw: String): String {
        // For example, "jump_failed" splits into "jump" and "failed", and each is looked up under
        // I18N_PREFIX + "token.<word>". Synonyms such as "fail" and "failed" share one token.
        return raw.trim()
            .replace('-', '_')
            .split('.', '_', ':')
            .filter(String::isNotBlank)
            .joinToString(" ") { part ->
                val token = when (part.lowercase()) {
                    "damaged", "damage" -> "damage"
                    "interacted", "interact" -> "interact"
                    "finish", "finished", "done" -> "done"
                    "failed", "fail" -> "failed"
                    "lost", "loss" -> "loss"
                    "begin", "start" -> "start"
                    "press", "pressed" -> "press"
                    "release", "released" -> "release"
                    else -> part.lowercase()
                }
                val key = I18N_PREFIX + "token.$token"
                // A translation equal to its key is treated as missing, and the original casing of
                // the word is kept.
                localizedText(key).takeUnless { it == key } ?: part
            }
    }

    /**
     * Builds 3 phases × 3 devices = 9 hints, grouped by phase. Their description uses
     * "input.description", whereas hints for stored events use "input.existing_description".
     */
    private fun inputKeyEventHints(): List<EventHint> {
        return inputKeyPhases.flatMap { phase ->
            inputKeyDevices.map { device ->
                val path = "input.key.${phase.id}.${device.id}"
                val label = localizedText(
                    I18N_PREFIX + "input.label",
                    localizedText(device.displayName),
                    localizedText(phase.displayName)
                )
                EventHint(
                    name = path,
                    group = GROUP_INPUT,
                    description = localizedText(I18N_PREFIX + "input.description", label),
                    aliases = legacyInputAliases(phase.id, device.id),
                    displayName = label
                )
            }
        }
    }

    /**
     * Returns null unless the path has a known phase at segment 2 and a known device at segment 3.
     * For example, "input.key.press.Mouse" gets the aliases "mouse.click.left" and
     * "mouse.click.right".
     */
    private fun inputKeyDeviceHint(eventName: String): EventHint? {
        val path = StateTreeEventAliases.inputKeyDevicePath(eventName) ?: return null
        val parts = path.split('.')
        val phase = inputKeyPhases.firstOrNull { it.id == parts.getOrNull(2) } ?: return null
        val device = inputKeyDevices.firstOrNull { it.id == parts.getOrNull(3) } ?: return null
        val label = localizedText(
            I18N_PREFIX + "input.label",
            localizedText(device.displayName),
            localizedText(phase.displayName)
        )
        return EventHint(
            name = path,
            group = GROUP_INPUT,
            description = localizedText(I18N_PREFIX + "input.existing_description", label),
            aliases = legacyInputAliases(phase.id, device.id),
            displayName = label
        )
    }

    // Only keys under this catalog's prefix are translated; any other text is returned as is.
    private fun localizedText(keyOrText: String, vararg args: Any): String {
        // args fill the placeholders in the translated pattern. A blank string or plain text is
        // returned unchanged.
        if (keyOrText.isNotBlank() && keyOrText.startsWith(I18N_PREFIX)) {
            return Component.translatable(keyOrText, *args).string
        }
        return keyOrText
    }

    private fun legacyInputAliases(phase: String, device: String): List<String> {
        // Legacy aliases exist only for the three keyboard phases and for mouse press. Every other
        // pair gets an empty list.
        return when {
            device == "Keyboard" && phase == "press" -> listOf("game.key.press")
            device == "Keyboard" && phase == "release" -> listOf("game.key.release")
            device == "Keyboard" && phase == "repeat" -> listOf("game.key.repeat")
            device == "Mouse" && phase == "press" -> listOf("mouse.click.left", "mouse.click.right")
            else -> emptyList()
        }
    }

    /**
     * The name's prefix decides first. Otherwise any fallback other than entity or input becomes
     * other. For example, "npc.x" with GROUP_ENTITY stays entity, but "npc.x" with "custom"
     * becomes GROUP_OTHER.
     */
    private fun categoryForEvent(eventName: String, fallbackGroup: String): String {
        return when {
            eventName.startsWith("entity.") -> GROUP_ENTITY
            eventName.startsWith("input.") -> GROUP_INPUT
            fallbackGroup != GROUP_ENTITY && fallbackGroup != GROUP_INPUT -> GROUP_OTHER
            else -> fallbackGroup
        }
    }

    private fun eventHintComparator(): Comparator<EventHint> {
        return compareBy<EventHint> { groupOrder(it.group) }
            .thenBy { it.name }
    }

    /**
     * Groups outside the three constants sort after all of them.
     */
    private fun groupOrder(group: String): Int {
        return when (group) {
            GROUP_ENTITY -> 0
            GROUP_INPUT -> 1
            GROUP_OTHER -> 2
            else -> 3
        }
    }
}
