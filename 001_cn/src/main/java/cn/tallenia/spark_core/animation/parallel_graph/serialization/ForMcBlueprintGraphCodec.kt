/*
 * Converts Spark animation graph definitions to and from for-mc blueprint JSON by going through
 * the legacy envelope that SparkGraphAssetCodec reads and writes. Encoding first builds the legacy
 * JSON. It then moves execution and ui to the root, derives an outputs array from output_port, and
 * places the remaining legacy fields under extensions.sparkcore.animation_graph. Decoding checks
 * the shape with isAnimationBlueprint, rebuilds the legacy envelope from the extension, using
 * root-level keys as fallbacks, and hands that envelope to decodeLegacy. The object keeps no
 * state, and it deep-copies the elements it moves, so its output shares no JSON nodes with its
 * input.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.resources.ResourceLocation

/**
 * Spark 图资产的 for-mc 蓝图格式编解码器。
 *
 * 说明：
 * - 该格式用于导出 for-mc blueprint JSON；
 * - 运行时与派生索引字段保存到 `extensions.sparkcore.animation_graph`；
 * - 解码器会提取扩展并还原为 Spark 的 legacy 资产信封，再复用现有 parser。
 */
object ForMcBlueprintGraphCodec {
    /** 蓝图类型标识（写入 `blueprint_kind`）。 */
    const val BLUEPRINT_KIND = "sparkcore.animation_graph"

    /** Spark 扩展字段版本。 */
    const val EXTENSION_VERSION = 1

    /** 扩展命名空间。 */
    const val SPARKCORE_EXTENSION = "sparkcore"

    /** 扩展子命名空间。 */
    const val ANIMATION_GRAPH_EXTENSION = "animation_graph"

    /**
     * 判断是否是可解析的 Spark 动画蓝图 json。
     */
    fun isAnimationBlueprint(obj: JsonObject): Boolean {
        // format_version must be a JSON number equal to 5. A string such as "5" makes
        // getAsIntOrNull return null, so the method returns false.
        val formatVersion = obj.getAsIntOrNull("format_version") ?: return false
        if (formatVersion != 5) return false
        // execution must be an array and ui must be an object; any other type rejects the
        // blueprint just as a missing key does.
        if (!obj.has("execution") || !obj.get("execution").isJsonArray) return false
        if (!obj.has("ui") || !obj.get("ui").isJsonObject) return false
        return getAnimationExtension(obj) != null
    }

    /**
     * 读取图资产版本字段。
     *
     * 优先 extensions.sparkcore.animation_graph.graph_version，
     * 兼容 spark_graph_version 与旧字段。
     */
    fun graphVersion(obj: JsonObject): Int? {
        // Lookup order is the extension's graph_version, then the extension's spark_graph_version,
        // then the root's spark_graph_version. For example, an extension with graph_version 3 and
        // a root with spark_graph_version 2 gives 3. If none of these is numeric, the result is
        // null.
        getAnimationExtension(obj)?.getAsIntOrNull("graph_version")?.let { return it }
        return getAnimationExtension(obj)?.getAsIntOrNull("spark_graph_version")
            ?: obj.getAsIntOrNull("spark_graph_version")
    }

    /**
     * 编码 ParallelGraphDefinition 为 for-mc 蓝图 JSON。
     *
     * @param definition 图定义
     * @param assetIdOverride 资产 ID（优先于 definition.id）
     * @param formatVersion 蓝图格式版本（默认 5）
     * @param assetVersion 资产内容版本号
     */
    fun encode(
        definition: ParallelGraphDefinition,
        assetIdOverride: ResourceLocation? = null,
        formatVersion: Int = 5,
        assetVersion: Long = 0L
    ): JsonObject {
        // The legacy encoder produces every field value, and this method only rearranges them, so
        // field formats are defined in a single place.
        val legacy = SparkGraphAssetCodec.encodeLegacy(
            definition = definition,
            assetIdOverride = assetIdOverride,
            formatVersion = formatVersion,
            assetVersion = assetVersion
        )

        val root = JsonObject()
        root.addProperty("format_version", formatVersion)
        // If the legacy JSON has no string asset_id, this falls back to assetIdOverride, then to
        // definition.id.
        root.addProperty("asset_id", legacy.getAsStringOrNull("asset_id") ?: (assetIdOverride ?: definition.id).toString())
        root.addProperty("_version", assetVersion)
        root.addProperty("blueprint_kind", BLUEPRINT_KIND)

        root.add("inputs", JsonArray())
        // With no output_port object, outputs becomes an empty array.
        root.add("outputs", buildGraphOutputs(legacy.getAsJsonObjectOrNull("output_port")))

        root.add("execution", legacy["execution"].deepCopy())
        root.add("ui", legacy["ui"].deepCopy())

        // The copied keys must match the list in toLegacyEnvelope. A key missing from either list
        // does not survive an encode-then-decode round trip.
        val animationExtension = JsonObject().apply {
            addProperty("version", EXTENSION_VERSION)
            addProperty("graph_version", definition.version)
            copyIfPresent(legacy, this, "skeleton_id")
            copyIfPresent(legacy, this, "output_port")
            copyIfPresent(legacy, this, "parameters")
            copyIfPresent(legacy, this, "metadata")
            copyIfPresent(legacy, this, "parallelism")
            copyIfPresent(legacy, this, "blend_profiles")
            copyIfPresent(legacy, this, "blend_spaces")
            copyIfPresent(legacy, this, "rig_pass_enabled")
            copyIfPresent(legacy, this, "rig_pass_graph_id")
            copyIfPresent(legacy, this, "rig_pass_budget")
        }

        root.add("extensions", JsonObject().apply {
            add(SPARKCORE_EXTENSION, JsonObject().apply {
                add(ANIMATION_GRAPH_EXTENSION, animationExtension)
            })
        })
        return root
    }

    /**
     * 解码 for-mc 蓝图 JSON 为 ParallelGraphDefinition。
     */
    fun decode(graphId: ResourceLocation?, json: JsonElement): ParallelGraphDefinition {
        // A root that is not an object is rejected before any field is read.
        if (!json.isJsonObject) {
            throw GraphLoadException(graphId, "for-mc blueprint 根节点必须是 JSON Object")
        }

        val root = json.asJsonObject
        if (!isAnimationBlueprint(root)) {
            throw GraphLoadException(graphId, "for-mc blueprint 缺少 extensions.sparkcore.animation_graph 扩展或 execution/ui 结构")
        }

        // This step only reshapes the JSON; all semantic checks of the graph are left to
        // decodeLegacy.
        val legacyEnvelope = toLegacyEnvelope(graphId, root)
        return SparkGraphAssetCodec.decodeLegacy(graphId, legacyEnvelope)
    }

    private fun toLegacyEnvelope(graphId: ResourceLocation?, root: JsonObject): JsonObject {
        val ext = getAnimationExtension(root) ?: throw GraphLoadException(
            graphId,
            "缺少 extensions.sparkcore.animation_graph 扩展"
        )

        val legacy = JsonObject()
        legacy.addProperty("asset_type", "spark_graph")
        // asset_id is taken from the root string, then the extension string, then graphId. If all
        // three are absent, loading fails.
        legacy.addProperty(
            "asset_id",
            root.getAsStringOrNull("asset_id")
                ?: ext.getAsStringOrNull("asset_id")
                ?: graphId?.toString()
                ?: throw GraphLoadException(graphId, "Spark 动画 blueprint 缺少 asset_id")
        )
        // A missing or non-numeric format_version defaults to 5, and a missing or non-numeric
        // _version defaults to 0.
        legacy.addProperty("format_version", root.getAsIntOrNull("format_version") ?: 5)
        legacy.addProperty("_version", root.getAsLongOrNull("_version") ?: 0L)
        // Unlike graphVersion, this does not consult the root's spark_graph_version; the version
        // falls to 1 when the extension has neither key.
        legacy.addProperty(
            "spark_graph_version",
            ext.getAsIntOrNull("graph_version")
                ?: ext.getAsIntOrNull("spark_graph_version")
                ?: 1
        )

        legacy.add("execution", root["execution"].deepCopy())
        legacy.add("ui", root["ui"].deepCopy())

        // Extension values are copied first so that they take priority over the root-level copies
        // below.
        copyIfPresent(from = ext, to = legacy, key = "skeleton_id")
        copyIfPresent(from = ext, to = legacy, key = "output_port")
        copyIfPresent(from = ext, to = legacy, key = "parameters")
        copyIfPresent(from = ext, to = legacy, key = "metadata")
        copyIfPresent(from = ext, to = legacy, key = "parallelism")
        copyIfPresent(from = ext, to = legacy, key = "blend_profiles")
        copyIfPresent(from = ext, to = legacy, key = "blend_spaces")
        copyIfPresent(from = ext, to = legacy, key = "rig_pass_enabled")
        copyIfPresent(from = ext, to = legacy, key = "rig_pass_graph_id")
        copyIfPresent(from = ext, to = legacy, key = "rig_pass_budget")

        // Root keys only fill gaps left by the extension. For example, an extension skeleton_id
        // "a" and a root skeleton_id "b" yield "a"; with no extension value, "b" is used.
        copyRootFallback(from = root, to = legacy, key = "skeleton_id")
        copyRootFallback(from = root, to = legacy, key = "output_port")
        copyRootFallback(from = root, to = legacy, key = "parameters")
        copyRootFallback(from = root, to = legacy, key = "metadata")
        copyRootFallback(from = root, to = legacy, key = "parallelism")
        copyRootFallback(from = root, to = legacy, key = "blend_profiles")
        copyRootFallback(from = root, to = legacy, key = "blend_spaces")
        copyRootFallback(from = root, to = legacy, key = "rig_pass_enabled")
        copyRootFallback(from = root, to = legacy, key = "rig_pass_graph_id")
        copyRootFallback(from = root, to = legacy, key = "rig_pass_budget")

        return legacy
    }

    /**
     * Each of the three levels must be a JSON object; a missing or non-object level at any depth
     * yields null.
     */
    private fun getAnimationExtension(root: JsonObject): JsonObject? {
        val extensions = root.getAsJsonObjectOrNull("extensions") ?: return null
        val sparkcore = extensions.getAsJsonObjectOrNull(SPARKCORE_EXTENSION) ?: return null
        return sparkcore.getAsJsonObjectOrNull(ANIMATION_GRAPH_EXTENSION)
    }

    /**
     * Builds at most one entry. A missing node_id becomes "" and a missing port_name becomes
     * "pose", so {node_id:"out"} becomes {id:"pose", nodeId:"out", socket:"pose"}.
     */
    private fun buildGraphOutputs(outputPort: JsonObject?): JsonArray {
        val outputs = JsonArray()
        if (outputPort == null) return outputs

        outputs.add(JsonObject().apply {
            addProperty("id", "pose")
            addProperty("nodeId", outputPort.getAsStringOrNull("node_id") ?: "")
            addProperty("socket", outputPort.getAsStringOrNull("port_name") ?: "pose")
        })
        return outputs
    }

    /**
     * Gson's get returns null only for an absent key. An explicit JSON null is a JsonNull element,
     * so it is still copied.
     */
    private fun copyIfPresent(from: JsonObject, to: JsonObject, key: String) {
        val element = from.get(key) ?: return
        to.add(key, element.deepCopy())
    }

    /**
     * has() is true even when the destination holds JsonNull, so an explicit null from the
     * extension also blocks the root value.
     */
    private fun copyRootFallback(from: JsonObject, to: JsonObject, key: String) {
        if (to.has(key)) return
        copyIfPresent(from, to, key)
    }

    /**
     * These helpers return null rather than throwing on a wrong type, so a wrongly typed value is
     * handled the same as a missing one. Only a true string primitive counts here; numbers are not
     * converted to text.
     */
    private fun JsonObject.getAsStringOrNull(key: String): String? {
        val el = get(key) ?: return null
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString else null
    }

    private fun JsonObject.getAsIntOrNull(key: String): Int? {
        val el = get(key) ?: return null
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) el.asInt else null
    }

    private fun JsonObject.getAsLongOrNull(key: String): Long? {
        val el = get(key) ?: return null
        return if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) el.asLong else null
    }

    private fun JsonObject.getAsJsonObjectOrNull(key: String): JsonObject? {
        val el = get(key) ?: return null
        return if (el.isJsonObject) el.asJsonObject else null
    }
}
