package cn.velvatec.npc.control.movement

import net.minecraft.world.entity.Mob
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Jumps of NPC mobs. An accepted request sets the mob jumping (it leaves the ground on its next
 * movement step) and leaves a jump intent that the animation input publisher takes once a tick.
 */
object NpcJumpService {
    enum class JumpSource(val id: String) {
        PATH_EDGE("path_edge"),
        STATE_TREE("state_tree"),
    }

    enum class JumpMode {
        /** The jump is carried out by the mob's own movement step, not at once. */
        QUEUED,
    }

    data class JumpIntent(val active: Boolean, val source: JumpSource?) {
        companion object {
            val NONE = JumpIntent(false, null)
        }
    }

    /**
     * One intent per mob. A second request before the next consume replaces its source.
     */
    private val pendingIntents = ConcurrentHashMap<UUID, JumpSource>()

    /** Accepted only for a living mob on the ground. */
    fun requestJump(mob: Mob, source: JumpSource, mode: JumpMode): Boolean {
        // A rejected request leaves no intent, so no jump is reported.
        if (!mob.isAlive || !mob.onGround()) return false
        when (mode) {
            JumpMode.QUEUED -> mob.setJumping(true)
        }
        pendingIntents[mob.uuid] = source
        return true
    }

    /** The intent left since the last call, cleared by this call; the tick after, the mob stops jumping. */
    fun consumeIntentTick(mob: Mob): JumpIntent {
        // Example: a request in tick 1 is returned by that tick's consume. The consume in tick 2
        // finds nothing and clears jumping.
        val source = pendingIntents.remove(mob.uuid) ?: run {
            // As with a vanilla jump control, jumping is held for one tick only.
            mob.setJumping(false)
            return JumpIntent.NONE
        }
        return JumpIntent(true, source)
    }
}
