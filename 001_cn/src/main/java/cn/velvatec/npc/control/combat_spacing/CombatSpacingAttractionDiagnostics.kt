/*
 * Keeps one debug session per owner and attraction window. open starts a session only while debug
 * logging is on. Each record call counts a tick, updates the session's running totals and traces
 * that tick's numbers. finish removes the session and logs a one-line summary. A record or finish
 * for a window that was never opened finds no session and does nothing, so with debug off each
 * call costs only a map lookup. finishRuntime closes every window of one runtime in one call.
 */
package cn.velvatec.npc.control.combat_spacing

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.control.action.ActionWindowAttraction
import cn.velvatec.npc.control.action.ActionWindowEffectKey
import net.minecraft.world.entity.LivingEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Debug trace of attack attraction windows: each window is opened, collects one record a tick
 * and logs a summary when it finishes.
 */
object CombatSpacingAttractionDiagnostics {
    private val logger = DbeNpc.logger("CombatSpacingAttraction")

    /**
     * Running totals for one window; the constructor values reappear in the summary as activation
     * and window.
     */
    private class Session(
        val actionName: String,
        val activationDistance: Double,
        val remainingSeconds: Double,
    ) {
        var ticks = 0
        var clampedTicks = 0
        // Until the first record, the summary reports "opened" as the last reason.
        var lastReason = "opened"
        var lastCurrentDistance: Double? = null
        var travelled = 0.0
    }

    /**
     * Keyed by owner UUID and window key, so the same window key on two owners gives two separate
     * sessions.
     */
    private val sessions = ConcurrentHashMap<Pair<UUID, ActionWindowEffectKey>, Session>()

    fun open(owner: LivingEntity, key: ActionWindowEffectKey, actionName: String, activationDistance: Double, remainingSeconds: Double) {
        if (!logger.isDebugEnabled) return
        sessions[owner.uuid to key] = Session(actionName, activationDistance, remainingSeconds)
    }

    fun record(
        owner: LivingEntity,
        attraction: ActionWindowAttraction,
        reason: String,
        currentDistance: Double? = null,
        predictedDistance: Double? = null,
        requiredDistance: Double? = null,
        rawRootStep: Double,
        appliedRootStep: Double,
        outputStep: Double,
        clamped: Boolean,
    ) {
        val session = sessions[owner.uuid to attraction.key] ?: return
        session.ticks++
        if (clamped) session.clampedTicks++
        session.lastReason = reason
        // A record without a distance keeps the previous one, so the summary shows the last
        // distance actually measured.
        session.lastCurrentDistance = currentDistance ?: session.lastCurrentDistance
        // Output steps add up; ticks of 0.2, 0.15 and 0.0 give travelled 0.35.
        session.travelled += outputStep
        logger.trace(
            "[Attraction] entity={} action={} reason={} current={} predicted={} required={} raw={} applied={} output={} clamped={}",
            owner.id, attraction.actionName, reason, currentDistance, predictedDistance, requiredDistance,
            rawRootStep, appliedRootStep, outputStep, clamped,
        )
    }

    fun finish(owner: LivingEntity, key: ActionWindowEffectKey, reason: String) {
        val session = sessions.remove(owner.uuid to key) ?: return
        logger.debug(
            "[Attraction] entity={} action={} finished={} ticks={} clampedTicks={} lastReason={} lastDistance={} travelled={} activation={} window={}s",
            owner.id, session.actionName, reason, session.ticks, session.clampedTicks, session.lastReason,
            session.lastCurrentDistance, session.travelled, session.activationDistance, session.remainingSeconds,
        )
    }

    /** Finishes every open window of the runtime, e.g. when its playback ends. */
    fun finishRuntime(owner: LivingEntity, runtimeId: UUID, reason: String) {
        // The matching keys are collected into a list before finish removes them from the map.
        sessions.keys
            .filter { it.first == owner.uuid && it.second.runtimeId == runtimeId }
            .forEach { finish(owner, it.second, reason) }
    }
}
