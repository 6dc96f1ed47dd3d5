/*
 * Converts the editor's authoring graph JSON (format_version 5, with an execution array and a ui
 * object) into the runtime graph envelope that SparkGraphAssetCodec.decodeLegacy reads. It also
 * builds new authoring templates and rewrites older authoring JSON in place into its current
 * shape. Every public path first pulls nodes through authoringNodes, which joins each execution
 * entry with the ui entry of the same id. Settings come from the single graph_settings node.
 * decode works on a canonicalized copy, so port renames and alias folding are done before
 * toLegacyEnvelope checks and translates each node against its SparkNodeCatalog spec.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.parallel_graph.catalog.NodeSpecDto
import cn.tallenia.spark_core.animation.parallel_graph.catalog.PortSpecDto
import cn.tallenia.spark_core.animation.parallel_graph.catalog.SparkNodeCatalog
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import net.minecraft.resources.ResourceLocation

object ForMcAnimationGraphAuthoringCodec {
    const val GRAPH_SETTINGS_NODE = "sparkcore:graph_settings"
    const val FINAL_POSE_NODE = "sparkcore:final_pose"
    const val RIGPASS_OUTPUT_NODE = "sparkcore:rigpass_output"
    private const val ACTIVE_ANIMATION_NODE = "sparkcore:active_animation"
    private const val ACTIVE_ANIMATION_INPUT = "inputPose"
    private const val ACTIVE_ANIMATION_OUTPUT = "pose"
    /**
     * The legacy input name is the same string as the current output name, so a "pose" socket is
     * only rewritten when it sits on the input (to) side of a link.
     */
    private const val ACTIVE_ANIMATION_LEGACY_INPUT = "pose"
    private const val ACTIVE_ANIMATION_LEGACY_OUTPUT = "action"

    /**
     * Every check must pass: format_version must be a JSON number equal to 5 (a string "5" fails),
     * execution must be an array and ui an object. The graph_settings node may come from either an
     * execution "type" or a ui "defId".
     */
    fun isAuthoringBlueprint(obj: JsonObject): Boolean {
        val version = obj.getAsIntOrNull("format_version") ?: return false
        if (version != 5) return false
        if (obj.getAsJsonArrayOrNull("execution") == null) return false
        if (obj.getAsJsonObjectOrNull("ui") == null) return false
        return authoringNodes(obj).any { it.implId == GRAPH_SETTINGS_NODE }
    }

    /**
     * Returns null for anything that is not an authoring blueprint. Otherwise it returns the first
     * numeric key found in this order: spark_graph_version, graph_version, version. Unlike
     * toLegacyEnvelope, it does not fall back to 1.
     */
    fun graphVersion(obj: JsonObject): Int? {
        if (!isAuthoringBlueprint(obj)) return null
        return settingsValues(obj).getAsIntOrNull("spark_graph_version")
            ?: settingsValues(obj).getAsIntOrNull("graph_version")
            ?: settingsValues(obj).getAsIntOrNull("version")
    }

    /**
     * The caller's JSON is never changed, because canonicalization runs on a deep copy. The
     * blueprint check runs after canonicalization, but canonicalization leaves non-blueprints
     * untouched, so the result is the same as checking first. Any missing output node or invalid
     * node surfaces as a GraphLoadException from toLegacyEnvelope.
     */
    fun decode(graphId: ResourceLocation?, json: JsonElement, sidecarConfig: JsonObject? = null): ParallelGraphDefinition {
        if (!json.isJsonObject) {
            throw GraphLoadException(graphId, "for-mc 作者格式根节点必须是 JSON Object")
        }
        val root = json.asJsonObject
        val canonicalRoot = canonicalizedAuthoringRoot(root)
        if (!isAuthoringBlueprint(canonicalRoot)) {
            throw GraphLoadException(graphId, "for-mc 作者格式缺少 $GRAPH_SETTINGS_NODE 节点或 execution/ui 结构")
        }
        return SparkGraphAssetCodec.decodeLegacy(graphId, toLegacyEnvelope(graphId, canonicalRoot, sidecarConfig))
    }

    /**
     * Deep-copies root and canonicalizes the copy. The argument is left as it was, even when
     * nothing needed changing.
     */
    fun canonicalizedAuthoringRoot(root: JsonObject): JsonObject {
        val copy = root.deepCopy()
        canonicalizeAuthoringRootInPlace(copy)
        return copy
    }

    /**
     * Returns whether any field was rewritten, so a caller can decide whether to save the file
     * again. Each step is written as step() || changed, so the step runs even when changed is
     * already true. Writing changed || step() would short-circuit and skip the later rewrites.
     * Dynamic ports and active_animation sockets are fixed first, then each node that has a
     * catalog spec gets alias folding, weight normalization and removal of stale fields.
     */
    fun canonicalizeAuthoringRootInPlace(root: JsonObject): Boolean {
        if (!isAuthoringBlueprint(root)) return false
        var changed = canonicalizeDynamicPorts(root)
        changed = canonicalizeActiveAnimationPorts(root) || changed

        // Nodes whose implId is not in the catalog are skipped here; toLegacyEnvelope rejects them
        // later.
        for (node in authoringNodes(root)) {
            val spec = SparkNodeCatalog.getNodeSpec(node.implId) ?: continue
            changed = canonicalizeInputObject(node.ui?.getAsJsonObjectOrNull("inputValues"), spec) || changed
            changed = canonicalizeExecutionInputs(node.exec?.getAsJsonObjectOrNull("inputs"), spec) || changed
            changed = canonicalizeInputObject(node.exec?.getAsJsonObjectOrNull("default_params"), spec) || changed
            changed = canonicalizeNodeSpecificLegacyFields(node, spec) || changed
        }
        return changed
    }

    /**
     * Works only on ui nodes. The node's type is read from defId alone, because that is what
     * canonicalizeLayeredBlendDynamicPort matches on.
     */
    private fun canonicalizeDynamicPorts(root: JsonObject): Boolean {
        var changed = false
        root.getAsJsonObjectOrNull("ui")?.getAsJsonArrayOrNull("nodes")?.forEach { nodeEl ->
            val node = nodeEl.asJsonObjectOrNull() ?: return@forEach
            val implId = node.getAsStringOrNull("defId")
            changed = canonicalizeDynamicPortArray(node.getAsJsonArrayOrNull("dynamicInputs"), implId) || changed
            changed = canonicalizeDynamicPortArray(node.getAsJsonArrayOrNull("dynamicOutputs"), implId) || changed
        }
        return changed
    }

    /**
     * implById is built before any renaming, and it maps node ids, not socket names, so later
     * edits do not affect the lookups. The three passes cover every place a socket name can be
     * stored: the node's own inputs and outputs maps, link entries in other execution nodes'
     * inputs, and ui connections.
     */
    private fun canonicalizeActiveAnimationPorts(root: JsonObject): Boolean {
        var changed = false
        val nodes = authoringNodes(root)
        val implById = nodes.associate { it.id to it.implId }

        nodes.filter { it.implId == ACTIVE_ANIMATION_NODE }.forEach { node ->
            changed = renameObjectEntry(node.exec?.getAsJsonObjectOrNull("inputs"), ACTIVE_ANIMATION_LEGACY_INPUT, ACTIVE_ANIMATION_INPUT) || changed
            changed = renameObjectEntry(node.exec?.getAsJsonObjectOrNull("outputs"), ACTIVE_ANIMATION_LEGACY_OUTPUT, ACTIVE_ANIMATION_OUTPUT) || changed
        }

        // Rewrites links held by downstream nodes: any link whose source is an active_animation
        // node and whose socket is still "action" is pointed at "pose".
        root.getAsJsonArrayOrNull("execution")?.forEach { nodeEl ->
            val node = nodeEl.asJsonObjectOrNull() ?: return@forEach
            val inputs = node.getAsJsonObjectOrNull("inputs") ?: return@forEach
            inputs.entrySet().forEach { (_, valueEl) ->
                val input = valueEl.asJsonObjectOrNull() ?: return@forEach
                if (input.getAsStringOrNull("type") != "link") return@forEach
                val sourceNode = input.getAsStringOrNull("nodeId") ?: input.getAsStringOrNull("node_id") ?: return@forEach
                if (implById[sourceNode] != ACTIVE_ANIMATION_NODE) return@forEach
                // Whichever of socket or port_name holds a string is rewritten under that same
                // key, so the link keeps its original key style.
                val socketKey = input.firstStringKey("socket", "port_name") ?: return@forEach
                if (input.getAsStringOrNull(socketKey) == ACTIVE_ANIMATION_LEGACY_OUTPUT) {
                    input.addProperty(socketKey, ACTIVE_ANIMATION_OUTPUT)
                    changed = true
                }
            }
        }

        // A connection can name its ends with several key spellings. firstStringKey picks
        // whichever spelling is present, and the rewrite writes back under that same key.
        root.getAsJsonObjectOrNull("ui")?.getAsJsonArrayOrNull("connections")?.forEach { connectionEl ->
            val connection = connectionEl.asJsonObjectOrNull() ?: return@forEach
            val fromKey = connection.firstStringKey("fromNode", "from", "source_node")
            val fromSocketKey = connection.firstStringKey("fromSocket", "fromPort", "source_port")
            val fromNode = fromKey?.let { connection.getAsStringOrNull(it) }
            if (fromNode != null
                && implById[fromNode] == ACTIVE_ANIMATION_NODE
                && fromSocketKey != null
                && connection.getAsStringOrNull(fromSocketKey) == ACTIVE_ANIMATION_LEGACY_OUTPUT
            ) {
                connection.addProperty(fromSocketKey, ACTIVE_ANIMATION_OUTPUT)
                changed = true
            }

            // The input side is checked separately, so a connection between two active_animation
            // nodes can have both of its ends rewritten.
            val toKey = connection.firstStringKey("toNode", "to", "target_node")
            val toSocketKey = connection.firstStringKey("toSocket", "toPort", "target_port")
            val toNode = toKey?.let { connection.getAsStringOrNull(it) }
            if (toNode != null
                && implById[toNode] == ACTIVE_ANIMATION_NODE
                && toSocketKey != null
                && connection.getAsStringOrNull(toSocketKey) == ACTIVE_ANIMATION_LEGACY_INPUT
            ) {
                connection.addProperty(toSocketKey, ACTIVE_ANIMATION_INPUT)
                changed = true
            }
        }

        return changed
    }

    /**
     * Returns true whenever oldName was present, even if newName already existed. In that case the
     * existing newName value wins and the old value is simply dropped. Example: {pose:A,
     * inputPose:B} becomes {inputPose:B}.
     */
    private fun renameObjectEntry(obj: JsonObject?, oldName: String, newName: String): Boolean {
        if (obj == null || !obj.has(oldName)) return false
        if (!obj.has(newName)) {
            obj.add(newName, obj.get(oldName).deepCopy())
        }
        obj.remove(oldName)
        return true
    }

    /**
     * Returns the first key whose value is a JSON string. Keys that are absent, or hold numbers or
     * objects, are skipped.
     */
    private fun JsonObject.firstStringKey(vararg keys: String): String? {
        return keys.firstOrNull { getAsStringOrNull(it) != null }
    }

    /**
     * Fills a missing name from displayName, then id, then an empty string. It then fills a
     * missing displayName from that name. Example: {id:"x"} ends as name "x", displayName "x".
     * Entries that are not objects are ignored.
     */
    private fun canonicalizeDynamicPortArray(ports: JsonArray?, implId: String?): Boolean {
        if (ports == null) return false
        var changed = false
        ports.forEach { portEl ->
            val port = portEl.asJsonObjectOrNull() ?: return@forEach
            if (port.getAsStringOrNull("name") == null) {
                val display = port.getAsStringOrNull("displayName") ?: port.getAsStringOrNull("id") ?: ""
                port.addProperty("name", display)
                changed = true
            }
            if (port.getAsStringOrNull("displayName") == null) {
                val name = port.getAsStringOrNull("name") ?: ""
                port.addProperty("displayName", name)
                changed = true
            }
            // Runs after the generic fill, so for layered_blend weight ports its fixed label
            // overwrites whatever name was just filled in.
            changed = canonicalizeLayeredBlendDynamicPort(port, implId) || changed
        }
        return changed
    }

    /**
     * Only applies to layered_blend ports whose id is exactly layer<N>_weight. The label uses a
     * 1-based number: id "layer0_weight" gets label "替换强度 1". It forces type float and drops
     * customTypeId, so the port is a plain number input.
     */
    private fun canonicalizeLayeredBlendDynamicPort(port: JsonObject, implId: String?): Boolean {
        if (implId != "sparkcore:layered_blend") return false
        val id = port.getAsStringOrNull("id") ?: return false
        val index = Regex("layer(\\d+)_weight").matchEntire(id)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: return false
        var changed = false
        val label = "替换强度 ${index + 1}"
        if (port.getAsStringOrNull("name") != label) {
            port.addProperty("name", label)
            changed = true
        }
        if (port.getAsStringOrNull("displayName") != label) {
            port.addProperty("displayName", label)
            changed = true
        }
        if (port.getAsStringOrNull("type")?.lowercase() != "float") {
            port.addProperty("type", "float")
            changed = true
        }
        if (port.has("customTypeId")) {
            port.remove("customTypeId")
            changed = true
        }
        // A missing or null default becomes 0.0, and a numeric string such as " 0.5 " becomes the
        // number 0.5. A non-numeric string, or any other value, is left unchanged.
        val defaultValue = port.get("defaultValue")
        if (defaultValue == null || defaultValue.isJsonNull) {
            port.addProperty("defaultValue", 0.0)
            changed = true
        } else if (defaultValue.isJsonPrimitive && defaultValue.asJsonPrimitive.isString) {
            defaultValue.asString.trim().toDoubleOrNull()?.let {
                port.addProperty("defaultValue", it)
                changed = true
            }
        }
        return changed
    }

    /**
     * Builds a minimal pose graph: graph_settings, a clip node, and final_pose linked from
     * clip.pose to final_pose.inputPose. The clip's output targets and final_pose's link input are
     * written to match. display_name is the last path segment of the id, so "mymod:entity/wolf"
     * gives "wolf". A null skeletonId is stored as an empty string, which toLegacyEnvelope later
     * omits.
     */
    fun createTemplate(graphId: ResourceLocation, skeletonId: ResourceLocation? = null, metadata: JsonObject = JsonObject()): JsonObject {
        val root = JsonObject()
        root.addProperty("format_version", 5)
        root.addProperty("_version", 0L)

        val execution = JsonArray()
        execution.add(
            execNode(
                id = "graph_settings",
                implId = GRAPH_SETTINGS_NODE,
                inputs = valueInputs(
                    "display_name" to JsonPrimitive(graphId.path.substringAfterLast('/')),
                    "graph_id" to JsonPrimitive(graphId.toString()),
                    "skeleton_id" to JsonPrimitive(skeletonId?.toString() ?: ""),
                    "parallelism" to JsonPrimitive("auto")
                )
            )
        )
        execution.add(
            execNode(
                id = "clip",
                implId = "sparkcore:clip",
                inputs = valueInputs(
                    "animationName" to JsonPrimitive(""),
                    "sourceModelIndex" to JsonPrimitive(""),
                    "sourceModelPath" to JsonPrimitive(""),
                    "sourceModelType" to JsonPrimitive(""),
                    "playSpeed" to JsonPrimitive(1.0),
                    "loop" to JsonPrimitive(true)
                ),
                outputs = outputs("pose", "final_pose", "inputPose")
            )
        )
        execution.add(
            execNode(
                id = "final_pose",
                implId = FINAL_POSE_NODE,
                inputs = linkInputs("inputPose", "clip", "pose"),
                outputs = outputs("pose")
            )
        )
        root.add("execution", execution)

        val ui = JsonObject()
        val nodes = JsonArray()
        // The clip's ui inputValues are derived from its execution inputs (execution[1], the clip
        // node added just above), so both copies start identical. graph_settings gets no ui node;
        // isAuthoringBlueprint still finds it through its execution "type".
        nodes.add(uiNode("clip", "sparkcore:clip", -220f, 120f, execution[1].asJsonObject.getAsJsonObject("inputs")))
        nodes.add(uiNode("final_pose", FINAL_POSE_NODE, 140f, 120f, JsonObject()))
        ui.add("nodes", nodes)
        val connections = JsonArray()
        connections.add(JsonObject().apply {
            addProperty("fromNode", "clip")
            addProperty("fromSocket", "pose")
            addProperty("toNode", "final_pose")
            addProperty("toSocket", "inputPose")
        })
        ui.add("connections", connections)
        ui.add("regions", JsonArray())
        root.add("ui", ui)
        return root
    }

    /**
     * Same layout as createTemplate, but the output node is rigpass_output fed by a rigpass_ik_env
     * node over the ikEnv socket. resolveAuthoringOutputPort then selects the ikEnv output for
     * this graph.
     */
    fun createRigPassTemplate(graphId: ResourceLocation, skeletonId: ResourceLocation? = null, metadata: JsonObject = JsonObject()): JsonObject {
        val root = JsonObject()
        root.addProperty("format_version", 5)
        root.addProperty("_version", 0L)

        val execution = JsonArray()
        execution.add(
            execNode(
                id = "graph_settings",
                implId = GRAPH_SETTINGS_NODE,
                inputs = valueInputs(
                    "display_name" to JsonPrimitive(graphId.path.substringAfterLast('/')),
                    "graph_id" to JsonPrimitive(graphId.toString()),
                    "skeleton_id" to JsonPrimitive(skeletonId?.toString() ?: ""),
                    "parallelism" to JsonPrimitive("auto")
                )
            )
        )
        execution.add(
            execNode(
                id = "rigpass_ik_env",
                implId = "sparkcore:rigpass_ik_env",
                inputs = valueInputs(
                    "trace_start_offset" to JsonPrimitive(-0.5),
                    "trace_end_offset" to JsonPrimitive(1.5),
                    "sweep_radius" to JsonPrimitive(0.2)
                ),
                outputs = outputs("ikEnv", "rigpass_output", "ikEnv")
            )
        )
        execution.add(
            execNode(
                id = "rigpass_output",
                implId = RIGPASS_OUTPUT_NODE,
                inputs = linkInputs("ikEnv", "rigpass_ik_env", "ikEnv"),
                outputs = outputs("ikEnv")
            )
        )
        root.add("execution", execution)

        val ui = JsonObject()
        val nodes = JsonArray()
        nodes.add(uiNode("rigpass_ik_env", "sparkcore:rigpass_ik_env", -220f, 120f, execution[1].asJsonObject.getAsJsonObject("inputs")))
        nodes.add(uiNode("rigpass_output", RIGPASS_OUTPUT_NODE, 180f, 120f, JsonObject()))
        ui.add("nodes", nodes)
        val connections = JsonArray()
        connections.add(JsonObject().apply {
            addProperty("fromNode", "rigpass_ik_env")
            addProperty("fromSocket", "ikEnv")
            addProperty("toNode", "rigpass_output")
            addProperty("toSocket", "ikEnv")
        })
        ui.add("connections", connections)
        ui.add("regions", JsonArray())
        root.add("ui", ui)
        return root
    }

    /**
     * Reads the sidecar configuration from the graph_settings values. A root without a settings
     * node yields an empty settings object.
     */
    fun extractSidecarConfig(root: JsonObject, metadataDefaults: JsonObject = JsonObject()): JsonObject {
        return SparkAnimationGraphSidecarConfig.fromAuthoringSettings(settingsValues(root), metadataDefaults)
    }

    /**
     * Returns null when the root is not a blueprint, graph_id is missing or blank, or
     * ResourceLocation.tryParse rejects the text.
     */
    fun authoringGraphId(root: JsonObject): ResourceLocation? {
        if (!isAuthoringBlueprint(root)) return null
        return settingsValues(root).getAsStringOrNull("graph_id")
            ?.takeIf { it.isNotBlank() }
            ?.let(ResourceLocation::tryParse)
    }

    /**
     * The asset id is chosen in this order: settings graph_id, then the root's asset_id, then the
     * graphId argument. A blank or unparsable choice throws. The output port is resolved before
     * anything is built, so a graph with a wrong count of output nodes fails early. The
     * graph_settings node is used only for header fields and never becomes an execution node.
     */
    internal fun toLegacyEnvelope(graphId: ResourceLocation?, root: JsonObject, sidecarConfig: JsonObject? = null): JsonObject {
        val settings = settingsValues(root)
        val assetId = parseResourceLocation(
            graphId,
            settings.getAsStringOrNull("graph_id")
                ?: root.getAsStringOrNull("asset_id")
                ?: graphId?.toString(),
            "graph_id"
        )
        val nodes = authoringNodes(root)
        val outputPort = resolveAuthoringOutputPort(assetId, nodes)

        val legacy = JsonObject()
        legacy.addProperty("asset_type", "spark_graph")
        legacy.addProperty("asset_id", assetId.toString())
        legacy.addProperty("format_version", 5)
        // A missing or non-numeric _version becomes 0. The graph version key order matches
        // graphVersion, with 1 as the final default.
        legacy.addProperty("_version", root.getAsLongOrNull("_version") ?: 0L)
        val sparkGraphVersion = settings.getAsIntOrNull("spark_graph_version")
            ?: settings.getAsIntOrNull("graph_version")
            ?: settings.getAsIntOrNull("version")
            ?: 1
        legacy.addProperty("spark_graph_version", sparkGraphVersion)

        // Blank skeleton_id and parallelism strings are left out, not written as empty values.
        settings.getAsStringOrNull("skeleton_id")?.takeIf { it.isNotBlank() }?.let {
            legacy.addProperty("skeleton_id", it)
        }
        settings.getAsStringOrNull("parallelism")?.takeIf { it.isNotBlank() }?.let {
            legacy.add("parallelism", JsonPrimitive(it))
        }
        // Each of these settings may be stored either as real JSON or as a JSON string. Empty
        // strings and empty containers are skipped, except an empty rig_pass_budget object.
        copyParsedSettings(settings, legacy, "parameters_json", "parameters", JsonObject::class.java)
        copyParsedSettings(settings, legacy, "blend_profiles_json", "blend_profiles", JsonArray::class.java)
        copyParsedSettings(settings, legacy, "blend_spaces_json", "blend_spaces", JsonArray::class.java)
        copyParsedSettings(settings, legacy, "metadata_json", "metadata", JsonObject::class.java)
        copyParsedSettings(settings, legacy, "rig_pass_budget_json", "rig_pass_budget", JsonObject::class.java)
        // Only a real JSON boolean is copied; a string "true" is ignored.
        settings.getAsBooleanOrNull("rig_pass_enabled")?.let { legacy.addProperty("rig_pass_enabled", it) }
        settings.getAsStringOrNull("rig_pass_graph_id")?.takeIf { it.isNotBlank() }?.let { legacy.addProperty("rig_pass_graph_id", it) }
        // A sidecar passed in by the caller replaces the one derived from settings; it is not
        // merged with it.
        val sidecar = sidecarConfig ?: extractSidecarConfig(root)
        SparkAnimationGraphSidecarConfig.applyToLegacyEnvelope(legacy, sidecar)

        legacy.add("output_port", outputPort)

        val execution = JsonArray()
        nodes
            .filterNot { it.implId == GRAPH_SETTINGS_NODE }
            .forEach { node ->
                execution.add(buildLegacyExecutionNode(assetId, node))
            }
        legacy.add("execution", execution)
        // The id set includes graph_settings. buildLegacyUi drops that node and its connections
        // separately.
        legacy.add("ui", buildLegacyUi(root, nodes.map { it.id }.toSet()))
        return legacy
    }

    /**
     * Exactly one output node of one kind is accepted. One final_pose and no rigpass_output gives
     * port "pose"; the reverse gives "ikEnv". Zero nodes, two final_pose nodes, or one of each all
     * throw.
     */
    private fun resolveAuthoringOutputPort(graphId: ResourceLocation?, nodes: List<AuthoringNode>): JsonObject {
        val finalPoses = nodes.filter { it.implId == FINAL_POSE_NODE }
        val rigPassOutputs = nodes.filter { it.implId == RIGPASS_OUTPUT_NODE }
        val outputPort = JsonObject()
        when {
            finalPoses.size == 1 && rigPassOutputs.isEmpty() -> {
                outputPort.addProperty("node_id", finalPoses.single().id)
                outputPort.addProperty("port_name", "pose")
            }
            rigPassOutputs.size == 1 && finalPoses.isEmpty() -> {
                outputPort.addProperty("node_id", rigPassOutputs.single().id)
                outputPort.addProperty("port_name", "ikEnv")
            }
            else -> throw GraphLoadException(graphId, "for-mc 作者格式必须恰好包含一个 $FINAL_POSE_NODE 或一个 $RIGPASS_OUTPUT_NODE 节点")
        }
        return outputPort
    }

    /**
     * Checks are made in this order: the removed action_player node, then a catalog lookup, then
     * authoring_only specs. Each failure throws with the node's implId. Dynamic ports declared in
     * the ui are added to the catalog ports before inputs, outputs and defaults are built, so they
     * take part in the same filtering.
     */
    private fun buildLegacyExecutionNode(graphId: ResourceLocation?, node: AuthoringNode): JsonObject {
        if (node.implId == "sparkcore:action_player") {
            throw GraphLoadException(graphId, "Action 播放器节点已移除，请删除旧节点，并通过状态树向 Action 插槽发送播放请求")
        }
        val spec = SparkNodeCatalog.getNodeSpec(node.implId)
            ?: throw GraphLoadException(graphId, "for-mc 作者格式包含未声明的 Spark 动画节点: ${node.implId}")
        if (spec.authoring_only) {
            throw GraphLoadException(graphId, "节点 ${node.implId} 只能用于编辑器元数据, 不能进入运行时图")
        }
        val inputPorts = spec.input_ports.withDynamicPorts(node.ui?.getAsJsonArrayOrNull("dynamicInputs"))
        val outputPorts = spec.output_ports.withDynamicPorts(node.ui?.getAsJsonArrayOrNull("dynamicOutputs"))
        val inputPortNames = inputPorts.map { it.name }.toSet()
        val defaultParamNames = spec.default_params.entrySet().map { it.key }.toSet()
        val inputValues = collectInputValues(node)
        // Runs before the legacy object is built, so a node with a linked parameter fails the
        // whole load.
        rejectLinkedParameterPorts(graphId, node, inputPortNames, defaultParamNames)

        val legacy = JsonObject()
        legacy.addProperty("id", node.id)
        legacy.addProperty("type", node.implId)
        legacy.addProperty("spark_node_type", spec.type)
        legacy.add("input_ports", encodePorts(inputPorts))
        legacy.add("output_ports", encodePorts(outputPorts))
        legacy.add("default_params", buildDefaultParams(spec, inputPortNames, inputValues))
        // A missing or non-numeric lod_threshold is written as -1.
        legacy.addProperty("lod_threshold", node.exec?.getAsIntOrNull("lod_threshold") ?: -1)
        legacy.add("inputs", buildRuntimeInputs(node, inputPorts, inputValues))
        legacy.add("outputs", buildRuntimeOutputs(node, outputPorts))
        return legacy
    }

    /**
     * Only inputs that are catalog default params but not also input ports are checked. A name
     * that is both a port and a param may still be linked. Value entries and non-object entries
     * pass through.
     */
    private fun rejectLinkedParameterPorts(
        graphId: ResourceLocation?,
        node: AuthoringNode,
        inputPortNames: Set<String>,
        defaultParamNames: Set<String>
    ) {
        val inputs = node.exec?.getAsJsonObjectOrNull("inputs") ?: return
        inputs.entrySet().forEach { (name, value) ->
            if (name in inputPortNames || name !in defaultParamNames) return@forEach
            val input = value.asJsonObjectOrNull() ?: return@forEach
            if (input.getAsStringOrNull("type") == "link") {
                throw GraphLoadException(
                    graphId,
                    "节点 ${node.id} 的参数 $name 是 Spark default_param, 当前不能连接到其他节点；请改为字面值或 \$参数绑定"
                )
            }
        }
    }

    /**
     * Starts from the catalog defaults and overlays every collected input value. The only values
     * skipped are those whose name is a port that is not also a declared param. Example: catalog
     * {speed:1}, port inputPose, values {speed:2, inputPose:null, extra:3} give {speed:2,
     * extra:3}.
     */
    private fun buildDefaultParams(spec: NodeSpecDto, inputPortNames: Set<String>, inputValues: JsonObject): JsonObject {
        val params = spec.default_params.deepCopy()
        inputValues.entrySet().forEach { (name, value) ->
            if (name in inputPortNames && !spec.default_params.has(name)) return@forEach
            params.add(name, value.deepCopy())
        }
        return params
    }

    /**
     * Copies defaults from fallbackRoot (read from its execution array by id, type and
     * default_params) into root nodes that lack them. A node is matched by id and must also have
     * the same implId. Values are written into both exec.default_params and ui.inputValues under
     * the canonical name, and any alias key is removed. A value already set on the node, or any
     * input port name, is never overwritten.
     */
    fun hydrateMissingDefaultParams(root: JsonObject, fallbackRoot: JsonObject): Boolean {
        if (!isAuthoringBlueprint(root)) return false
        val fallbackById = fallbackExecutionDefaults(fallbackRoot)
        if (fallbackById.isEmpty()) return false
        var changed = false
        authoringNodes(root).forEach { node ->
            val spec = SparkNodeCatalog.getNodeSpec(node.implId) ?: return@forEach
            val fallback = fallbackById[node.id] ?: return@forEach
            if (fallback.implId != node.implId) return@forEach
            val inputPortNames = spec.input_ports
                .withDynamicPorts(node.ui?.getAsJsonArrayOrNull("dynamicInputs"))
                .map { it.name }
                .toSet()
            // param_aliases maps canonical to alias. This reverse map lets a fallback key stored
            // under an alias be counted as its canonical name.
            val aliasToCanonical = spec.param_aliases.entries.associate { (canonical, alias) -> alias to canonical }
            // A linked set keeps catalog keys first, then fallback-only keys, and drops
            // duplicates. Example: catalog {speed}, fallback {spd (alias of speed), blend} gives
            // [speed, blend].
            val candidateKeys = linkedSetOf<String>().apply {
                spec.default_params.entrySet().forEach { (name, _) -> add(name) }
                fallback.defaultParams.entrySet().forEach { (name, _) ->
                    if (name !in inputPortNames) {
                        add(aliasToCanonical[name] ?: name)
                    }
                }
            }
            val missing = JsonObject()
            candidateKeys.forEach { name ->
                if (name in inputPortNames) return@forEach
                val alias = spec.param_aliases[name]
                if (nodeHasExplicitValue(node, spec, name, alias)) return@forEach
                // Looks up the canonical key first, then the alias key in the fallback defaults.
                val value = fallback.defaultParams.get(name)
                    ?: alias?.let { fallback.defaultParams.get(it) }
                if (value != null) {
                    missing.add(name, value.deepCopy())
                }
            }
            if (missing.entrySet().isEmpty()) return@forEach
            // The default_params object is created on demand. changed becomes true for each entry
            // written.
            node.exec?.let { execObj ->
                val defaults = execObj.getAsJsonObjectOrNull("default_params")
                    ?: JsonObject().also { execObj.add("default_params", it) }
                missing.entrySet().forEach { (canonical, value) ->
                    val alias = spec.param_aliases[canonical]
                    defaults.add(canonical, value.deepCopy())
                    if (alias != null) {
                        defaults.remove(alias)
                    }
                    changed = true
                }
            }
            // The same values go into ui.inputValues, because collectInputValues reads ui values
            // first. Without them, a stale ui entry could hide the hydrated default.
            node.ui?.let { uiObj ->
                val values = uiObj.getAsJsonObjectOrNull("inputValues")
                    ?: JsonObject().also { uiObj.add("inputValues", it) }
                missing.entrySet().forEach { (canonical, value) ->
                    val alias = spec.param_aliases[canonical]
                    values.add(canonical, value.deepCopy())
                    if (alias != null) {
                        values.remove(alias)
                    }
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * Later execution entries with the same id replace earlier ones. Entries missing an id, a
     * string type or a default_params object are skipped.
     */
    private fun fallbackExecutionDefaults(root: JsonObject): Map<String, FallbackNodeDefaults> {
        val result = linkedMapOf<String, FallbackNodeDefaults>()
        root.getAsJsonArrayOrNull("execution")?.forEach { nodeEl ->
            val node = nodeEl.asJsonObjectOrNull() ?: return@forEach
            val id = node.getAsStringOrNull("id") ?: return@forEach
            val implId = node.getAsStringOrNull("type") ?: return@forEach
            val defaults = node.getAsJsonObjectOrNull("default_params") ?: return@forEach
            result[id] = FallbackNodeDefaults(implId, defaults)
        }
        return result
    }

    /**
     * A value counts as explicit if the ui holds the key, or exec inputs hold a value-type (or
     * non-object) entry for it. An exec default that differs from the catalog, or has no catalog
     * counterpart, also counts. A link input is not explicit, so a linked param can still receive
     * a fallback default.
     */
    private fun nodeHasExplicitValue(node: AuthoringNode, spec: NodeSpecDto, name: String, alias: String?): Boolean {
        fun JsonObject?.hasEither(key: String, aliasKey: String?): Boolean {
            if (this == null) return false
            return has(key) || (aliasKey != null && has(aliasKey))
        }

        if (node.ui?.getAsJsonObjectOrNull("inputValues").hasEither(name, alias)) return true

        val inputs = node.exec?.getAsJsonObjectOrNull("inputs")
        if (inputs.hasEither(name, alias)) {
            val input = inputs?.get(name)?.asJsonObjectOrNull()
                ?: alias?.let { inputs?.get(it)?.asJsonObjectOrNull() }
            if (input == null || input.getAsStringOrNull("type") == "value") {
                return true
            }
        }

        val defaults = node.exec?.getAsJsonObjectOrNull("default_params") ?: return false
        val explicitDefault = defaults.get(name) ?: alias?.let { defaults.get(it) } ?: return false
        val catalogDefault = spec.default_params.get(name) ?: alias?.let { spec.default_params.get(it) }
        // Compares the serialized JSON text. A default equal to the catalog default, e.g. both
        // 1.0, is treated as not set, so a fallback value may replace it.
        return catalogDefault == null || explicitDefault.toString() != catalogDefault.toString()
    }

    /**
     * Produces exactly one entry per port, and exec inputs that match no port are dropped. An
     * existing entry that already has a "type" (for example a link) is copied unchanged. Otherwise
     * it becomes a value input, using the collected value or JSON null.
     */
    private fun buildRuntimeInputs(node: AuthoringNode, inputPorts: List<PortSpecDto>, inputValues: JsonObject): JsonObject {
        val original = node.exec?.getAsJsonObjectOrNull("inputs") ?: JsonObject()
        val inputs = JsonObject()
        inputPorts.forEach { port ->
            val existing = original.get(port.name)?.asJsonObjectOrNull()?.deepCopy() ?: JsonObject()
            if (!existing.has("type")) {
                existing.addProperty("type", "value")
                existing.add("value", inputValues.get(port.name)?.deepCopy() ?: JsonNull.INSTANCE)
            }
            inputs.add(port.name, existing)
        }
        return inputs
    }

    /**
     * Keeps each port's existing target array, or writes an empty array. Output keys that match no
     * port are dropped.
     */
    private fun buildRuntimeOutputs(node: AuthoringNode, outputPorts: List<PortSpecDto>): JsonObject {
        val original = node.exec?.getAsJsonObjectOrNull("outputs") ?: JsonObject()
        val outputs = JsonObject()
        outputPorts.forEach { port ->
            outputs.add(port.name, original.getAsJsonArrayOrNull(port.name)?.deepCopy() ?: JsonArray())
        }
        return outputs
    }

    /**
     * Copies the whole ui object, then replaces nodes with only the known, non-settings nodes.
     * Connections are kept only when both ends are known. A connection read through
     * source_node/target_node keys has no from/to here, so it is not kept. The literal id
     * "graph_settings" is also excluded as an endpoint.
     */
    private fun buildLegacyUi(root: JsonObject, knownNodeIds: Set<String>): JsonObject {
        val rawUi = root.getAsJsonObjectOrNull("ui") ?: JsonObject()
        val ui = rawUi.deepCopy()
        val nodes = JsonArray()
        rawUi.getAsJsonArrayOrNull("nodes")?.forEach { nodeEl ->
            val node = nodeEl.asJsonObjectOrNull() ?: return@forEach
            val id = node.getAsStringOrNull("id") ?: return@forEach
            val defId = node.getAsStringOrNull("defId")
            if (id in knownNodeIds && defId != GRAPH_SETTINGS_NODE) {
                nodes.add(node.deepCopy())
            }
        }
        ui.add("nodes", nodes)

        val connections = JsonArray()
        rawUi.getAsJsonArrayOrNull("connections")?.forEach { connectionEl ->
            val connection = connectionEl.asJsonObjectOrNull() ?: return@forEach
            val from = connection.getAsStringOrNull("fromNode") ?: connection.getAsStringOrNull("from")
            val to = connection.getAsStringOrNull("toNode") ?: connection.getAsStringOrNull("to")
            if (from != null && to != null && from in knownNodeIds && to in knownNodeIds && from != "graph_settings" && to != "graph_settings") {
                connections.add(connection.deepCopy())
            }
        }
        ui.add("connections", connections)
        // An existing regions value is kept as is; only a missing one is added.
        if (!ui.has("regions")) {
            ui.add("regions", JsonArray())
        }
        return ui
    }

    /**
     * Uses the first graph_settings node in node order. A root without one yields an empty object,
     * so every lookup on it returns null.
     */
    private fun settingsValues(root: JsonObject): JsonObject {
        return authoringNodes(root)
            .firstOrNull { it.implId == GRAPH_SETTINGS_NODE }
            ?.let(::collectInputValues)
            ?: JsonObject()
    }

    /**
     * Merges a node's values with ui.inputValues first, then exec inputs of type "value", then
     * exec.default_params. An earlier source wins on the same key. Example: ui {speed:2}, inputs
     * {speed:{type:value,value:3}}, default_params {speed:4, loop:true} gives {speed:2,
     * loop:true}. Link inputs contribute nothing.
     */
    private fun collectInputValues(node: AuthoringNode): JsonObject {
        val values = JsonObject()
        node.ui?.getAsJsonObjectOrNull("inputValues")?.entrySet()?.forEach { (name, value) ->
            values.add(name, value.deepCopy())
        }
        node.exec?.getAsJsonObjectOrNull("inputs")?.entrySet()?.forEach { (name, value) ->
            if (!values.has(name)) {
                val input = value.asJsonObjectOrNull() ?: return@forEach
                if (input.getAsStringOrNull("type") == "value") {
                    values.add(name, input.get("value")?.deepCopy() ?: JsonNull.INSTANCE)
                }
            }
        }
        node.exec?.getAsJsonObjectOrNull("default_params")?.entrySet()?.forEach { (name, value) ->
            if (!values.has(name)) {
                values.add(name, value.deepCopy())
            }
        }
        return values
    }

    /**
     * For each alias key present: a missing canonical key takes the alias value. A canonical key
     * still at the catalog default also takes the alias value, when that value differs. The alias
     * key is always removed and changed is set. For layered_blend and layer_mixer nodes, numeric
     * strings in value-type weight inputs are then turned into numbers.
     */
    private fun canonicalizeExecutionInputs(inputs: JsonObject?, spec: NodeSpecDto): Boolean {
        if (inputs == null) return false
        var changed = false
        spec.param_aliases.forEach { (canonical, alias) ->
            if (!inputs.has(alias)) return@forEach
            val aliasValue = inputs.get(alias)
            val canonicalValue = inputs.get(canonical)
            when {
                canonicalValue == null -> inputs.add(canonical, aliasValue.deepCopy())
                shouldPreferAlias(canonicalValue, aliasValue, spec.default_params.get(canonical)) -> {
                    inputs.add(canonical, aliasValue.deepCopy())
                }
            }
            inputs.remove(alias)
            changed = true
        }
        if (spec.implId.usesLayerWeightParams()) {
            // Iterates over a snapshot list, because the loop writes back into the same JSON
            // object.
            inputs.entrySet().toList().forEach { (name, value) ->
                val obj = value.asJsonObjectOrNull() ?: return@forEach
                if (obj.getAsStringOrNull("type") == "value") {
                    val normalized = normalizedLayeredBlendWeightValue(name, obj.get("value")) ?: return@forEach
                    obj.add("value", normalized)
                    changed = true
                }
            }
        }
        return changed
    }

    /**
     * Same alias folding as canonicalizeExecutionInputs, but for plain name-to-value maps such as
     * ui.inputValues and default_params. Weight values here are bare primitives, not {type,value}
     * wrappers.
     */
    private fun canonicalizeInputObject(inputValues: JsonObject?, spec: NodeSpecDto): Boolean {
        if (inputValues == null) return false
        var changed = false
        spec.param_aliases.forEach { (canonical, alias) ->
            if (!inputValues.has(alias)) return@forEach
            val aliasValue = inputValues.get(alias)
            val canonicalValue = inputValues.get(canonical)
            when {
                canonicalValue == null -> inputValues.add(canonical, aliasValue.deepCopy())
                shouldPreferAlias(canonicalValue, aliasValue, spec.default_params.get(canonical)) -> {
                    inputValues.add(canonical, aliasValue.deepCopy())
                }
            }
            inputValues.remove(alias)
            changed = true
        }
        if (spec.implId.usesLayerWeightParams()) {
            inputValues.entrySet().toList().forEach { (name, value) ->
                val normalized = normalizedLayeredBlendWeightValue(name, value) ?: return@forEach
                inputValues.add(name, normalized)
                changed = true
            }
        }
        return changed
    }

    /**
     * Example: catalog default 1.0, canonical value 1.0, alias value 0.5, so the alias is chosen.
     * With canonical 0.8, the canonical value stays and the alias is dropped. With no catalog
     * default, the canonical value always stays.
     */
    private fun shouldPreferAlias(canonicalValue: JsonElement, aliasValue: JsonElement, catalogDefault: JsonElement?): Boolean {
        val canonical = unwrapParameterValue(canonicalValue)
        val alias = unwrapParameterValue(aliasValue)
        return catalogDefault != null &&
            canonical == unwrapParameterValue(catalogDefault) &&
            alias != canonical
    }

    /**
     * Unwraps {type:"value", value:x} to x, so wrapped and bare values compare alike. A value
     * wrapper without value becomes JSON null. Links and other values are returned as they are.
     */
    private fun unwrapParameterValue(value: JsonElement): JsonElement {
        val obj = value.asJsonObjectOrNull() ?: return value
        return if (obj.getAsStringOrNull("type") == "value") obj.get("value") ?: JsonNull.INSTANCE else value
    }

    /**
     * Removes fields that two node types no longer use, from every place a value can live: ui
     * inputValues, exec default_params and exec inputs. Other node types are left untouched.
     */
    private fun canonicalizeNodeSpecificLegacyFields(node: AuthoringNode, spec: NodeSpecDto): Boolean {
        var changed = false
        when (spec.implId) {
            "sparkcore:head_look_control" -> {
                node.ui?.getAsJsonObjectOrNull("inputValues")?.let { changed = removeHeadLookLegacyFields(it) || changed }
                node.exec?.getAsJsonObjectOrNull("default_params")?.let { changed = removeHeadLookLegacyFields(it) || changed }
                node.exec?.getAsJsonObjectOrNull("inputs")?.let { changed = removeHeadLookLegacyFields(it) || changed }
            }
            "sparkcore:active_animation" -> {
                node.ui?.getAsJsonObjectOrNull("inputValues")?.let { changed = removeActiveAnimationUiOnlyFields(it) || changed }
                node.exec?.getAsJsonObjectOrNull("default_params")?.let { changed = removeActiveAnimationUiOnlyFields(it) || changed }
                node.exec?.getAsJsonObjectOrNull("inputs")?.let { changed = removeActiveAnimationUiOnlyFields(it) || changed }
            }
        }
        return changed
    }

    private fun removeHeadLookLegacyFields(values: JsonObject): Boolean {
        return removeFields(values, "mode", "owner", "enabled", "clear", "clear_on_disable", "source")
    }

    private fun removeActiveAnimationUiOnlyFields(values: JsonObject): Boolean {
        return removeFields(values, "action_name", "actionName", "listen_source_when_idle", "listenSourceWhenIdle")
    }

    /**
     * Returns true if at least one listed key was present and removed.
     */
    private fun removeFields(values: JsonObject, vararg keys: String): Boolean {
        var changed = false
        keys.forEach { key ->
            if (values.has(key)) {
                values.remove(key)
                changed = true
            }
        }
        return changed
    }

    /**
     * Only string values under keys such as layer2_weight or entry0_weight are converted. Strings
     * starting with "$" are left as they are; these are parameter bindings. Example: " 0.75 "
     * gives 0.75, "$w" gives null, and "abc" gives null, so the value is unchanged.
     */
    private fun normalizedLayeredBlendWeightValue(key: String, value: JsonElement?): JsonPrimitive? {
        if (!key.matches(Regex("""(?:layer|entry)\d+_weight"""))) return null
        if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) return null
        val raw = value.asString.trim()
        if (raw.startsWith("$")) return null
        return raw.toDoubleOrNull()?.let(::JsonPrimitive)
    }

    private fun String.usesLayerWeightParams(): Boolean {
        return this == "sparkcore:layered_blend" || this == "sparkcore:layer_mixer"
    }

    /**
     * Joins execution and ui entries by id, keeping first-seen order with execution entries first.
     * A ui defId replaces the execution type. Ids whose entries give no type on either side are
     * dropped. A later duplicate entry on the same side replaces the earlier JSON reference.
     */
    private fun authoringNodes(root: JsonObject): List<AuthoringNode> {
        val nodes = linkedMapOf<String, MutableAuthoringNode>()
        root.getAsJsonArrayOrNull("execution")?.forEach { nodeEl ->
            val node = nodeEl.asJsonObjectOrNull() ?: return@forEach
            val id = node.getAsStringOrNull("id") ?: return@forEach
            nodes.getOrPut(id) { MutableAuthoringNode(id) }.apply {
                implId = node.getAsStringOrNull("type") ?: implId
                exec = node
            }
        }
        root.getAsJsonObjectOrNull("ui")?.getAsJsonArrayOrNull("nodes")?.forEach { nodeEl ->
            val node = nodeEl.asJsonObjectOrNull() ?: return@forEach
            val id = node.getAsStringOrNull("id") ?: return@forEach
            nodes.getOrPut(id) { MutableAuthoringNode(id) }.apply {
                implId = node.getAsStringOrNull("defId") ?: implId
                ui = node
            }
        }
        return nodes.values.mapNotNull { node ->
            val implId = node.implId ?: return@mapNotNull null
            AuthoringNode(node.id, implId, node.exec, node.ui)
        }
    }

    /**
     * Catalog ports keep their position and definition. A dynamic port is added only when its id
     * is new, and it is never required. So a dynamic port that reuses a catalog name does not
     * change that port's type.
     */
    private fun List<PortSpecDto>.withDynamicPorts(dynamicPorts: JsonArray?): List<PortSpecDto> {
        val ports = linkedMapOf<String, PortSpecDto>()
        forEach { ports[it.name] = it }
        dynamicPorts?.forEach { portEl ->
            val obj = portEl.asJsonObjectOrNull() ?: return@forEach
            val id = obj.getAsStringOrNull("id") ?: return@forEach
            ports.putIfAbsent(id, PortSpecDto(id, sparkDataTypeFromForMcPort(obj), required = false))
        }
        return ports.values.toList()
    }

    /**
     * A customTypeId in the sparkcore namespace gives the type directly, e.g. "sparkcore:pose"
     * gives "pose". Otherwise the editor type is matched case-insensitively, with xyz mapped to
     * vector3; anything else, or no type, becomes "any".
     */
    private fun sparkDataTypeFromForMcPort(port: JsonObject): String {
        port.getAsStringOrNull("customTypeId")
            ?.takeIf { it.startsWith("sparkcore:") }
            ?.let { return it.substringAfter(':') }
        return when (port.getAsStringOrNull("type")?.lowercase()) {
            "boolean" -> "boolean"
            "int" -> "int"
            "float" -> "float"
            "xyz" -> "vector3"
            else -> "any"
        }
    }

    private fun encodePorts(ports: List<PortSpecDto>): JsonArray {
        val array = JsonArray()
        ports.forEach { port ->
            array.add(JsonObject().apply {
                addProperty("name", port.name)
                addProperty("data_type", port.data_type)
                addProperty("required", port.required)
            })
        }
        return array
    }

    /**
     * A missing, null or blank-string setting writes nothing. A string is parsed as JSON, and Gson
     * throws on malformed text. A result of the wrong container type raises GraphLoadException. An
     * empty object is kept only for rig_pass_budget; empty arrays are always skipped.
     */
    private fun copyParsedSettings(settings: JsonObject, target: JsonObject, sourceKey: String, targetKey: String, expectedType: Class<out JsonElement>) {
        val raw = settings.get(sourceKey) ?: return
        if (raw.isJsonNull) return
        val parsed = when {
            raw.isJsonPrimitive && raw.asJsonPrimitive.isString -> {
                val text = raw.asString.trim()
                if (text.isEmpty()) return
                JsonParser.parseString(text)
            }
            else -> raw
        }
        if (!expectedType.isInstance(parsed)) {
            throw GraphLoadException(null, "$sourceKey 必须是 ${expectedType.simpleName} 或对应 JSON 字符串")
        }
        if (parsed is JsonObject && parsed.entrySet().isEmpty() && targetKey != "rig_pass_budget") return
        if (parsed is JsonArray && parsed.size() == 0) return
        target.add(targetKey, parsed.deepCopy())
    }

    /**
     * The inputs and outputs objects are stored by reference. The templates depend on this when
     * they read execution[1]'s inputs back for uiNode.
     */
    private fun execNode(id: String, implId: String, inputs: JsonObject = JsonObject(), outputs: JsonObject = JsonObject()): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("type", implId)
            add("inputs", inputs)
            add("outputs", outputs)
        }
    }

    /**
     * Copies only value-type inputs into inputValues, unwrapped. A value wrapper with no value
     * becomes JSON null. Links and non-object entries are skipped.
     */
    private fun uiNode(id: String, defId: String, x: Float, y: Float, inputValuesSource: JsonObject): JsonObject {
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("defId", defId)
            addProperty("x", x)
            addProperty("y", y)
            val values = JsonObject()
            inputValuesSource.entrySet().forEach { (name, valueObj) ->
                valueObj.asJsonObjectOrNull()
                    ?.takeIf { it.getAsStringOrNull("type") == "value" }
                    ?.let { values.add(name, it.get("value")?.deepCopy() ?: JsonNull.INSTANCE) }
            }
            add("inputValues", values)
        }
    }

    /**
     * Wraps each value as {type:"value", value:…} on a copy, so the caller's elements are not
     * shared.
     */
    private fun valueInputs(vararg values: Pair<String, JsonElement>): JsonObject {
        val inputs = JsonObject()
        values.forEach { (name, value) ->
            inputs.add(name, JsonObject().apply {
                addProperty("type", "value")
                add("value", value.deepCopy())
            })
        }
        return inputs
    }

    /**
     * Writes a single link input using the nodeId/socket keys, which
     * canonicalizeActiveAnimationPorts also recognizes.
     */
    private fun linkInputs(targetPort: String, sourceNode: String, sourcePort: String): JsonObject {
        val inputs = JsonObject()
        inputs.add(targetPort, JsonObject().apply {
            addProperty("type", "link")
            addProperty("nodeId", sourceNode)
            addProperty("socket", sourcePort)
        })
        return inputs
    }

    /**
     * Writes one output port. Its target array has one nodeId/socket entry only when both
     * targetNode and targetPort are given; otherwise it is empty.
     */
    private fun outputs(sourcePort: String, targetNode: String? = null, targetPort: String? = null): JsonObject {
        val outputs = JsonObject()
        val targets = JsonArray()
        if (targetNode != null && targetPort != null) {
            targets.add(JsonObject().apply {
                addProperty("nodeId", targetNode)
                addProperty("socket", targetPort)
            })
        }
        outputs.add(sourcePort, targets)
        return outputs
    }

    /**
     * A blank or missing value throws "缺少 <field>". Any parse failure is wrapped in
     * GraphLoadException with the raw text and the original exception as cause.
     */
    private fun parseResourceLocation(graphId: ResourceLocation?, raw: String?, fieldName: String): ResourceLocation {
        if (raw.isNullOrBlank()) throw GraphLoadException(graphId, "缺少 $fieldName")
        return try {
            ResourceLocation.parse(raw)
        } catch (e: Exception) {
            throw GraphLoadException(graphId, "$fieldName 不是合法的 ResourceLocation: $raw", e)
        }
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * Every getAs*OrNull helper returns null when the key is absent or holds the wrong JSON kind,
     * instead of throwing. Callers can then chain fallbacks with ?:.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isString) primitive.asString else null
    }

    private fun JsonObject.getAsIntOrNull(key: String): Int? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isNumber) primitive.asInt else null
    }

    private fun JsonObject.getAsLongOrNull(key: String): Long? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isNumber) primitive.asLong else null
    }

    private fun JsonObject.getAsBooleanOrNull(key: String): Boolean? {
        val value = get(key) ?: return null
        if (!value.isJsonPrimitive) return null
        val primitive = value.asJsonPrimitive
        return if (primitive.isBoolean) primitive.asBoolean else null
    }

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
        val value = get(key) ?: return null
        return if (value.isJsonObject) value.asJsonObject else null
    }

    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? {
        val value = get(key) ?: return null
        return if (value.isJsonArray) value.asJsonArray else null
    }

    /**
     * One node after execution and ui are merged. Either side may be null, but implId is always
     * resolved.
     */
    private data class AuthoringNode(
        val id: String,
        val implId: String,
        val exec: JsonObject?,
        val ui: JsonObject?
    )

    /**
     * Working record used only inside authoringNodes while both arrays are scanned; implId stays
     * null until either side supplies it.
     */
    private data class MutableAuthoringNode(
        val id: String,
        var implId: String? = null,
        var exec: JsonObject? = null,
        var ui: JsonObject? = null
    )

    /**
     * Default params of one node in the fallback graph, keyed by node id in
     * fallbackExecutionDefaults. hydrateMissingDefaultParams uses implId to ignore a node whose
     * type has changed.
     */
    private data class FallbackNodeDefaults(
        val implId: String,
        val defaultParams: JsonObject
    )
}
