package cn.velvatec.npc.ai.navigation.following

/**
 * Requested NPC gait; [normalizedSpeed] is the locomotion speed the animation expects for it
 * (walk 1.0, sprint 1.5).
 */
enum class NpcLocomotionGait(val normalizedSpeed: Float, val sprinting: Boolean) {
    /**
     * The normalized speed becomes the length of the smoother's velocity: 1.0 walking, 1.5
     * sprinting.
     */
    WALK(1.0f, false),
    SPRINT(1.5f, true),
}
