/*
 * Serves two fixed GET routes of the debug HTTP API by passing cached JSON from a DebugApiIndex to
 * the responder. A request matches only when the path has exactly two segments and the second one
 * is "animations" or "models". Anything else returns false, so the request is left for other
 * handlers.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus

class BuiltinDebugApiProvider(
    private val index: DebugApiIndex,
) : DebugApiProvider {
    override fun tryHandle(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        method: HttpMethod,
        segments: List<String>,
        params: Map<String, List<String>>,
        res: DebugApiResponder,
    ): Boolean {
        if (segments.size == 2 && segments[1] == "animations" && method == HttpMethod.GET) {
            res.sendJsonString(ctx, req, HttpResponseStatus.OK, index.animationsIndexJson())
            return true
        }
        if (segments.size == 2 && segments[1] == "models" && method == HttpMethod.GET) {
            res.sendJsonString(ctx, req, HttpResponseStatus.OK, index.modelsIndexJson())
            return true
        }
        return false
    }
}
