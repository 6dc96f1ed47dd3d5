package cn.velvatec.state_tree.event

import cn.velvatec.state_tree.authoring.StateTreeEventCatalog

/**
 * Old event names and their canonical form: the aliases listed in [StateTreeEventCatalog.events] plus the old
 * key and mouse names of the input key events. Names without an alias are their own canonical name.
 */
object StateTreeEventAliases {
    /**
     * Built once at first use; later catalog contents are not seen.
     */
    private val canonicalByAlias: Map<String, String> by lazy {
        // These entries come after the catalog aliases, so they win on the same key. Left and
        // right clicks both map to one mouse press.
        StateTreeEventCatalog.events.flatMap { hint -> hint.aliases.map { it to hint.name } }.toMap() + mapOf(
            "game.key.press" to "input.key.press.Keyboard",
            "game.key.release" to "input.key.release.Keyboard",
            "game.key.repeat" to "input.key.repeat.Keyboard",
            "mouse.click.left" to "input.key.press.Mouse",
            "mouse.click.right" to "input.key.press.Mouse",
        )
    }

    fun canonicalName(name: String): String {
        val trimmed = name.trim()
        // Names without an alias are still trimmed, so " a " becomes "a".
        return canonicalByAlias[trimmed] ?: trimmed
    }

    /** Canonical names in order, blanks and repeats dropped. */
    fun canonicalNames(names: Collection<String>): Set<String> =
        names.map(::canonicalName).filter(String::isNotBlank).toCollection(LinkedHashSet())

    /** A space separated event list (as in a transition's event attribute) with each name made canonical. */
    fun normalizeEventList(events: String): String =
        canonicalNames(events.trim().split(Regex("\\s+"))).joinToString(" ")

    /** The canonical name followed by every old name that stands for it. */
    fun compatibilityNames(name: String): List<String> {
        // Example: "mouse.click.left" gives "input.key.press.Mouse", then "mouse.click.left",
        // "mouse.click.right" and any catalog aliases.
        val canonical = canonicalName(name)
        return listOf(canonical) + canonicalByAlias.filterValues { it == canonical }.keys
    }

    /**
     * Whether an event passes a tree's enabled events: listed under its canonical or an old name, or matched by a
     * "*" or "prefix.*" entry.
     */
    fun isEnabled(eventName: String, enabledEvents: Set<String>): Boolean {
        val names = compatibilityNames(eventName)
        return enabledEvents.any { entry ->
            val enabled = canonicalName(entry)
            // "npc.*" matches "npc.damaged" but not "npc". Old names are tested too.
            enabled == "*" || enabled in names ||
                (enabled.endsWith(".*") && names.any { it.startsWith(enabled.dropLast(1)) })
        }
    }

    /** "input.key.<phase>.<device>" of an input key event name, or null for any other name. */
    fun inputKeyDevicePath(eventName: String): String? {
        val parts = canonicalName(eventName).split('.')
        // Example: "input.key.press.Keyboard.A" gives "input.key.press.Keyboard"; "game.key.press"
        // maps to "input.key.press.Keyboard" first.
        if (parts.size < 4 || parts[0] != "input" || parts[1] != "key") return null
        return parts.take(4).joinToString(".")
    }
}
