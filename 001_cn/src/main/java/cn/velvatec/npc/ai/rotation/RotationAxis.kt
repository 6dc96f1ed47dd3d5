package cn.velvatec.npc.ai.rotation

/** The three yaws the rotation core turns: the entity's root (view) yaw, its body yaw and its head yaw. */
enum class RotationAxis {
    ROOT,
    BODY,
    HEAD,
}

/**
 * The way an axis turns to its target: the short way round, or always left (yaw decreasing) or
 * right (yaw increasing).
 */
enum class RotationDirection {
    /**
     * SHORTEST turns at most half a circle. LEFT and RIGHT may turn further.
     */
    SHORTEST,
    LEFT,
    RIGHT,
}
