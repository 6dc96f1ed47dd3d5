package cn.tallenia.spark_core.physics.level

/** Whether the physics thread is inside a step. */
enum class PhysicsLevelState {
    IDLE,
    RUNNING,
}
