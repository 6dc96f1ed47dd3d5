/*
 * Writes a JSON string, with the given HTTP status, as the reply to a request on a Netty channel.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.server

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpResponseStatus

interface DebugApiResponder {
    fun sendJsonString(ctx: ChannelHandlerContext, req: FullHttpRequest, status: HttpResponseStatus, json: String)
}
