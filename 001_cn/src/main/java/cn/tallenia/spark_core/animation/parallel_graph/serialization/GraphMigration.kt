/*
 * Upgrades graph JSON one version step at a time until it reaches the target, chaining each step's
 * output into the next. Each step deep-copies its input, so the caller's tree is never edited.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import com.google.gson.JsonElement

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 图定义版本迁移。
 *
 * 为历史图定义提供向前兼容能力。
 *
 * 当前迁移链（单版本分支）：
 * - v0 → v1：
 *   - execution 节点默认补 `lod_threshold = -1`
 *
 * 其他版本没有迁移逻辑，只记录警告并递增 `spark_graph_version`。
 */
object GraphMigration {

    private val LOGGER: Logger = LoggerFactory.getLogger(GraphMigration::class.java)

    /**
     * 将 JSON 格式的图定义从 [fromVersion] 迁移到 [toVersion]。
     *
     * @param json 待迁移的 JSON（应为 JsonObject）。
     * @param fromVersion 当前 JSON 声明的版本号。
     * @param toVersion 目标版本号。
     * @return 迁移后的 JSON。
     */
    fun migrate(json: JsonElement, fromVersion: Int, toVersion: Int): JsonElement {
        var current = json
        var version = fromVersion
        // If `fromVersion` is already at or above `toVersion`, the input instance comes back
        // unchanged. Going from 0 to 2 runs step 0, which fills in `lod_threshold`, then step 1,
        // which only logs a warning.
        while (version < toVersion) {
            current = migrateOneVersion(current, version)
            version++
            LOGGER.debug("图定义已迁移到版本 $version")
        }
        return current
    }

    private fun migrateOneVersion(json: JsonElement, fromVersion: Int): JsonElement {
        // The input must be a JSON object, because `asJsonObject` throws on anything else.
        val migrated = json.asJsonObject.deepCopy()
        when (fromVersion) {
            0 -> {
                // v0 → v1：execution 节点默认补 lod_threshold = -1
                val execution = migrated.get("execution")
                if (execution != null && execution.isJsonArray) {
                    for (nodeJson in execution.asJsonArray) {
                        // Every `execution` entry must be an object, and an existing
                        // `lod_threshold` is never overwritten.
                        val nodeObj = nodeJson.asJsonObject
                        if (!nodeObj.has("lod_threshold")) {
                            nodeObj.addProperty("lod_threshold", -1)
                            val nodeId = nodeObj.get("id")?.asString ?: "unknown"
                            LOGGER.debug("为 execution 节点 $nodeId 添加默认 lod_threshold = -1")
                        }
                    }
                }
            }
            else -> {
                LOGGER.warn("没有为版本 $fromVersion -> ${fromVersion + 1} 定义迁移逻辑")
            }
        }
        // The step's version is written even for unhandled versions, always under the snake_case
        // key.
        migrated.addProperty("spark_graph_version", fromVersion + 1)
        return migrated
    }
}
