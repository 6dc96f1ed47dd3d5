/*
 * Defines the serializable JSON-RPC 2.0 and MCP message types, one shared Json instance, and small
 * helpers that build reply strings. McpHandler decodes requests into JsonRpcRequest and answers
 * with JsonRpcResponse wrapped around the MCP result classes. Every encode and decode uses the
 * same json, so its settings decide which fields appear in replies. Error replies carry a
 * JsonRpcError with the standard JSON-RPC codes.
 */
package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/**
 * MCP 协议实现
 *
 * 实现 Model Context Protocol (MCP) 的 JSON-RPC 2.0 格式
 */

// ============ JSON-RPC 2.0 基础类型 ============

@Serializable
data class JsonRpcRequest(
    val jsonrpc: String = "2.0",
    val id: JsonElement? = null,
    val method: String,
    val params: JsonObject? = null
)

/**
 * Default-valued fields are written because the shared json sets encodeDefaults, except result and
 * error, which are left out when null so a reply carries only one of them.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class JsonRpcResponse(
    val jsonrpc: String = "2.0",
    val id: JsonElement? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val result: JsonElement? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val error: JsonRpcError? = null
)

@Serializable
data class JsonRpcError(
    val code: Int,
    val message: String,
    val data: JsonElement? = null
) {
    /**
     * McpHandler uses all five codes: parse failure, wrong version, unknown method, missing params
     * or tool name, and thrown exceptions or invalid tool output.
     */
    companion object {
        // 标准错误码
        const val PARSE_ERROR = -32700
        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        const val INTERNAL_ERROR = -32603
    }
}

// ============ MCP 协议类型 ============

@Serializable
data class InitializeResult(
    val protocolVersion: String,
    val capabilities: ServerCapabilities,
    val serverInfo: Implementation,
    val instructions: String? = null
)

/**
 * Capabilities left null are still written as null fields because the shared json encodes
 * defaults; McpHandler fills in only tools.
 */
@Serializable
data class ServerCapabilities(
    val tools: ToolsCapability? = null,
    val prompts: PromptsCapability? = null,
    val resources: ResourcesCapability? = null,
    val logging: LoggingCapability? = null
)

@Serializable
data class Implementation(
    val name: String,
    val version: String
)

@Serializable
data class ToolsCapability(
    val listChanged: Boolean? = null
)

@Serializable
data class PromptsCapability(
    val listChanged: Boolean? = null
)

@Serializable
data class ResourcesCapability(
    val subscribe: Boolean? = null,
    val listChanged: Boolean? = null
)

@Serializable
data class LoggingCapability(
    val level: String? = null
)

// ============ 工具相关类型 ============

@Serializable
data class Tool(
    val name: String,
    val description: String,
    val inputSchema: JsonSchema
)

/**
 * With no parameters, a schema encodes as type "object" with an empty properties map and an empty
 * required list.
 */
@Serializable
data class JsonSchema(
    val type: String = "object",
    val properties: Map<String, PropertySchema> = emptyMap(),
    val required: List<String> = emptyList()
)

@Serializable
data class PropertySchema(
    val type: String,
    val description: String? = null,
    val enum: List<String>? = null
)

@Serializable
data class ListToolsResult(
    val tools: List<Tool>,
    val nextCursor: String? = null
)

/**
 * isError is always written, defaulting to false, because defaults are encoded.
 */
@Serializable
data class CallToolResult(
    val content: List<Content>,
    val isError: Boolean = false
)

@Serializable
data class Content(
    val type: String,
    val text: String? = null
)

// ============ 辅助函数 ============

const val JSONRPC_VERSION = "2.0"
const val MCP_PROTOCOL_VERSION = "2024-11-05"

/**
 * 创建默认的 JSON 配置
 */
val json: Json = Json {
    // Replies are indented, multi-line text rather than compact single-line JSON.
    prettyPrint = true
    // Fields such as jsonrpc "2.0", nullable defaults and empty lists appear in every encoded
    // message unless a field opts out with EncodeDefault.
    encodeDefaults = true
    // Request fields beyond the declared ones are skipped instead of failing the decode.
    ignoreUnknownKeys = true
}

/**
 * 从字符串反序列化 JSON-RPC 请求
 */
fun parseRequest(jsonText: String): JsonRpcRequest? {
    // Any decoding failure gives null, so a caller cannot tell a syntax error from a missing
    // method field.
    return try {
        json.decodeFromString<JsonRpcRequest>(jsonText)
    } catch (e: Exception) {
        null
    }
}

/**
 * 创建成功响应
 */
inline fun <reified T> successResponse(id: JsonElement, result: T): String {
    // A JsonElement is used as is and a String becomes a JSON string value, so "ok" is sent as
    // result "ok". Other types go through their serializer, which requires T to be serializable.
    val resultJson = when (result) {
        is JsonElement -> result
        is String -> JsonPrimitive(result)
        else -> json.encodeToJsonElement(result)
    }
    return json.encodeToString(
        JsonRpcResponse(id = id, result = resultJson)
    )
}

/**
 * 创建错误响应
 */
fun errorResponse(id: JsonElement?, code: Int, message: String, data: JsonElement? = null): String {
    // Every error reply has an id field, which is null when the request id is unknown, as after a
    // parse failure.
    return json.encodeToString(
        JsonRpcResponse(
            id = id ?: JsonNull,  // 如果 id 为 null，使用 JsonNull
            error = JsonRpcError(code = code, message = message, data = data)
        )
    )
}

/**
 * 将结果编码为 JsonElement
 */
inline fun <reified T> encodeResult(result: T): JsonElement {
    return json.encodeToJsonElement(result)
}
