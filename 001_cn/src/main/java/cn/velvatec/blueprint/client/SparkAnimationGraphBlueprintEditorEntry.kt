package cn.velvatec.blueprint.client

import com.google.gson.JsonObject

/**
 * One Spark animation graph open in the MGMC blueprint editor: the entity it belongs to, the blueprint name, the
 * graph's sidecar config, its role ("animation", "rigpass", ...), its graph id and the blueprint to return to.
 */
data class SparkAnimationGraphBlueprintEditorEntry(
    val entityId: Int,
    val blueprintName: String,
    val config: JsonObject,
    val graphRole: String,
    val graphId: String?,
    val returnBlueprintName: String?,
)
