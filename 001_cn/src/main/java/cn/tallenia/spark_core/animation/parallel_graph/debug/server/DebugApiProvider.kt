/*
 * Contract for one handler of the debug HTTP API: it either replies through the responder and
 * returns true, or returns false to decline.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpMethod

interface DebugApiProvider {
    fun tryHandle(
        ctx: ChannelHandlerContext,
        req: FullHttpRequest,
        method: HttpMethod,
        segments: List<String>,
        params: Map<String, List<String>>,
        res: DebugApiResponder,
    ): Boolean
}
