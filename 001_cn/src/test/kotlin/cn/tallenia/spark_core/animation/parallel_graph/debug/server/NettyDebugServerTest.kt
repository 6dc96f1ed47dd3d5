/*
 * Runs NettyDebugServer over real sockets. Each test picks free ports and starts the server from a
 * DebugServerConfig. It then talks to the server through the JDK HttpClient, over plain HTTP and
 * over WebSocket, and checks status codes and fragments of the reply bodies. JUnit builds a new
 * instance of this class for each test, so every test gets its own server and client, and the
 * AfterEach hook stops that server afterwards.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

class NettyDebugServerTest {
    private val server = NettyDebugServer()
    private val http = HttpClient.newHttpClient()

    /**
     * Binding port 0 makes the OS pick an unused port; the socket is closed again right away so
     * the server can bind that port.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * Also runs after the test that has already called stop, so calling stop on a stopped server
     * has to be harmless for that test to pass.
     */
    @AfterEach
    fun stop() = server.stop()

    /**
     * A null body sends a GET; any non-null body, even an empty one, sends a POST with that string
     * as the payload. The call blocks until the whole reply has been read as a String.
     */
    private fun send(port: Int, path: String, body: String? = null): HttpResponse<String> {
        val builder = HttpRequest.newBuilder(URI.create("http://localhost:$port$path"))
        val request = if (body == null) builder.GET().build() else builder.POST(HttpRequest.BodyPublishers.ofString(body)).build()
        return http.send(request, HttpResponse.BodyHandlers.ofString())
    }

    @Test
    fun serverAnswersStatusMcpAndWebSocketClients() {
        val port = freePort()
        val wsPort = freePort()
        // HTTP and WebSocket get separate ports; the status API and the MCP endpoint share the
        // HTTP port.
        server.start(DebugServerConfig(port = port, wsPort = wsPort))
        assertTrue(server.isRunning)
        assertEquals(port, server.port)

        val status = send(port, "/api/status")
        assertEquals(200, status.statusCode())
        assertTrue(status.body().contains("\"isRunning\":true"), status.body())

        // Three JSON-RPC 2.0 calls to /mcp: initialize must name the server, tools/list must
        // return a tools member, and an unknown method name must yield a body carrying an error
        // member.
        val init = send(port, "/mcp", """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{}}""")
        assertEquals(200, init.statusCode())
        assertTrue(init.body().contains("spark-debug-mcp"), init.body())
        val tools = send(port, "/mcp", """{"jsonrpc":"2.0","id":2,"method":"tools/list"}""")
        assertTrue(tools.body().contains("\"tools\""), tools.body())
        val unknown = send(port, "/mcp", """{"jsonrpc":"2.0","id":3,"method":"nope"}""")
        assertTrue(unknown.body().contains("\"error\""), unknown.body())

        assertEquals(404, send(port, "/api/nothing-here").statusCode())

        // The first text frame the server sends to a new WebSocket client completes this future,
        // and that frame is expected to contain hello.
        val hello = CompletableFuture<String>()
        val socket = http.newWebSocketBuilder().buildAsync(
            URI.create("ws://localhost:$wsPort${NettyDebugServer.WS_PATH}"),
            object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    hello.complete(data.toString())
                    return null
                }
            },
        ).get(5, TimeUnit.SECONDS)
        assertTrue(hello.get(5, TimeUnit.SECONDS).contains("\"hello\""))
        // This is checked only after the greeting has arrived, so the server has already counted
        // the connection by then.
        assertEquals(1, server.connectedClients)
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").get(5, TimeUnit.SECONDS)
    }

    @Test
    fun accessTokenIsRequiredWhenConfigured() {
        val port = freePort()
        // Once an access token is configured, a request without it gets 401, and the token can be
        // passed as the token query parameter.
        server.start(DebugServerConfig(port = port, accessToken = "secret"))
        assertEquals(401, send(port, "/api/status").statusCode())
        assertEquals(200, send(port, "/api/status?token=secret").statusCode())
    }

    @Test
    fun stoppedServerReportsNotRunning() {
        server.start(DebugServerConfig(port = freePort()))
        server.stop()
        assertFalse(server.isRunning)
        // After stop, port reads null rather than keeping the last bound port.
        assertEquals(null, server.port)
    }
}
