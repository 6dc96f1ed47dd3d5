/*
 * Turns action runtime events for one living entity into gameplay effects: attack attraction,
 * facing alignment toward a target, and a combat spacing snapshot. Each effect is stored in
 * ActionWindowGameplayEffectState under the owner's UUID and this executor's random runtime id.
 * consume sends window events to consumeWindow and playback events either to spacing activation or
 * to cleanup. Window effects are keyed by runtime id, window id and cycle. Every alignment change
 * is followed by applyCurrentAlignment, and spacing changes are followed by a network sync.
 */
package cn.velvatec.npc.control.action

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.runtime.ActionPlaybackEvent
import cn.velvatec.action.runtime.ActionPlaybackSignal
import cn.velvatec.action.runtime.ActionRuntimeEvent
import cn.velvatec.action.runtime.ActionWindowEffectExecutor
import cn.velvatec.action.runtime.ActionWindowEvent
import cn.velvatec.action.runtime.ActionWindowPhase
import cn.velvatec.action.window.ActionWindowCapability
import cn.velvatec.action.window.ActionWindowTypeRegistry
import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingAttractionDiagnostics
import cn.velvatec.npc.control.combat_spacing.CombatSpacingNetworkSync
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver

import com.google.gson.JsonElement

import java.util.UUID

import kotlin.math.atan2

import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity

internal class ActionWindowGameplayEffectExecutor(
    private val owner: LivingEntity,
) : ActionWindowEffectExecutor {
    private val runtimeId = UUID.randomUUID()
    /**
     * Captured at construction as the last fallback for activateCombatSpacing; it is null if no
     * target resolves then or the target has no required distance.
     */
    private val initialCombatSpacing = captureCurrentCombatSpacing()

    override fun consume(action: ActionAsset, events: List<ActionRuntimeEvent>) {
        for (event in events) {
            when (event) {
                is ActionWindowEvent -> consumeWindow(action, event)
                is ActionPlaybackEvent -> {
                    // Spacing starts on STARTED only for actions with at least one
                    // attraction-capable window, though attraction windows also activate it
                    // themselves.
                    if (event.signal == ActionPlaybackSignal.STARTED && usesCombatSpacing(action)) {
                        activateCombatSpacing()
                    } else if (event.signal in TERMINAL_SIGNALS) {
                        CombatSpacingAttractionDiagnostics.finishRuntime(
                            owner,
                            runtimeId,
                            "playback_${event.signal.name.lowercase()}",
                        )
                        ActionWindowGameplayEffectState.clearRuntime(owner.uuid, runtimeId)
                        CombatSpacingNetworkSync.syncCurrent(owner)
                        applyCurrentAlignment()
                    }
                }
            }
        }
    }

    private fun consumeWindow(action: ActionAsset, event: ActionWindowEvent) {
        // The cycle keeps each repetition of a looping window a separate entry.
        val key = ActionWindowEffectKey(runtimeId, event.window.id, event.cycle)
        val registry = ActionWindowTypeRegistry.standard()
        if (registry.hasCapability(event.window.typeId, ActionWindowCapability.ATTACK_ATTRACTION)) {
            val attractionDistance = doubleField(event.window, "attractionDistance", DEFAULT_ATTRACTION_DISTANCE)
            // Clamping keeps late updates positive: with endTime 1.0 and time 1.02 this yields
            // 0.05, not -0.02.
            val remainingSeconds = (event.window.endTime - event.time).coerceAtLeast(MIN_ATTRACTION_REMAINING_SECONDS)
            // This runs on every phase, including EXIT.
            activateCombatSpacing()
            when (event.phase) {
                ActionWindowPhase.ENTER -> {
                    ActionWindowGameplayEffectState.setAttraction(
                        owner.uuid,
                        key,
                        attractionDistance,
                        remainingSeconds,
                        action.id,
                    )
                    CombatSpacingAttractionDiagnostics.open(owner, key, action.id, attractionDistance, remainingSeconds)
                }
                ActionWindowPhase.UPDATE -> ActionWindowGameplayEffectState.setAttraction(
                    owner.uuid,
                    key,
                    attractionDistance,
                    remainingSeconds,
                    action.id,
                )
                ActionWindowPhase.EXIT -> {
                    CombatSpacingAttractionDiagnostics.finish(owner, key, "window_exit")
                    ActionWindowGameplayEffectState.removeAttraction(owner.uuid, key)
                }
            }
        }
        if (registry.hasCapability(event.window.typeId, ActionWindowCapability.TARGET_ALIGNMENT)) {
            when (event.phase) {
                ActionWindowPhase.ENTER, ActionWindowPhase.UPDATE -> {
                    val target = CombatSpacingTargetResolver.resolveTarget(owner)
                    // With no target, the current body yaw is used, so facing locks where the
                    // entity already points.
                    val yaw = target?.let { targetYaw(owner, it) } ?: owner.yBodyRot
                    ActionWindowGameplayEffectState.setAlignment(owner.uuid, key, yaw, action.id)
                    applyCurrentAlignment()
                }
                ActionWindowPhase.EXIT -> {
                    ActionWindowGameplayEffectState.removeAlignment(owner.uuid, key)
                    applyCurrentAlignment()
                }
            }
        }
    }

    /**
     * Only ServerPlayer owners get their camera facing locked or unlocked; for other entities the
     * stored alignment is left as it is.
     */
    private fun applyCurrentAlignment() {
        val alignment = ActionWindowGameplayEffectState.currentAlignment(owner.uuid)
        if (alignment == null) {
            if (owner is ServerPlayer) {
                CameraControlService.unlockActionFacing(owner)
            }
            return
        }
        if (owner is ServerPlayer) {
            CameraControlService.lockActionFacing(owner, alignment.yaw)
        }
    }

    private fun activateCombatSpacing() {
        // Tries this runtime's stored snapshot first, then a fresh capture, then the
        // construction-time one; with none of these it returns without syncing. A stored snapshot
        // wins, so the target and distance stay fixed for the rest of the runtime.
        val snapshot = ActionWindowGameplayEffectState.runtimeCombatSpacing(owner.uuid, runtimeId)
            ?: captureCurrentCombatSpacing()
            ?: initialCombatSpacing
            ?: return

        ActionWindowGameplayEffectState.setCombatSpacing(
            owner.uuid,
            runtimeId,
            snapshot,
        )
        CombatSpacingNetworkSync.syncCurrent(owner)
    }

    private fun captureCurrentCombatSpacing(): ActionCombatSpacingSnapshot? {
        val target = CombatSpacingTargetResolver.resolveTarget(owner) ?: return null
        // A target whose evaluation gives no required distance yields no snapshot.
        val requiredDistance = CombatSpacingService.evaluate(owner, target).requiredDistance ?: return null
        return ActionCombatSpacingSnapshot(target.id, requiredDistance)
    }

    private fun usesCombatSpacing(action: ActionAsset): Boolean {
        val registry = ActionWindowTypeRegistry.standard()
        return action.windows.any { registry.hasCapability(it.typeId, ActionWindowCapability.ATTACK_ATTRACTION) }
    }

    // Prefers the value under "typedFields", falls back to the flat parameter; only finite positive values count.
    private fun doubleField(window: ActionWindow, name: String, defaultValue: Double): Double {
        val typedFields = window.parameters.get("typedFields")
        val typedValue = typedFields?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.get(name)
        // A non-numeric value such as a string makes asDouble throw, which becomes null and then
        // the default.
        val value = runCatching { (typedValue ?: window.parameters[name])?.asDouble }.getOrNull()
        // A typed value that is present but rejected does not fall through to the flat parameter:
        // typedFields {attractionDistance: -1} gives -1.0, which fails the positive check and
        // returns the default 2.5.
        return value?.takeIf { it.isFinite() && it > 0.0 } ?: defaultValue
    }

    private fun targetYaw(source: LivingEntity, target: LivingEntity): Float {
        val dx = target.x - source.x
        val dz = target.z - source.z
        // atan2(dz, dx) is measured from +X toward +Z, and subtracting 90 converts it to Minecraft
        // yaw, where 0 faces +Z. For example, a target straight along +Z gives 90 - 90 = 0, and
        // one along -X gives 180 - 90 = 90.
        return (Math.toDegrees(atan2(dz, dx)).toFloat() - 90f)
    }

    private companion object {
        const val DEFAULT_ATTRACTION_DISTANCE = 2.5
        const val MIN_ATTRACTION_REMAINING_SECONDS = 0.05
        /**
         * These playback signals end the runtime and trigger cleanup in consume.
         */
        val TERMINAL_SIGNALS = setOf(
            cn.velvatec.action.runtime.ActionPlaybackSignal.COMPLETED,
            cn.velvatec.action.runtime.ActionPlaybackSignal.INTERRUPTED,
            cn.velvatec.action.runtime.ActionPlaybackSignal.STOPPED,
        )
    }
}
