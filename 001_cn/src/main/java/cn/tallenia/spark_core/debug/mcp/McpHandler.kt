/*
 * Turns a raw JSON-RPC request body into a reply string, and every path returns a serialized
 * JsonRpcResponse. handleRequest decodes the body and checks the version, then sends the request
 * to one private handler by method. Parse errors, version errors, unknown methods and thrown
 * exceptions all become error replies instead of escaping. Listing and calling tools both go to
 * TaintMcpTools. Listing turns its definitions into MCP Tool schemas. Calling turns the JSON
 * arguments into plain Kotlin values, adds the current game tick, and wraps the tool's JSON string
 * as text content.
 */
package cn.tallenia.spark_core.debug.mcp

import cn.tallenia.spark_core.debug.taint.TaintMcpTools
import cn.tallenia.spark_core.debug.taint.ToolResult
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.minecraft.client.Minecraft

/**
 * MCP 请求处理器
 *
 * 处理 JSON-RPC 请求，路由到对应的工具
 */
object McpHandler {

    private const val SERVER_NAME = "spark-debug-mcp"
    private const val SERVER_VERSION = "1.0.0"

    private var initialized = false

    /**
     * 处理 JSON-RPC 请求
     */
    fun handleRequest(requestBody: String): String {
        // Decoding comes first, so a malformed body has no id to echo and its error reply carries
        // a null id.
        val request = try {
            json.decodeFromString<JsonRpcRequest>(requestBody)
        } catch (e: Exception) {
            return errorResponse(null, JsonRpcError.PARSE_ERROR, "无法解析请求: ${e.message}")
        }

        // A request that omits jsonrpc decodes with the default "2.0" and passes this check; only
        // an explicit other value, such as "1.0", is rejected.
        if (request.jsonrpc != JSONRPC_VERSION) {
            return errorResponse(request.id, JsonRpcError.INVALID_REQUEST, "不支持的 JSON-RPC 版本: ${request.jsonrpc}")
        }

        // An exception thrown inside any handler becomes INTERNAL_ERROR with the request's own id.
        // This includes jsonPrimitive or jsonObject failing on wrongly shaped params.
        return try {
            when (request.method) {
                "initialize" -> handleInitialize(request)
                "initialized" -> handleInitialized(request)
                "ping" -> handlePing(request)
                "tools/list" -> handleListTools(request)
                "tools/call" -> handleCallTool(request)
                else -> errorResponse(request.id, JsonRpcError.METHOD_NOT_FOUND, "未知方法: ${request.method}")
            }
        } catch (e: Exception) {
            errorResponse(request.id, JsonRpcError.INTERNAL_ERROR, "内部错误: ${e.message}")
        }
    }

    private fun handleInitialize(request: JsonRpcRequest): String {
        val result = InitializeResult(
            protocolVersion = MCP_PROTOCOL_VERSION,
            capabilities = ServerCapabilities(
                tools = ToolsCapability(listChanged = true)
            ),
            serverInfo = Implementation(SERVER_NAME, SERVER_VERSION),
            instructions = "Spark Core Debug MCP Server - 提供污点追踪、性能分析等调试工具"
        )
        initialized = true
        return json.encodeToString(JsonRpcResponse(id = request.id, result = json.encodeToJsonElement(result)))
    }

    private fun handleInitialized(request: JsonRpcRequest): String {
        return json.encodeToString(JsonRpcResponse(id = request.id, result = json.encodeToJsonElement(JsonObject(emptyMap()))))
    }

    private fun handlePing(request: JsonRpcRequest): String {
        return json.encodeToString(JsonRpcResponse(id = request.id, result = json.encodeToJsonElement(JsonObject(emptyMap()))))
    }

    private fun handleListTools(request: JsonRpcRequest): String {
        // Each parameter becomes one property keyed by its name; if two parameters share a name,
        // associate keeps the last one. The required list names every parameter flagged required.
        val tools = TaintMcpTools.toolDefinitions.map { def ->
            Tool(
                name = def.name,
                description = def.description,
                inputSchema = JsonSchema(
                    properties = def.parameters.associate { param ->
                        param.name to PropertySchema(param.type, param.description)
                    },
                    required = def.parameters.filter { it.required }.map { it.name }
                )
            )
        }

        val result = ListToolsResult(tools)
        return json.encodeToString(JsonRpcResponse(id = request.id, result = json.encodeToJsonElement(result)))
    }

    private fun handleCallTool(request: JsonRpcRequest): String {
        val params = request.params ?: return errorResponse(request.id, JsonRpcError.INVALID_PARAMS, "缺少 params")

        // A name that is present but not a JSON primitive makes jsonPrimitive throw, and
        // handleRequest reports that as INTERNAL_ERROR, not INVALID_PARAMS.
        val toolName = params["name"]?.jsonPrimitive?.contentOrNull
            ?: return errorResponse(request.id, JsonRpcError.INVALID_PARAMS, "缺少工具名称")

        // Missing arguments become an empty object, so the tool always receives a map.
        val arguments = params["arguments"]?.jsonObject ?: JsonObject(emptyMap())
        // Order matters here. Strings are checked first, so a quoted "true" or "5" stays a string.
        // Then come Boolean, Int, Long and Double, so 5 becomes Int, 3000000000 becomes Long and
        // 1.5 becomes Double. JSON null falls through to its content "null", and arrays or objects
        // are passed as their JSON text.
        val argsMap = arguments.mapValues { (_, v) ->
            when {
                v is JsonPrimitive && v.isString -> v.content
                v is JsonPrimitive && v.booleanOrNull != null -> v.booleanOrNull!!
                v is JsonPrimitive && v.intOrNull != null -> v.intOrNull!!
                v is JsonPrimitive && v.longOrNull != null -> v.longOrNull!!
                v is JsonPrimitive && v.doubleOrNull != null -> v.doubleOrNull!!
                v is JsonPrimitive -> v.content
                else -> v.toString()
            }
        }

        // With no level loaded the tick is 0; gameTime is a Long, and toInt keeps only its low 32
        // bits.
        val currentTick = Minecraft.getInstance().level?.gameTime?.toInt() ?: 0
        val resultJson = TaintMcpTools.handleToolCall(toolName, argsMap, currentTick)
        // The result is decoded only to read success. The reply sends the tool's original JSON
        // string as text, not the decoded object.
        val toolResult = try {
            json.decodeFromString<ToolResult>(resultJson)
        } catch (e: Exception) {
            return errorResponse(request.id, JsonRpcError.INTERNAL_ERROR, "工具返回无效: ${e.message}")
        }

        val result = CallToolResult(
            content = listOf(Content(type = "text", text = resultJson)),
            isError = !toolResult.success
        )
        return json.encodeToString(JsonRpcResponse(id = request.id, result = json.encodeToJsonElement(result)))
    }
}
