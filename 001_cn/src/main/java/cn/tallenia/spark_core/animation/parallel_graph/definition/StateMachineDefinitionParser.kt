/*
 * Turns a Gson JSON tree carried by a Mojang Dynamic into a StateMachineDefinition. fromDynamic
 * first builds a nested definition with parseStateMachineHierarchical. Small lenient helpers read
 * each state, transition and rule: they default, clamp, or log and fall back on bad optional
 * values, but throw IllegalArgumentException when a required value is missing. flattenStateMachine
 * then rewrites a tree that has sub-machines or reference states into one machine. Ids get
 * slash-joined path prefixes, reference states are dropped, transitions into them go to the
 * sub-machine's leaf entry, and transitions out of them are copied onto the sub-machine's result
 * states. The flattening passes append to shared output lists, and each pass recomputes the same
 * paths from the machine ids.
 */
package cn.tallenia.spark_core.animation.parallel_graph.definition

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.mojang.serialization.Dynamic
import net.minecraft.resources.ResourceLocation

/**
 * Has no fields; fromDynamic is its one public member and the rest are private helpers, so calls
 * share no state.
 */
object StateMachineDefinitionParser {

    /**
     * The result is either a fully parsed and flattened definition or an IllegalArgumentException;
     * nothing here catches errors thrown by the nested parse.
     */
    fun fromDynamic(dynamic: Dynamic<*>): StateMachineDefinition {
        val raw = dynamic.value
        // A Dynamic whose value is not a Gson JsonElement fails here, and the message names the
        // value's class.
        val json = raw as? JsonElement
            ?: throw IllegalArgumentException("StateMachineDefinition expects JsonElement, got ${raw?.javaClass?.name}")

        if (!json.isJsonObject) {
            throw IllegalArgumentException("StateMachineDefinition expects JsonObject root")
        }
        val root = json.asJsonObject

        // 解析层次化定义
        val hierarchicalMachine = parseStateMachineHierarchical(root, null)

        // 将层次化定义顶平为扁平化的定义给程序使用
        return flattenStateMachine(hierarchicalMachine)
    }

    /**
     * 递归解析层次化的状态机定义
     */
    private fun parseStateMachineHierarchical(
        obj: JsonObject,
        parentPath: String?
    ): StateMachineDefinition {
        // id and entry_state_id must be JSON strings; a number or boolean reads as null through
        // getAsStringOrNull and fails as missing.
        val id = getAsStringOrNull(obj, "id")
            ?: throw IllegalArgumentException("StateMachineDefinition.machine.id is required")
        val entryStateId = getAsStringOrNull(obj, "entry_state_id")
            ?: throw IllegalArgumentException("StateMachineDefinition.machine.entry_state_id is required")

        // states is required, but a missing transitions array just means no transitions.
        val statesArray = obj.getAsJsonArray("states")
            ?: throw IllegalArgumentException("StateMachineDefinition.machine.states is required")
        val transitionsArray = obj.getAsJsonArray("transitions") ?: JsonArray()

        // The path is the slash-joined chain of machine ids from the root: sub-machine "jump"
        // inside root "loco" gets "loco/jump". Each state stores it as originalPath.
        val currentPath = if (parentPath != null) "$parentPath/$id" else id

        // Elements that are not objects are skipped silently here, as they are in transitions and
        // sub_machines.
        val states = statesArray.mapNotNull { elem ->
            if (!elem.isJsonObject) return@mapNotNull null
            parseStateDefinition(elem.asJsonObject, currentPath)
        }
        // Checked after filtering, so an array that holds only non-objects also fails.
        require(states.isNotEmpty()) { "StateMachineDefinition.machine.states must not be empty" }

        // flatMap, because a transition with an array from_state_id expands into several
        // definitions.
        val transitions = transitionsArray.flatMap { elem ->
            if (!elem.isJsonObject) return@flatMap emptyList()
            parseTransitionDefinition(elem.asJsonObject)
        }
        val maxTransitionsPerFrame = parseMaxTransitionsPerFrame(obj)
        val allowConduitEntryStates = getAsBooleanOrDefault(obj, "allow_conduit_entry_states", false)

        // 递归解析子状态机
        val subMachinesArray = obj.getAsJsonArray("sub_machines")
        // Sub-machines are parsed eagerly with the extended path, so the whole tree exists before
        // flattening starts.
        val subMachines = subMachinesArray?.mapNotNull { elem ->
            if (!elem.isJsonObject) return@mapNotNull null
            parseStateMachineHierarchical(elem.asJsonObject, currentPath)
        } ?: emptyList()

        return StateMachineDefinition(
            id = id,
            entryStateId = entryStateId,
            states = states,
            transitions = transitions,
            maxTransitionsPerFrame = maxTransitionsPerFrame,
            allowConduitEntryStates = allowConduitEntryStates,
            subMachines = subMachines
        )
    }

    /**
     * 递归地将层次化的状态机定义顶平为扁平化的定义
     */
    private fun flattenStateMachine(root: StateMachineDefinition): StateMachineDefinition {
        // 如果没有子状态机，直接返回
        if (root.subMachines.isEmpty() && !root.states.any { it.subStateMachineId != null }) {
            // A machine with no sub-machines and no reference states is returned as parsed, so its
            // ids stay short ("idle"). A flattened machine's ids carry the path ("loco/idle").
            return root
        }

        // Filled by collectStatesAndTransitions and then by processSubMachineReferences, which
        // appends implicit transitions after the collected ones.
        val flatStates = mutableListOf<StateDefinition>()
        val flatTransitions = mutableListOf<TransitionDefinition>()

        // 建立完整路径到机的映射
        val fullPathToMachine = mutableMapOf<String, StateMachineDefinition>()
        // Keys each machine by its full path and is passed through to the later passes.
        buildFullPathMap(root, null, fullPathToMachine)

        // 递归收集所有状态和过渡
        collectStatesAndTransitions(root, null, fullPathToMachine, flatStates, flatTransitions, mutableSetOf())

        // 处理引用子机的状态
        processSubMachineReferences(root, null, fullPathToMachine, flatTransitions)

        // 调整入口状态
        val flatEntryStateId = resolveFlatEntryStateId(root, null, fullPathToMachine)

        // The frame limit and conduit flag come from the root only, so values set on sub-machines
        // are dropped.
        return StateMachineDefinition(
            id = root.id,
            entryStateId = flatEntryStateId,
            states = flatStates,
            transitions = flatTransitions,
            maxTransitionsPerFrame = root.maxTransitionsPerFrame,
            allowConduitEntryStates = root.allowConduitEntryStates,
            subMachines = emptyList() // 扁平化后不再需要子机定义
        )
    }

    /**
     * 递归建立完整路径到状态机的映射
     */
    private fun buildFullPathMap(
        machine: StateMachineDefinition,
        parentPath: String?,
        result: MutableMap<String, StateMachineDefinition>
    ) {
        val currentPath = if (parentPath != null) "$parentPath/${machine.id}" else machine.id
        // Last write wins on equal paths, as when two sibling sub-machines share an id.
        result[currentPath] = machine
        machine.subMachines.forEach { subMachine ->
            buildFullPathMap(subMachine, currentPath, result)
        }
    }

    /**
     * 递归收集所有状态和过渡到扁平列表
     */
    private fun collectStatesAndTransitions(
        machine: StateMachineDefinition,
        parentPath: String?,
        fullPathToMachine: Map<String, StateMachineDefinition>,
        flatStates: MutableList<StateDefinition>,
        flatTransitions: MutableList<TransitionDefinition>,
        visited: MutableSet<String>
    ) {
        // visited is shared across the whole recursion; reaching a path twice, such as two sibling
        // sub-machines both named "jump", makes require throw IllegalArgumentException.
        val currentPath = if (parentPath != null) "$parentPath/${machine.id}" else machine.id

        // 防止循环引用
        require(visited.add(currentPath)) { "检测到子状态机循环引用: $currentPath" }

        // 添加当前机的状态（使用完整路径作为 ID）
        machine.states.forEach { state ->
            if (state.subStateMachineId == null) {
                // 普通状态，直接添加
                val flatStateId = "$currentPath/${state.id}"
                // State "idle" under "loco/jump" becomes "loco/jump/idle". Reference states are
                // never copied, so no flat state carries a subStateMachineId.
                val flatState = state.copy(id = flatStateId, originalPath = currentPath)
                flatStates.add(flatState)
            }
        }

        // 添加当前机的过渡（使用完整路径）
        machine.transitions.forEach { transition ->
            // 如果从状态有子机引用，暂时跳过，稍后处理
            val fromState = machine.states.find { it.id == transition.fromStateId }
            // Transitions leaving a reference state are rebuilt later by
            // processSubMachineReferences from the sub-machine's result states. The lookup
            // searches only this machine's states.
            if (fromState?.subStateMachineId != null) {
                return@forEach
            }

            // A target that is a reference state resolves to its sub-machine's leaf entry, so
            // entering the reference enters the sub-machine.
            val fromStateId = resolveStateId(transition.fromStateId, currentPath, machine, fullPathToMachine)
            val toStateId = resolveStateId(transition.toStateId, currentPath, machine, fullPathToMachine)

            // The id gets the machine path, e.g. "to_idle" in "loco" becomes "loco/to_idle".
            val flatTransition = transition.copy(
                id = "$currentPath/${transition.id}",
                fromStateId = fromStateId,
                toStateId = toStateId
            )
            flatTransitions.add(flatTransition)
        }

        // 递归处理子状态机
        machine.subMachines.forEach { subMachine ->
            collectStatesAndTransitions(subMachine, currentPath, fullPathToMachine, flatStates, flatTransitions, visited)
        }
    }

    /**
     * 解析状态 ID 为完整路径；当前机中找不到的状态 ID 原样返回
     */
    private fun resolveStateId(
        stateId: String,
        currentPath: String,
        machine: StateMachineDefinition,
        fullPathToMachine: Map<String, StateMachineDefinition>
    ): String {
        // 如果状态是子机引用，返回子机的入口状态 ID
        val state = machine.states.find { it.id == stateId } ?: return stateId
        // Ids not declared in this machine were returned unchanged above, with no prefix. Only the
        // direct sub-machines of this machine are searched for a reference.
        if (state.subStateMachineId != null) {
            // 在子机中找到对应的子机，递归解析其入口
            val subMachine = machine.subMachines.find { it.id == state.subStateMachineId }
            // When a reference's sub-machine is not found, control falls through to the plain
            // prefixed id below.
            if (subMachine != null) {
                val subMachinePath = "$currentPath/${subMachine.id}"
                // 递归解析子机入口直到叶子状态
                return resolveEntryToLeaf(subMachine, subMachinePath, fullPathToMachine)
            }
        }
        return "$currentPath/$stateId"
    }

    /**
     * 递归解析入口状态到叶子状态
     */
    private fun resolveEntryToLeaf(
        machine: StateMachineDefinition,
        machinePath: String,
        fullPathToMachine: Map<String, StateMachineDefinition>
    ): String {
        // Follows entry states down to a plain state. For example, "jump" at "loco/jump" has entry
        // "start", which references sub-machine "air" whose entry is "rise"; the result is
        // "loco/jump/air/rise".
        val entryState = machine.states.find { it.id == machine.entryStateId }
        // An entry id that is not among the states is still returned with the path prefix, and so
        // is a reference whose sub-machine is missing.
        if (entryState == null) {
            return "$machinePath/${machine.entryStateId}"
        }

        if (entryState.subStateMachineId != null) {
            val subMachine = machine.subMachines.find { it.id == entryState.subStateMachineId }
            if (subMachine != null) {
                val subMachinePath = "$machinePath/${subMachine.id}"
                return resolveEntryToLeaf(subMachine, subMachinePath, fullPathToMachine)
            }
        }

        return "$machinePath/${machine.entryStateId}"
    }

    /**
     * 处理引用子机的状态：隐式创建过渡从子机结果状态到父机目标状态
     */
    private fun processSubMachineReferences(
        machine: StateMachineDefinition,
        parentPath: String?,
        fullPathToMachine: Map<String, StateMachineDefinition>,
        flatTransitions: MutableList<TransitionDefinition>
    ) {
        val currentPath = if (parentPath != null) "$parentPath/${machine.id}" else machine.id

        // 找到所有引用子机的状态
        val subMachineRefStates = machine.states.filter { it.subStateMachineId != null }

        // A reference state is handled only if a direct sub-machine has its id. Each of its
        // outgoing transitions is copied onto each plain result state, so the count added is
        // results times outgoing.
        subMachineRefStates.forEach { refState ->
            val subMachineDef = machine.subMachines.find { it.id == refState.subStateMachineId }
            if (subMachineDef == null) return@forEach

            // 获取子机的完整路径
            val subMachinePath = "$currentPath/${subMachineDef.id}"

            // 找到所有从该引用状态出发的过渡
            val outgoingTransitions = machine.transitions.filter { it.fromStateId == refState.id }

            // 为子机的每个结果状态创建到目标的隐式过渡
            val resultStates = subMachineDef.states.filter { it.isResult && it.subStateMachineId == null }
            // Result states that themselves reference a sub-machine are excluded by the filter
            // above.
            resultStates.forEach { resultState ->
                val resultStateId = "$subMachinePath/${resultState.id}"

                // Example: reference "jumping" in "loco" points to sub-machine "jump", which has
                // result state "land", and transition "t1" runs from "jumping" to "idle". This
                // yields id "loco/jump/land__to__t1", running from "loco/jump/land" to
                // "loco/idle".
                outgoingTransitions.forEach { outgoing ->
                    val targetStateId = resolveStateId(outgoing.toStateId, currentPath, machine, fullPathToMachine)

                    // 创建隐式过渡（沿用原过渡的条件与参数）
                    val implicitTransition = TransitionDefinition(
                        id = "${resultStateId}__to__${outgoing.id}",
                        fromStateId = resultStateId,
                        toStateId = targetStateId,
                        priority = outgoing.priority,
                        rule = outgoing.rule,
                        blendMode = outgoing.blendMode,
                        logicType = outgoing.logicType,
                        rootMotionSource = outgoing.rootMotionSource,
                        customAlphaParam = outgoing.customAlphaParam,
                        blendProfileId = outgoing.blendProfileId,
                        customTransitionGraphId = outgoing.customTransitionGraphId,
                        customPoseGraphId = outgoing.customPoseGraphId,
                        switchMode = outgoing.switchMode,
                        switchAtTime = outgoing.switchAtTime
                    )
                    // The target resolves against the parent machine, so a target that is itself a
                    // reference lands on that sub-machine's leaf entry.
                    flatTransitions.add(implicitTransition)
                }
            }

            // 递归处理子机的子机引用
            processSubMachineReferences(subMachineDef, currentPath, fullPathToMachine, flatTransitions)
        }

        // 递归处理未被状态引用的子机
        machine.subMachines.forEach { subMachine ->
            if (!subMachineRefStates.any { it.subStateMachineId == subMachine.id }) {
                // Sub-machines that no reference state points at are still walked, so their own
                // nested references also get implicit transitions.
                processSubMachineReferences(subMachine, currentPath, fullPathToMachine, flatTransitions)
            }
        }
    }

    /**
     * 解析扁平化后的入口状态 ID
     */
    private fun resolveFlatEntryStateId(
        machine: StateMachineDefinition,
        parentPath: String?,
        fullPathToMachine: Map<String, StateMachineDefinition>
    ): String {
        // Repeats the walk in resolveEntryToLeaf, but builds the path from the parent, so the root
        // call yields the flat entry, e.g. "loco/idle".
        val currentPath = if (parentPath != null) "$parentPath/${machine.id}" else machine.id

        val entryState = machine.states.find { it.id == machine.entryStateId }
        if (entryState?.subStateMachineId != null) {
            val subMachine = machine.subMachines.find { it.id == entryState.subStateMachineId }
            if (subMachine != null) {
                return resolveFlatEntryStateId(subMachine, currentPath, fullPathToMachine)
            }
        }

        return "$currentPath/${machine.entryStateId}"
    }

    private fun parseMaxTransitionsPerFrame(obj: JsonObject): Int {
        // Missing or unparsable values use 3. Out-of-range values warn and are replaced: 0 becomes
        // 3 and 25 becomes 10. Numbers are truncated first, so 0.5 reads as 0 and becomes 3.
        val raw = getAsIntOrDefault(obj, "max_transitions_per_frame", 3)
        return when {
            raw < 1 -> {
                LOGGER.warn("StateMachineDefinition: max_transitions_per_frame=$raw 非法, 已回退为 3")
                3
            }
            raw > 10 -> {
                LOGGER.warn("StateMachineDefinition: max_transitions_per_frame=$raw 过大, 建议在 1~10 范围内, 将裁剪为 10")
                10
            }
            else -> raw
        }
    }

    private fun parseStateDefinition(obj: JsonObject, currentPath: String): StateDefinition {
        // A state id given as a number is treated as missing and throws.
        val id = getAsStringOrNull(obj, "id") ?: throw IllegalArgumentException("StateDefinition.id is required")
        val displayName = getAsStringOrNull(obj, "display_name")
        val isConduit = getAsBooleanOrDefault(obj, "is_conduit", false)

        // 子状态机引用（可选）
        val subStateMachineId = getAsStringOrNull(obj, "sub_state_machine_id")

        // 对于非中转状态、非子机引用状态，pose_port_name 是必需的
        // 如果没有提供 pose_port_name 但有 pose_graph，则允许为空
        val posePoseGraphId = parsePoseGraphId(obj, id)
        // Conduits, reference states and states with a parsed pose graph default to "". A
        // malformed pose_graph parses to null, so a state that relies on it alone throws here.
        val posePortName = getAsStringOrNull(obj, "pose_port_name")
            ?: if (isConduit || subStateMachineId != null || posePoseGraphId != null) {
                ""  // 中转状态、子机引用状态或带有 pose_graph 的状态可以不设置 pose_port_name
            } else {
                throw IllegalArgumentException("StateDefinition.pose_port_name or pose_graph is required for state '$id'")
            }

        val poseNodeId = getAsStringOrNull(obj, "pose_node_id")

        // 播放速率，允许为 null，若非法则降级为 null
        val playRate = parsePlayRate(obj, id)

        // Missing event arrays give empty lists.
        val onEnterEvents = parseStateEventsArray(obj, "on_enter_events")
        val onExitEvents = parseStateEventsArray(obj, "on_exit_events")

        // is_entry is stored on the state, but this file picks the machine's entry from
        // entry_state_id.
        val isEntry = getAsBooleanOrDefault(obj, "is_entry", false)
        val isResult = getAsBooleanOrDefault(obj, "is_result", false)

        val animTag = getAsStringOrNull(obj, "anim_tag")
        // A missing or non-object entry_rule gives null, while an object with no type parses as
        // Always.
        val entryRuleObj = obj.get("entry_rule") as? JsonObject
        val entryRule = entryRuleObj?.let { parseRule(it) }

        // 可选：进入状态机时总是重启该状态播放；默认 false
        val alwaysResetOnEntry = getAsBooleanOrDefault(obj, "always_reset_on_entry", false)

        return StateDefinition(
            id = id,
            displayName = displayName,
            posePortName = posePortName,
            poseGraphId = posePoseGraphId,
            poseNodeId = poseNodeId,
            playRate = playRate,
            onEnterEvents = onEnterEvents,
            onExitEvents = onExitEvents,
            isEntry = isEntry,
            isResult = isResult,
            animTag = animTag,
            isConduit = isConduit,
            entryRule = entryRule,
            subStateMachineId = subStateMachineId,
            alwaysResetOnEntry = alwaysResetOnEntry,
            originalPath = currentPath
        )
    }

    /** 支持 from_state_id 为字符串或字符串数组：数组时每个元素生成一条过渡（to_state_id、rule 等共用） */
    private fun parseTransitionDefinition(obj: JsonObject): List<TransitionDefinition> {
        // The id falls back to name and then to the empty string, so unnamed transitions are
        // accepted and can share ids.
        val id = getAsStringOrNull(obj, "id") ?: getAsStringOrNull(obj, "name") ?: ""
        val fromElem = obj.get("from_state_id")
            ?: throw IllegalArgumentException("TransitionDefinition.from_state_id is required (id='$id')")
        val fromStateIds: List<String> = when {
            // Non-string array elements are dropped, and the index suffix below counts only the
            // kept ones.
            fromElem.isJsonArray -> fromElem.asJsonArray.mapNotNull { elem ->
                val s = if (elem.isJsonPrimitive && elem.asJsonPrimitive.isString) elem.asString else null
                s
            }
            fromElem.isJsonPrimitive && fromElem.asJsonPrimitive.isString -> listOf(fromElem.asString)
            else -> throw IllegalArgumentException("TransitionDefinition.from_state_id must be string or array of strings (id='$id')")
        }
        // An empty array, or one with no strings, fails here.
        require(fromStateIds.isNotEmpty()) { "TransitionDefinition.from_state_id is required (id='$id')" }
        val toStateId = getAsStringOrNull(obj, "to_state_id")
            ?: throw IllegalArgumentException("TransitionDefinition.to_state_id is required (id='$id')")
        val priority = getAsIntOrDefault(obj, "priority", 0)
        // A missing rule parses as TransitionRule.Always.
        val rule = parseRule(obj.getAsJsonObject("rule"))
        val blendMode = parseBlendMode(obj)
        val logicType = parseLogicType(obj)
        val rootMotionSource = parseRootMotionSource(obj)
        val customAlphaParam = getAsStringOrNull(obj, "custom_alpha_param")
        val blendProfileId = getAsStringOrNull(obj, "blend_profile_id")
        val customTransitionGraphId = parseCustomTransitionGraphId(obj)
        val customPoseGraphId = parseCustomPoseGraphId(obj)
        val switchMode = parseSwitchMode(obj)
        val switchAtTime = parseSwitchAtTime(obj)
        val resolvedCustomGraph = customTransitionGraphId ?: customPoseGraphId
        // custom_transition_graph wins when both graphs are set. Only CUSTOM_POSE needs one; other
        // logic types accept neither.
        if (logicType == TransitionLogicType.CUSTOM_POSE && resolvedCustomGraph == null) {
            throw IllegalArgumentException("TransitionDefinition '$id': logic_type is 'CUSTOM_POSE' but 'custom_transition_graph'/'custom_pose_graph' is missing or invalid")
        }

        // Example: id "to_idle" with ["run","walk"] gives "to_idle_0" and "to_idle_1", while a
        // one-element array keeps "to_idle". All copies share one rule instance.
        return fromStateIds.mapIndexed { index, fromStateId ->
            // 多源时加 _0, _1, ... 避免 id 重复
            val transitionId = if (fromStateIds.size > 1) "${id}_$index" else id
            TransitionDefinition(
                id = transitionId,
                fromStateId = fromStateId,
                toStateId = toStateId,
                priority = priority,
                rule = rule,
                blendMode = blendMode,
                logicType = logicType,
                rootMotionSource = rootMotionSource,
                customAlphaParam = customAlphaParam,
                blendProfileId = blendProfileId,
                customTransitionGraphId = customTransitionGraphId,
                customPoseGraphId = customPoseGraphId,
                switchMode = switchMode,
                switchAtTime = switchAtTime
            )
        }
    }

    private fun parseSwitchMode(obj: JsonObject): StateTransitionSwitchMode {
        // The first present string among the three key names wins; if none is present the mode is
        // NATURAL without a warning.
        val raw = getAsStringOrNull(obj, "switch_mode")
            ?: getAsStringOrNull(obj, "transition_switch_mode")
            ?: getAsStringOrNull(obj, "state_switch_mode")
            ?: return StateTransitionSwitchMode.NATURAL

        // Matching is trimmed and case-insensitive, so " Wait_End " selects WAIT_ANIMATION_END;
        // unknown words warn and fall back to NATURAL.
        return when (raw.trim().lowercase()) {
            "natural", "normal", "immediate", "default" -> StateTransitionSwitchMode.NATURAL
            "wait_animation_end", "wait_end", "wait_animation_finish", "wait_anim_end" -> StateTransitionSwitchMode.WAIT_ANIMATION_END
            "wait_play_time", "wait_time", "wait_until_time", "wait_to_time" -> StateTransitionSwitchMode.WAIT_PLAY_TIME
            else -> {
                LOGGER.warn("StateMachineDefinition: transition switch_mode '$raw' 非法，已回退为 NATURAL")
                StateTransitionSwitchMode.NATURAL
            }
        }
    }

    private fun parseSwitchAtTime(obj: JsonObject): Float {
        // Picks the first key present, even when its value is JSON null or text, and does not
        // consult later aliases: {"switch_at_time":"x","wait_time":1.5} gives 0.
        val key = listOf(
            "switch_at_time",
            "wait_play_time",
            "wait_time",
            "wait_time_seconds"
        ).firstNotNullOfOrNull { if (obj.get(it) != null) it else null } ?: return 0.0f

        val value = getAsFloatOrDefault(obj, key, Float.NaN)
        // The NaN default marks a failed parse; NaN, infinities and negatives all become 0.
        return if (!value.isFinite() || value < 0.0f) 0.0f else value
    }

    private fun parseCustomTransitionGraphId(obj: JsonObject): ResourceLocation? {
        // custom_transition_graph_id is checked before custom_transition_graph.
        val raw = getAsStringOrNull(obj, "custom_transition_graph_id")
            ?: getAsStringOrNull(obj, "custom_transition_graph")
            ?: return null

        val normalized = raw.trim()
        // Blank input yields null without a warning.
        if (normalized.isBlank()) return null

        return try {
            // A parsed id whose path is blank also yields null silently; only a parse exception is
            // logged.
            ResourceLocation.parse(normalized).takeIf { it.path.isNotBlank() }
        } catch (_: Exception) {
            LOGGER.warn("StateMachineDefinition: custom_transition_graph '$raw' 格式非法，将忽略")
            null
        }
    }

    /** custom_pose_graph 在缺少 custom_transition_graph 时作为自定义过渡图的备选来源 */
    private fun parseCustomPoseGraphId(obj: JsonObject): ResourceLocation? {
        // Same trimming and checks as the transition graph id, but under a single key.
        val raw = getAsStringOrNull(obj, "custom_pose_graph") ?: return null
        val normalized = raw.trim()
        if (normalized.isBlank()) return null

        return try {
            ResourceLocation.parse(normalized).takeIf { it.path.isNotBlank() }
        } catch (_: Exception) {
            LOGGER.warn("StateMachineDefinition: custom_pose_graph '$raw' 格式非法，将忽略")
            null
        }
    }

    /**
     * 解析状态的 poseGraphId
     * 支持字段名：pose_graph 和 pose_graph_id
     */
    private fun parsePoseGraphId(obj: JsonObject, stateId: String): ResourceLocation? {
        // Unlike the transition graph ids, the string is neither trimmed nor checked for blank, so
        // a present string becomes null only when parsing throws.
        val raw = getAsStringOrNull(obj, "pose_graph")
            ?: getAsStringOrNull(obj, "pose_graph_id")
            ?: return null

        return try {
            ResourceLocation.parse(raw)
        } catch (_: Exception) {
        LOGGER.warn("StateDefinition {}: pose_graph '{}' 格式非法，将忽略", stateId, raw)
            null
        }
    }

    private fun parseLogicType(obj: JsonObject): TransitionLogicType {
        // Case-insensitive but not trimmed, so " standard" warns and falls back to STANDARD.
        val raw = getAsStringOrNull(obj, "logic_type") ?: "standard"
        return when (raw.lowercase()) {
            "standard" -> TransitionLogicType.STANDARD
            "custom_alpha" -> TransitionLogicType.CUSTOM_ALPHA
            "custom_pose" -> TransitionLogicType.CUSTOM_POSE
            else -> {
                LOGGER.warn("StateMachineDefinition: transition logic_type '$raw' 非法，已回退为 STANDARD")
                TransitionLogicType.STANDARD
            }
        }
    }

    private fun parseRootMotionSource(obj: JsonObject): TransitionRootMotionSource {
        // Also accepts the camelCase key. Many aliases map to each value after trimming and
        // lowercasing, e.g. "PoseA" gives FROM_STATE and "overlay" gives TO_STATE.
        val raw = getAsStringOrNull(obj, "root_motion_source")
            ?: getAsStringOrNull(obj, "rootMotionSource")
            ?: return TransitionRootMotionSource.BLEND

        return when (raw.trim().lowercase()) {
            "blend", "default" -> TransitionRootMotionSource.BLEND
            "a", "from", "posea", "base", "basepose", "from_state", "previous", "previous_state", "source" ->
                TransitionRootMotionSource.FROM_STATE
            "b", "to", "poseb", "to_state", "next", "next_state", "target", "layer", "overlay" ->
                TransitionRootMotionSource.TO_STATE
            "none", "ignore", "zero" -> TransitionRootMotionSource.NONE
            else -> {
                LOGGER.warn("StateMachineDefinition: transition root_motion_source '$raw' 非法，已回退为 BLEND")
                TransitionRootMotionSource.BLEND
            }
        }
    }

    private fun parseBlendMode(obj: JsonObject): TransitionBlendMode {
        // A missing value gives LINEAR silently; unknown names, including padded ones, warn and
        // give LINEAR.
        val raw = getAsStringOrNull(obj, "blend_mode") ?: return TransitionBlendMode.LINEAR
        return when (raw.lowercase()) {
            "linear" -> TransitionBlendMode.LINEAR
            "ease_in_out" -> TransitionBlendMode.EASE_IN_OUT
            "cubic_in_out" -> TransitionBlendMode.CUBIC_IN_OUT
            else -> {
                LOGGER.warn("StateMachineDefinition: transition blend_mode '$raw' 非法，已回退为 LINEAR")
                TransitionBlendMode.LINEAR
            }
        }
    }

    private fun parseStateEventsArray(obj: JsonObject, fieldName: String): List<StateEventDefinition> {
        val arr = obj.getAsJsonArray(fieldName) ?: return emptyList()
        // Each entry is a bare string or an object with a string id. Objects without an id and all
        // other elements are dropped, and order is kept.
        return arr.mapNotNull { elem ->
            when {
                elem.isJsonObject -> {
                    val e = elem.asJsonObject
                    val id = getAsStringOrNull(e, "id") ?: return@mapNotNull null
                    StateEventDefinition(id)
                }
                elem.isJsonPrimitive && elem.asJsonPrimitive.isString -> {
                    StateEventDefinition(elem.asString)
                }
                else -> null
            }
        }
    }

    /**
     * 解析状态的播放速率。
     * 非法/缺失时返回 null，无需 fallback 到 1.0。
     */
    private fun parsePlayRate(obj: JsonObject, stateId: String): Float? {
        // Accepts a number or a numeric string: "1.5" gives 1.5f. Non-primitives return null
        // silently; unparsable, non-finite, zero or negative values warn and return null.
        val elem = obj.get("play_rate") as? JsonPrimitive ?: return null
        val value = try {
            if (elem.isNumber) elem.asNumber.toFloat() else elem.asString.toFloat()
        } catch (_: Exception) {
            null
        }

        if (value == null || !value.isFinite() || value <= 0f) {
            LOGGER.warn("StateDefinition $stateId: 无效的 play_rate=$elem, 将降级为 null")
            return null
        }
        return value
    }

    private fun parseRule(obj: JsonObject?): TransitionRule {
        // A null object, as from a missing rule key, means Always. Type names are case-sensitive
        // and unknown types give Never.
        if (obj == null) return TransitionRule.Always
        val type = getAsStringOrNull(obj, "type") ?: "always"
        return when (type) {
            "always" -> TransitionRule.Always
            "or" -> {
                // With no rules array, or no object children, the result is Never; a single child
                // is still wrapped in Or or And.
                val rulesArray = obj.getAsJsonArray("rules") ?: return TransitionRule.Never
                val rules = parseRuleChildren(rulesArray)
                if (rules.isEmpty()) TransitionRule.Never else TransitionRule.Or(rules)
            }
            "and" -> {
                val rulesArray = obj.getAsJsonArray("rules") ?: return TransitionRule.Never
                val rules = parseRuleChildren(rulesArray)
                if (rules.isEmpty()) TransitionRule.Never else TransitionRule.And(rules)
            }
            "not" -> {
                // The inner rule goes through parseRule, so {"type":"not","rule":{}} becomes
                // Not(Always).
                val ruleObj = obj.getAsJsonObject("rule") ?: return TransitionRule.Never
                TransitionRule.Not(parseRule(ruleObj))
            }
            "param_comparison" -> {
                // A missing param_name or op gives Never; op is passed through unchecked, and
                // threshold defaults to 0.
                val paramName = getAsStringOrNull(obj, "param_name") ?: return TransitionRule.Never
                val op = getAsStringOrNull(obj, "op") ?: return TransitionRule.Never
                val threshold = getAsFloatOrDefault(obj, "threshold", 0f)
                TransitionRule.ParamComparison(paramName, op, threshold)
            }
            "time_remaining" -> {
                val triggerTimePrimitive = obj.get("trigger_time") as? JsonPrimitive
                // A missing trigger_time uses -1. A non-numeric or non-finite value also becomes
                // -1, with a warning, while finite negatives are kept.
                val triggerTime = if (triggerTimePrimitive == null) {
                    -1.0f
                } else {
                    val value = try {
                        if (triggerTimePrimitive.isNumber) triggerTimePrimitive.asNumber.toFloat()
                        else triggerTimePrimitive.asString.toFloat()
                    } catch (_: Exception) {
                        null
                    }
                    if (value != null && value.isFinite()) {
                        value
                    } else {
                        LOGGER.warn("StateMachineDefinition: time_remaining 规则的 trigger_time 非法，将回退为 -1.0")
                        -1.0f
                    }
                }

                // 忽略已废弃的 threshold/mode/source 字段
                if (obj.has("threshold") || obj.has("mode") || obj.has("source")) {
                    // Deprecated fields only produce a warning; their values are never read.
                    LOGGER.warn("StateMachineDefinition: time_remaining 规则中使用了已废弃字段 threshold/mode/source，将忽略，仅使用 trigger_time。")
                }
                TransitionRule.TimeRemaining(triggerTime)
            }
            else -> TransitionRule.Never
        }
    }

    private fun parseRuleChildren(rulesArray: JsonArray): List<TransitionRule> {
        // Non-object children are dropped, but children that parse to Never are kept.
        return rulesArray.mapNotNull { elem ->
            if (!elem.isJsonObject) return@mapNotNull null
            parseRule(elem.asJsonObject)
        }
    }

    private fun getAsStringOrNull(obj: JsonObject, name: String): String? {
        // Only JSON strings count, so "id": 5 reads as null and a required field must be quoted.
        val elem = obj.get(name) as? JsonPrimitive ?: return null
        return if (elem.isString) elem.asString else null
    }

    private fun getAsFloatOrDefault(obj: JsonObject, name: String, default: Float): Float {
        val elem = obj.get(name) as? JsonPrimitive ?: return default
        // Numbers convert directly and strings go through toFloat, so "2.5" works; "abc" or a
        // boolean returns the default.
        return try {
            if (elem.isNumber) elem.asNumber.toFloat() else elem.asString.toFloat()
        } catch (_: Exception) {
            default
        }
    }

    private fun getAsIntOrDefault(obj: JsonObject, name: String, default: Int): Int {
        val elem = obj.get(name) as? JsonPrimitive ?: return default
        // Numbers truncate toward zero (2.9 gives 2), but the string "2.9" fails toInt and gives
        // the default.
        return try {
            if (elem.isNumber) elem.asNumber.toInt() else elem.asString.toInt()
        } catch (_: Exception) {
            default
        }
    }

    private fun getAsBooleanOrDefault(obj: JsonObject, name: String, default: Boolean): Boolean {
        val elem = obj.get(name) as? JsonPrimitive ?: return default
        // Accepts real booleans or the strings "true"/"false" in any case; numbers, padded strings
        // and other text give the default.
        return when {
            elem.isBoolean -> elem.asBoolean
            elem.isString -> {
                val normalized = elem.asString.lowercase()
                when (normalized) {
                    "true" -> true
                    "false" -> false
                    else -> default
                }
            }
            else -> default
        }
    }
}
