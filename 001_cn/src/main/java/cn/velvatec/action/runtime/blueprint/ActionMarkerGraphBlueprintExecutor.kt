/*
 * Resolves a marker's notify-graph reference and loads the graph from the action's official
 * storage. The graph is validated and cached for each reference, and a fresh copy goes to the
 * blueprint runner on every execution. execute throws IllegalArgumentException when the reference
 * is blank, the graph root is not an object, the marker entry is missing, or the runner reports
 * failure. It fails through error() when the stored graph is absent.
 */
package cn.velvatec.action.runtime.blueprint

import cn.velvatec.action.registry.ActionEntryKind
import cn.velvatec.action.runtime.ActionMarkerGraphExecutor
import cn.velvatec.action.runtime.ActionMarkerGraphFrame
import cn.velvatec.notification.authoring.NotificationGraphEntrySchema
import cn.velvatec.storage.action.ActionAssetStorage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.world.entity.Entity
import java.util.LinkedHashMap

/**
 * Loads the authored marker graph from the action pack and executes it through the blueprint runner.
 */
class ActionMarkerGraphBlueprintExecutor(
    private val packId: String,
    private val actionId: String,
    private val entity: Entity?,
    private val storage: ActionAssetStorage = ActionAssetStorage(packId),
    private val blueprintRunner: ActionMarkerBlueprintRunner = EngineActionMarkerBlueprintRunner,
) : ActionMarkerGraphExecutor {
    /**
     * Keyed by the trimmed reference and never evicted. Only graphs that loaded and passed
     * validation are stored, because the put runs after loadOfficialGraph returns.
     */
    private val graphCache = LinkedHashMap<String, JsonObject>()

    override fun execute(frame: ActionMarkerGraphFrame) {
        val graphRef = frame.marker.notifyGraphRef.trim()
        require(graphRef.isNotEmpty()) { "标记没有绑定标记子图。" }
        val graph = graphCache[graphRef] ?: loadOfficialGraph(graphRef).also { graphCache[graphRef] = it }
        // The runner gets a deep copy, so any changes made during one execution never reach the
        // cached graph used by later executions.
        require(
            blueprintRunner.execute(
                ActionMarkerBlueprintRequest(entity, graph.deepCopy(), actionId, graphRef, frame),
            ),
        ) { "标记子图执行失败：$graphRef" }
    }

    private fun loadOfficialGraph(graphRef: String): JsonObject {
        // getOrThrow rethrows a storage failure, while a null result means the graph file does not
        // exist.
        val content = storage.readNotifyGraphOfficial(actionId, graphRef).getOrThrow()
            ?: error("标记子图不存在：$graphRef")
        val root = JsonParser.parseString(content)
        require(root.isJsonObject) { "标记子图根结构无效：$graphRef" }
        // The graph is normalized as a MARKER entry before the entry check, so the check sees the
        // normalized structure.
        val graph = NotificationGraphEntrySchema.normalize(
            root.asJsonObject,
            ActionEntryKind.MARKER,
        )
        // A missing "execution" array counts as having no marker entry. Non-object elements are
        // skipped.
        val hasMarkerEntry = graph.getAsJsonArray("execution")?.any {
            it.isJsonObject &&
                    it.asJsonObject.get("type")?.asString == NotificationGraphEntrySchema.markerEntryType
        } ?: false
        require(hasMarkerEntry) { "标记子图缺少标记入口：$graphRef" }
        return graph
    }

    /**
     * Property key names under which marker execution values can be passed as string keys.
     */
    companion object {
        const val PROPERTY_ACTION_ID: String = "action_id"
        const val PROPERTY_GRAPH_REF: String = "action_marker_graph_ref"
        const val PROPERTY_MARKER_ID: String = "action_marker_id"
        const val PROPERTY_MARKER_EXECUTION_ID: String = "action_marker_execution_id"
        const val PROPERTY_MARKER_TYPE: String = "action_marker_type"
        const val PROPERTY_MARKER_PARAMETERS: String = "action_marker_parameters"
        const val PROPERTY_ANIMATION_TIME: String = "action_marker_animation_time"
        const val PROPERTY_CYCLE: String = "action_marker_cycle"
    }
}
