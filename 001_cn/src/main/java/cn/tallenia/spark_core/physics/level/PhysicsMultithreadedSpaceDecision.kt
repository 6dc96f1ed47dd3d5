package cn.tallenia.spark_core.physics.level

/** Whether a multithreaded space was asked for and allowed, why, and with how many solver threads. */
data class PhysicsMultithreadedSpaceDecision(
    val requested: Boolean,
    val admitted: Boolean,
    val reason: String,
    val threadCount: Int?,
)
