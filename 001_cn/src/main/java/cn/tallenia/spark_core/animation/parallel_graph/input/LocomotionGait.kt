/*
 * Orders gaits WALK, RUN, SPRINT, with code and amount both rising 1 to 3; fromMovement prefers
 * sprinting over crouching, otherwise RUN.
 */
package cn.tallenia.spark_core.animation.parallel_graph.input

enum class LocomotionGait(
    val code: Int,
    val amount: Float,
) {
    WALK(code = 1, amount = 1f),
    RUN(code = 2, amount = 2f),
    SPRINT(code = 3, amount = 3f),
    ;

    companion object {
        fun fromMovement(sprinting: Boolean, crouching: Boolean): LocomotionGait {
            return when {
                sprinting -> SPRINT
                crouching -> WALK
                else -> RUN
            }
        }
    }
}
