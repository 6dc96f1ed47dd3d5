/*
 * Turns one graph JSON tree into a validated `ParallelGraphDefinition`. An authoring blueprint
 * root keeps its keys as written, and any other root first has its keys rewritten through
 * `keyAliases`. The root must then be recognised as an authoring blueprint, an animation blueprint
 * or a spark_graph envelope. A declared version above the target is rejected, and a lower one is
 * migrated and normalised again. Whatever results is decoded by `SparkGraphAssetCodec` and checked
 * by `GraphValidator`.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.minecraft.resources.ResourceLocation

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 图定义解析器。
 *
 * 非 authoring 蓝图的 JSON 先按 [keyAliases] 归一化 key，再按版本迁移、解码并验证。
 * 根格式必须是 for-mc authoring 蓝图、for-mc animation blueprint 或 spark_graph envelope 之一。
 */
object GraphDefinitionParser {

    private val LOGGER: Logger = LoggerFactory.getLogger(GraphDefinitionParser::class.java)

    /**
     * 统一别名表：把作者 Key（多为 camelCase）映射到解析层读取的 Key（多为 snake_case）。
     *
     * 加载入口在解析前一次性 normalize，改名只需改此处。
     */
    private val keyAliases = mapOf(
        // 根信封
        "assetType" to "asset_type",
        "assetId" to "asset_id",
        "formatVersion" to "format_version",
        "blueprintKind" to "blueprint_kind",
        "sparkGraphVersion" to "spark_graph_version",
        "graphVersion" to "graph_version",
        // 图级字段
        "skeletonId" to "skeleton_id",
        "outputPort" to "output_port",
        "blendProfiles" to "blend_profiles",
        "blendSpaces" to "blend_spaces",
        // 节点字段
        "impl_id" to "implId",
        "inputPorts" to "input_ports",
        "outputPorts" to "output_ports",
        "defaultParams" to "default_params",
        "lodThreshold" to "lod_threshold",
        "dataType" to "data_type",
        "isRequired" to "required",
        // 边字段
        "sourceNode" to "source_node",
        "sourcePort" to "source_port",
        "targetNode" to "target_node",
        "targetPort" to "target_port",
        // 端口字段
        "nodeId" to "node_id",
        "portName" to "port_name",
        // 扩展段字段
        "nodePositions" to "node_positions",
        "nodeColors" to "node_colors",
        "nodeIds" to "node_ids",
        "axisX" to "axis_x",
        "axisY" to "axis_y",
        "gridDivisions" to "grid_divisions",
        "wrapInput" to "wrap_input",
        "inputSmoothTime" to "input_smooth_time",
        "weightSmoothTime" to "weight_smooth_time",
        "targetWeightInterpolationSpeedPerSec" to "target_weight_interpolation_speed_per_sec",
        // BlendSpace1D 字段
        "sampleIndex" to "sample_index",
        // 参数字段
        "defaultValue" to "default",
        "boneName" to "bone",
        "bone_name" to "bone",
    )

    /**
     * 把 JSON 树中匹配到别名表的 key 改写为目标 key。
     *
     * 递归遍历对象和数组。不在别名表中的 key 原样保留；
     * `default_params` 内部递归时不再应用别名表。
     */
    private fun normalizeJsonKeys(element: JsonElement, applyAliases: Boolean = true): JsonElement {
        // Builds a new tree rather than editing the input, while primitives and nulls are reused
        // as they are. For example, `{"sourceNode":"a","source_node":"b"}` yields
        // `{"source_node":"b"}`. `{"defaultParams":{"boneName":"x"}}` yields
        // `{"default_params":{"boneName":"x"}}`, because the outer key is still aliased before the
        // flag is turned off.
        return when {
            element.isJsonObject -> {
                val obj = element.asJsonObject
                val out = JsonObject()
                for ((key, value) in obj.entrySet()) {
                    val mapped = if (applyAliases) keyAliases[key] ?: key else key
                    // 如果别名的目标 key 已存在（两边都写了），保留已有的目标 key，丢弃别名项
                    if (mapped != key && obj.has(mapped)) continue
                    // default_params 内部是业务参数名，递归时关闭别名表，保持原样。
                    val childApplyAliases = applyAliases && mapped != "default_params"
                    out.add(mapped, normalizeJsonKeys(value, childApplyAliases))
                }
                out
            }
            element.isJsonArray -> {
                val arr = element.asJsonArray
                val out = JsonArray()
                for (item in arr) {
                    // Array items inherit the current flag, so arrays nested inside
                    // `default_params` also keep their raw keys.
                    out.add(normalizeJsonKeys(item, applyAliases))
                }
                out
            }
            else -> element
        }
    }

    /**
     * `targetVersion` defaults to 1, so with the default target any detected version above 1 is
     * rejected.
     */
    fun parse(
        id: ResourceLocation?,
        json: JsonElement,
        targetVersion: Int = 1,
    ): ParallelGraphDefinition {
        if (!json.isJsonObject) {
            throw GraphLoadException(id, "图定义根节点必须是 JSON Object")
        }

        val sourceRoot = json.asJsonObject
        val graphRootObject = if (ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(sourceRoot)) {
            sourceRoot
        } else {
            normalizeJsonKeys(json).asJsonObject
        }
        // The check runs again on the root actually used, so a root that becomes an authoring
        // blueprint only after alias rewriting also counts.
        val hasStandaloneAuthoringBlueprint =
            ForMcAnimationGraphAuthoringCodec.isAuthoringBlueprint(graphRootObject)
        if (!hasStandaloneAuthoringBlueprint &&
            !ForMcBlueprintGraphCodec.isAnimationBlueprint(graphRootObject) &&
            !SparkGraphAssetCodec.isSparkGraphEnvelope(graphRootObject)
        ) {
            throw GraphLoadException(
                id,
                "仅支持 for-mc 作者格式 graph_settings、for-mc blueprint v5 + extensions.sparkcore.animation_graph 或旧 asset_type=spark_graph envelope",
            )
        }

        // The authoring codec is asked first, then the blueprint codec. If neither reports a
        // version the graph counts as version 1, which with the default target skips migration.
        val detectedVersion = ForMcAnimationGraphAuthoringCodec.graphVersion(graphRootObject)
            ?: ForMcBlueprintGraphCodec.graphVersion(graphRootObject)
            ?: 1

        if (detectedVersion > targetVersion) {
            throw GraphLoadException(
                id,
                "图定义 spark_graph_version=$detectedVersion 高于当前支持的版本 $targetVersion，请更新 SparkCore 到最新版本",
            )
        }

        if (detectedVersion < targetVersion) {
            LOGGER.warn(
                "图定义 {} 使用旧版本 {}，正在迁移到版本 {}",
                id ?: graphRootObject.get("asset_id"),
                detectedVersion,
                targetVersion,
            )
            // Migration starts from the root chosen above, so an outdated authoring blueprint is
            // alias-normalised here even though a current one never is.
            val migrated = GraphMigration.migrate(graphRootObject, detectedVersion, targetVersion)
            val normalizedForEnvelope = normalizeJsonKeys(migrated)
            return parseAndValidate(id, normalizedForEnvelope)
        }

        return parseAndValidate(id, graphRootObject)
    }

    /**
     * `validate` returns nothing, so the definition is returned only when validation completes
     * without throwing.
     */
    private fun parseAndValidate(id: ResourceLocation?, json: JsonElement): ParallelGraphDefinition {
        val definition = SparkGraphAssetCodec.decode(id, json)
        GraphValidator.validate(definition)
        return definition
    }
}
