package cn.velvatec.action.window

/**
 * What a window type does while open; the runtime picks its handlers by these.
 */
enum class ActionWindowCapability {
    /**
     * Runtime handlers are picked by these values, one per capability.
     */
    NOTIFY_GRAPH,
    ATTACK_HITBOX,
    DEFENSE_HITBOX,
    COLLISION_HITBOX,
    PARTICLE_EFFECT,
    SOUND_EFFECT,
    ARROW_PROJECTILE,
    BLADE_TRAIL,
    INPUT_ROUTING,
    INPUT_BUFFER,
    ATTACK_ATTRACTION,
    TARGET_ALIGNMENT,
}
