/*
 * Serves the server side of a player's own basic editor. It builds an open payload from the
 * player's health, speed, attack distance, model and bound state trees, applies the settings the
 * client sends back, and switches the player's model. Every entry point requires permission level
 * 2, and the handlers also require the target entity id to be the requesting player's. A
 * non-vanilla model switch sets the model on the animation controller, persists it and syncs it to
 * watching clients. Because currentModelIndex reads the persisted index first, the editor reopens
 * on the saved model.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.player.C2SSwitchPlayerModelPayload
import cn.velvatec.npc.network.editor.player.C2SUpdatePlayerBasicSettingsPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload
import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.player.PlayerModelBindingService
import cn.velvatec.npc.player.PlayerStateTreeBindingService
import cn.velvatec.npc.player.VanillaPlayerRestoreService
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.tallenia.spark_core.animation.IEntityAnimatable
import cn.tallenia.spark_core.animation.model.DefaultHumanoidModel
import cn.tallenia.spark_core.animation.model.ModelIndex
import cn.tallenia.spark_core.animation.model.origin.OModel
import cn.tallenia.spark_core.animation.sync.ModelIndexSyncPayload
import cn.tallenia.spark_core.registry.common.SparkSyncerTypes
import cn.tallenia.spark_core.sync.IntSyncData
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object PlayerBasicEditorService {

    /**
     * Players below permission level 2 get a translated error message and are sent no payload.
     */
    fun openEditor(player: ServerPlayer) {
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
            return
        }
        PacketDistributor.sendToPlayer(player, openPayload(player))
    }

    /** 构建打开玩家编辑器时发送给客户端的数据；只保留仍然存在的已绑定状态树。 */
    fun openPayload(player: ServerPlayer): S2COpenPlayerBasicEditorPayload {
        val modelBinding = PlayerModelBindingService.savedBinding(player)
        val stateTrees = StateTreeAuthoringService.listStateTrees()
        val availableStateTreeIds = stateTrees.map { it.id }.toSet()
        // Saved bindings whose ids no longer appear in the authoring list are dropped, so the
        // client only sees active trees it can also pick from the option list. The saved order is
        // kept.
        val activeStateTrees = PlayerStateTreeBindingService.savedStateTrees(player).filter(availableStateTreeIds::contains)
        return S2COpenPlayerBasicEditorPayload(
            player.id,
            player.name.string,
            (player.getAttribute(Attributes.MAX_HEALTH)?.baseValue ?: 20.0).toFloat(),
            (player.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue ?: 0.1).toFloat(),
            CombatSpacingService.data(player).attackDistance,
            currentModelIndex(player).toString(),
            playerModelOptions(),
            activeStateTrees,
            stateTrees.map { it.id },
            stateTrees.map { stateTree ->
                NpcStateTreeOptionPayload(
                    stateTree.id,
                    stateTree.displayName,
                    stateTree.packageId,
                    stateTree.packageDisplayName,
                    stateTree.packageEntryTree,
                    stateTree.isDefaultTree,
                    stateTree.isDefaultPackage
                )
            },
            modelBinding.animationGraphBlueprintName,
            modelBinding.animationGraphId
        )
    }

    /** 更新生命/走速/攻击距离。 */
    fun handle(payload: C2SUpdatePlayerBasicSettingsPayload, context: IPayloadContext) {
        // Requests from a non-server player, without level 2, or targeting another entity id are
        // dropped silently, with no reply.
        val player = context.player() as? ServerPlayer ?: return
        if (!player.hasPermissions(2)) return
        if (player.id != payload.entityId) return

        // Lowering max health also clamps current health: with health 18 and a new max of 10,
        // health becomes 10. Raising the max leaves current health unchanged.
        player.getAttribute(Attributes.MAX_HEALTH)?.let {
            it.baseValue = payload.health.toDouble()
            player.health = player.health.coerceAtMost(payload.health)
        }
        player.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue = payload.speed.toDouble()
        CombatSpacingService.setAttackDistance(player, payload.attackDistance)
    }

    /** 切换玩家模型。 */
    fun switchPlayerModel(player: ServerPlayer, payload: C2SSwitchPlayerModelPayload): ModelSwitchResult {
        if (!player.hasPermissions(2)) {
            return ModelSwitchResult(payload.entityId, false, "Player model switching requires permission level 2.", payload.modelIndex)
        }
        if (player.id != payload.entityId) {
            return ModelSwitchResult(payload.entityId, false, "Player editor can only edit the requesting player.", payload.modelIndex)
        }
        // Checks run in this order: permission, entity id, parse, selectable, animatable. Each
        // failure returns ok=false with the requested index echoed back, normalised to ModelIndex
        // text once parsing has succeeded.
        val newIndex = parseEntityModelIndex(payload.modelIndex) ?: return ModelSwitchResult(payload.entityId, false, "Invalid entity model index: ${payload.modelIndex}", payload.modelIndex)
        if (!newIndex.isSelectablePlayerModel()) {
            return ModelSwitchResult(payload.entityId, false, "Model is not loaded: $newIndex", newIndex.toString())
        }
        val animatable = player as? IEntityAnimatable<*> ?: return ModelSwitchResult(payload.entityId, false, "Player is not Spark animatable.", newIndex.toString())
        val oldIndex = currentModelIndex(player)
        // The vanilla path returns early. The controller model is not set here, the index is not
        // saved here, and the animation graph unbind below is skipped.
        if (DefaultHumanoidModel.isPlayerVanilla(newIndex)) {
            if (!VanillaPlayerRestoreService.restore(player, newIndex)) {
                return ModelSwitchResult(payload.entityId, false, "screen.dbe_npc.workspace.player.error.restore_vanilla_failed", newIndex.toString())
            }
            return ModelSwitchResult(payload.entityId, true, "screen.dbe_npc.workspace.player.status.restored_vanilla", newIndex.toString())
        }

        // The animation graph binding is cleared only when the model actually changes, so
        // re-selecting the current model keeps it.
        if (oldIndex != newIndex) {
            PlayerAnimationGraphBindingService.unbind(player)
            PlayerAnimationGraphBindingService.syncUnbound(player)
        }
        animatable.modelController.setModel(newIndex)
        PlayerModelBindingService.saveModelIndex(player, newIndex)
        // The payload goes to all tracking clients and to the player, so every client that can see
        // the player receives the new model index.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, ModelIndexSyncPayload(SparkSyncerTypes.ENTITY.get(), IntSyncData(player.id), newIndex))
        return ModelSwitchResult(payload.entityId, true, "screen.dbe_npc.workspace.player.status.model_switched", newIndex.toString())
    }

    /**
     * message holds plain English text for rejections and a translation key for the
     * vanilla-restore outcomes and for success.
     */
    data class ModelSwitchResult(
        val entityId: Int,
        val ok: Boolean,
        val message: String,
        val modelIndex: String
    )

    /**
     * 当前模型：优先持久化的 ModelIndex，其次控制器当前模型，最后默认值。
     */
    private fun currentModelIndex(player: ServerPlayer): ModelIndex {
        /**
         * Lookup order: the persisted index, then the controller's current model, then the
         * animatable's default, and finally an index built from the entity type.
         */
        PlayerModelBindingService.savedModelIndex(player)?.let { return it }
        val animatable = player as? IEntityAnimatable<*>
        return animatable?.modelController?.model?.index
            ?: animatable?.defaultModelIndex
            ?: ModelIndex.of(player.type)
    }

    /**
     * The vanilla player option is listed first. The shared option list is stripped of its own
     * vanilla entry and of internal player body variants, so vanilla appears only once and body
     * variants are not offered.
     */
    private fun playerModelOptions() = listOf(
        NpcModelOptionPayload(
            DefaultHumanoidModel.playerVanillaIndex.toString(),
            "screen.dbe_npc.workspace.player.model.vanilla"
        )
    ) + NpcBasicEditorService.availableModelOptions().filterNot { option ->
        option.modelIndex == DefaultHumanoidModel.playerVanillaIndex.toString() ||
            ModelIndex.parse(option.modelIndex)?.let(DefaultHumanoidModel::isInternalPlayerBodyVariant) == true
    }

    /**
     * A model is selectable if it is a default humanoid model or is present in OModel.ORIGINS.
     */
    private fun ModelIndex.isSelectablePlayerModel(): Boolean =
        DefaultHumanoidModel.isDefault(this) || this in OModel.ORIGINS

    /**
     * 接受两种格式：
     * - 能被 ModelIndex.parse 解析的完整形式（只允许 type=entity）。
     * - 仅 ResourceLocation → 包装成 type=entity 的 ModelIndex。
     */
    private fun parseEntityModelIndex(raw: String): ModelIndex? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return null
        // A string that parses as a full ModelIndex with a type other than entity is rejected
        // outright, rather than retried as a bare resource location.
        ModelIndex.parse(trimmed)?.let { parsed ->
            return if (parsed.type == "entity") parsed else null
        }
        // Otherwise the text is treated as a bare resource location and wrapped with type entity.
        // Blank or unparseable input yields null.
        val rl = ResourceLocation.tryParse(trimmed) ?: return null
        return ModelIndex("entity", rl)
    }

}
