/*
 * Serves the server side of an operator-only NPC basic settings editor: it builds the snapshot the
 * client opens with, applies edited settings, switches the NPC's animation model and deletes NPCs.
 * Every entry point first requires permission level 2, then looks up the target by entity id in
 * the player's current level. A missing entity or one of the wrong type makes the call do nothing,
 * except for model switches, which report the failure in a result. Edits are written into the
 * NPC's attributes and its search and combat configs, then synced to the runtime. The stored
 * values are then echoed back, so the client sees what was actually kept.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.network.editor.basic.C2SDeleteNpcPayload
import cn.velvatec.npc.network.editor.basic.C2SSwitchNpcModelPayload
import cn.velvatec.npc.network.editor.basic.C2SUpdateNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.S2CRefreshNpcBasicSettingsPayload
import cn.velvatec.npc.server.entity.NpcDeleteService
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
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object NpcBasicEditorService {
    fun openEditor(player: ServerPlayer, entityId: Int) {
        // Only this entry point tells the player about missing permission; handle and handleDelete
        // return without a message.
        if (!player.hasPermissions(2)) {
            player.sendSystemMessage(Component.translatable("message.dbe_npc.error.op_required"))
            return
        }

        // No packet is sent if the id resolves to nothing or to an entity that is not a
        // BlankNpcEntity.
        val target = player.level().getEntity(entityId) as? BlankNpcEntity ?: return
        PacketDistributor.sendToPlayer(player, openPayload(target))
    }

    /**
     * Returns the custom name if one is set, otherwise the default name. Missing attributes fall
     * back to 20 health, 0.3 speed and 0 damage, so the client always gets numbers.
     */
    fun openPayload(target: BlankNpcEntity): S2COpenNpcBasicEditorPayload {
        val search = target.getNpcSearchConfig()
        val combat = target.getNpcCombatConfig()
        val model = target.getNpcModelConfig()
        // Listed once, so the id list and the option list below hold the same trees in the same
        // order.
        val stateTrees = StateTreeAuthoringService.listStateTrees()
        val availableTreeIds = stateTrees.map { it.id }.toSet()
        // Only keep bound state trees that still exist
        val activeTrees = target.getNpcStateTreeBinding()
            .stateTrees
            .filter { it in availableTreeIds }
        // An NPC without a faction is sent an empty faction id rather than null.
        return S2COpenNpcBasicEditorPayload(
            entityId = target.id,
            name = target.customName?.string ?: target.name.string,
            health = target.getAttribute(Attributes.MAX_HEALTH)?.baseValue?.toFloat() ?: 20f,
            visionFov = search.visionFov,
            visionRange = search.visionRange,
            speed = target.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue?.toFloat() ?: 0.3f,
            attackDamage = target.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue?.toFloat() ?: 0f,
            attackInterval = combat.baseMeleeInterval,
            attackRange = combat.meleeRange.toFloat(),
            attackDistance = CombatSpacingService.data(target).attackDistance,
            factionId = NpcFactionService.getNpcFactionId(target).orEmpty(),
            factions = factionOptions(),
            stateTreeBindings = activeTrees,
            availableStateTrees = stateTrees.map { it.id },
            availableStateTreeOptions = stateTrees.map {
                NpcStateTreeOptionPayload(
                    id = it.id,
                    displayName = it.displayName,
                    packageId = it.packageId,
                    packageDisplayName = it.packageDisplayName,
                    packageEntryTree = it.packageEntryTree,
                    isDefaultTree = it.isDefaultTree,
                    isDefaultPackage = it.isDefaultPackage
                )
            },
            currentModelIndex = model.resolveModelIndex().toString(),
            models = availableModelOptions(),
            currentAnimationGraphBlueprintName = model.animationGraphBlueprintName,
            currentAnimationGraphId = model.animationGraphId
        )
    }

    /**
     * The target only needs to be a Mob here, unlike the open and delete paths, which need a
     * BlankNpcEntity.
     */
    fun handle(payload: C2SUpdateNpcBasicSettingsPayload, context: IPayloadContext) {
        val player = context.player()
        if (!player.hasPermissions(2)) return

        val target = player.level().getEntity(payload.entityId) as? Mob ?: return
        target.customName = Component.literal(payload.name)
        target.getAttribute(Attributes.MAX_HEALTH)?.let {
            it.baseValue = payload.health.toDouble()
            // Current health is clamped to the new maximum but never raised; for example, health
            // 30 with a new max of 20 becomes 20, while raising the max from 20 to 40 leaves
            // health at 20.
            target.health = target.health.coerceAtMost(payload.health)
        }
        target.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue = payload.speed.toDouble()
        target.getAttribute(Attributes.ATTACK_DAMAGE)?.let {
            // NaN, infinite or negative damage is ignored and the previous base value stays; for
            // example, -1 keeps the old damage.
            if (payload.attackDamage.isFinite() && payload.attackDamage >= 0f) {
                it.baseValue = payload.attackDamage.toDouble()
            }
        }
        // The config objects are changed in place, and the echo below reads from these same
        // objects.
        val search = target.getNpcSearchConfig()
        search.visionFov = payload.visionFov
        search.visionRange = payload.visionRange
        val combat = target.getNpcCombatConfig()
        combat.baseMeleeInterval = payload.attackInterval
        combat.meleeRange = payload.attackRange.toDouble()
        // The echoed attack distance is read back from CombatSpacingService, so any adjustment it
        // makes there reaches the client.
        CombatSpacingService.setAttackDistance(target, payload.attackDistance)

        // The runtime is refreshed before the echo is sent, so the reply reflects settings already
        // in effect.
        NpcBasicEditorRuntimeSync.refreshBasicSettings(target)
        // The reply also carries replan backoff and attack cooldown ticks, which this request does
        // not change; they report the current config.
        PacketDistributor.sendToPlayer(
            player as ServerPlayer,
            S2CRefreshNpcBasicSettingsPayload(
                entityId = target.id,
                visionFov = search.visionFov,
                visionRange = search.visionRange,
                attackDamage = target.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue?.toFloat() ?: 0f,
                meleeRange = combat.meleeRange,
                attackDistance = CombatSpacingService.data(target).attackDistance,
                baseMeleeInterval = combat.baseMeleeInterval,
                replanBackoffTicks = combat.replanBackoffTicks,
                attackCooldownTicks = combat.attackCooldownTicks
            )
        )
    }

    /**
     * Nothing is sent to the requesting client; the caller receives the result. Checks run in
     * order: permission, entity, parse, loaded. Failures before a successful parse echo the raw
     * input, and later results echo the normalized index string.
     */
    fun switchNpcModel(player: ServerPlayer, payload: C2SSwitchNpcModelPayload): ModelSwitchResult {
        if (!player.hasPermissions(2)) {
            return ModelSwitchResult(payload.entityId, false, "NPC model switching requires permission level 2.", payload.modelIndex)
        }

        val target = player.level().getEntity(payload.entityId) as? Mob
            ?: return ModelSwitchResult(payload.entityId, false, "NPC not found: ${payload.entityId}", payload.modelIndex)
        val modelIndex = parseEntityModelIndex(payload.modelIndex)
            ?: return ModelSwitchResult(payload.entityId, false, "Invalid entity model index: ${payload.modelIndex}", payload.modelIndex)
        // Only indexes registered in OModel.ORIGINS can be applied.
        if (!OModel.ORIGINS.containsKey(modelIndex)) {
            return ModelSwitchResult(payload.entityId, false, "Model is not loaded: $modelIndex", modelIndex.toString())
        }

        // The choice is stored in the model config first, so it persists. It is then applied to
        // the live controller if the mob is animatable, and finally broadcast to trackers and the
        // mob itself.
        target.getNpcModelConfig().setModelIndex(modelIndex)
        (target as? IEntityAnimatable<*>)?.modelController?.setModel(modelIndex)
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
            target,
            ModelIndexSyncPayload(SparkSyncerTypes.ENTITY.get(), IntSyncData(target.id), modelIndex)
        )
        return ModelSwitchResult(payload.entityId, true, "Switched NPC model to $modelIndex.", modelIndex.toString())
    }

    fun currentModelIndex(target: Mob): ModelIndex = target.getNpcModelConfig().resolveModelIndex()

    /**
     * modelIndex is a string so that a failed result can carry input that never parsed.
     */
    data class ModelSwitchResult(
        val entityId: Int,
        val ok: Boolean,
        val message: String,
        val modelIndex: String
    )

    /**
     * Entity-type models only, with internal player body variants left out. Sorting by string form
     * keeps the option order stable between openings.
     */
    fun availableModelOptions(): List<NpcModelOptionPayload> {
        return OModel.ORIGINS.keys
            .filter { it.type == "entity" }
            .filterNot { DefaultHumanoidModel.isInternalPlayerBodyVariant(it) }
            .sortedBy { it.toString() }
            .map { NpcModelOptionPayload(it.toString(), it.location.toString()) }
    }

    /**
     * Does nothing for targets that are not BlankNpcEntity.
     */
    fun handleDelete(payload: C2SDeleteNpcPayload, context: IPayloadContext) {
        val player = context.player()
        if (!player.hasPermissions(2)) return

        val target = player.level().getEntity(payload.entityId) as? BlankNpcEntity ?: return
        NpcDeleteService.delete(target)
    }

    /**
     * Input is trimmed first, and blank input yields null.
     */
    private fun parseEntityModelIndex(raw: String): ModelIndex? {
        val value = raw.trim()
        if (value.isBlank()) return null
        // If ModelIndex.parse succeeds but the type is not entity, the result is null and the
        // bare-location fallback is not tried.
        ModelIndex.parse(value)?.let { return it.takeIf { index -> index.type == "entity" } }
        // Fall back to a bare resource location as an entity model
        val location = ResourceLocation.tryParse(value) ?: return null
        // For example, input that ModelIndex.parse rejects but that is a valid resource location
        // becomes an entity-type index on that location.
        return ModelIndex("entity", location)
    }

    /**
     * Each faction lists its relation to every other faction, excluding itself, so n factions give
     * n-1 relations each and n*(n-1) getRelation calls. Relation enums are sent by name.
     */
    private fun factionOptions(): List<NpcFactionOptionPayload> {
        val factions = NpcFactionService.getAllFactions()
        return factions.map { faction ->
            NpcFactionOptionPayload(
                id = faction.id,
                displayName = faction.displayName,
                defaultPlayerRelation = faction.defaultPlayerRelation.name,
                relations = factions
                    .filter { it.id != faction.id }
                    .map { NpcFactionRelationOptionPayload(it.id, NpcFactionService.getRelation(faction.id, it.id).name) }
            )
        }
    }
}
