package cn.velvatec.npc.ai.navigation.following

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Mob
import net.minecraft.world.phys.Vec3

/**
 * Tells when a following mob has not got [MIN_PROGRESS] blocks away from where it stood for
 * [STUCK_TICKS] ticks; then every further [STUCK_TICKS] ticks while it stays.
 */
class StuckDetector(private val mob: Mob) {
    private var anchor: Vec3 = mob.position()
    private var anchorTick: Long = mob.level().gameTime
    /**
     * MIN_VALUE means no report has been made since the last progress.
     */
    private var lastReportTick: Long = Long.MIN_VALUE

    /** The block the mob is stuck at and for how many ticks, or null while it makes progress. */
    fun check(): Pair<BlockPos, Int>? {
        val now = mob.level().gameTime
        val position = mob.position()
        // Moving over 0.25 blocks from the anchor restarts the count. Slow creeping also resets it
        // once the total passes that distance.
        if (position.distanceToSqr(anchor) > MIN_PROGRESS * MIN_PROGRESS) {
            anchor = position
            anchorTick = now
            lastReportTick = Long.MIN_VALUE
            return null
        }
        val duration = now - anchorTick
        if (duration < STUCK_TICKS) return null
        // While the mob stays put, reports come at about 40, 80 and 120 ticks.
        if (lastReportTick != Long.MIN_VALUE && now - lastReportTick < STUCK_TICKS) return null
        lastReportTick = now
        // The duration is capped to fit an Int.
        return mob.blockPosition() to duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    private companion object {
        const val MIN_PROGRESS = 0.25
        const val STUCK_TICKS = 40L
    }
}
