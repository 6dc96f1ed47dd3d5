/*
 * Lists the two kinds of physics space a world may use.
 */
package cn.tallenia.spark_core.physics.level

enum class PhysicsWorldSpaceMode {
    LEGACY_SOFT_SPACE,
    MULTITHREADED_PHYSICS_SPACE,
}
