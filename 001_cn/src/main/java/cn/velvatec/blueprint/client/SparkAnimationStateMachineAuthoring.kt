/*
 * Normalizes and edits animation state-machine definitions stored as Gson JSON trees, and converts
 * transition rules between JSON and a short text expression. normalize deep-copies its input,
 * settles the machine id (rewriting graph-reference paths that held the old id), ensures states
 * and transitions arrays exist, makes state ids unique, resolves the entry state and fills editor
 * positions; claimForMachineId runs normalize and then renames the result to a target id. Most
 * other public functions mutate the machine object they are given, keeping entry_state_id, editor
 * node positions and transition endpoints consistent with state ids. Rule text is tokenized and
 * then parsed by recursive descent, with || binding loosest, then &&, then !; ruleToText prints
 * rules back using the same precedence.
 */
package cn.velvatec.blueprint.client

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/**
 * Holds no mutable state of its own; functions either build new JsonObjects or change the object
 * passed in, so callers sharing one machine object see edits at once.
 */
object SparkAnimationStateMachineAuthoring {
    /**
     * Used when a machine has no usable id or only a generated one.
     */
    private const val DEFAULT_MACHINE_ID = "state_machine"

    /**
     * Matches UUID-shaped ids (8-4-4-4-12 hex, any case); such ids count as generated and are
     * swapped for DEFAULT_MACHINE_ID.
     */
    private val generatedMachineId =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", RegexOption.IGNORE_CASE)

    /**
     * Works on a deep copy, so the caller's input is never changed; fallbackId is recorded as
     * editor.owner_node_id.
     */
    fun normalize(input: JsonObject?, fallbackId: String): JsonObject {
        val machine = input?.deepCopy() ?: JsonObject()
        val editor = machine.getAsJsonObjectOrNull("editor") ?: JsonObject().also { machine.add("editor", it) }
        // Compared in normalized form, so an id differing only by case or punctuation from its
        // normalized form needs no remap.
        val oldId = machine.getAsStringOrNull("id")?.toMachineId()
        // For example, id "3F2504E0-4F89-11D3-9A0C-0305E82C3301" matches the pattern and becomes
        // "state_machine"; "Walk Cycle" stays as "walk_cycle".
        val safeId = if (oldId == null || isGeneratedMachineId(oldId)) DEFAULT_MACHINE_ID else oldId
        // Graph references containing the old id as a path segment are rewritten before the new id
        // is stored, so state pose graphs keep following the machine.
        if (oldId != null && oldId != safeId) {
            remapMachineGraphReferences(machine, oldId, safeId)
        }
        machine.addProperty("id", safeId)
        editor.addProperty("owner_node_id", fallbackId)

        val states = machine.getAsJsonArrayOrNull("states") ?: JsonArray().also { machine.add("states", it) }
        val transitions = machine.getAsJsonArrayOrNull("transitions") ?: JsonArray().also { machine.add("transitions", it) }
        if (!machine.has("transitions")) machine.add("transitions", transitions)
        // An empty machine gets one default state at (180, 120), so the entry lookup below always
        // finds a state id.
        if (states.size() == 0) states.add(newState("idle", "待机", 180, 120))

        // Must run before the entry is read, because deduplication may rewrite entry_state_id to
        // the state's new id.
        normalizeStateIds(machine, states, transitions)
        // Precedence: entry_state_id, then the legacy startState key, then the first state's id,
        // then "idle"; the chosen id is not checked against the states.
        val entry = machine.getAsStringOrNull("entry_state_id")
            ?: machine.getAsStringOrNull("startState")
            ?: states.firstObjectOrNull()?.getAsStringOrNull("id")
            ?: "idle"
        setEntryState(machine, entry)
        // Defaults are written only when the key is absent; an existing value is kept whatever its
        // type.
        if (!machine.has("max_transitions_per_frame")) machine.addProperty("max_transitions_per_frame", 3)
        if (!machine.has("allow_conduit_entry_states")) machine.addProperty("allow_conduit_entry_states", false)
        // Condition-graph keys on transitions are dropped on every normalize;
        // custom_transition_graph keys are not in that list and survive.
        stripTransitionConditionGraphReferences(transitions)
        ensureEditorPositions(machine)
        return machine
    }

    /**
     * Same as claimForMachineId with the default machine id as the target.
     */
    fun claimForNode(input: JsonObject?, fallbackId: String): JsonObject =
        claimForMachineId(input, DEFAULT_MACHINE_ID, fallbackId)

    /**
     * Returns a normalized copy renamed to targetMachineId; a target that normalizes to nothing
     * falls back to "state_machine".
     */
    fun claimForMachineId(input: JsonObject?, targetMachineId: String, ownerNodeId: String): JsonObject {
        val machine = normalize(input, ownerNodeId)
        val targetId = targetMachineId.toMachineId() ?: DEFAULT_MACHINE_ID
        val oldId = machine.getAsStringOrNull("id")?.toMachineId()
        // normalize may have kept a user id, e.g. "walk"; claiming it as "run" rewrites "walk"
        // path segments in graph references to "run".
        if (oldId != null && oldId != targetId) {
            remapMachineGraphReferences(machine, oldId, targetId)
        }
        machine.addProperty("id", targetId)
        val editor = machine.getAsJsonObjectOrNull("editor") ?: JsonObject().also { machine.add("editor", it) }
        editor.addProperty("owner_node_id", ownerNodeId)
        return machine
    }

    /**
     * Pairs states and transitions of the two machines by id; wherever their graph ids differ, the
     * source graph is recorded on the target. States get a single COPIED_FROM_GRAPH_KEY string,
     * transitions a map under COPIED_FROM_GRAPHS_KEY keyed by the target graph. Returns true if
     * any mark was written. Because states() and transitions() attach missing arrays, either
     * machine may gain empty arrays.
     */
    fun markCopiedGraphSources(sourceMachine: JsonObject, targetMachine: JsonObject): Boolean {
        var changed = false
        val sourceStates = states(sourceMachine)
        states(targetMachine).forEachObject { target ->
            val id = target.getAsStringOrNull("id") ?: return@forEachObject
            // With duplicate ids only the first source state is used.
            val source = sourceStates.firstObjectById(id) ?: return@forEachObject
            val sourceGraph = statePoseGraph(source)?.takeIf { it.isNotBlank() } ?: return@forEachObject
            val targetGraph = statePoseGraph(target)?.takeIf { it.isNotBlank() } ?: return@forEachObject
            if (sourceGraph != targetGraph) {
                target.addProperty(COPIED_FROM_GRAPH_KEY, sourceGraph)
                changed = true
            }
        }

        val sourceTransitions = transitions(sourceMachine)
        transitions(targetMachine).forEachObject { target ->
            val id = target.getAsStringOrNull("id") ?: return@forEachObject
            val source = sourceTransitions.firstObjectById(id) ?: return@forEachObject
            if (markCopiedGraphSource(source, target, "custom_pose_graph", "custom_pose_graph_id")) changed = true
            if (markCopiedGraphSource(source, target, "custom_transition_graph", "custom_transition_graph_id")) changed = true
        }
        return changed
    }

    /**
     * The raw value is normalized first, so whitespace and case do not matter; text that
     * normalizes to nothing is not generated.
     */
    fun isGeneratedMachineId(raw: String): Boolean =
        raw.toMachineId()?.let { generatedMachineId.matches(it) } ?: false

    fun normalizeStateId(raw: String): String? = raw.toMachineId()

    /**
     * A missing or non-array "states" value is replaced by a new empty array attached to the
     * machine, so this read can mutate it.
     */
    fun states(machine: JsonObject): JsonArray = machine.getAsJsonArrayOrNull("states") ?: JsonArray().also { machine.add("states", it) }

    fun transitions(machine: JsonObject): JsonArray = machine.getAsJsonArrayOrNull("transitions") ?: JsonArray().also { machine.add("transitions", it) }

    /**
     * The id is normalized (fallback "state"); a blank display name falls back to the raw id.
     * is_entry starts false; setEntryState is what sets it.
     */
    fun newState(id: String, displayName: String, x: Int, y: Int): JsonObject = JsonObject().apply {
        addProperty("id", id.toMachineId() ?: "state")
        addProperty("display_name", displayName.ifBlank { id })
        addProperty("pose_port_name", "pose")
        addProperty("is_entry", false)
        add("editor", JsonObject().apply { addProperty("x", x); addProperty("y", y) })
    }

    /**
     * Returns the first key, in this order, that holds a JSON string; non-string values are
     * skipped.
     */
    fun statePoseGraph(state: JsonObject): String? = state.getAsStringOrNull("pose_graph")
        ?: state.getAsStringOrNull("pose_graph_id")
        ?: state.getAsStringOrNull("poseGraph")
        ?: state.getAsStringOrNull("poseGraphId")
        ?: state.getAsStringOrNull("subGraphId")
        ?: state.getAsStringOrNull("sub_graph_id")

    /**
     * Looks in the per-graph map first (as written for transitions), then in the single
     * COPIED_FROM_GRAPH_KEY value (as written for states). The single value is used only when the
     * holder has no pose graph of its own or that graph equals the target; e.g. pose_graph "m:y"
     * asked about "m:z" gives null.
     */
    fun copiedSourceForGraph(holder: JsonObject, targetGraphId: String): String? {
        val target = targetGraphId.trim().takeIf { it.isNotBlank() } ?: return null
        holder.getAsJsonObjectOrNull(COPIED_FROM_GRAPHS_KEY)?.getAsStringOrNull(target)?.trim()
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val directSource = holder.getAsStringOrNull(COPIED_FROM_GRAPH_KEY)?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val directTarget = statePoseGraph(holder)?.trim()?.takeIf { it.isNotBlank() }
        return directSource.takeIf { directTarget == null || directTarget == target }
    }

    /**
     * Keeps an existing graph id or derives one, then stores it under "pose_graph" and removes
     * every alias key, so later reads see one canonical key.
     */
    fun ensureStatePoseGraph(machine: JsonObject, state: JsonObject, parentGraphId: String?): String {
        val existing = statePoseGraph(state)?.takeIf { it.isNotBlank() }
        val graphId = existing ?: buildStateGraphId(parentGraphId, machine.getAsStringOrNull("id") ?: "state_machine", state.getAsStringOrNull("id") ?: "state")
        state.addProperty("pose_graph", graphId)
        state.remove("pose_graph_id")
        state.remove("poseGraph")
        state.remove("poseGraphId")
        state.remove("subGraphId")
        state.remove("sub_graph_id")
        val port = state.getAsStringOrNull("pose_port_name")
        if (port.isNullOrBlank()) state.addProperty("pose_port_name", "pose")
        return graphId
    }

    /**
     * Example: parent "mymod:animation_graphs/player/main", machine "Locomotion", state "Run Fast"
     * gives "mymod:animation_graphs/player/locomotion/run_fast". Without a usable parent the
     * result is just "locomotion/run_fast".
     */
    fun buildStateGraphId(parentGraphId: String?, machineId: String, stateId: String): String {
        val machinePath = machineId.toResourcePath().ifBlank { "state_machine" }
        val statePath = stateId.toResourcePath().ifBlank { "state" }
        val parent = parentGraphId?.trim().orEmpty()
        val namespaceEnd = parent.indexOf(':')
        // A namespace needs a colon that is neither first nor last; otherwise the parent is
        // ignored entirely.
        if (namespaceEnd > 0 && namespaceEnd < parent.length - 1) {
            val namespace = parent.substring(0, namespaceEnd).toResourcePath().ifBlank { "minecraft" }
            val path = parent.substring(namespaceEnd + 1).ownerGraphPath().ifBlank { "animation_graph" }
            return "$namespace:$path/$machinePath/$statePath"
        }
        return "$machinePath/$statePath"
    }

    /**
     * Moves every ordinary state onto its derived graph id, filling a missing pose port; returns
     * whether anything changed.
     */
    fun ensureStatePoseGraphs(machine: JsonObject, parentGraphId: String?): Boolean {
        var changed = false
        val machineId = machine.getAsStringOrNull("id") ?: "state_machine"
        states(machine).forEachObject { state ->
            if (state.getAsBooleanOrNull("is_conduit") == true || state.getAsBooleanOrNull("is_result") == true) return@forEachObject
            val stateId = state.getAsStringOrNull("id") ?: return@forEachObject
            val targetGraph = buildStateGraphId(parentGraphId, machineId, stateId)
            val existingGraph = statePoseGraph(state)?.takeIf { it.isNotBlank() }
            // A state already on the derived id is only checked for a missing port, and counts as
            // changed only if the port was added.
            if (existingGraph == targetGraph) {
                val port = state.getAsStringOrNull("pose_port_name")
                if (port.isNullOrBlank()) {
                    state.addProperty("pose_port_name", "pose")
                    changed = true
                }
                return@forEachObject
            }
            // The replaced id is kept under PREVIOUS_POSE_GRAPH_KEY, overwriting any earlier
            // recorded value.
            if (existingGraph != null) {
                state.addProperty(PREVIOUS_POSE_GRAPH_KEY, existingGraph)
            }
            state.addProperty("pose_graph", targetGraph)
            state.remove("pose_graph_id")
            state.remove("poseGraph")
            state.remove("poseGraphId")
            state.remove("subGraphId")
            state.remove("sub_graph_id")
            val port = state.getAsStringOrNull("pose_port_name")
            if (port.isNullOrBlank()) state.addProperty("pose_port_name", "pose")
            changed = true
        }
        return changed
    }

    /**
     * Removes all four key spellings from every transition object; returns true if at least one
     * was present.
     */
    fun stripTransitionConditionGraphReferences(transitions: JsonArray): Boolean {
        var changed = false
        transitions.forEachObject { transition ->
            listOf("transition_graph_id", "transition_graph", "transitionGraph", "transitionGraphId").forEach { key ->
                if (transition.has(key)) {
                    transition.remove(key)
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * State ids are stored as passed, not normalized; new transitions default to priority 0, an
     * always rule and linear blending.
     */
    fun newTransition(id: String, fromStateId: String, toStateId: String): JsonObject = JsonObject().apply {
        addProperty("id", id.toMachineId() ?: "transition")
        addProperty("from_state_id", fromStateId)
        addProperty("to_state_id", toStateId)
        addProperty("priority", 0)
        add("rule", ruleAlways())
        addProperty("blend_mode", "linear")
        addProperty("logic_type", "standard")
    }

    /**
     * A blank id falls back to the first state, then "idle". Each state's is_entry is rewritten,
     * true only where its id equals the chosen one, which need not exist.
     */
    fun setEntryState(machine: JsonObject, stateId: String) {
        val normalized = stateId.takeIf { it.isNotBlank() } ?: states(machine).firstObjectOrNull()?.getAsStringOrNull("id") ?: "idle"
        machine.addProperty("entry_state_id", normalized)
        // Dropped so the legacy key cannot disagree with entry_state_id.
        machine.remove("startState")
        states(machine).forEachObject { state ->
            state.addProperty("is_entry", state.getAsStringOrNull("id") == normalized)
        }
    }

    /**
     * Returns the id actually applied. A state without an id is left alone and newId is returned;
     * a newId that normalizes to nothing keeps the old id. Clashes with other states' ids are not
     * checked.
     */
    fun renameState(machine: JsonObject, state: JsonObject, newId: String, parentGraphId: String? = null): String {
        val oldId = state.getAsStringOrNull("id") ?: return newId
        val normalized = newId.toMachineId() ?: oldId
        if (oldId == normalized) return normalized
        // Read before the id changes so the graph move can compare the old graph with the old id.
        val oldPoseGraph = statePoseGraph(state)
        state.addProperty("id", normalized)
        remapStatePoseGraphAfterRename(machine, state, oldId, normalized, oldPoseGraph, parentGraphId)
        if (machine.getAsStringOrNull("entry_state_id") == oldId) machine.addProperty("entry_state_id", normalized)
        val positions = nodePositions(machine)
        // The position moves to the new key, replacing any position already stored there.
        positions.get(oldId)?.let {
            positions.add(normalized, it.deepCopy())
            positions.remove(oldId)
        }
        transitions(machine).forEachObject { transition ->
            if (transition.getAsStringOrNull("from_state_id") == oldId) transition.addProperty("from_state_id", normalized)
            if (transition.getAsStringOrNull("to_state_id") == oldId) transition.addProperty("to_state_id", normalized)
        }
        return normalized
    }

    /**
     * Removes every state with this id, every transition touching it and its position, then
     * returns the first remaining state id or null. The entry moves only when the deleted state
     * was the entry and a state remains.
     */
    fun deleteState(machine: JsonObject, stateId: String): String? {
        val states = states(machine)
        // Iterating backwards keeps later indices valid while elements are removed.
        for (i in states.size() - 1 downTo 0) {
            if (states.getObjectOrNull(i)?.getAsStringOrNull("id") == stateId) states.remove(i)
        }
        val transitions = transitions(machine)
        for (i in transitions.size() - 1 downTo 0) {
            val transition = transitions.getObjectOrNull(i) ?: continue
            if (transition.getAsStringOrNull("from_state_id") == stateId || transition.getAsStringOrNull("to_state_id") == stateId) {
                transitions.remove(i)
            }
        }
        nodePositions(machine).remove(stateId)
        val next = states.firstObjectOrNull()?.getAsStringOrNull("id")
        if (next != null && machine.getAsStringOrNull("entry_state_id") == stateId) setEntryState(machine, next)
        return next
    }

    /**
     * Missing coordinates read as (120, 120); an unknown id gets an empty position object attached
     * as a side effect.
     */
    fun position(machine: JsonObject, stateId: String): Pair<Int, Int> {
        val positions = nodePositions(machine)
        val obj = positions.getAsJsonObjectOrNull(stateId) ?: JsonObject().also { positions.add(stateId, it) }
        val x = obj.getAsIntOrNull("x") ?: 120
        val y = obj.getAsIntOrNull("y") ?: 120
        return x to y
    }

    /**
     * Replaces the whole position object, dropping any other keys stored there.
     */
    fun setPosition(machine: JsonObject, stateId: String, x: Int, y: Int) {
        nodePositions(machine).add(stateId, JsonObject().apply {
            addProperty("x", x)
            addProperty("y", y)
        })
    }

    /**
     * Places states in a grid with ceil(sqrt(n)) columns, 220 apart horizontally and 140
     * vertically. For 5 states there are 3 columns, so index 4 lands in column 1, row 1 at (320,
     * 240). States without an id take no slot.
     */
    fun autoLayout(machine: JsonObject) {
        val stateIds = states(machine).mapObjects { it.getAsStringOrNull("id") ?: "" }.filter { it.isNotBlank() }
        if (stateIds.isEmpty()) return
        val columns = kotlin.math.ceil(kotlin.math.sqrt(stateIds.size.toDouble())).toInt().coerceAtLeast(1)
        stateIds.forEachIndexed { index, stateId ->
            val column = index % columns
            val row = index / columns
            setPosition(machine, stateId, 100 + column * 220, 100 + row * 140)
        }
    }

    fun ruleAlways(): JsonObject = JsonObject().apply { addProperty("type", "always") }

    fun ruleNever(): JsonObject = JsonObject().apply { addProperty("type", "never") }

    /**
     * Null or non-object input prints as "always".
     */
    fun ruleToText(rule: JsonElement?): String = ruleToText(rule?.asJsonObjectOrNull(), 0)

    /**
     * Blank text and "always" (any case) mean always, "never" means never, and one escaped
     * alternative each is also accepted. Text starting with "{" is read as a raw JSON object, null
     * if it fails or is not an object. Anything else goes through the expression parser; e.g.
     * "speed > 0.5 && !grounded == 1" becomes and[speed > 0.5, not(grounded == 1)].
     */
    fun parseRuleText(raw: String): JsonObject? {
        val text = raw.trim()
        if (text.isBlank() || text.equals("always", ignoreCase = true) || text == "\u603b\u662f") return ruleAlways()
        if (text.equals("never", ignoreCase = true) || text == "\u4ece\u4e0d") return ruleNever()
        if (text.startsWith("{")) {
            return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        }
        return RuleExpressionParser(tokenizeRuleExpression(text)).parse()
    }

    /**
     * Precedence is or=1, and=2, not=3, leaves=4; a child is bracketed when it binds looser than
     * its parent. Example: and[or[a > 1, b < 2], c == 0] prints "(a > 1 || b < 2) && c == 0".
     */
    private fun ruleToText(rule: JsonObject?, parentPrecedence: Int): String {
        if (rule == null) return "always"
        val type = rule.getAsStringOrNull("type")?.lowercase() ?: "always"
        val precedence = when (type) {
            "or" -> 1
            "and" -> 2
            "not" -> 3
            else -> 4
        }
        val text = when (type) {
            "always" -> "always"
            "never" -> "never"
            "param_comparison" -> "${rule.getAsStringOrNull("param_name") ?: "param"} ${rule.getAsStringOrNull("op") ?: ">"} ${compactFloat(rule.getAsFloatOrNull("threshold") ?: 0.0f)}"
            "time_remaining" -> "time_remaining <= ${compactFloat(rule.getAsFloatOrNull("trigger_time") ?: -1.0f)}"
            "not" -> {
                val child = rule.get("rule")?.asJsonObjectOrNull()
                val childText = ruleToText(child, 0)
                // The child is printed at precedence 0 and bracketed here instead, unless it is a
                // bare always or never.
                if (child?.getAsStringOrNull("type")?.lowercase() in listOf("always", "never")) "!$childText" else "!($childText)"
            }
            "and" -> ruleChildren(rule).joinToString(" && ") { ruleToText(it, precedence) }.ifBlank { "never" }
            "or" -> ruleChildren(rule).joinToString(" || ") { ruleToText(it, precedence) }.ifBlank { "never" }
            else -> rule.toString()
        }
        return if (precedence < parentPrecedence) "($text)" else text
    }

    private fun ruleChildren(rule: JsonObject): List<JsonObject> {
        // A non-array "rules" value yields no children, and non-object entries are dropped.
        val array = rule.get("rules")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return array.mapNotNull { it.asJsonObjectOrNull() }
    }

    /**
     * END closes every token list, so the parser can always peek at a token.
     */
    private enum class RuleTokenKind {
        IDENTIFIER,
        NUMBER,
        OPERATOR,
        AND,
        OR,
        NOT,
        LEFT_PAREN,
        RIGHT_PAREN,
        END
    }

    private data class RuleToken(val kind: RuleTokenKind, val text: String)

    /**
     * Check order matters: "&&" and "||" before single characters, "!" as NOT only when not part
     * of "!=", operators before numbers. Identifiers may contain . : $ / and -, so "player:speed"
     * or "a-1" is one token. The keywords and, or, not are case-insensitive.
     */
    private fun tokenizeRuleExpression(text: String): List<RuleToken> {
        val tokens = ArrayList<RuleToken>()
        var index = 0
        while (index < text.length) {
            val ch = text[index]
            when {
                ch.isWhitespace() -> index++
                text.startsWith("&&", index) -> {
                    tokens += RuleToken(RuleTokenKind.AND, "&&")
                    index += 2
                }
                text.startsWith("||", index) -> {
                    tokens += RuleToken(RuleTokenKind.OR, "||")
                    index += 2
                }
                ch == '(' -> {
                    tokens += RuleToken(RuleTokenKind.LEFT_PAREN, ch.toString())
                    index++
                }
                ch == ')' -> {
                    tokens += RuleToken(RuleTokenKind.RIGHT_PAREN, ch.toString())
                    index++
                }
                // "!=" is left for the comparison branch below.
                ch == '!' && !text.startsWith("!=", index) -> {
                    tokens += RuleToken(RuleTokenKind.NOT, "!")
                    index++
                }
                text.comparisonOperatorAt(index) != null -> {
                    val operator = text.comparisonOperatorAt(index)!!
                    tokens += RuleToken(RuleTokenKind.OPERATOR, operator)
                    index += operator.length
                }
                // A minus sign starts a number only when a digit follows at once. Digits and dots
                // are taken greedily, so "1.2.3" is one token that later fails float conversion.
                ch.isDigit() || (ch == '-' && index + 1 < text.length && text[index + 1].isDigit()) -> {
                    val start = index
                    index++
                    while (index < text.length && (text[index].isDigit() || text[index] == '.')) index++
                    tokens += RuleToken(RuleTokenKind.NUMBER, text.substring(start, index))
                }
                ch.isRuleIdentifierStart() -> {
                    val start = index
                    index++
                    while (index < text.length && text[index].isRuleIdentifierPart()) index++
                    val value = text.substring(start, index)
                    val token = when (value.lowercase()) {
                        "and" -> RuleToken(RuleTokenKind.AND, value)
                        "or" -> RuleToken(RuleTokenKind.OR, value)
                        "not" -> RuleToken(RuleTokenKind.NOT, value)
                        else -> RuleToken(RuleTokenKind.IDENTIFIER, value)
                    }
                    tokens += token
                }
                else -> return tokens + RuleToken(RuleTokenKind.IDENTIFIER, ch.toString()) + RuleToken(RuleTokenKind.END, "")
            }
        }
        tokens += RuleToken(RuleTokenKind.END, "")
        return tokens
    }

    /**
     * Grammar: or := and ("||" and)*; and := not ("&&" not)*; not := "!" not | primary; primary :=
     * "(" or ")" | always | never | time_remaining [op] number | identifier op number. Any failure
     * returns null up the whole chain.
     */
    private class RuleExpressionParser(private val tokens: List<RuleToken>) {
        /**
         * Cursor into tokens; each parser instance is used for one parse.
         */
        private var index = 0

        fun parse(): JsonObject? {
            val rule = parseOr() ?: return null
            // Leftover tokens reject the input, e.g. "a > 1 b".
            return if (peek().kind == RuleTokenKind.END) rule else null
        }

        private fun parseOr(): JsonObject? {
            // The elvis return leaves the function, so a failed operand aborts the whole level.
            val children = mutableListOf(parseAnd() ?: return null)
            while (match(RuleTokenKind.OR) != null) {
                children += parseAnd() ?: return null
            }
            // Chains stay flat: "a>1 || b>2 || c>3" gives one or-group with three rules, and a
            // single operand is returned without a wrapper.
            return if (children.size == 1) children.first() else ruleGroup("or", children)
        }

        private fun parseAnd(): JsonObject? {
            val children = mutableListOf(parseNot() ?: return null)
            while (match(RuleTokenKind.AND) != null) {
                children += parseNot() ?: return null
            }
            return if (children.size == 1) children.first() else ruleGroup("and", children)
        }

        private fun parseNot(): JsonObject? {
            if (match(RuleTokenKind.NOT) != null) {
                // Recursive, so "!!a > 1" yields not(not(a > 1)).
                return ruleNot(parseNot() ?: return null)
            }
            return parsePrimary()
        }

        private fun parsePrimary(): JsonObject? {
            if (match(RuleTokenKind.LEFT_PAREN) != null) {
                val rule = parseOr() ?: return null
                if (match(RuleTokenKind.RIGHT_PAREN) == null) return null
                return rule
            }

            val identifier = match(RuleTokenKind.IDENTIFIER)?.text ?: return null
            // Keywords match case-insensitively; a comparison keeps the identifier's original case
            // as param_name.
            return when (identifier.lowercase()) {
                "always" -> ruleAlways()
                "never" -> ruleNever()
                "time_remaining" -> parseTimeRemaining()
                else -> parseComparison(identifier)
            }
        }

        private fun parseTimeRemaining(): JsonObject? {
            // The operator is optional and defaults to "<="; only "<" and "<=" are allowed, and
            // both produce the same JSON since no operator is stored. "time_remaining 0.2" equals
            // "time_remaining <= 0.2".
            val op = if (peek().kind == RuleTokenKind.OPERATOR) advance().text else "<="
            if (op != "<" && op != "<=") return null
            val number = match(RuleTokenKind.NUMBER)?.text?.toFloatOrNull() ?: return null
            return ruleTimeRemaining(number)
        }

        private fun parseComparison(paramName: String): JsonObject? {
            val op = match(RuleTokenKind.OPERATOR)?.text ?: return null
            if (op !in listOf(">", ">=", "<", "<=", "==", "!=")) return null
            val threshold = match(RuleTokenKind.NUMBER)?.text?.toFloatOrNull() ?: return null
            return ruleComparison(paramName, op, threshold)
        }

        private fun match(kind: RuleTokenKind): RuleToken? {
            if (peek().kind != kind) return null
            return advance()
        }

        /**
         * Never moves past the final END token, so repeated reads at the end keep returning END.
         */
        private fun advance(): RuleToken {
            val token = tokens[index]
            if (index < tokens.lastIndex) index++
            return token
        }

        private fun peek(): RuleToken = tokens.getOrElse(index) { RuleToken(RuleTokenKind.END, "") }
    }

    private fun ruleComparison(paramName: String, op: String, threshold: Float): JsonObject = JsonObject().apply {
        addProperty("type", "param_comparison")
        addProperty("param_name", paramName)
        addProperty("op", op)
        addProperty("threshold", threshold)
    }

    private fun ruleTimeRemaining(triggerTime: Float): JsonObject = JsonObject().apply {
        addProperty("type", "time_remaining")
        addProperty("trigger_time", triggerTime)
    }

    /**
     * Children are added by reference, not copied.
     */
    private fun ruleGroup(type: String, children: List<JsonObject>): JsonObject = JsonObject().apply {
        addProperty("type", type)
        add("rules", JsonArray().also { array -> children.forEach { array.add(it) } })
    }

    private fun ruleNot(child: JsonObject): JsonObject = JsonObject().apply {
        addProperty("type", "not")
        add("rule", child)
    }

    /**
     * Two-character operators are checked first so ">=" is not split into ">" then "="; a lone "="
     * yields null.
     */
    private fun String.comparisonOperatorAt(index: Int): String? {
        val ch = this[index]
        val nextTwo = if (index + 1 < length) substring(index, index + 2) else ""
        return when {
            nextTwo in listOf(">=", "<=", "==", "!=") -> nextTwo
            ch == '>' || ch == '<' -> ch.toString()
            else -> null
        }
    }

    private fun Char.isRuleIdentifierStart(): Boolean = isLetter() || this == '_' || this == '$'

    private fun Char.isRuleIdentifierPart(): Boolean =
        isLetterOrDigit() || this == '_' || this == '.' || this == ':' || this == '$' || this == '/' || this == '-'

    /**
     * Only states with no stored position get one: x = 120 + index * 190, y alternating 120 and
     * 240 by index parity, so index 3 lands at (690, 240). An empty machine first gets the default
     * state.
     */
    fun ensureEditorPositions(machine: JsonObject) {
        val positions = nodePositions(machine)
        val states = states(machine)
        if (states.size() == 0) states.add(newState("idle", "待机", 180, 120))
        states.forEachObject { state ->
            val id = state.getAsStringOrNull("id") ?: return@forEachObject
            if (positions.getAsJsonObjectOrNull(id) == null) {
                // Duplicate ids share the index of their first occurrence.
                val index = states.indexOfObjectId(id).coerceAtLeast(0)
                setPosition(machine, id, 120 + index * 190, 120 + (index % 2) * 120)
            }
        }
    }

    /**
     * Normalizes the prefix (fallback "item") and appends _1, _2, ... until free; with {"run",
     * "run_1"} taken, "Run" gives "run_2".
     */
    fun uniqueId(prefix: String, existing: Set<String>): String {
        val base = prefix.toMachineId() ?: "item"
        var index = 1
        var candidate = base
        while (existing.contains(candidate)) {
            candidate = "${base}_$index"
            index++
        }
        return candidate
    }

    /**
     * Only JSON strings count; numbers and booleans return null rather than being converted.
     */
    fun JsonObject.getAsStringOrNull(name: String): String? {
        val primitive = get(name) as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.asString else null
    }

    /**
     * Accepts JSON numbers or numeric strings; any other text or a conversion failure yields null.
     */
    fun JsonObject.getAsFloatOrNull(name: String): Float? {
        val primitive = get(name) as? JsonPrimitive ?: return null
        return runCatching {
            if (primitive.isNumber) primitive.asNumber.toFloat() else primitive.asString.toFloat()
        }.getOrNull()
    }

    /**
     * String values must be whole-number text; "1.5" as a string gives null.
     */
    fun JsonObject.getAsIntOrNull(name: String): Int? {
        val primitive = get(name) as? JsonPrimitive ?: return null
        return runCatching {
            if (primitive.isNumber) primitive.asNumber.toInt() else primitive.asString.toInt()
        }.getOrNull()
    }

    /**
     * Accepts JSON booleans or a fixed set of string spellings, case-insensitively; a JSON number
     * such as 1 returns null.
     */
    fun JsonObject.getAsBooleanOrNull(name: String): Boolean? {
        val primitive = get(name) as? JsonPrimitive ?: return null
        if (primitive.isBoolean) return primitive.asBoolean
        if (!primitive.isString) return null
        return when (primitive.asString.lowercase()) {
            "true", "1", "yes", "y", "on", "是", "真" -> true
            "false", "0", "no", "n", "off", "否", "假" -> false
            else -> null
        }
    }

    fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (this is JsonNull) null else if (isJsonObject) asJsonObject else null

    fun JsonObject.getAsJsonObjectOrNull(name: String): JsonObject? = get(name)?.asJsonObjectOrNull()

    fun JsonObject.getAsJsonArrayOrNull(name: String): JsonArray? {
        val element = get(name) ?: return null
        return if (element.isJsonArray) element.asJsonArray else null
    }

    /**
     * Out-of-range indices and non-object elements both give null.
     */
    fun JsonArray.getObjectOrNull(index: Int): JsonObject? {
        if (index !in 0 until size()) return null
        val element = get(index)
        return if (element.isJsonObject) element.asJsonObject else null
    }

    fun JsonArray.firstObjectOrNull(): JsonObject? = getObjectOrNull(0)

    /**
     * Non-object elements are skipped silently.
     */
    private fun JsonArray.forEachObject(block: (JsonObject) -> Unit) {
        for (i in 0 until size()) getObjectOrNull(i)?.let(block)
    }

    private fun JsonArray.firstObjectById(id: String): JsonObject? {
        for (i in 0 until size()) {
            val obj = getObjectOrNull(i) ?: continue
            if (obj.getAsStringOrNull("id") == id) return obj
        }
        return null
    }

    private fun JsonArray.indexOfObjectId(id: String): Int {
        for (i in 0 until size()) {
            if (getObjectOrNull(i)?.getAsStringOrNull("id") == id) return i
        }
        return -1
    }

    fun JsonArray.mapObjects(transform: (JsonObject) -> String): List<String> {
        val result = ArrayList<String>()
        forEachObject { result += transform(it) }
        return result
    }

    /**
     * Creates editor and node_positions when missing, so even callers that only read positions
     * change the machine.
     */
    private fun nodePositions(machine: JsonObject): JsonObject {
        val editor = machine.getAsJsonObjectOrNull("editor") ?: JsonObject().also { machine.add("editor", it) }
        return editor.getAsJsonObjectOrNull("node_positions") ?: JsonObject().also { editor.add("node_positions", it) }
    }

    /**
     * First pass normalizes and counts ids; second pass gives each state a unique id in array
     * order, where the first holder keeps the normalized id and later ones get _1, _2. Both passes
     * skip non-object entries the same way, which keeps index aligned with normalizedIds.
     * References are redirected only for ids that were unique: "Run Fast" becoming "run_fast"
     * updates transitions, but a second "walk" becoming "walk_1" leaves references on the first
     * "walk".
     */
    private fun normalizeStateIds(machine: JsonObject, states: JsonArray, transitions: JsonArray) {
        val normalizedIds = ArrayList<String?>()
        val counts = LinkedHashMap<String, Int>()
        states.forEachObject { state ->
            val id = state.getAsStringOrNull("id")?.toMachineId()
            normalizedIds += id
            if (id != null) counts[id] = (counts[id] ?: 0) + 1
        }

        val used = LinkedHashSet<String>()
        val positions = nodePositions(machine)
        val originalEntry = machine.getAsStringOrNull("entry_state_id") ?: machine.getAsStringOrNull("startState")
        var index = 0
        states.forEachObject { state ->
            val rawId = state.getAsStringOrNull("id").orEmpty()
            // A state without a usable id is given "state", then suffixed if that is taken.
            val normalized = normalizedIds.getOrNull(index) ?: "state"
            val nextId = if (used.contains(normalized)) uniqueId(normalized, used) else normalized
            index++
            used += nextId
            // The id is still recorded in used even when unchanged, so later duplicates avoid it.
            if (rawId == nextId) return@forEachObject

            state.addProperty("id", nextId)
            // References can only be redirected when the normalized id was unique among the states.
            val canSafelyRemap = counts[normalized] == 1
            if (!canSafelyRemap) return@forEachObject

            // The entry is matched by its raw or normalized form.
            if (originalEntry == rawId || originalEntry == normalized) machine.addProperty("entry_state_id", nextId)
            positions.get(rawId)?.let {
                // A position already stored under the new id wins; the old key is removed either
                // way.
                if (!positions.has(nextId)) positions.add(nextId, it.deepCopy())
                positions.remove(rawId)
            }
            if (rawId != normalized) {
                positions.get(normalized)?.let {
                    if (!positions.has(nextId)) positions.add(nextId, it.deepCopy())
                    positions.remove(normalized)
                }
            }
            transitions.forEachObject { transition ->
                val from = transition.getAsStringOrNull("from_state_id")
                if (from == rawId || from == normalized) transition.addProperty("from_state_id", nextId)
                val to = transition.getAsStringOrNull("to_state_id")
                if (to == rawId || to == normalized) transition.addProperty("to_state_id", nextId)
            }
        }
    }

    /**
     * Moves a renamed state's pose graph only when the parent graph is known and the old graph
     * looks derived for this state; custom graphs stay untouched. The replaced id is kept under
     * PREVIOUS_POSE_GRAPH_KEY.
     */
    private fun remapStatePoseGraphAfterRename(
        machine: JsonObject,
        state: JsonObject,
        oldId: String,
        newId: String,
        oldPoseGraph: String?,
        parentGraphId: String?,
    ) {
        if (parentGraphId.isNullOrBlank()) return
        val oldGraph = oldPoseGraph?.takeIf { it.isNotBlank() } ?: return
        val machineId = machine.getAsStringOrNull("id") ?: "state_machine"
        if (!oldGraph.stateGraphBelongsToState(parentGraphId, machineId, oldId)) return

        val newGraph = buildStateGraphId(parentGraphId, machineId, newId)
        if (oldGraph == newGraph) return
        state.addProperty("pose_graph", newGraph)
        state.remove("pose_graph_id")
        state.remove("poseGraph")
        state.remove("poseGraphId")
        state.remove("subGraphId")
        state.remove("sub_graph_id")
        state.addProperty(PREVIOUS_POSE_GRAPH_KEY, oldGraph)
    }

    /**
     * True for an exact derived id, or when the last two path segments are the machine and state
     * paths; "other:custom/locomotion/run" belongs to machine "locomotion", state "run" whatever
     * the parent.
     */
    private fun String.stateGraphBelongsToState(parentGraphId: String, machineId: String, stateId: String): Boolean {
        val expected = buildStateGraphId(parentGraphId, machineId, stateId)
        if (this == expected) return true
        val namespaceSplit = indexOf(':')
        val path = if (namespaceSplit > 0) substring(namespaceSplit + 1) else this
        val segments = path.split('/').filter { it.isNotBlank() }
        val machinePath = machineId.toResourcePath().ifBlank { "state_machine" }
        val statePath = stateId.toResourcePath().ifBlank { "state" }
        return segments.size >= 2 && segments[segments.size - 2] == machinePath && segments.last() == statePath
    }

    /**
     * Each side reads the primary key, then its alias. The mapping is keyed by the target graph
     * id, where copiedSourceForGraph looks it up.
     */
    private fun markCopiedGraphSource(source: JsonObject, target: JsonObject, primaryKey: String, aliasKey: String): Boolean {
        val sourceGraph = source.getAsStringOrNull(primaryKey) ?: source.getAsStringOrNull(aliasKey) ?: return false
        val targetGraph = target.getAsStringOrNull(primaryKey) ?: target.getAsStringOrNull(aliasKey) ?: return false
        if (sourceGraph == targetGraph) return false
        val copies = target.getAsJsonObjectOrNull(COPIED_FROM_GRAPHS_KEY) ?: JsonObject().also {
            target.add(COPIED_FROM_GRAPHS_KEY, it)
        }
        copies.addProperty(targetGraph, sourceGraph)
        return true
    }

    /**
     * Example: "  Run Fast! " becomes "run_fast". Only letters, digits and _ . : - survive; text
     * that is left empty, such as "!!!", gives null.
     */
    private fun String.toMachineId(): String? =
        trim()
            .replace(Regex("[^A-Za-z0-9_.:-]"), "_")
            .trim('_', '.', ':', '-')
            .lowercase()
            .ifBlank { null }

    /**
     * Whole values drop the ".0": 2.0 prints "2", 0.25 prints "0.25".
     */
    private fun compactFloat(value: Float): String {
        val intValue = value.toInt()
        return if (value % 1.0f == 0.0f) intValue.toString() else value.toString()
    }

    /**
     * Unlike toMachineId, ":" becomes "_" and "/" is kept; never null but may be blank.
     * "Locomotion:Main" becomes "locomotion_main".
     */
    private fun String.toResourcePath(): String = trim()
        .replace(Regex("\\s+"), "_")
        .replace(Regex("[^A-Za-z0-9_./-]"), "_")
        .trim('_', '.', '/', '-')
        .lowercase()

    /**
     * "animation_graphs/player/main" shortens to "animation_graphs/player"; any other path is
     * returned cleaned but whole.
     */
    private fun String.ownerGraphPath(): String {
        val path = toResourcePath()
        val segments = path.split('/').filter { it.isNotBlank() }
        return if (segments.size >= 2 && segments.firstOrNull() == "animation_graphs") segments[0] + "/" + segments[1] else path
    }

    const val COPIED_FROM_GRAPH_KEY = "_copied_from_graph"
    const val COPIED_FROM_GRAPHS_KEY = "_copied_from_graphs"
    private const val PREVIOUS_POSE_GRAPH_KEY = "_previous_pose_graph"

    /**
     * Values under these keys, at any depth, are treated as graph ids whose path segments follow
     * machine renames.
     */
    private val graphReferenceKeys = setOf(
        "pose_graph",
        "pose_graph_id",
        "poseGraph",
        "poseGraphId",
        "subGraphId",
        "sub_graph_id",
        "custom_transition_graph_id",
        "custom_transition_graph",
        "custom_pose_graph",
        "custom_pose_graph_id",
        "rig_pass_graph_id"
    )

    /**
     * Walks the whole tree; only values under reference keys are rewritten, and other values are
     * searched recursively. A snapshot of the entries is iterated so values can be replaced while
     * walking.
     */
    private fun remapMachineGraphReferences(element: JsonElement?, oldMachineId: String, newMachineId: String) {
        if (element == null || element.isJsonNull) return
        when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                obj.entrySet().map { it.key to it.value }.forEach { (key, value) ->
                    if (key in graphReferenceKeys) {
                        remapGraphReferenceElement(value, oldMachineId, newMachineId)?.let { obj.add(key, it) }
                    } else {
                        remapMachineGraphReferences(value, oldMachineId, newMachineId)
                    }
                }
            }
            element.isJsonArray -> element.asJsonArray.forEach { child -> remapMachineGraphReferences(child, oldMachineId, newMachineId) }
        }
    }

    // Objects are updated in place and yield null; string references yield a replacement primitive.
    private fun remapGraphReferenceElement(element: JsonElement?, oldMachineId: String, newMachineId: String): JsonElement? {
        if (element == null || element.isJsonNull) return null
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            // A {"value": ...} wrapper is followed recursively and its inner string replaced in
            // place.
            obj.get("value")?.let { inner ->
                remapGraphReferenceElement(inner, oldMachineId, newMachineId)?.let { obj.add("value", it) }
            }
            return null
        }
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            return JsonPrimitive(remapGraphReferenceText(element.asString, oldMachineId, newMachineId))
        }
        return null
    }

    /**
     * Replaces every path segment equal to the old id. Example:
     * "mymod:animation_graphs/player/walk/run" with "walk" renamed to "locomotion" becomes
     * "mymod:animation_graphs/player/locomotion/run". Ids are compared in resource-path form,
     * where ":" is "_". Text with no matching segment is returned untouched; rewritten text is
     * trimmed and empty segments are dropped.
     */
    private fun remapGraphReferenceText(raw: String, oldMachineId: String, newMachineId: String): String {
        val oldSegment = oldMachineId.toResourcePath()
        val newSegment = newMachineId.toResourcePath()
        if (oldSegment.isBlank() || newSegment.isBlank() || oldSegment == newSegment) return raw
        val trimmed = raw.trim()
        val namespaceSplit = trimmed.indexOf(':')
        val prefix = if (namespaceSplit > 0) trimmed.substring(0, namespaceSplit + 1) else ""
        val path = if (namespaceSplit > 0) trimmed.substring(namespaceSplit + 1) else trimmed
        val segments = path.split('/').filter { it.isNotBlank() }
        if (oldSegment !in segments) return raw
        return prefix + segments.joinToString("/") { if (it == oldSegment) newSegment else it }
    }
}
