/*
 * Copies per-frame debug data into a DebugDataBuffer: onEvent keeps only FrameCompleteEvent and
 * pushes its frameData.
 */
package cn.tallenia.spark_core.animation.parallel_graph.debug.buffer

import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugEvent
import cn.tallenia.spark_core.animation.parallel_graph.debug.DebugEventListener
import cn.tallenia.spark_core.animation.parallel_graph.debug.FrameCompleteEvent

/**
 * 缓冲调试事件监听器
 *
 * 将 FrameCompleteEvent 自动推送到缓冲区
 *
 * @param buffer 目标缓冲区
 */
class BufferedDebugEventListener(
    private val buffer: DebugDataBuffer
) : DebugEventListener {

    /**
     * 处理调试事件
     *
     * 仅处理 FrameCompleteEvent，将帧数据推送到缓冲区
     */
    override fun onEvent(event: DebugEvent) {
        // Any other DebugEvent subtype goes to the empty else branch, so it is dropped without
        // being buffered.
        when (event) {
            is FrameCompleteEvent -> {
                // Only frameData is handed on, and the event's other fields are not kept by this
                // listener.
                buffer.pushFrame(event.frameData)
            }
            else -> {
                // 其他事件暂不处理
            }
        }
    }
}
