/*
 * Drives a step-target alignment ability from animation-graph parameters on each player tick.
 * onEntityTick reads the ability id, enable flag, target position and stop distance from the
 * player's graph instance, and grants the ability if needed. It then either ends the ability
 * through endActive or activates it with a StepTargetActivationContext. The read helpers turn
 * loosely typed parameter values into booleans, doubles, strings and vectors, with fallbacks.
 * StepTargetAlignAbility accepts activation only when that context has alignEnabled set, which the
 * applier always sets to true.
 */
package cn.tallenia.spark_core.gas.presets

import cn.tallenia.spark_core.SparkCore
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimController
import cn.tallenia.spark_core.gas.Ability
import cn.tallenia.spark_core.gas.AbilityHost
import cn.tallenia.spark_core.gas.AbilitySpec
import cn.tallenia.spark_core.gas.AbilitySystemComponent
import cn.tallenia.spark_core.gas.AbilityTypeManager
import cn.tallenia.spark_core.gas.ActivationContext
import cn.tallenia.spark_core.gas.contexts.StepTargetActivationContext

import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

object StepTargetAbilityApplier {
    private val logger = SparkCore.logger("StepTargetApplier")

    /**
     * Highest priority makes this handler run before lower-priority handlers of the same tick
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntityTick(event: EntityTickEvent.Pre) {
        val player = event.entity as? Player ?: return
        // 客户端只处理本地玩家
        if (player.level().isClientSide && !player.isLocalPlayer) return

        val animatable = player as? IEntityAnimatable<*> ?: return
        val graphController = animatable.animController.getGraphAnimController()
        // Without a graph instance there are no parameters to read, so the tick is skipped. The
        // controller may be null; it is only used to clear the enable flag.
        val graphInstance = animatable.animController.getGraphInstance() ?: return

        // 从图参数读取目标 Ability id；默认回退到 spark_core:step_target_align
        val abilityIdRaw = readString(graphInstance.getParameter("step_target_ability"), "spark_core:step_target_align")
        val abilityId = ResourceLocation.tryParse(abilityIdRaw) ?: return

        val asc = (player as? AbilityHost)?.abilitySystemComponent ?: return
        // A registered ability the player lacks is granted on first use; an id no ability type
        // has is skipped, so nothing is activated or ended.
        val spec = asc.findSpecFromLocation(abilityId)
            ?: AbilityTypeManager.getAbilityType(abilityId)?.let(asc::grantAbility) ?: return

        // A missing or unreadable flag counts as disabled, which ends any running alignment.
        val requestEnabled = readBoolean(graphInstance.getParameter("step_target_align_enabled"), false)
        val targetPos = readVec3(graphInstance.getParameter("step_target_position"))

        if (!requestEnabled) {
            endActive(spec, player, asc, graphController, targetPos, reason = "request_disabled")
            return
        }
        if (targetPos == null) {
            // A request without a finite target can never complete. The flag is cleared so the
            // graph stops requesting, but only if the spec was active, because endActive returns
            // early otherwise.
            endActive(spec, player, asc, graphController, targetPos, reason = "invalid_target_position", eraseFlag = true)
            return
        }

        // Negative stop distances are clamped to 0. Distance is horizontal only, so a height
        // difference never blocks arrival. Example: player at (0, 64, 0) and target (0.03, 70,
        // 0.04) give a distance of 0.05, which is within 0.05 + 1.0E-4, so the ability ends.
        val stopDistance = readDouble(graphInstance.getParameter("step_target_stop_distance"), 0.05).coerceAtLeast(0.0)
        val currentPos = player.position()
        val dx = targetPos.x - currentPos.x
        val dz = targetPos.z - currentPos.z
        val remainingDistance = sqrt(dx * dx + dz * dz)
        // The 1.0E-4 slack absorbs rounding. A non-finite distance skips this check and falls
        // through to activation.
        if (remainingDistance.isFinite() && remainingDistance <= stopDistance + 1.0E-4) {
            endActive(spec, player, asc, graphController, targetPos, reason = "target_reached", eraseFlag = true)
            return
        }

        // Activation is attempted only while the spec is idle. A running alignment continues until
        // one of the end branches above fires.
        if (spec.isActive) return

        val context = StepTargetActivationContext(targetPos.x, targetPos.y, targetPos.z, true)
        // The client activates only locally, for the local player, while the server uses the
        // regular activation path.
        val activated = if (player.level().isClientSide) {
            asc.tryActivateAbilityLocal(spec.getHandle(), context)
        } else {
            asc.tryActivateAbility(spec.getHandle(), context)
        }
        if (activated && logger.isInfoEnabled) {
            logger.info(
                "[StepTargetAlign] side={} action=activate ability={} id={} target=({}, {}, {})",
                if (player.level().isClientSide) "CLIENT" else "SERVER",
                abilityId,
                player.id,
                "%.3f".format(Locale.ROOT, targetPos.x),
                "%.3f".format(Locale.ROOT, targetPos.y),
                "%.3f".format(Locale.ROOT, targetPos.z)
            )
        }
    }

    private fun readBoolean(raw: Any?, default: Boolean): Boolean {
        return when (raw) {
            is Boolean -> raw
            is Number -> abs(raw.toDouble()) > 1.0E-9
            is String -> raw.trim().lowercase(Locale.ROOT) in setOf("1", "true", "yes", "on")
            else -> default
        }
    }

    private fun readDouble(raw: Any?, default: Double): Double {
        return when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull() ?: default
            else -> default
        }
    }

    private fun readString(raw: Any?, default: String): String {
        return when (raw) {
            is String -> raw
            is ResourceLocation -> raw.toString()
            else -> default
        }
    }

    private fun readVec3(raw: Any?): Vec3? {
        val vec = when (raw) {
            is Vec3 -> raw
            is List<*> -> {
                // Lists and arrays need three numeric leading entries. Extra entries are ignored,
                // and a non-number in the first three yields null.
                if (raw.size < 3) return null
                val x = (raw[0] as? Number)?.toDouble() ?: return null
                val y = (raw[1] as? Number)?.toDouble() ?: return null
                val z = (raw[2] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is Array<*> -> {
                if (raw.size < 3) return null
                val x = (raw[0] as? Number)?.toDouble() ?: return null
                val y = (raw[1] as? Number)?.toDouble() ?: return null
                val z = (raw[2] as? Number)?.toDouble() ?: return null
                Vec3(x, y, z)
            }
            is DoubleArray -> {
                if (raw.size < 3) return null
                Vec3(raw[0], raw[1], raw[2])
            }
            is FloatArray -> {
                if (raw.size < 3) return null
                Vec3(raw[0].toDouble(), raw[1].toDouble(), raw[2].toDouble())
            }
            is IntArray -> {
                if (raw.size < 3) return null
                Vec3(raw[0].toDouble(), raw[1].toDouble(), raw[2].toDouble())
            }
            else -> null
        } ?: return null
        // NaN or infinite components reject the vector, so callers can treat null as having no
        // usable target.
        if (!vec.x.isFinite() || !vec.y.isFinite() || !vec.z.isFinite()) return null
        return vec
    }

    private fun endActive(
        spec: AbilitySpec<*>,
        player: Player,
        asc: AbilitySystemComponent,
        graphController: GraphAnimController?,
        targetPos: Vec3?,
        reason: String,
        eraseFlag: Boolean = false
    ) {
        // When the spec is not running, nothing happens: the flag is not cleared and nothing is
        // logged.
        if (!spec.isActive) return
        if (player.level().isClientSide) {
            asc.endAbilityLocal(spec.getHandle())
        } else {
            asc.endAbility(spec.getHandle())
        }
        // Once the flag is cleared, the next tick reads the request as disabled and does not
        // reactivate the ability.
        if (eraseFlag) {
            graphController?.setGraphParameter("step_target_align_enabled", false)
        }
        if (logger.isInfoEnabled) {
            logger.info(
                "[StepTargetAlign] side={} action=end reason={} id={} target={}",
                if (player.level().isClientSide) "CLIENT" else "SERVER",
                reason,
                player.id,
                targetPos?.let { "(%.3f, %.3f, %.3f)".format(Locale.ROOT, it.x, it.y, it.z) } ?: "(null)"
            )
        }
    }
}

/**
 * Step-target alignment: runs while the graph's step-target request holds, from the activation by
 * [StepTargetAbilityApplier] until it ends the ability at the target or when the request goes away.
 */
class StepTargetAlignAbility : Ability() {
    /**
     * Only a StepTargetActivationContext with alignEnabled true passes; any other context type is
     * refused.
     */
    override fun canActivate(spec: AbilitySpec<*>, context: ActivationContext): Boolean =
        (context as? StepTargetActivationContext)?.alignEnabled == true

    companion object {
        @JvmField
        val ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("spark_core", "step_target_align")
    }
}
