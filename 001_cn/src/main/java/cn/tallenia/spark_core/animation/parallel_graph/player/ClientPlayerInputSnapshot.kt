package cn.tallenia.spark_core.animation.parallel_graph.player

/**
 * 客户端本地玩家输入快照，只描述可传给动画图的动作输入语义。
 */
data class ClientPlayerInputSnapshot(
    val forwardImpulse: Float,
    val leftImpulse: Float,
    val up: Boolean,
    val down: Boolean,
    val left: Boolean,
    val right: Boolean,
    val jumping: Boolean,
    val shiftKeyDown: Boolean,
    val source: String,
    val saved: Boolean
)
