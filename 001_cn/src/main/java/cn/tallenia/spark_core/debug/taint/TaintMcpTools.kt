/*
 * Exposes taint tracing as MCP tools: toolDefinitions describes each tool's name and parameters,
 * and handleToolCall picks a tool by name, pulls typed arguments out of an untyped map and calls
 * the matching per-tool method. Each per-tool method delegates to TaintAgent and wraps the outcome
 * in a ToolResult whose data is a JSON object. handleToolCall then encodes that result with the
 * shared pretty-printing Json instance. taint_trace refuses to start until TaintAgent reports it
 * is initialized, so taint_init must come first. The trace ID returned by taint_trace is what
 * taint_report needs.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * 污点追踪 MCP 工具
 *
 * 核心流程：
 * 1. taint_init    → 初始化 Agent
 * 2. taint_trace   → 发起追踪
 * 3. taint_stop    → 停止追踪
 * 4. taint_report  → 获取分析报告（含冲突检测 + 异常检测）
 */
object TaintMcpTools {

    /**
     * Shared encoder for every response; encodeDefaults keeps properties that still hold their
     * default values in the output instead of dropping them.
     */
    private val json = Json {
        prettyPrint = true
        encodeDefaults = true
    }

    // ==================== 工具定义 ====================

    /** MCP 工具定义列表 */
    val toolDefinitions: List<ToolDefinition> = listOf(

        ToolDefinition(
            name = "taint_init",
            description = "初始化污点追踪 Agent。必须在使用其他污点追踪工具前调用。",
            parameters = emptyList()
        ),

        ToolDefinition(
            name = "taint_trace",
            description = """
            追踪指定类方法的调用，收集堆栈、参数、返回值等信息。
            用于分析变量修改路径、检测多线程冲突、识别值覆盖问题。
        """.trimIndent(),
            parameters = listOf(
                ToolParam(
                    name = "classPattern",
                    type = "string",
                    description = "目标类名模式，如 'Entity' 或 '*Player*'",
                    required = true
                ),
                ToolParam(
                    name = "methodPattern",
                    type = "string",
                    description = "目标方法名，如 'setPos' 或 '*'",
                    required = true
                ),
                ToolParam(
                    name = "condition",
                    type = "string",
                    description = "条件表达式过滤（简化语法），如 'target.identityHashCode==0x1a2b' 或 'target.getId()==4'",
                    required = false
                ),
                ToolParam(
                    name = "durationTicks",
                    type = "integer",
                    description = "追踪时长（Tick 数），默认 100",
                    required = false
                )
            )
        ),

        ToolDefinition(
            name = "taint_stop",
            description = "停止当前追踪并返回收集到的事件数量。",
            parameters = emptyList()
        ),

        ToolDefinition(
            name = "taint_report",
            description = """
            获取追踪报告，包含：
            - 时间线摘要
            - 冲突分析（同一 Tick 内多次写入）
            - 异常检测（跨线程写入、值震荡）
            - 调用频率热图
            - LLM 分析提示
        """.trimIndent(),
            parameters = listOf(
                ToolParam(
                    name = "traceId",
                    type = "string",
                    description = "追踪 ID（由 taint_trace 返回）",
                    required = true
                )
            )
        ),

        ToolDefinition(
            name = "taint_get_instances",
            description = """
            获取指定类的所有实例及其 hashCode，用于后续条件过滤。
        """.trimIndent(),
            parameters = listOf(
                ToolParam(
                    name = "className",
                    type = "string",
                    description = "类名",
                    required = true
                ),
                ToolParam(name = "limit",
                    type = "integer",
                    description =  "最大返回数量，默认 10",
                    required = false
                )
            )
        )
    )

    // ==================== 工具调用处理 ====================

    /** 处理工具调用 */
    fun handleToolCall(toolName: String, arguments: Map<String, Any?>, currentTick: Int): String {
        // Argument errors leave through errorResult, which returns an already encoded string and
        // skips the encoding at the end, but with the same serializer, so callers see one response
        // shape either way.
        val result = when (toolName) {
            "taint_init" -> taintInit()

            "taint_trace" -> {
                // The as? cast means a present value that is not a String is treated the same as a
                // missing one and yields an error.
                val classPattern = arguments["classPattern"] as? String
                    ?: return errorResult("缺少 classPattern")
                val methodPattern = arguments["methodPattern"] as? String
                    ?: return errorResult("缺少 methodPattern")
                val condition = arguments["condition"] as? String
                // Any Number is accepted and truncated by toInt, so 150.7 becomes 150; an absent
                // or non-numeric value falls back to 100.
                val durationTicks = (arguments["durationTicks"] as? Number)?.toInt() ?: 100
                taintTrace(classPattern, methodPattern, condition, durationTicks, currentTick)
            }

            "taint_stop" -> {
                // Optional here: an absent or non-String value passes null to stopTrace.
                val traceId = arguments["traceId"] as? String
                taintStop(traceId)
            }

            "taint_report" -> {
                val traceId = arguments["traceId"] as? String
                    ?: return errorResult("缺少 traceId")
                // Absent patterns default to "*", and an absent condition stays null, so a report
                // can be requested with only a traceId.
                val classPattern = arguments["classPattern"] as? String ?: "*"
                val methodPattern = arguments["methodPattern"] as? String ?: "*"
                val condition = arguments["condition"] as? String
                taintReport(traceId, classPattern, methodPattern, condition)
            }

            "taint_get_instances" -> {
                val className = arguments["className"] as? String
                    ?: return errorResult("缺少 className")
                // Same Number handling as durationTicks; an absent or non-numeric limit becomes
                // 10.
                val limit = (arguments["limit"] as? Number)?.toInt() ?: 10
                taintGetInstances(className, limit)
            }

            else -> ToolResult(false, "未知工具: $toolName")
        }

        // Only the results of the when branches reach this point; early argument errors have
        // already returned.
        return json.encodeToString(ToolResult.serializer(), result)
    }

    // ==================== 个别工具实现 ====================

    fun taintInit(): ToolResult {
        val success = TaintAgent.initialize()
        return ToolResult(
            success = success,
            message = if (success) "Agent 初始化成功" else "Agent 初始化失败",
            data = buildJsonObject {
                put("initialized", success)
            }
        )
    }

    fun taintTrace(
        classPattern: String,
        methodPattern: String,
        condition: String? = null,
        durationTicks: Int = 100,
        currentTick: Int
    ): ToolResult {
        // Guard before any trace is started, so calling taint_trace first gets an instructional
        // error instead of reaching the agent.
        if (!TaintAgent.isInitialized()) {
            return ToolResult(false, "Agent 未初始化，请先调用 taint_init")
        }

        // currentTick comes from the caller of handleToolCall and is passed through unchanged
        // together with the requested duration.
        val result = TaintAgent.startTrace(classPattern, methodPattern, condition, durationTicks, currentTick)

        return ToolResult(
            success = result.success,
            message = result.message,
            data = buildJsonObject {
                put("traceId", result.traceId)
                putJsonArray("matchedClasses") {
                    result.matchedClasses.forEach { cls ->
                        add(JsonPrimitive(cls))
                    }
                }

                // Echoes the requested duration, not a value reported back by the agent.
                put("durationTicks", durationTicks)
                // These two fields are added only when the agent reports a value, so a null leaves
                // the key out of the JSON instead of writing null.
                result.retransformSupported?.let { put("retransformSupported", it) }
                result.redefineSupported?.let { put("redefineSupported", it) }
                put("modifiableCount", result.modifiableCount)
                put("unmodifiableCount", result.unmodifiableCount)
                put("methodMatchCount", result.methodMatchCount)
                put("transformedCount", result.transformedCount)
                put("transformErrorCount", result.transformErrorCount)
                // Each transform error string becomes one JSON array element, in the order the
                // agent returned them.
                putJsonArray("transformErrors") {
                    result.transformErrors.forEach { error ->
                        add(JsonPrimitive(error))
                    }
                }
            }
        )
    }

    fun taintStop(traceId: String? = null): ToolResult {
        // The message and success flag come straight from the agent; only the event count is
        // copied into data.
        val result = TaintAgent.stopTrace(traceId)

        return ToolResult(
            success = result.success,
            message = result.message,
            data = buildJsonObject {
                put("eventCount", result.eventCount)
            }
        )
    }

    fun taintReport(
        traceId: String,
        classPattern: String,
        methodPattern: String,
        condition: String?
    ): ToolResult {
        // handleToolCall rejects a missing traceId but lets an empty or whitespace-only string
        // through; for example, "  " is caught here before reaching the agent.
        if (traceId.isBlank()) return ToolResult(false, "缺少 traceId")

        val reportJson = TaintAgent.getReport(traceId = traceId, classPattern = classPattern, methodPattern = methodPattern, condition = condition)

        // success is fixed at true and the report is nested under the single key report, whatever
        // getReport produced.
        return ToolResult(
            success = true,
            message = "报告生成成功",
            data = buildJsonObject { put("report", reportJson) }
        )
    }

    fun taintGetInstances(className: String, limit: Int = 10): ToolResult {
        val instances = TaintAgent.getInstances(className, limit)

        return ToolResult(
            success = true,
            message = "找到 ${instances.size} 个实例",
            data = buildJsonObject {
                putJsonArray("instances") {
                    instances.forEach { inst ->
                        add(buildJsonObject {
                            put("hashCode", inst.hashCode)
                            put("javaHashCode", inst.javaHashCode)
                            put("className", inst.className)
                            put("toString", inst.toString)
                            put("identity", inst.identity)
                            put("classLoader", inst.classLoader)
                        })
                    }
                }
            }
        )
    }

    // ==================== 辅助 ====================

    private fun errorResult(message: String): String =
        json.encodeToString(ToolResult.serializer(), ToolResult(false, message))

    /**
     * Public counterpart of the private encoder path, for callers that already hold a ToolResult
     * and need the same JSON format as handleToolCall.
     */
    fun encodeResult(result: ToolResult): String =
        json.encodeToString(ToolResult.serializer(), result)
}
