/*
 * Drives McpHandler.handleRequest with raw JSON-RPC text and checks the parsed replies. It covers
 * the initialize handshake, the tool list, tool calls and the error codes for malformed requests.
 * Every request goes through the request helper, so each assertion works on the reply as a JSON
 * object.
 */
package cn.tallenia.spark_core.debug.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class McpHandlerTest {
    /**
     * Parses the handler's string reply. A reply that is not a JSON object throws here, before any
     * assertion runs.
     */
    private fun request(body: String) = Json.parseToJsonElement(McpHandler.handleRequest(body)).jsonObject

    @Test
    fun initializesListsAndCallsTools() {
        val init = request("""{"jsonrpc":"2.0","id":1,"method":"initialize"}""")
        assertEquals(MCP_PROTOCOL_VERSION, init["result"]!!.jsonObject["protocolVersion"]!!.jsonPrimitive.content)

        val tools = request("""{"jsonrpc":"2.0","id":2,"method":"tools/list"}""")["result"]!!.jsonObject["tools"]!!.jsonArray
        val trace = tools.map { it.jsonObject }.single { it["name"]!!.jsonPrimitive.content == "taint_trace" }
        // The taint_trace schema lists exactly these two required inputs, and in this order.
        assertEquals(listOf("classPattern", "methodPattern"), trace["inputSchema"]!!.jsonObject["required"]!!.jsonArray.map { it.jsonPrimitive.content })

        val call = request("""{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"taint_init","arguments":{}}}""")["result"]!!.jsonObject
        assertFalse(call["isError"]!!.jsonPrimitive.boolean)
        // Leaving out methodPattern is not a protocol error: the call still returns a result, with
        // isError set to true.
        val missing = request("""{"jsonrpc":"2.0","id":4,"method":"tools/call","params":{"name":"taint_trace","arguments":{"classPattern":"X"}}}""")["result"]!!.jsonObject
        assertTrue(missing["isError"]!!.jsonPrimitive.boolean, "a tool error is reported as isError")
    }

    @Test
    fun badRequestsGetJsonRpcErrors() {
        fun code(body: String) = request(body)["error"]!!.jsonObject["code"]!!.jsonPrimitive.int
        assertEquals(JsonRpcError.PARSE_ERROR, code("{not json"))
        // A well-formed request whose jsonrpc is not 2.0 is an invalid request, not a parse error.
        assertEquals(JsonRpcError.INVALID_REQUEST, code("""{"jsonrpc":"1.0","id":1,"method":"ping"}"""))
        assertEquals(JsonRpcError.METHOD_NOT_FOUND, code("""{"jsonrpc":"2.0","id":1,"method":"nope"}"""))
        // tools/call with no params at all is rejected at the protocol level, unlike the
        // missing-argument call above, which returns a result.
        assertEquals(JsonRpcError.INVALID_PARAMS, code("""{"jsonrpc":"2.0","id":1,"method":"tools/call"}"""))
    }

    @Test
    fun aReplyCarriesEitherAResultOrAnError() {
        val success = request("""{"jsonrpc":"2.0","id":1,"method":"ping"}""")
        // Key sets are compared exactly, so an extra member such as an error beside the result
        // would fail.
        assertEquals(setOf("jsonrpc", "id", "result"), success.keys)
        val failure = request("""{"jsonrpc":"2.0","id":2,"method":"nope"}""")
        assertEquals(setOf("jsonrpc", "id", "error"), failure.keys)
    }
}
