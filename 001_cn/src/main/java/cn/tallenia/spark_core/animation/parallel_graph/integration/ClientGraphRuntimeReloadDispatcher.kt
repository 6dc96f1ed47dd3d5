/*
 * Runs the task inline when already on the client thread, otherwise queues it on the client's
 * executor to run later.
 */
package cn.tallenia.spark_core.animation.parallel_graph.integration

import net.minecraft.client.Minecraft
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn

/**
 * 图运行时刷新只允许在客户端主线程执行。
 */
@OnlyIn(Dist.CLIENT)
object ClientGraphRuntimeReloadDispatcher {

    fun execute(task: () -> Unit) {
        val minecraft = Minecraft.getInstance()
        if (minecraft.isSameThread) {
            task()
        } else {
            minecraft.execute { task() }
        }
    }
}
