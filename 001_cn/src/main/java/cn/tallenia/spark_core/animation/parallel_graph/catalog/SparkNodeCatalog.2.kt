package cn.tallenia.spark_core.animation.parallel_graph.catalog

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

object SparkNodeCatalog {
    private val gson = sparkCatalogGson()
    /**
     * Built once when the object is first accessed; the map is read-only afterwards, so every spec
     * lookup sees the same entries.
     */
    private val nodeSpecMap: Map<String, NodeSpecDto> = buildNodeSpecs()

    private fun buildJsonObject(build: JsonObject.() -> Unit): JsonObject =
        JsonObject().apply(build)

    /**
     * Adding under an existing name replaces the earlier value, so a later put in a params builder
     * overrides an earlier one.
     */
    private fun JsonObject.put(name: String, elem: JsonElement) {
        add(name, elem)
    }

    private fun jsonArray(items: List<JsonElement>): JsonArray = JsonArray().apply {
        items.forEach { add(it) }
    }

    @JvmStatic
    fun getNodeSpec(implId: String): NodeSpecDto? =
        nodeSpecMap[implId] ?: PrimitiveNodeCatalog.getNodeSpec(implId)

    /**
     * Local specs come first in the concatenation, so distinctBy keeps the local spec when both
     * catalogs share an implId. The result is sorted by implId, so the order does not depend on
     * map iteration order.
     */
    @JvmStatic
    fun getAllNodeSpecs(): List<NodeSpecDto> =
        (nodeSpecMap.values + PrimitiveNodeCatalog.getAllNodeSpecs())
            .distinctBy { it.implId }
            .sortedBy { it.implId }

    @JvmStatic
    fun exportNodeSpecsJson(): String = gson.toJson(getAllNodeSpecs())

    private fun makePort(
        name: String, dataType: String, required: Boolean = true,
    ): PortSpecDto = PortSpecDto(name = name, dataType = dataType, required = required)

    private fun MutableMap<String, NodeSpecDto>.addSpec(
        implId: String,
        type: String,
        inputPorts: List<PortSpecDto>,
        outputPorts: List<PortSpecDto>,
        defaultParams: JsonObject,
        requiredParams: List<String> = emptyList(),
        paramAliases: Map<String, String> = emptyMap(),
        legacy: Boolean = false,
        authoringOnly: Boolean = false,
    ) {
        // Assignment replaces any spec already stored under this implId, so registering the same
        // implId twice keeps only the last call.
        this[implId] = NodeSpecDto(
            implId = implId,
            type = type,
            inputPorts = inputPorts,
            outputPorts = outputPorts,
            defaultParams = defaultParams,
            requiredParams = requiredParams,
            paramAliases = paramAliases,
            legacy = legacy,
            authoringOnly = authoringOnly,
        )
    }

    private fun JsonObject.rootParams() {
        put("display_name", JsonPrimitive(""))
        put("graph_id", JsonPrimitive(""))
        put("skeleton_id", JsonPrimitive(""))
        put("parallelism", JsonPrimitive("auto"))
    }

    private fun JsonObject.clipParams() {
        put("animationName", JsonPrimitive(""))
        put("sourceModelIndex", JsonPrimitive(""))
        put("sourceModelPath", JsonPrimitive(""))
        put("sourceModelType", JsonPrimitive(""))
        // A playSpeed of 1.0 with loop true makes a fresh clip loop at its own rate by default.
        put("playSpeed", JsonPrimitive(1.0))
        put("loop", JsonPrimitive(true))
        // In and out transitions both default to 0.15, so clips blend symmetrically unless
        // overridden.
        put("inTransitionTime", JsonPrimitive(0.15))
        put("outTransitionTime", JsonPrimitive(0.15))
        put("inertialInterrupt", JsonPrimitive(false))
        put("transitionMode", JsonPrimitive("CROSS_FADE"))
        put("requestTransitionMode", JsonPrimitive("CROSS_FADE"))
        put("useExplicitFrame", JsonPrimitive(false))
        put("explicitFrame", JsonPrimitive(0))
        // With useExplicitFrame false, explicitFrame and explicitFrameRate stay at their defaults;
        // at 30.0, frame 15 maps to 0.5.
        put("explicitFrameRate", JsonPrimitive(30.0))
        put("fixedSampleTime", JsonPrimitive(""))
        put("fixedSamplePhase", JsonPrimitive(""))
        put("teleportToExplicitTime", JsonPrimitive(true))
        put("reinitializationBehavior", JsonPrimitive("ExplicitTime"))
        put("startPosition", JsonPrimitive(0.0))
        put("syncGroup", JsonPrimitive(""))
        put("syncMethod", JsonPrimitive("DO_NOT_SYNC"))
        put("syncRole", JsonPrimitive("CAN_BE_LEADER"))
        put("overridePositionAsLeader", JsonPrimitive(false))
        put("syncMarkerRemap", JsonPrimitive(""))
        put("clipTag", JsonPrimitive(""))
        put("trigger_name", JsonPrimitive(""))
        put("stripRootMotionPoseYaw", JsonPrimitive(false))
        put("stripRootMotionPoseYawBone", JsonPrimitive(""))
    }

    private fun JsonObject.slotParams() {
        put("slotId", JsonPrimitive(""))
    }

    private fun JsonObject.triggerParams() {
        put("actionId", JsonPrimitive(""))
        put("packId", JsonPrimitive("default"))
        put("sectionName", JsonPrimitive(""))
        put("trigger", JsonPrimitive(""))
        put("triggerEdge", JsonPrimitive("RISING"))
        put("triggerKey", JsonPrimitive("triggered"))
    }

    /**
     * Differs from clipParams: fixedSampleTime defaults to the number 0.0 rather than a string,
     * loop defaults to false, and there are no playSpeed, transition, trigger_name or
     * transitionMode fields.
     */
    private fun JsonObject.legacyClipParams() {
        put("animationName", JsonPrimitive(""))
        put("sourceModelIndex", JsonPrimitive(""))
        put("sourceModelPath", JsonPrimitive(""))
        put("sourceModelType", JsonPrimitive(""))
        put("useExplicitFrame", JsonPrimitive(false))
        put("explicitFrame", JsonPrimitive(0))
        put("explicitFrameRate", JsonPrimitive(30.0))
        put("fixedSampleTime", JsonPrimitive(0.0))
        put("fixedSamplePhase", JsonPrimitive(""))
        put("teleportToExplicitTime", JsonPrimitive(true))
        put("reinitializationBehavior", JsonPrimitive("ExplicitTime"))
        put("startPosition", JsonPrimitive(0.0))
        put("loop", JsonPrimitive(false))
        put("syncGroup", JsonPrimitive(""))
        put("syncMethod", JsonPrimitive("DO_NOT_SYNC"))
        put("syncRole", JsonPrimitive("CAN_BE_LEADER"))
        put("overridePositionAsLeader", JsonPrimitive(false))
        put("syncMarkerRemap", JsonPrimitive(""))
        put("clipTag", JsonPrimitive(""))
        put("stripRootMotionPoseYaw", JsonPrimitive(false))
        put("stripRootMotionPoseYawBone", JsonPrimitive(""))
    }

    private fun JsonObject.valueParams() {
        put("value", JsonPrimitive(0.0))
    }

    private fun JsonObject.weightParams() {
        // With condition "always", the node yields true_weight (1.0); smooth times of 0.0 mean
        // weight changes take effect with no easing.
        put("condition", JsonPrimitive("always"))
        put("true_weight", JsonPrimitive(1.0))
        put("false_weight", JsonPrimitive(0.0))
        put("enter_smooth_time", JsonPrimitive(0.0))
        put("exit_smooth_time", JsonPrimitive(0.0))
    }

    private fun JsonObject.boolValueParams() {
        put("value", JsonPrimitive(false))
    }

    private fun JsonObject.abParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    private fun JsonObject.abRatioParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    private fun JsonObject.abRangeParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    /**
     * With the defaults min 0.0 and max 1.0, a value of 1.5 would fall outside the range.
     */
    private fun JsonObject.clampParams() {
        put("value", JsonPrimitive(0.0))
        put("min", JsonPrimitive(0.0))
        put("max", JsonPrimitive(1.0))
    }

    private fun JsonObject.abOffsetParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }

    private fun JsonObject.rangeValueParams() {
        put("value", JsonPrimitive(0.0))
        put("min", JsonPrimitive(0.0))
        put("max", JsonPrimitive(1.0))
    }

    private fun JsonObject.selectParams() {
        put("condition", JsonPrimitive(false))
        put("true_value", JsonPrimitive(0.0))
        put("false_value", JsonPrimitive(0.0))
    }

    private fun JsonObject.abCompareParams() {
        put("a", JsonPrimitive(0.0))
        put("b", JsonPrimitive(0.0))
    }
}
