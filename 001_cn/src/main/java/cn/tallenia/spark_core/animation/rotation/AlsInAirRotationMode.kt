package cn.tallenia.spark_core.animation.rotation

/**
 * How the body turns while in the air: toward the velocity set at the jump, keeping its rotation
 * relative to the view, or keeping its world rotation.
 */
enum class AlsInAirRotationMode {
    /**
     * The jump velocity is read once at take-off, not followed.
     */
    ROTATE_TO_VELOCITY_ON_JUMP,
    KEEP_RELATIVE_ROTATION,
    KEEP_WORLD_ROTATION
}
