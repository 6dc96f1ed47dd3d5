/*
 * Regression checks for GraphMigration's version 0 to 1 step on spark graph JSON.
 * testMigrateV0ToV1 parses a full v0 document with two execution nodes, migrates it, and checks
 * the new spark_graph_version and a lod_threshold of -1 on every execution node.
 * testMigrationChain builds a v0 document with no nodes and steps one version at a time, checking
 * the version after each step. Failures surface as IllegalStateException from check, and
 * runAllTests logs and rethrows them.
 */
package cn.tallenia.spark_core.animation.parallel_graph.validation

import cn.tallenia.spark_core.animation.parallel_graph.serialization.GraphMigration
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * # 图数据迁移回归测试
 *
 */
object GraphMigrationExamples {

    private val LOGGER: Logger = LoggerFactory.getLogger(GraphMigrationExamples::class.java)

    /**
     * 测试 GraphMigration v0->v1 迁移
     *
     * 验证：
     * 1. 版本号正确更新到 1
     * 2. 所有节点添加 lod_threshold 字段，默认值为 -1
     */
    fun testMigrateV0ToV1() {
        // Progress and results go only to the log; failures are thrown rather than returned.
        LOGGER.info("====== 开始 GraphMigration v0->v1 回归测试 ======")

        // ── 1. 构建 v0 格式 JSON ─────────────────────────────────
        // 模拟 v0 格式的图数据（没有 lod_threshold 字段）
        val v0Json = """
            {
                "asset_type": "spark_graph",
                "asset_id": "sparkcore:test_graph",
                "format_version": 5,
                "_version": 0,
                "spark_graph_version": 0,
                "output_port": {
                    "node_id": "pose_node",
                    "port_name": "pose"
                },
                "execution": [
                    {
                        "id": "pose_node",
                        "type": "sparkcore:pose",
                        "spark_node_type": "source",
                        "output_ports": [{"name": "pose", "data_type": "POSE"}]
                    },
                    {
                        "id": "blend_node",
                        "type": "sparkcore:blend",
                        "spark_node_type": "blend",
                        "input_ports": [
                            {"name": "pose_a", "data_type": "POSE"},
                            {"name": "pose_b", "data_type": "POSE"}
                        ],
                        "output_ports": [{"name": "result", "data_type": "POSE"}]
                    }
                ],
                "ui": {
                    "nodes": [],
                    "connections": []
                }
            }
        """.trimIndent()

        // The text carries both _version and spark_graph_version. The checks below read only
        // spark_graph_version.
        val jsonElement = JsonParser.parseString(v0Json)

        // ── 2. 执行迁移 ──────────────────────────────────────────
        val migratedJson = GraphMigration.migrate(jsonElement, 0, 1)

        // ── 3. 验证结果 ──────────────────────────────────────────

        // 3.1 验证版本号已更新
        val migratedObj = migratedJson.asJsonObject
        // If the migrated object lacks spark_graph_version, Gson returns null here and the asInt
        // call throws before the check runs.
        val newVersion = migratedObj.get("spark_graph_version").asInt
        check(newVersion == 1) { "迁移后版本号应为 1，实际为 $newVersion" }
        LOGGER.info("✓ 版本号迁移正确: $newVersion")

        // 3.2 验证所有节点都有 lod_threshold 字段
        val nodesArray = migratedObj.getAsJsonArray("execution")
        // Both the source node and the blend node are checked. The ui.nodes array is empty and
        // never inspected.
        for (nodeElement in nodesArray) {
            val nodeObj = nodeElement.asJsonObject
            // The node id is read only for the failure messages.
            val nodeId = nodeObj.get("id").asString
            check(nodeObj.has("lod_threshold")) { "节点 $nodeId 缺少 lod_threshold 字段" }
            val lodThreshold = nodeObj.get("lod_threshold").asInt
            // Both a missing field and any value other than -1 fail the test, with the node id in
            // the message.
            check(lodThreshold == -1) { "节点 $nodeId 的 lod_threshold 应为 -1，实际为 $lodThreshold" }
        }
        LOGGER.info("✓ 所有节点都添加了 lod_threshold=-1")

        LOGGER.info("====== GraphMigration v0->v1 回归测试通过 ======")
    }

    /**
     * 测试迁移链的完整性
     *
     * 验证版本 0 -> 1 的迁移链是否正确连接
     */
    fun testMigrationChain() {
        LOGGER.info("====== GraphMigration 迁移链测试 ======")

        // 创建空的 v0 版本数据
        val v0Json = JsonObject().apply {
            // The header fields mirror the string-built document, but execution is empty, so this
            // test covers only the version change and no per-node fields.
            addProperty("asset_type", "spark_graph")
            addProperty("asset_id", "sparkcore:chain_test")
            addProperty("format_version", 5)
            addProperty("_version", 0)
            addProperty("spark_graph_version", 0)
            add("execution", JsonArray())
            add("ui", JsonObject().apply {
                add("nodes", JsonArray())
                add("connections", JsonArray())
            })
        }

        // 执行迁移
        var currentJson = v0Json
        var currentVersion = 0
        // The bound of 1 means the loop runs once. Raising it extends the chain only as far as
        // migrate handles each single step from currentVersion to currentVersion + 1.
        while (currentVersion < 1) {
            val migrated = GraphMigration.migrate(currentJson, currentVersion, currentVersion + 1)
            // migrate returns a JsonElement. asJsonObject throws IllegalStateException if the
            // result is not an object.
            currentJson = migrated.asJsonObject
            currentVersion++

            // 验证版本号正确递增
            val actualVersion = currentJson.get("spark_graph_version").asInt
            // After the increment, currentVersion is the target of the step just run, so this
            // compares the stored version with it.
            check(actualVersion == currentVersion) { "迁移后版本应为 $currentVersion，实际为 $actualVersion" }
            // The log shows the step as previous version to new version, for example "0 -> 1".
            LOGGER.info("✓ 迁移步骤 ${currentVersion - 1} -> $currentVersion 成功")
        }

        LOGGER.info("====== 迁移链测试通过 ======")
    }

    /**
     * 运行所有回归测试
     */
    fun runAllTests() {
        // The direct migration test runs first. If it throws, the chain test is skipped and the
        // success line is never logged.
        try {
            testMigrateV0ToV1()
            testMigrationChain()
            LOGGER.info("====== 所有 GraphMigration 回归测试通过 ======")
        } catch (e: Exception) {
            LOGGER.error("====== GraphMigration 回归测试失败 ======", e)
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            throw e
        }
    }
}
