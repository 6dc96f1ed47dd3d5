/*
 * Runs the debug HTTP and WebSocket listeners on one pair of Netty event loop groups that start
 * creates. start binds the HTTP port and, if one is set, the WebSocket port, and only then marks
 * the server as running. WebSocket connections become WebSocketClient entries in clients once
 * their handshake passes; they are registered with DebugBridge, which sends frames through them,
 * and they are removed when the channel goes inactive. stop closes every client and then the
 * listeners and groups. HTTP requests are checked for the token, then routed to MCP, status or the
 * API providers.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugEventListener
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameCompleteEvent
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameDebugData
import cn.tallenia.spark_core.animation.parallel_graph.debug.overlay.DebugBridge
import cn.tallenia.spark_core.debug.mcp.McpHandler
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.EventLoopGroup
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.util.concurrent.DefaultThreadFactory
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * The debug server on Netty: an HTTP API on [DebugServerConfig.port] and a WebSocket stream on
 * [DebugServerConfig.wsPort] (path `/ws`).
 *
 * HTTP: `POST /mcp` takes MCP JSON-RPC requests, `GET /api/status` reports the server, and every
 * other path is offered to the [DebugApiProvider]s (the built-in animation and model index first).
 * WebSocket clients receive the debug frames as binary protobuf frames and may send
 * `{"type":"subscribe","graphId":...}` to receive only one graph.
 *
 * Both listen on the host named by the system property `spark_core.debug.host` (default
 * `localhost`).
 */
class NettyDebugServer : DebugServerAdapter, DebugApiResponder {
    private val logger = LoggerFactory.getLogger(NettyDebugServer::class.java)
    private val gson = Gson()
    private val json = Json { encodeDefaults = true }
    /**
     * Holds the listening channels that are bound, so shutdown can close them, including a partial
     * set after a failed start.
     */
    private val serverChannels = CopyOnWriteArrayList<Channel>()
    /**
     * Keyed by clientId. An entry exists only from a passed handshake until channelInactive, and
     * the map's size is compared with maxConnections.
     */
    private val clients = ConcurrentHashMap<String, WebSocketClient>()
    /**
     * Each listener is called once per frame per client sent, so a frame sent to three clients
     * fires three events.
     */
    private val frameListeners = CopyOnWriteArrayList<DebugEventListener>()
    /**
     * Counts frame writes per client, not distinct frames.
     */
    private val framesSent = AtomicLong()
    private var groups: List<EventLoopGroup> = emptyList()
    private var config: DebugServerConfig? = null
    /**
     * Used only for uptime in getServerInfo.
     */
    private var startedAtMillis = 0L

    /**
     * Read from Netty threads and callers outside the event loops.
     */
    @Volatile
    private var running = false

    override val isRunning: Boolean get() = running
    /**
     * Null whenever the server is not running, even after a stop with the old config still set.
     */
    override val port: Int? get() = config?.port?.takeIf { running }
    override val connectedClients: Int get() = clients.size

    override fun start(config: DebugServerConfig) {
        // A second start while running is ignored, and the new config is dropped.
        if (running) return
        // Daemon threads: a debug server left running never keeps the game from exiting.
        val boss = NioEventLoopGroup(1, DefaultThreadFactory("spark-debug-boss", true))
        // A thread count of 0 lets Netty choose its default number of worker threads.
        val worker = NioEventLoopGroup(0, DefaultThreadFactory("spark-debug-worker", true))
        groups = listOf(boss, worker)
        // A blank property counts as unset.
        val host = System.getProperty(HOST_PROPERTY)?.takeIf { it.isNotBlank() } ?: "localhost"
        try {
            // bind blocks until the port is bound, and a bind failure throws here.
            serverChannels += bind(boss, worker, host, config.port) { channel ->
                channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(MAX_BODY_BYTES), HttpApiHandler(config))
            }
            // The WebSocket listener is bound only when wsPort is configured.
            config.wsPort?.let { wsPort ->
                serverChannels += bind(boss, worker, host, wsPort) { channel ->
                    channel.pipeline().addLast(
                        HttpServerCodec(),
                        HttpObjectAggregator(MAX_BODY_BYTES),
                        WebSocketServerProtocolHandler(WS_PATH, null, true),
                        WebSocketHandler(config),
                    )
                }
            }
        } catch (e: Exception) {
            // If the HTTP port bound but the WebSocket bind failed, this closes the HTTP channel
            // and releases both groups before rethrowing. running stays false.
            shutdown()
            throw e
        }
        // config and the start time are set only after every bind succeeded.
        this.config = config
        startedAtMillis = System.currentTimeMillis()
        running = true
        logger.info("Debug server listening on {}:{} (ws {})", host, config.port, config.wsPort)
    }

    override fun stop() {
        // Closing the client channels makes each channelInactive remove its client and unregister
        // it from DebugBridge.
        clients.values.forEach { it.close() }
        shutdown()
    }

    override fun registerFrameListener(listener: DebugEventListener) {
        frameListeners.addIfAbsent(listener)
    }

    override fun unregisterFrameListener(listener: DebugEventListener) {
        frameListeners.remove(listener)
    }

    /**
     * Uptime is 0 while not running.
     */
    override fun getServerInfo(): DebugServerAdapter.ServerInfo = DebugServerAdapter.ServerInfo(
        isRunning = running,
        port = port,
        connectedClients = connectedClients,
        totalFramesSent = framesSent.get(),
        uptime = if (running) System.currentTimeMillis() - startedAtMillis else 0L,
    )

    /** Tells every WebSocket client that a blend space preview ended. */
    fun broadcastBlendSpacePreviewStop(blendSpaceId: String, entityId: Int, reason: String) {
        // Sent to every client whatever graph it subscribed to.
        val message = gson.toJson(
            mapOf("type" to "blend_space_preview_stopped", "blendSpaceId" to blendSpaceId, "entityId" to entityId, "reason" to reason)
        )
        clients.values.forEach { it.sendText(message) }
    }

    override fun sendJsonString(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, json: String) {
        val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(json, Charsets.UTF_8))
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8")
        // The length is the UTF-8 byte count, which differs from the string length for non-ASCII
        // text.
        response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
        // Only the first configured origin is sent, and nothing is sent while config is null.
        config?.corsOrigins?.firstOrNull()?.let { response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, it) }
        val keepAlive = HttpUtil.isKeepAlive(req)
        HttpUtil.setKeepAlive(response, keepAlive)
        val future = ctx.writeAndFlush(response)
        // Without keep-alive, the connection closes once the response is written.
        if (!keepAlive) future.addListener(ChannelFutureListener.CLOSE)
    }

    private fun bind(
        boss: EventLoopGroup,
        worker: EventLoopGroup,
        host: String,
        port: Int,
        init: (SocketChannel) -> Unit,
    ): Channel = ServerBootstrap()
        .group(boss, worker)
        .channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<SocketChannel>() {
            // Each accepted connection gets a fresh pipeline, so a new handler instance is made
            // per connection.
            override fun initChannel(ch: SocketChannel) = init(ch)
        })
        .bind(host, port)
        .sync()
        .channel()

    private fun shutdown() {
        running = false
        // Waits for each listener to close before the groups shut down.
        serverChannels.forEach { it.close().awaitUninterruptibly() }
        serverChannels.clear()
        // There is no quiet period, and each group waits at most one second to shut down.
        groups.forEach { it.shutdownGracefully(0, 1, java.util.concurrent.TimeUnit.SECONDS) }
        groups = emptyList()
    }

    /** A token, when configured, must come as `Authorization: Bearer <token>` or `?token=`. */
    private fun authorized(config: DebugServerConfig, req: FullHttpRequest): Boolean {
        // With no token configured, every request passes.
        val token = config.accessToken ?: return true
        val header = req.headers().get(HttpHeaderNames.AUTHORIZATION)
        val query = QueryStringDecoder(req.uri()).parameters()["token"]?.firstOrNull()
        // Either form is enough, and both must match exactly, including the "Bearer " prefix.
        return header == "Bearer $token" || query == token
    }

    private inner class HttpApiHandler(private val config: DebugServerConfig) : SimpleChannelInboundHandler<FullHttpRequest>() {
        /**
         * Created on first use within this connection's handler and kept for its later requests.
         */
        private val builtin by lazy { BuiltinDebugApiProvider(DebugApiIndexHolder.getOrCreate(gson)) }

        override fun channelRead0(ctx: ChannelHandlerContext, req: FullHttpRequest) {
            // The token is checked before the OPTIONS case, so a request without it gets 401 even
            // for OPTIONS.
            if (!authorized(config, req)) {
                sendJsonString(ctx, req, HttpResponseStatus.UNAUTHORIZED, """{"error":"unauthorized"}""")
                return
            }
            val method = req.method()
            if (method == HttpMethod.OPTIONS) {
                sendJsonString(ctx, req, HttpResponseStatus.OK, "{}")
                return
            }
            val decoder = QueryStringDecoder(req.uri())
            // Empty segments are dropped, so "/api//status/" matches the status route like
            // "/api/status".
            val segments = decoder.path().split('/').filter { it.isNotEmpty() }
            when {
                // /mcp takes only POST; any other method falls through to the providers.
                segments == listOf("mcp") && method == HttpMethod.POST -> {
                    val body = req.content().toString(Charsets.UTF_8)
                    sendJsonString(ctx, req, HttpResponseStatus.OK, McpHandler.handleRequest(body))
                }
                segments == listOf("api", "status") && method == HttpMethod.GET ->
                    sendJsonString(ctx, req, HttpResponseStatus.OK, json.encodeToString(DebugServerAdapter.ServerInfo.serializer(), getServerInfo()))
                else -> {
                    val params = decoder.parameters()
                    // Providers are tried in order, the built-in one first, and any stops at the
                    // first that returns true.
                    val handled = try {
                        (listOf<DebugApiProvider>(builtin) + DebugApiProviderRegistry.snapshot()).any { provider ->
                            provider.tryHandle(ctx, req, method, segments, params, this@NettyDebugServer)
                        }
                    } catch (e: Exception) {
                        logger.warn("Debug API request failed: {} {}", method, decoder.path(), e)
                        sendJsonString(ctx, req, HttpResponseStatus.INTERNAL_SERVER_ERROR, gson.toJson(mapOf("error" to (e.message ?: "error"))))
                        // An exception counts as handled after the 500 reply, so no 404 follows
                        // it.
                        true
                    }
                    if (!handled) {
                        // Reached when no provider claimed the request.
                        sendJsonString(ctx, req, HttpResponseStatus.NOT_FOUND, gson.toJson(mapOf("error" to "not_found", "path" to decoder.path())))
                    }
                }
            }
        }
    }

    private inner class WebSocketHandler(private val config: DebugServerConfig) : SimpleChannelInboundHandler<WebSocketFrame>() {
        /**
         * Stays null until the handshake passes both the token and the connection-limit checks.
         */
        private var client: WebSocketClient? = null

        override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
            if (evt is WebSocketServerProtocolHandler.HandshakeComplete) {
                val token = config.accessToken
                // This is the same rule as authorized, applied to the handshake request's headers
                // and URI.
                if (token != null &&
                    evt.requestHeaders().get(HttpHeaderNames.AUTHORIZATION) != "Bearer $token" &&
                    QueryStringDecoder(evt.requestUri()).parameters()["token"]?.firstOrNull() != token
                ) {
                    ctx.close()
                    return
                }
                // Connections over the limit are closed. Their client stays null, so
                // channelInactive has nothing to remove.
                if (clients.size >= config.maxConnections) {
                    ctx.close()
                    return
                }
                val created = WebSocketClient(ctx.channel())
                client = created
                clients[created.clientId] = created
                DebugBridge.registerRemoteClient(created)
                // The first message tells the client its id.
                created.sendText(gson.toJson(mapOf("type" to "hello", "clientId" to created.clientId)))
            } else {
                super.userEventTriggered(ctx, evt)
            }
        }

        override fun channelRead0(ctx: ChannelHandlerContext, frame: WebSocketFrame) {
            // Frames before registration, binary frames, malformed JSON and unknown types are all
            // ignored.
            val current = client ?: return
            if (frame !is TextWebSocketFrame) return
            val message = runCatching { JsonParser.parseString(frame.text()).asJsonObject }.getOrNull() ?: return
            when (message.get("type")?.asString) {
                "subscribe" -> current.subscribedGraphId = message.get("graphId")?.takeIf { it.isJsonPrimitive }?.asString
                "unsubscribe" -> current.subscribedGraphId = null
                "ping" -> current.sendText("""{"type":"pong"}""")
            }
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            client?.let { closed ->
                clients.remove(closed.clientId)
                DebugBridge.unregisterRemoteClient(closed)
            }
            super.channelInactive(ctx)
        }
    }

    private inner class WebSocketClient(private val channel: Channel) : RemoteDebugClient {
        override val clientId: String = UUID.randomUUID().toString()

        /**
         * Written on the channel's event loop and read by whichever thread sends frames.
         */
        @Volatile
        override var subscribedGraphId: String? = null

        override suspend fun sendMessage(message: String) = sendText(message)

        override suspend fun sendFrame(frame: FrameDebugData) {
            // A closed channel gets no write, no count and no listener event.
            if (!channel.isActive) return
            // The frame is serialized again for each client it is sent to.
            channel.writeAndFlush(BinaryWebSocketFrame(Unpooled.wrappedBuffer(ProtobufFrameSerializer.serialize(frame))))
            framesSent.incrementAndGet()
            val event = FrameCompleteEvent(frame.timestamp, frame.graphId, frame.entityId, frame)
            frameListeners.forEach { it.onEvent(event) }
        }

        fun sendText(message: String) {
            if (channel.isActive) channel.writeAndFlush(TextWebSocketFrame(message))
        }

        /**
         * Closing the channel leads to channelInactive, which removes the client from clients.
         */
        override fun close(reason: String) {
            channel.close()
        }
    }

    companion object {
        const val HOST_PROPERTY = "spark_core.debug.host"
        const val WS_PATH = "/ws"
        /**
         * 1 shl 20 is 1,048,576 bytes. The aggregator refuses larger request bodies before any
         * handler sees them.
         */
        private const val MAX_BODY_BYTES = 1 shl 20
    }
}
