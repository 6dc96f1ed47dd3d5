package cn.tallenia.spark_core.animation.anim.play.root

/**
 * 根运动的来源接口。
 * 来源可以是动画，也可以是代码驱动。
 */
interface RootMotionSource {
    /**
     * The status reports the playback phase: STARTED, PLAYING or COMPLETED.
     */
    val id: Int
    val priority: Int
    val mode: AccumulateMode
    val duration: Double
    /**
     * 当前的播放状态（STARTED/PLAYING/COMPLETED）
     */
    val status: RootMotionStatus
    val settings: RootMotionSettings

    /**
     * 单 Tick 更新
     * @param simulationTime 本次步骤的仿真时间
     * @param tickTime 本次tick时间
     */
    fun step(simulationTime: Double, tickTime: Double, context: RootMotionContext): RootMotionFrame

    fun isFinished(): Boolean

    /**
     * Returns a separate source so that several playbacks can step without sharing state.
     */
    fun clone(): RootMotionSource
}
