/*
 * Converts a legacy graph JSON tree into a validated ParallelGraphDefinition. parse reads the
 * root's version and rejects versions above the target. For older versions it runs
 * migrateLegacyRoot, which applies migrateLegacyOneVersion one step at a time, each step working
 * on a fresh copy. Migrated and unmigrated roots both end in parseAndValidate, which decodes with
 * LEGACY_CODEC and then runs GraphValidator.validate.
 */
package cn.tallenia.spark_core.animation.parallel_graph.serialization

import cn.tallenia.spark_core.animation.parallel_graph.definition.ParallelGraphDefinition
import com.google.gson.JsonElement
import com.mojang.serialization.JsonOps
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 旧图 Codec 反序列化 + 版本迁移入口。
 * - 使用旧字段格式的 LEGACY_CODEC 解析
 * - 0→1 迁移添加 `lod_threshold` 字段
 * - 解析后仍执行 GraphValidator.validate 校验
 */
object LegacySparkGraphImport {

    private val LOGGER: Logger = LoggerFactory.getLogger(LegacySparkGraphImport::class.java)

    /**
     * 按 version 字段选择解析路径：
     * - version == target：直接用 LEGACY_CODEC 解析
     * - version < target：对原始 JSON 链式迁移到 target 后解析
     * - version > target：抛出 GraphLoadException
     */
    fun parse(
        id: ResourceLocation?,
        json: JsonElement,
        targetVersion: Int = 1
    ): ParallelGraphDefinition {
        if (!json.isJsonObject) {
            throw GraphLoadException(id, "旧图定义根节点必须是 JSON Object")
        }
        // Copying keeps the caller's JSON unchanged, because migration steps add properties to the
        // tree they are given.
        val rootObj = json.asJsonObject.deepCopy()
        // A missing version counts as 1. With the default target of 1, only an explicit "version":
        // 0 triggers migration, and that runs one step.
        val version = rootObj.get("version")?.asInt ?: 1
        if (version > targetVersion) {
            throw GraphLoadException(id, "旧图定义版本 $version 高于当前支持的版本 $targetVersion，请先升级迁移工具")
        }
        if (version < targetVersion) {
            LOGGER.warn("旧图定义 ${id ?: rootObj.get("id")} 使用旧版本 $version，正在迁移到版本 $targetVersion")
            val migrated = migrateLegacyRoot(rootObj, version, targetVersion)
            return parseAndValidate(id, migrated)
        }
        return parseAndValidate(id, rootObj)
    }

    // ================================================================
    // 版本迁移
    // ================================================================

    private fun migrateLegacyRoot(json: JsonElement, fromVersion: Int, toVersion: Int): JsonElement {
        var current = json
        var v = fromVersion
        // Steps run in order from fromVersion up to toVersion minus one, and each step reads the
        // output of the previous one.
        while (v < toVersion) {
            current = migrateLegacyOneVersion(current, v)
            v++
        }
        return current
    }

    private fun migrateLegacyOneVersion(json: JsonElement, fromVersion: Int): JsonElement {
        val obj = json.asJsonObject.deepCopy()
        when (fromVersion) {
            // v0 → v1: 旧图节点缺失 lod_threshold 时补 -1
            0 -> {
                // A root without "nodes" is left unchanged apart from the version bump. Nodes that
                // already have lod_threshold keep their value.
                if (obj.has("nodes")) {
                    val nodes = obj.getAsJsonArray("nodes")
                    nodes.forEach { nodeEl ->
                        val n = nodeEl.asJsonObject
                        if (!n.has("lod_threshold")) {
                            n.addProperty("lod_threshold", -1)
                        }
                    }
                }
            }
            else -> LOGGER.warn("没有为旧图版本 {} -> {} 定义迁移逻辑", fromVersion, fromVersion + 1)
        }
        // The version is raised even when no migration logic exists for it, so the loop in
        // migrateLegacyRoot always advances.
        obj.addProperty("version", fromVersion + 1)
        return obj
    }

    // ================================================================
    // 共用的解析 + 校验出口
    // ================================================================

    private fun parseAndValidate(id: ResourceLocation?, json: JsonElement): ParallelGraphDefinition {
        val result = ParallelGraphDefinition.LEGACY_CODEC.parse(JsonOps.INSTANCE, json)
        // The error callback throws, so any decode error stops the import, even one where the
        // codec could still return a partial result.
        val definition = result.resultOrPartial { err ->
            throw GraphLoadException(id, "旧图 Codec 解析失败: $err")
        }.orElseThrow {
            GraphLoadException(id, "旧图 Codec 解析返回空结果")
        }
        // Every decoded definition is validated, whether or not it was migrated.
        GraphValidator.validate(definition)
        return definition
    }
}
