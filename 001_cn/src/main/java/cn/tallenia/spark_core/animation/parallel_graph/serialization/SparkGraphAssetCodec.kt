/*
 * Reads and writes animation graph definitions as JSON, choosing among three formats when decoding
 * and handling the asset_type spark_graph envelope itself as the fallback. decode offers the JSON
 * to two other codecs first; anything they decline goes to decodeLegacy. decodeLegacy deep-copies
 * the root and runs the input normalizer. It then turns each execution entry into a NodeDefinition
 * and collects link inputs as connections, falling back to ui.connections. Finally it renames
 * active_animation ports and resolves the output port. encodeLegacy writes the envelope back:
 * top-level fields, an execution array built from the nodes plus a connection index, and a ui
 * object with positions, connections and editor extras. Every helper receives a field path, so a
 * failure names the exact spot, such as execution[n1].input_ports[0].
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.velvatec.action.asset.ActionSlotConfiguration
import cn.tallenia.spark_core.animation.parallel_graph.NodeType
import cn.tallenia.spark_core.animation.parallel_graph.ParallelismMode
import cn.tallenia.spark_core.animation.parallel_graph.catalog.SparkNodeCatalog
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendProfileDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.BlendSpaceDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ConnectionDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.EditorMeta
import cn.tallenia.spark_core.animation.parallel_graph.definition.GroupAnnotation
import cn.tallenia.spark_core.animation.parallel_graph.definition.NodeDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.ParameterDef
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortDefinition
import cn.tallenia.spark_core.animation.parallel_graph.definition.PortReference
import cn.tallenia.spark_core.animation.parallel_graph.definition.RigPassBudget
import cn.tallenia.spark_core.animation.parallel_graph.definition.Vec2
import cn.tallenia.spark_core.animation.parallel_graph.input.AnimationGraphInputGraphNormalizer
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.mojang.serialization.Codec
import com.mojang.serialization.Dynamic
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation

/**
 * `spark_graph` 资产兼容编解码器。
 *
 * 保留 `asset_type=spark_graph` 与 `ui.nodes/connections/spark` 结构。
 */
object SparkGraphAssetCodec {
    /**
     * Value that isSparkGraphEnvelope requires in asset_type and that encodeLegacy writes there.
     */
    const val ASSET_TYPE: String = "spark_graph"
    /**
     * Default written to format_version by both encoders; decodeLegacy never reads format_version
     * back.
     */
    const val DEFAULT_FORMAT_VERSION: Int = 5

    /**
     * Only nodes whose implId equals this string get their port names rewritten by the normalize
     * helpers below.
     */
    private const val ACTIVE_ANIMATION_IMPL = "sparkcore:active_animation"
    private const val ACTIVE_ANIMATION_INPUT = "inputPose"
    private const val ACTIVE_ANIMATION_OUTPUT = "pose"
    /**
     * Same text as ACTIVE_ANIMATION_OUTPUT. On an active_animation node, an input port named pose
     * becomes inputPose, while an output port named action becomes pose, so the name pose means
     * different things on each side of the rename.
     */
    private const val ACTIVE_ANIMATION_LEGACY_INPUT = "pose"
    private const val ACTIVE_ANIMATION_LEGACY_OUTPUT = "action"

    /**
     * True only when all four hold: asset_type is the string spark_graph (a non-string primitive
     * counts as absent), execution is present and is an array, and ui is present and is an object.
     * decodeLegacy rejects anything else.
     */
    fun isSparkGraphEnvelope(obj: JsonObject): Boolean {
        return obj.getAsStringOrNull("asset_type") == ASSET_TYPE &&
            obj.has("execution") &&
            obj["execution"].isJsonArray &&
            obj.has("ui") &&
            obj["ui"].isJsonObject
    }

    /**
     * Public encoding goes through ForMcBlueprintGraphCodec; the spark_graph envelope writer in
     * this object is encodeLegacy.
     */
    fun encode(
        definition: ParallelGraphDefinition,
        assetIdOverride: ResourceLocation? = null,
        formatVersion: Int = DEFAULT_FORMAT_VERSION,
        assetVersion: Long = 0L
    ): JsonObject = ForMcBlueprintGraphCodec.encode(definition, assetIdOverride, formatVersion, assetVersion)

    /**
     * assetIdOverride, when given, replaces definition.id in asset_id. Optional sections are
     * skipped when empty, so decodeLegacy's defaults recreate them. parallelism, rig_pass_budget,
     * output_port, execution and ui are always written.
     */
    internal fun encodeLegacy(
        definition: ParallelGraphDefinition,
        assetIdOverride: ResourceLocation? = null,
        formatVersion: Int = DEFAULT_FORMAT_VERSION,
        assetVersion: Long = 0L
    ): JsonObject {
        val root = JsonObject()
        root.addProperty("asset_type", ASSET_TYPE)
        root.addProperty("asset_id", (assetIdOverride ?: definition.id).toString())
        root.addProperty("format_version", formatVersion)
        // _version carries the caller's assetVersion; decodeLegacy does not read it.
        root.addProperty("_version", assetVersion)
        root.addProperty("spark_graph_version", definition.version)
        definition.skeletonId?.let { root.addProperty("skeleton_id", it.toString()) }
        root.add("parallelism", encodeWithCodec("parallelism", ParallelismMode.CODEC, definition.parallelism))
        if (definition.parameters.isNotEmpty()) {
            root.add("parameters", encodeMapWithCodec("parameters", ParameterDef.CODEC, definition.parameters))
        }
        if (definition.metadata.isNotEmpty()) {
            val metadata = JsonObject()
            definition.metadata.forEach { (key, value) -> metadata.addProperty(key, value) }
            root.add("metadata", metadata)
        }
        if (definition.blendProfiles.isNotEmpty()) {
            root.add("blend_profiles", encodeListWithCodec("blend_profiles", BlendProfileDefinition.CODEC, definition.blendProfiles))
        }
        if (definition.blendSpaces.isNotEmpty()) {
            root.add("blend_spaces", encodeListWithCodec("blend_spaces", BlendSpaceDefinition.CODEC, definition.blendSpaces))
        }
        if (definition.actionSlots.groups.isNotEmpty()) {
            root.add("action_slot_groups", encodeWithCodec("action_slot_groups", ActionSlotConfiguration.CODEC, definition.actionSlots))
        }
        // Written only when true, because decodeLegacy reads a missing rig_pass_enabled as false.
        if (definition.rigPassEnabled) {
            root.addProperty("rig_pass_enabled", true)
        }
        definition.rigPassGraphId?.let { root.addProperty("rig_pass_graph_id", it.toString()) }
        root.add("rig_pass_budget", encodeWithCodec("rig_pass_budget", RigPassBudget.CODEC, definition.rigPassBudget))
        root.add("output_port", encodeWithCodec("output_port", PortReference.CODEC, definition.outputPort))
        root.add("execution", buildExecution(definition))
        root.add("ui", buildUi(definition))
        return root
    }

    /**
     * Order matters: an object accepted by the authoring check is never offered to the blueprint
     * check. Anything neither claims, including non-object JSON, goes to decodeLegacy, which
     * throws for non-objects.
     */
    fun decode(graphId: ResourceLocation?, json: JsonElement): ParallelGraphDefinition {
        if (json.isJsonObject && ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(json.asJsonObject)) {
            return ForMcAnimationGraphAuthoringCodec.decode(graphId, json)
        }
        if (json.isJsonObject && ForMcBlueprintGraphCodec.isAnimationBlueprint(json.asJsonObject)) {
            return ForMcBlueprintGraphCodec.decode(graphId, json)
        }
        return decodeLegacy(graphId, json)
    }

    /**
     * Every structural problem raises GraphLoadException; a partial definition is never returned.
     */
    internal fun decodeLegacy(graphId: ResourceLocation?, json: JsonElement): ParallelGraphDefinition {
        if (!json.isJsonObject) {
            throw GraphLoadException(graphId, "图资产根节点必须是 JSON Object")
        }
        // Work on a deep copy, so nothing done to root, including by the normalizer, reaches the
        // caller's element.
        val root = json.asJsonObject.deepCopy()
        if (!isSparkGraphEnvelope(root)) {
            throw GraphLoadException(graphId, "仅支持 asset_type=spark_graph 的 MGMC envelope")
        }
        AnimationGraphInputGraphNormalizer.normalize(root)

        // asset_id in the JSON wins over graphId. With neither present, parseResourceLocation
        // throws for a missing asset_id.
        val assetId = parseResourceLocation(graphId, root.getAsStringOrNull("asset_id") ?: graphId?.toString(), "asset_id")
        val execution = root.getAsJsonArrayOrNull("execution")
            ?: throw GraphLoadException(assetId, "spark_graph 缺少 execution 数组")
        val ui = root.getAsJsonObjectOrNull("ui")
            ?: throw GraphLoadException(assetId, "spark_graph 缺少 ui 对象")

        val nodes = mutableListOf<NodeDefinition>()
        val connections = mutableListOf<ConnectionDefinition>()
        execution.forEach { nodeEl ->
            val execNode = nodeEl.asJsonObjectOrThrow(assetId, "execution 节点")
            val nodeId = execNode.getAsStringOrNull("id")
                ?: throw GraphLoadException(assetId, "execution 节点缺少 id")
            val implId = execNode.getAsStringOrNull("type")
                ?: throw GraphLoadException(assetId, "execution 节点 $nodeId 缺少 type")
            // A missing or non-string spark_node_type defaults to source; case and alias spellings
            // are resolved by parseNodeType.
            val nodeType = parseNodeType(assetId, execNode.getAsStringOrNull("spark_node_type") ?: "source")
            val inputPorts = normalizeActiveAnimationInputPorts(
                implId,
                decodeCodecList(assetId, "execution[$nodeId].input_ports", PortDefinition.CODEC, execNode.getAsJsonArrayOrNull("input_ports"))
            )
            val outputPorts = normalizeActiveAnimationOutputPorts(
                implId,
                decodeCodecList(assetId, "execution[$nodeId].output_ports", PortDefinition.CODEC, execNode.getAsJsonArrayOrNull("output_ports"))
            )
            val defaultParams = applyRuntimeParamAliases(implId, decodeDynamicMap(execNode.getAsJsonObjectOrNull("default_params")))
            // -1 is used when lod_threshold is absent or not a number.
            val lodThreshold = execNode.getAsIntOrNull("lod_threshold") ?: -1
            nodes.add(NodeDefinition(nodeId, nodeType, implId, inputPorts, outputPorts, defaultParams, lodThreshold))

            val inputs = execNode.getAsJsonObjectOrNull("inputs") ?: JsonObject()
            // Each key of inputs is a target port name on this node. Non-object values are
            // skipped, and only entries with type link become connections; value entries, such as
            // those buildExecution writes for unconnected ports, carry no edge.
            inputs.entrySet().forEach { (targetPort, inputValue) ->
                val inputObj = inputValue.asJsonObjectOrNull() ?: return@forEach
                if (inputObj.getAsStringOrNull("type") == "link") {
                    // nodeId is tried before node_id, and socket before port_name. A link missing
                    // both spellings of either field is an error, not a skipped entry.
                    val sourceNode = inputObj.getAsStringOrNull("nodeId")
                        ?: inputObj.getAsStringOrNull("node_id")
                        ?: throw GraphLoadException(assetId, "execution[$nodeId].inputs.$targetPort 缺少 nodeId")
                    val sourcePort = inputObj.getAsStringOrNull("socket")
                        ?: inputObj.getAsStringOrNull("port_name")
                        ?: throw GraphLoadException(assetId, "execution[$nodeId].inputs.$targetPort 缺少 socket")
                    connections.add(ConnectionDefinition(sourceNode, sourcePort, nodeId, targetPort))
                }
            }
        }

        // execution 中没有连线时回退到 ui.connections
        if (connections.isEmpty()) {
            // The fallback is all or nothing: a single link found in execution means
            // ui.connections is ignored entirely.
            connections.addAll(buildConnectionsFromUi(assetId, ui))
        }

        // Built after all nodes are read, because a link may name a node that appears later in
        // execution. With duplicate ids, the last node with that id wins in this map.
        val nodesById = nodes.associateBy { it.id }
        val normalizedConnections = connections.map { normalizeActiveAnimationConnection(it, nodesById) }
        // Resolution order: an output_port object decoded by codec, else the first OUTPUT node's
        // first output port, else an error. A present but non-object output_port also falls
        // through to inference.
        val outputPort = root.getAsJsonObjectOrNull("output_port")
            ?.let { decodeWithCodec(assetId, "output_port", PortReference.CODEC, it) }
            ?: inferOutputPort(nodes)
            ?: throw GraphLoadException(assetId, "spark_graph 缺少 output_port 且无法从 execution 推断")
        // Applied after inference too, so an inferred port named action on an active_animation
        // node also becomes pose.
        val normalizedOutputPort = normalizeActiveAnimationOutputPort(outputPort, nodesById)

        // Defaults for missing fields: version 1, parallelism AUTO, rig pass disabled,
        // RigPassBudget(). editor is null when ui holds nothing usable.
        val definition = ParallelGraphDefinition(
            id = assetId,
            version = root.getAsIntOrNull("spark_graph_version") ?: 1,
            skeletonId = root.getAsStringOrNull("skeleton_id")?.let { parseResourceLocation(assetId, it, "skeleton_id") },
            nodes = nodes,
            connections = normalizedConnections,
            outputPort = normalizedOutputPort,
            parameters = decodeCodecMap(assetId, "parameters", ParameterDef.CODEC, root.getAsJsonObjectOrNull("parameters")),
            metadata = decodeMetadataMap(root.getAsJsonObjectOrNull("metadata")),
            editor = buildEditorMeta(assetId, ui),
            parallelism = root.get("parallelism")
                ?.let { decodeWithCodec(assetId, "parallelism", ParallelismMode.CODEC, it) }
                ?: ParallelismMode.AUTO,
            blendProfiles = decodeCodecList(assetId, "blend_profiles", BlendProfileDefinition.CODEC, root.getAsJsonArrayOrNull("blend_profiles")),
            blendSpaces = decodeCodecList(assetId, "blend_spaces", BlendSpaceDefinition.CODEC, root.getAsJsonArrayOrNull("blend_spaces")),
            rigPassEnabled = root.get("rig_pass_enabled")?.asBoolean ?: false,
            rigPassGraphId = root.getAsStringOrNull("rig_pass_graph_id")?.let { parseResourceLocation(assetId, it, "rig_pass_graph_id") },
            rigPassBudget = root.get("rig_pass_budget")
                ?.let { decodeWithCodec(assetId, "rig_pass_budget", RigPassBudget.CODEC, it) }
                ?: RigPassBudget()
        )
        // actionSlots is replaced only when action_slot_groups exists; otherwise the constructor's
        // default stays.
        val actionSlotGroups = root.get("action_slot_groups") ?: return definition
        return definition.copy(
            actionSlots = decodeWithCodec(assetId, "action_slot_groups", ActionSlotConfiguration.CODEC, actionSlotGroups)
        )
    }

    // region Helpers

    /** active_animation 节点的旧输入端口名迁移到当前端口名。 */
    private fun normalizeActiveAnimationInputPorts(implId: String, ports: List<PortDefinition>): List<PortDefinition> {
        // Nodes of any other implId keep their port list untouched, the same list instance.
        if (implId != ACTIVE_ANIMATION_IMPL) return ports
        return normalizePortDefinitions(ports, ACTIVE_ANIMATION_LEGACY_INPUT, ACTIVE_ANIMATION_INPUT)
    }

    /** active_animation 节点的旧输出端口名迁移到当前端口名。 */
    private fun normalizeActiveAnimationOutputPorts(implId: String, ports: List<PortDefinition>): List<PortDefinition> {
        // Output side of the rename: action becomes pose, only for active_animation nodes.
        if (implId != ACTIVE_ANIMATION_IMPL) return ports
        return normalizePortDefinitions(ports, ACTIVE_ANIMATION_LEGACY_OUTPUT, ACTIVE_ANIMATION_OUTPUT)
    }

    /** 重命名端口，同名端口只保留第一个。 */
    private fun normalizePortDefinitions(ports: List<PortDefinition>, oldName: String, newName: String): List<PortDefinition> {
        // LinkedHashMap keeps first-seen order. Example: ports [pose, inputPose] renamed from pose
        // to inputPose both end up named inputPose; putIfAbsent keeps the renamed first port and
        // drops the second.
        val normalized = LinkedHashMap<String, PortDefinition>()
        ports.forEach { port ->
            val next = if (port.name == oldName) port.copy(name = newName) else port
            normalized.putIfAbsent(next.name, next)
        }
        return normalized.values.toList()
    }

    /**
     * Each end is rewritten independently, based on the node at that end. An edge from an
     * active_animation node's action port gets source pose, and an edge into one's pose port gets
     * target inputPose. An end naming a node not in nodesById is left as it is.
     */
    private fun normalizeActiveAnimationConnection(
        connection: ConnectionDefinition,
        nodesById: Map<String, NodeDefinition>
    ): ConnectionDefinition {
        val sourcePort = if (nodesById[connection.sourceNode]?.implId == ACTIVE_ANIMATION_IMPL &&
            connection.sourcePort == ACTIVE_ANIMATION_LEGACY_OUTPUT
        ) ACTIVE_ANIMATION_OUTPUT else connection.sourcePort
        val targetPort = if (nodesById[connection.targetNode]?.implId == ACTIVE_ANIMATION_IMPL &&
            connection.targetPort == ACTIVE_ANIMATION_LEGACY_INPUT
        ) ACTIVE_ANIMATION_INPUT else connection.targetPort
        // Returns the same instance when nothing changed, so a copy is made only for rewritten
        // edges.
        if (sourcePort == connection.sourcePort && targetPort == connection.targetPort) {
            return connection
        }
        return connection.copy(sourcePort = sourcePort, targetPort = targetPort)
    }

    /**
     * Only the output-side rename applies here, because the graph output names one of a node's
     * output ports.
     */
    private fun normalizeActiveAnimationOutputPort(
        outputPort: PortReference,
        nodesById: Map<String, NodeDefinition>
    ): PortReference {
        if (nodesById[outputPort.nodeId]?.implId == ACTIVE_ANIMATION_IMPL &&
            outputPort.portName == ACTIVE_ANIMATION_LEGACY_OUTPUT
        ) {
            return outputPort.copy(portName = ACTIVE_ANIMATION_OUTPUT)
        }
        return outputPort
    }

    /**
     * Indexes connections both ways before writing nodes. incomingByTarget holds one source per
     * target port, so when two connections share a target port, the later one in the list is
     * written. outgoingBySource keeps every target, in list order.
     */
    private fun buildExecution(definition: ParallelGraphDefinition): JsonArray {
        val incomingByTarget = mutableMapOf<Pair<String, String>, Pair<String, String>>()
        val outgoingBySource = mutableMapOf<Pair<String, String>, MutableList<Pair<String, String>>>()

        definition.connections.forEach { conn ->
            incomingByTarget[conn.targetNode to conn.targetPort] = conn.sourceNode to conn.sourcePort
            outgoingBySource.getOrPut(conn.sourceNode to conn.sourcePort) { mutableListOf() }
                .add(conn.targetNode to conn.targetPort)
        }

        return JsonArray().apply {
            definition.nodes.forEach { node ->
                val execNode = JsonObject().apply {
                    addProperty("id", node.id)
                    addProperty("type", node.implId)
                    addProperty("spark_node_type", node.type.serializedName)
                    add("input_ports", encodeListWithCodec("input_ports", PortDefinition.CODEC, node.inputPorts))
                    add("output_ports", encodeListWithCodec("output_ports", PortDefinition.CODEC, node.outputPorts))
                    add("default_params", encodeDynamicMap(node.defaultParams))
                    addProperty("lod_threshold", node.lodThreshold)
                }

                // Every declared input port gets an entry: type link with nodeId and socket when
                // connected, otherwise type value with a JSON null. A connection whose target port
                // is not among the node's inputPorts does not appear in execution, only in
                // ui.connections.
                val inputs = JsonObject()
                node.inputPorts.forEach { port ->
                    val link = incomingByTarget[node.id to port.name]
                    val input = JsonObject()
                    if (link == null) {
                        input.addProperty("type", "value")
                        input.add("value", JsonNull.INSTANCE)
                    } else {
                        input.addProperty("type", "link")
                        input.addProperty("nodeId", link.first)
                        input.addProperty("socket", link.second)
                    }
                    inputs.add(port.name, input)
                }
                execNode.add("inputs", inputs)

                // outputs mirrors the same edges from the source side; decodeLegacy reads only
                // inputs.
                val outputs = JsonObject()
                node.outputPorts.forEach { port ->
                    val targets = outgoingBySource[node.id to port.name].orEmpty()
                    outputs.add(
                        port.name,
                        JsonArray().apply {
                            targets.forEach { (targetNode, targetPort) ->
                                add(
                                    JsonObject().apply {
                                        addProperty("nodeId", targetNode)
                                        addProperty("socket", targetPort)
                                    }
                                )
                            }
                        }
                    )
                }
                execNode.add("outputs", outputs)

                add(execNode)
            }
        }
    }

    /**
     * ui.nodes stores one entry per node, with defId set to implId. Nodes without a stored
     * position are written at (0, 0).
     */
    private fun buildUi(definition: ParallelGraphDefinition): JsonObject {
        val ui = JsonObject()
        ui.add("nodes", JsonArray().apply {
            definition.nodes.forEach { node ->
                val pos = definition.editor?.nodePositions?.get(node.id)
                add(
                    JsonObject().apply {
                        addProperty("id", node.id)
                        addProperty("defId", node.implId)
                        addProperty("x", pos?.x ?: 0f)
                        addProperty("y", pos?.y ?: 0f)
                    }
                )
            }
        })

        // Every connection is written here regardless of declared ports. It uses the
        // fromNode/fromSocket/toNode/toSocket spelling, which buildConnectionsFromUi checks first.
        ui.add("connections", JsonArray().apply {
            definition.connections.forEach { connection ->
                add(
                    JsonObject().apply {
                        addProperty("fromNode", connection.sourceNode)
                        addProperty("fromSocket", connection.sourcePort)
                        addProperty("toNode", connection.targetNode)
                        addProperty("toSocket", connection.targetPort)
                    }
                )
            }
        })

        val spark = JsonObject()
        definition.editor?.nodeColors?.takeIf { it.isNotEmpty() }?.let {
            spark.add(
                "node_colors",
                JsonObject().apply {
                    it.forEach { (nodeId, color) -> addProperty(nodeId, color) }
                }
            )
        }
        definition.editor?.groups?.takeIf { it.isNotEmpty() }?.let {
            spark.add("groups", encodeListWithCodec("ui.spark.groups", GroupAnnotation.CODEC, it))
        }
        definition.editor?.collapsed?.takeIf { it.isNotEmpty() }?.let {
            spark.add(
                "collapsed",
                JsonArray().apply {
                    it.forEach { nodeId -> add(nodeId) }
                }
            )
        }
        // spark is omitted when there are no colors, groups or collapsed ids.
        if (spark.entrySet().isNotEmpty()) {
            ui.add("spark", spark)
        }

        return ui
    }

    /**
     * Reads back what buildUi writes. ui.nodes entries without a string id are skipped, but a
     * non-object entry throws. Missing or non-numeric coordinates become 0.
     */
    private fun buildEditorMeta(graphId: ResourceLocation?, ui: JsonObject): EditorMeta? {
        val positions = mutableMapOf<String, Vec2>()
        ui.getAsJsonArrayOrNull("nodes")?.forEach { nodeEl ->
            val nodeObj = nodeEl.asJsonObjectOrThrow(graphId, "ui.nodes[]")
            val nodeId = nodeObj.getAsStringOrNull("id") ?: return@forEach
            val x = nodeObj.getAsFloatOrNull("x") ?: 0f
            val y = nodeObj.getAsFloatOrNull("y") ?: 0f
            positions[nodeId] = Vec2(x, y)
        }

        val spark = ui.getAsJsonObjectOrNull("spark")
        val nodeColors = decodeStringMap(spark?.getAsJsonObjectOrNull("node_colors"))
        val groups = decodeCodecList(graphId, "ui.spark.groups", GroupAnnotation.CODEC, spark?.getAsJsonArrayOrNull("groups"))
        // Only string elements are kept; duplicates collapse in the set.
        val collapsed = spark?.getAsJsonArrayOrNull("collapsed")
            ?.mapNotNull { element -> element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString }
            ?.toSet()
            ?: emptySet()

        // Returns null instead of an empty EditorMeta. A ui.nodes entry with only an id still
        // counts, as position (0, 0).
        if (positions.isEmpty() && nodeColors.isEmpty() && groups.isEmpty() && collapsed.isEmpty()) {
            return null
        }

        return EditorMeta(
            nodePositions = positions,
            nodeColors = nodeColors,
            groups = groups,
            collapsed = collapsed
        )
    }

    /**
     * Each of the four fields accepts three spellings tried in order, for example fromNode, then
     * from, then source_node. An entry missing any of the four fields is skipped silently, while a
     * non-object entry throws.
     */
    private fun buildConnectionsFromUi(graphId: ResourceLocation?, ui: JsonObject): List<ConnectionDefinition> {
        val array = ui.getAsJsonArrayOrNull("connections") ?: return emptyList()
        val connections = mutableListOf<ConnectionDefinition>()
        array.forEach { connectionEl ->
            val connection = connectionEl.asJsonObjectOrThrow(graphId, "ui.connections[]")
            val fromNode = connection.getAsStringOrNull("fromNode")
                ?: connection.getAsStringOrNull("from")
                ?: connection.getAsStringOrNull("source_node")
                ?: return@forEach
            val fromSocket = connection.getAsStringOrNull("fromSocket")
                ?: connection.getAsStringOrNull("fromPort")
                ?: connection.getAsStringOrNull("source_port")
                ?: return@forEach
            val toNode = connection.getAsStringOrNull("toNode")
                ?: connection.getAsStringOrNull("to")
                ?: connection.getAsStringOrNull("target_node")
                ?: return@forEach
            val toSocket = connection.getAsStringOrNull("toSocket")
                ?: connection.getAsStringOrNull("toPort")
                ?: connection.getAsStringOrNull("target_port")
                ?: return@forEach
            connections.add(
                ConnectionDefinition(
                    sourceNode = fromNode,
                    sourcePort = fromSocket,
                    targetNode = toNode,
                    targetPort = toSocket
                )
            )
        }
        return connections
    }

    /**
     * Picks the first node of type OUTPUT in execution order and that node's first declared output
     * port. Returns null if there is no such node or it has no output ports.
     */
    private fun inferOutputPort(nodes: List<NodeDefinition>): PortReference? {
        val outputNode = nodes.firstOrNull { it.type == NodeType.OUTPUT } ?: return null
        val outputPort = outputNode.outputPorts.firstOrNull() ?: return null
        return PortReference(outputNode.id, outputPort.name)
    }

    /**
     * Non-string values, including numbers, are dropped, so node_colors keeps only string entries.
     */
    private fun decodeStringMap(obj: JsonObject?): Map<String, String> {
        if (obj == null) return emptyMap()
        val result = mutableMapOf<String, String>()
        obj.entrySet().forEach { (key, value) ->
            if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                result[key] = value.asString
            }
        }
        return result
    }

    /**
     * Unlike decodeStringMap, any primitive is kept as text: 3 becomes "3" and true becomes
     * "true". Objects, arrays and JSON null are dropped.
     */
    private fun decodeMetadataMap(obj: JsonObject?): Map<String, String> {
        if (obj == null) return emptyMap()
        val result = mutableMapOf<String, String>()
        obj.entrySet().forEach { (key, value) ->
            if (value.isJsonPrimitive) {
                result[key] = value.asJsonPrimitive.asString
            }
        }
        return result
    }

    /**
     * Each value is deep-copied, so the Dynamic does not share a JSON tree with root.
     */
    private fun decodeDynamicMap(obj: JsonObject?): Map<String, Dynamic<*>> {
        if (obj == null) return emptyMap()
        val result = mutableMapOf<String, Dynamic<*>>()
        obj.entrySet().forEach { (key, value) ->
            result[key] = Dynamic(JsonOps.INSTANCE, value.deepCopy())
        }
        return result
    }

    /**
     * param_aliases maps a canonical name to an alias name. For each pair, the value is taken from
     * whichever side exists. When both exist, canonical wins unless it equals the spec default and
     * the alias does not. Example: default 1, canonical 1, alias 2 gives 2. Both keys then hold
     * the chosen value. An unknown implId, no aliases or empty params return the input map
     * unchanged.
     */
    private fun applyRuntimeParamAliases(implId: String, params: Map<String, Dynamic<*>>): Map<String, Dynamic<*>> {
        val spec = SparkNodeCatalog.getNodeSpec(implId)
        val aliases = spec?.param_aliases.orEmpty()
        if (aliases.isEmpty() || params.isEmpty()) return params

        val normalized = LinkedHashMap(params)
        aliases.forEach { (canonicalName, aliasName) ->
            val canonicalValue = normalized[canonicalName]
            val aliasValue = normalized[aliasName]
            val selectedValue = when {
                canonicalValue == null -> aliasValue
                aliasValue == null -> canonicalValue
                else -> {
                    val defaultValue = spec?.default_params?.get(canonicalName)
                    // The values are compared as JSON through dynamicToJson, by element equality
                    // with the spec's default entry.
                    if (defaultValue != null && dynamicToJson(canonicalValue) == defaultValue && dynamicToJson(aliasValue) != defaultValue) {
                        aliasValue
                    } else {
                        canonicalValue
                    }
                }
            }
            if (selectedValue != null) {
                normalized[canonicalName] = selectedValue
                normalized[aliasName] = selectedValue
            }
        }
        return normalized
    }

    /**
     * Values go through dynamicToJson, so a Dynamic that is not backed by JSON is converted with
     * JsonOps; one that cannot be converted throws.
     */
    private fun encodeDynamicMap(values: Map<String, Dynamic<*>>): JsonObject {
        return JsonObject().apply {
            values.forEach { (key, value) ->
                add(key, dynamicToJson(value))
            }
        }
    }

    /**
     * A missing array yields an empty list. Each element is decoded under the path name[index], so
     * a failure at the third element reports, for example, blend_profiles[2].
     */
    private fun <T> decodeCodecList(
        graphId: ResourceLocation?,
        fieldName: String,
        codec: Codec<T>,
        array: JsonArray?
    ): List<T> {
        if (array == null) return emptyList()
        return array.mapIndexed { index, element ->
            decodeWithCodec(graphId, "$fieldName[$index]", codec, element)
        }
    }

    /**
     * A missing object yields an empty map. Paths take the form name.key, so an error names the
     * exact entry, such as parameters.<key>.
     */
    private fun <T> decodeCodecMap(
        graphId: ResourceLocation?,
        fieldName: String,
        codec: Codec<T>,
        obj: JsonObject?
    ): Map<String, T> {
        if (obj == null) return emptyMap()
        return obj.entrySet().associate { (key, value) ->
            key to decodeWithCodec(graphId, "$fieldName.$key", codec, value)
        }
    }

    /**
     * Encoding counterpart of decodeCodecList, with the same name[index] paths in error messages.
     */
    private fun <T> encodeListWithCodec(fieldName: String, codec: Codec<T>, values: List<T>): JsonArray {
        return JsonArray().apply {
            values.forEachIndexed { index, value ->
                add(encodeWithCodec("$fieldName[$index]", codec, value))
            }
        }
    }

    /**
     * Encoding counterpart of decodeCodecMap; entries are written in the map's iteration order.
     */
    private fun <T> encodeMapWithCodec(fieldName: String, codec: Codec<T>, values: Map<String, T>): JsonObject {
        return JsonObject().apply {
            values.forEach { (key, value) ->
                add(key, encodeWithCodec("$fieldName.$key", codec, value))
            }
        }
    }

    /**
     * On a parse error, resultOrPartial hands the error message to the lambda, which throws, so
     * partial results are never returned. An empty result without an error throws through
     * orElseThrow.
     */
    private fun <T> decodeWithCodec(
        graphId: ResourceLocation?,
        fieldName: String,
        codec: Codec<T>,
        element: JsonElement
    ): T {
        return codec.parse(JsonOps.INSTANCE, element).resultOrPartial {
            throw GraphLoadException(graphId, "$fieldName 解析失败: $it")
        }.orElseThrow {
            GraphLoadException(graphId, "$fieldName 解析结果为空")
        }
    }

    /**
     * Same shape as decodeWithCodec, but it throws IllegalArgumentException and reports no graph
     * id.
     */
    private fun <T> encodeWithCodec(fieldName: String, codec: Codec<T>, value: T): JsonElement {
        return codec.encodeStart(JsonOps.INSTANCE, value).resultOrPartial {
            throw IllegalArgumentException("$fieldName 编码失败: $it")
        }.orElseThrow {
            IllegalArgumentException("$fieldName 编码结果为空")
        }
    }

    /**
     * Matching ignores case. sensor, utility, state and reducer all become MODIFIER, and sub_graph
     * becomes SUBGRAPH; for example "State" lowercases to state and maps to MODIFIER. Any other
     * text must equal some NodeType serializedName after lowercasing, or loading fails with the
     * raw text in the message.
     */
    private fun parseNodeType(graphId: ResourceLocation?, raw: String): NodeType {
        val normalized = when (raw.lowercase()) {
            "sensor", "utility", "state", "reducer" -> NodeType.MODIFIER.serializedName
            "sub_graph" -> NodeType.SUBGRAPH.serializedName
            else -> raw.lowercase()
        }
        return NodeType.entries.firstOrNull { it.serializedName == normalized }
            ?: throw GraphLoadException(graphId, "未知 spark_node_type: $raw")
    }

    /**
     * A null raw reports the field as missing. Parse failures are rethrown as GraphLoadException
     * with the original exception as cause.
     */
    private fun parseResourceLocation(graphId: ResourceLocation?, raw: String?, fieldName: String): ResourceLocation {
        val value = raw ?: throw GraphLoadException(graphId, "缺少 $fieldName")
        return try {
            ResourceLocation.parse(value)
        } catch (e: Exception) {
            throw GraphLoadException(graphId, "$fieldName 不是合法的 ResourceLocation: $value", e)
        }
    }

    /**
     * A JSON-backed Dynamic is deep-copied directly; any other is converted through JsonOps, and a
     * null result throws.
     */
    private fun dynamicToJson(dynamic: Dynamic<*>): JsonElement {
        val raw = dynamic.value
        if (raw is JsonElement) {
            return raw.deepCopy()
        }
        return dynamic.convert(JsonOps.INSTANCE).value as JsonElement?
            ?: throw IllegalArgumentException("default_params 仅支持可转换为 JsonElement 的 Dynamic 值")
    }

    private fun JsonElement.asJsonObjectOrThrow(graphId: ResourceLocation?, fieldName: String): JsonObject {
        if (!isJsonObject) {
            throw GraphLoadException(graphId, "$fieldName 必须是 JSON Object")
        }
        return asJsonObject
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * Only string primitives count: a number such as 5, JSON null, an object or an array all
     * return null.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) return null
        return element.asJsonPrimitive.takeIf { it.isString }?.asString
    }

    /**
     * Only numeric primitives count; the string "3" returns null.
     */
    private fun JsonObject.getAsIntOrNull(key: String): Int? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return if (primitive.isNumber) primitive.asInt else null
    }

    private fun JsonObject.getAsFloatOrNull(key: String): Float? {
        val element = get(key) ?: return null
        if (!element.isJsonPrimitive) return null
        val primitive = element.asJsonPrimitive
        return if (primitive.isNumber) primitive.asFloat else null
    }

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
        val element = get(key) ?: return null
        return if (element.isJsonObject) element.asJsonObject else null
    }

    private fun JsonObject.getAsJsonArrayOrNull(key: String): JsonArray? {
        val element = get(key) ?: return null
        return if (element.isJsonArray) element.asJsonArray else null
    }

    // endregion
}
