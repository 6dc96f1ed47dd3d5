/*
 * Turns every animation node spec in the Spark node catalog into a metadata-only MGMC blueprint
 * node under the "dbe_npc" namespace. register first adds an addon type for each DataType outside
 * nativeDataTypes, then walks the catalog and builds a NodeHelper per spec. Each port goes one of
 * two ways: native types map onto MGMC port types, and all other known types become custom ports
 * whose id is "sparkcore:" plus the type's serializedName. Catalog default params are converted
 * from Gson trees into plain Java values and passed in as input defaults.
 */
package cn.velvatec.blueprint.client.mgmc

import cn.velvatec.npc.DbeNpc
import cn.tallenia.spark_core.animation.parallel_graph.DataType
import cn.tallenia.spark_core.animation.parallel_graph.catalog.NodeSpecDto
import cn.tallenia.spark_core.animation.parallel_graph.catalog.PortSpecDto
import cn.tallenia.spark_core.animation.parallel_graph.catalog.SparkNodeCatalog
import com.google.gson.JsonElement
import ltd.opens.mg.mc.core.blueprint.CustomTypeRegistry
import ltd.opens.mg.mc.core.blueprint.NodeDefinition
import ltd.opens.mg.mc.core.blueprint.NodeHelper
import ltd.opens.mg.mc.core.blueprint.NodeRegistry
import kotlin.jvm.JvmStatic

object SparkMgmcAnimationNodeRegister {
    private const val CUSTOM_TYPE_NAMESPACE = "sparkcore"

    /** Spark nodes that are not registered because an ordinary blueprint node covers them. */
    private val hiddenAnimationNodeIds = setOf(
        "sparkcore:locomotion_facing_owner",
    )

    /**
     * Call once during client setup; it reads the whole catalog each time it runs.
     */
    @JvmStatic
    fun register() {
        // Addon types are added before any node is built, because customInput and customOutput
        // below refer to them by id.
        registerCustomTypes()
        SparkNodeCatalog.getAllNodeSpecs().forEach { spec ->
            if (spec.implId in hiddenAnimationNodeIds) {
                DbeNpc.LOGGER.info("Skip Spark animation MGMC node '{}': use the ordinary blueprint node instead.", spec.implId)
                return@forEach
            }
            // An id already in NodeRegistry is left as it is, with a warning, rather than being
            // registered again.
            if (NodeRegistry.get(spec.implId) != null) {
                DbeNpc.LOGGER.warn("Skip Spark animation MGMC node '{}': id is already registered.", spec.implId)
                return@forEach
            }
            registerNode(spec)
        }
        DbeNpc.LOGGER.info("Registered Spark animation MGMC authoring nodes.")
    }

    private fun registerCustomTypes() {
        DataType.entries
            .filterNot { it in nativeDataTypes }
            .forEach { dataType ->
                CustomTypeRegistry.registerAddonType(CUSTOM_TYPE_NAMESPACE, dataType.serializedName)
            }
    }

    private fun registerNode(spec: NodeSpecDto) {
        // The spark_* properties record the catalog identity of the node, so other code can tell
        // Spark graph nodes apart from ordinary blueprint nodes.
        val helper = NodeHelper.setup("dbe_npc", spec.implId, SparkAnimationNodeUiCatalog.nodeNameForMc(spec.implId))
            .category(SparkAnimationNodeUiCatalog.categoryForMc(spec))
            .description(SparkAnimationNodeUiCatalog.nodeDescriptionForMc(spec.implId))
            .color(nodeColor(spec))
            .property("spark_animation_graph_node", true)
            .property("spark_impl_id", spec.implId)
            .property("spark_node_type", spec.type)
            .property("spark_authoring_only", spec.authoring_only)

        spec.input_ports.forEach { port ->
            val defaultValue = spec.default_params[port.name]?.let { toJavaValue(it) }
            val hasInput = hasInlineDefaultInput(spec, port)
            addInput(helper, spec, port, hasInput, defaultValue)
        }

        spec.output_ports.forEach { port ->
            addOutput(helper, spec, port)
        }

        helper.registerMetadataOnly()
    }

    private fun addInput(
        helper: NodeHelper,
        spec: NodeSpecDto,
        port: PortSpecDto,
        hasInput: Boolean,
        defaultValue: Any?,
    ) {
        val dataType = dataType(port.data_type)
        val label = portLabel(spec, port.name)
        // A data_type string that matches no DataType gives null and takes the native path, where
        // it becomes an ANY port.
        if (dataType != null && dataType !in nativeDataTypes) {
            helper.customInput(port.name, label, customTypeId(dataType), portColor(dataType), hasInput, defaultValue)
            return
        }
        val portType = mgmcPortType(dataType)
        helper.input(port.name, label, portType, portColor(dataType), hasInput, defaultValue)
    }

    private fun addOutput(helper: NodeHelper, spec: NodeSpecDto, port: PortSpecDto) {
        val dataType = dataType(port.data_type)
        val label = portLabel(spec, port.name)
        if (dataType != null && dataType !in nativeDataTypes) {
            helper.customOutput(port.name, label, customTypeId(dataType), portColor(dataType))
            return
        }
        val portType = mgmcPortType(dataType)
        // Colour comes from the mapped PortType here, not from the DataType; for the native types
        // both overloads give the same values.
        helper.output(port.name, label, portType, portColor(portType))
    }

    /**
     * Unknown spec types fall back to grey, and "blend" and "subgraph" share one colour.
     */
    private fun nodeColor(spec: NodeSpecDto): Int = when (spec.type) {
        "source" -> 0xFFFFAA00.toInt()
        "modifier" -> 0xFFCC3333.toInt()
        "blend" -> 0xFF4444FF.toInt()
        "subgraph" -> 0xFF4444FF.toInt()
        "output" -> 0xFF880000.toInt()
        "settings" -> 0xFF448844.toInt()
        else -> 0xFF666666.toInt()
    }

    /**
     * On the layer mixer, the "base" port is labelled with the "basePose" field label; every other
     * port uses its own name as the label key.
     */
    private fun portLabel(spec: NodeSpecDto, name: String): String =
        if (spec.implId == "sparkcore:layer_mixer" && name == "base") {
            SparkAnimationNodeUiCatalog.fieldLabelForMc("basePose")
        } else {
            SparkAnimationNodeUiCatalog.fieldLabelForMc(name)
        }

    /**
     * Only the ports listed here get an inline default field. For example "layer2_weight" on
     * layered_blend matches, but "layer_weight" does not, because the pattern needs at least one
     * digit.
     */
    private fun hasInlineDefaultInput(spec: NodeSpecDto, port: PortSpecDto): Boolean =
        (spec.implId == "sparkcore:layered_blend" && port.name.matches(Regex("layer\\d+_weight"))) ||
            (spec.implId == "sparkcore:layer_mixer" && port.name.matches(Regex("entry\\d+_weight"))) ||
            (spec.implId == "sparkcore:head_look_control" && port.name == "animation_weight") ||
            (spec.implId == "sparkcore:player_speed_transition" &&
                port.name in setOf("speed_id", "start_multiplier", "end_multiplier", "duration_seconds", "enabled"))

    /**
     * The raw name is lowercased before comparing, so "FLOAT" and "float" both match a
     * serializedName written as "float".
     */
    private fun dataType(raw: String): DataType? =
        DataType.entries.firstOrNull { it.serializedName == raw.lowercase() }

    private fun mgmcPortType(dataType: DataType?): NodeDefinition.PortType = when (dataType) {
        DataType.FLOAT -> NodeDefinition.PortType.FLOAT
        DataType.INT -> NodeDefinition.PortType.INT
        DataType.BOOLEAN -> NodeDefinition.PortType.BOOLEAN
        DataType.VECTOR3 -> NodeDefinition.PortType.XYZ
        // The else branch catches non-native types, which addInput and addOutput normally send
        // down the custom-port path before this is reached.
        DataType.ANY, null -> NodeDefinition.PortType.ANY
        else -> NodeDefinition.PortType.ANY
    }

    private fun portColor(dataType: DataType?): Int = when (dataType) {
        DataType.FLOAT -> 0xFF55FF55.toInt()
        DataType.INT -> 0xFF33AA33.toInt()
        DataType.BOOLEAN -> 0xFF920101.toInt()
        DataType.VECTOR3 -> 0xFF55FFCC.toInt()
        // Types that are not native fall to white in the else branch below.
        DataType.ANY, null -> 0xFFAAAAAA.toInt()
        else -> 0xFFFFFFFF.toInt()
    }

    private fun portColor(portType: NodeDefinition.PortType): Int = when (portType) {
        NodeDefinition.PortType.FLOAT -> 0xFF55FF55.toInt()
        NodeDefinition.PortType.INT -> 0xFF33AA33.toInt()
        NodeDefinition.PortType.BOOLEAN -> 0xFF920101.toInt()
        NodeDefinition.PortType.STRING -> 0xFFFFCC00.toInt()
        NodeDefinition.PortType.XYZ -> 0xFF55FFCC.toInt()
        NodeDefinition.PortType.LIST -> 0xFF00FFFF.toInt()
        NodeDefinition.PortType.UUID -> 0xFFCC00FF.toInt()
        NodeDefinition.PortType.ENTITY -> 0xFF55FFFF.toInt()
        NodeDefinition.PortType.OBJECT, NodeDefinition.PortType.EXEC -> 0xFFFFFFFF.toInt()
        NodeDefinition.PortType.ENUM -> 0xFFFFCC00.toInt()
        NodeDefinition.PortType.ANY -> 0xFFAAAAAA.toInt()
    }

    /**
     * A type whose serializedName is "x" gets the id "sparkcore:x", the same namespace and name
     * that registerCustomTypes registers.
     */
    private fun customTypeId(type: DataType): String = "$CUSTOM_TYPE_NAMESPACE:${type.serializedName}"

    /**
     * Recursively unwraps a Gson tree: JSON null becomes null, arrays become Lists, objects become
     * Maps keyed by field name, and primitives become Boolean, Number or String.
     */
    private fun toJavaValue(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonPrimitive -> {
            val primitive = element.asJsonPrimitive
            when {
                primitive.isBoolean -> primitive.asBoolean
                primitive.isNumber -> primitive.asNumber
                primitive.isString -> primitive.asString
                else -> primitive.asString
            }
        }
        element.isJsonArray -> element.asJsonArray.map { toJavaValue(it) }
        element.isJsonObject -> element.asJsonObject.entrySet().associate { it.key to toJavaValue(it.value) }
        else -> element.toString()
    }

    /**
     * This set is read only from the functions above, so it is initialised by the time register
     * runs.
     */
    private val nativeDataTypes = setOf(
        DataType.FLOAT,
        DataType.INT,
        DataType.BOOLEAN,
        DataType.VECTOR3,
        DataType.ANY,
    )
}
