/*
 * Turns action-runtime events into server-side arrow volleys. consume keeps only ENTER events of
 * the "dbe:arrow_spawn_window" type. spawn then checks the shooter, skips window cycles it has
 * already seen, parses the config, resolves aim and passes everything to WorldArrowNodes. The
 * record of spawned cycles persists across consume calls until resetTracking clears it.
 */
package cn.velvatec.projectile.action

import cn.velvatec.action.runtime.ActionRuntimeEvent
import cn.velvatec.action.runtime.ActionWindowEvent
import cn.velvatec.action.runtime.ActionWindowPhase
import cn.velvatec.blueprint.mgmc.nodes.world.WorldArrowNodes
import java.util.LinkedHashSet
import java.util.UUID
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity

class ActionArrowWindowRuntime {
    /**
     * Equality covers both fields, so the same window entered again in a later cycle counts as a
     * new key and fires again.
     */
    private data class SpawnKey(
        val windowId: UUID,
        val cycle: Long
    )

    // Each window cycle spawns its arrows at most once.
    private val enteredWindows = LinkedHashSet<SpawnKey>()

    fun consume(owner: Entity?, events: List<ActionRuntimeEvent>) {
        events.asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { it.window.typeId == "dbe:arrow_spawn_window" }
            .filter { it.phase == ActionWindowPhase.ENTER }
            .forEach { spawn(owner, it) }
    }

    fun resetTracking() {
        enteredWindows.clear()
    }

    private fun spawn(owner: Entity?, event: ActionWindowEvent) {
        // Null or non-living owners spawn nothing, and client-side calls return early, so arrows
        // come only from the server.
        val shooter = owner as? LivingEntity ?: return
        if (shooter.level().isClientSide) return

        val key = SpawnKey(event.window.id, event.cycle)
        // The key is recorded before parsing, so a window whose parameters fail to parse is not
        // retried within that cycle.
        if (!enteredWindows.add(key)) return

        val config = ActionArrowWindowConfig.fromParameters(event.window.parameters) ?: return
        val (origin, direction) = ActionArrowAimResolver.resolve(shooter, config)
        WorldArrowNodes.spawnArrowsAimed(
            shooter,
            config.arrowCount,
            config.horizontalAngleStep,
            config.verticalAngleStep,
            config.speed,
            config.inaccuracy,
            config.damage,
            origin,
            direction
        )
    }
}
