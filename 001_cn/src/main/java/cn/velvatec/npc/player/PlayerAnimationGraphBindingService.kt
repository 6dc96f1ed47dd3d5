/*
 * Keeps a player's saved animation-graph binding, the live animation controller and a shared
 * auto-binding suppression flag in step, and tells clients when a player is unbound. unbind and
 * disableRuntime call GraphAutoBindingSuppression.suppress, while markBound and bindRuntime call
 * GraphAutoBindingSuppression.allow, so the most recent of these calls decides the flag's state.
 * The saved binding read by hasBinding comes from PlayerModelBindingService, which unbind also
 * clears.
 */
package cn.velvatec.npc.player

import cn.velvatec.npc.network.editor.player.S2CPlayerAnimationGraphUnbindResultPayload
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAnimControllerBinding
import cn.tallenia.spark_core.animation.parallel_graph.integration.GraphAutoBindingSuppression
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.PacketDistributor

object PlayerAnimationGraphBindingService {
    /**
     * A binding counts if either saved field is non-blank. For example, an empty graph id with the
     * blueprint name "walk" still returns true.
     */
    fun hasBinding(player: ServerPlayer): Boolean {
        val binding = PlayerModelBindingService.savedBinding(player)
        return binding.animationGraphId.isNotBlank() || binding.animationGraphBlueprintName.isNotBlank()
    }

    /**
     * Suppression is applied before the saved fields are cleared and the runtime is disabled. The
     * movement-speed clear inside disableRuntime is also synced to the client here.
     */
    fun unbind(player: ServerPlayer) {
        GraphAutoBindingSuppression.suppress(player)
        PlayerModelBindingService.saveAnimationGraphBinding(player, graphId = null, blueprintName = null)
        disableRuntime(player, syncMovementControl = true)
    }

    /**
     * Sends to everyone tracking the player and to the player as well. The message defaults to
     * empty.
     */
    fun syncUnbound(player: ServerPlayer, message: String = "") {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            player,
            S2CPlayerAnimationGraphUnbindResultPayload.unbound(player.id, message)
        )
    }

    fun syncUnboundTo(player: ServerPlayer, watcher: ServerPlayer) {
        PacketDistributor.sendToPlayer(
            watcher,
            S2CPlayerAnimationGraphUnbindResultPayload.unbound(player.id)
        )
    }

    /**
     * Accepts any Player. If the player is not IEntityAnimatable or has no controller, only
     * suppression and the movement-control clear happen.
     */
    fun disableRuntime(player: Player, syncMovementControl: Boolean) {
        GraphAutoBindingSuppression.suppress(player)
        if (player is IEntityAnimatable<*>) {
            player.animController?.let { controller ->
                controller.disableParallelGraph()
                controller.onTeleport()
            }
        }
        PlayerMovementSpeedTransitionControl.clear(player, syncToClient = syncMovementControl)
    }

    fun markBound(player: Player) {
        GraphAutoBindingSuppression.allow(player)
    }

    /**
     * markBound runs before the type check, so suppression is lifted even when the method returns
     * false for a player that is not animatable.
     */
    fun bindRuntime(player: Player, graphId: ResourceLocation): Boolean {
        markBound(player)
        val animatable = player as? IEntityAnimatable<*> ?: return false
        return GraphAnimControllerBinding.bindExplicitGraph(animatable, graphId)
    }
}
