/*
 * Records one observed change to a target object as a serializable event: when it happened within
 * a tick, on which thread, what the old and new values were, and the call stack behind it. The
 * overwrite fields are mutable, so another event can be marked as superseding this one after it is
 * created. The companion's inference turns stack frames into a module label, and getShortCallPath
 * condenses those frames for display.
 */
package cn.tallenia.spark_core.debug.taint

import kotlinx.serialization.Serializable

/**
 * 污染传播追踪事件数据模型
 */
@Serializable
data class TaintEvent(
    // === 基础时间信息 ===
    val eventId: String,
    val timestamp: Long,
    val tickCount: Int,                      // 当前 Tick 编号
    val tickPhase: TickPhase,
    val eventIndexInTick: Int,              // 该Tick内的事件序号

    // === 线程信息 ===
    val threadId: Long,
    val threadName: String,
    val threadType: ThreadType,

    // === 目标对象 ===
    val targetHash: String,
    val targetType: String,                 // 具体类名
    val targetIdentity: String,             // 身份标识

    // === 变更内容 ===
    val methodName: String,
    val methodDescriptor: String,
    val oldValue: String?,
    val newValue: String?,
    val delta: String?,

    // === 调用上下文 ===
    val args: List<String>,                 // 参数
    val stackTrace: List<TaintStackFrame>, // 关键栈帧
    val callerModule: String,                // 调用来源模块(推断)

    // === 污染标记 ===
    var isOverwritten: Boolean = false,     // 是否已被覆写
    var overwrittenBy: String? = null        // 被谁覆写的事件ID
) {
    /**
     * 生成简短的调用路径描述
     */
    fun getShortCallPath(): String {
        // Uses at most the first five frames and keeps only the simple class name. For example,
        // frames a.b.Foo.tick and c.Bar.run give "Foo.tick <- Bar.run", and an empty stack gives
        // "".
        return stackTrace
            .take(5)
            .joinToString(" <- ") { "${it.className.substringAfterLast('.')}.${it.methodName}" }
    }

    /**
     * 调用来源模块推断
     */
    companion object {
        fun inferCallerModule(stackTrace: List<TaintStackFrame>): String {
            // The first frame that matches any branch decides the label, so frame order matters.
            // Within one frame, the case-sensitive substring tests run before the net.minecraft
            // prefix tests, and isMCCode catches the rest.
            stackTrace.forEach { frame ->
                when {
                    frame.className.contains("spark") -> return "spark_animation"
                    frame.className.contains("physics") -> return "physics_engine"
                    frame.className.contains("geckolib") -> return "geckolib"
                    frame.className.contains("azurelib") -> return "azurelib"
                    frame.className.startsWith("net.minecraft.world.entity") -> return "mc_entity"
                    frame.className.startsWith("net.minecraft.server") -> return "mc_server"
                    frame.className.startsWith("net.minecraft.client") -> return "mc_client"
                    frame.className.startsWith("net.minecraft.network") -> return "mc_network"
                    frame.isMCCode -> return "mc_other"
                }
            }
            // Reached only when no frame matches, which includes an empty list.
            return "unknown"
        }
    }
}
