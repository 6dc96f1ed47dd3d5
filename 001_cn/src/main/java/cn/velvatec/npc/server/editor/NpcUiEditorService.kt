/*
 * Handles the server side of the NPC editor UI: it answers snapshot requests, saves edited
 * settings and pushes live edits to a placed NPC. Each public entry point first requires
 * permission level 2. It then works inside runCatching, so a thrown error becomes a reply carrying
 * the exception message or class name. A source is named by the kind string "entity", "template"
 * or "draft": entity edits act on the live entity in the player's level, while template and draft
 * edits build a fresh NPC through NpcLocalFileService, change it and save it. applySettings is the
 * shared step that writes validated settings onto an NPC and, when syncRuntime is set, mirrors
 * model and state-tree changes to clients.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcModelConfig
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import cn.velvatec.npc.entity.data.getNpcStateTreeBinding
import cn.velvatec.npc.network.preset.S2CNpcTemplateOperationResultPayload
import cn.velvatec.npc.network.preset.npcTemplateOptions
import cn.velvatec.npc.network.ui.C2SApplyNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.C2SRequestNpcUiSnapshotPayload
import cn.velvatec.npc.network.ui.C2SSyncNpcUiSettingsPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.npc.network.ui.S2CNpcUiRequestFailurePayload
import cn.velvatec.npc.network.ui.S2CNpcUiSnapshotPayload
import cn.velvatec.npc.server.preset.NpcLocalFileService
import cn.velvatec.state_tree.pack.StateTreeDefinitionLoader
import cn.tallenia.spark_core.animation.IEntityAnimatable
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

object NpcUiEditorService {

    /**
     * Replies with exactly one packet, either a snapshot or a failure payload, and both carry the
     * client's requestId so the client can match the reply to its request.
     */
    fun request(player: ServerPlayer, payload: C2SRequestNpcUiSnapshotPayload) {
        if (!player.hasPermissions(2)) {
            sendRequestFailure(player, payload.requestId, "没有 NPC 读取权限")
            return
        }
        // requireKnownSource throws before any entity lookup or file access, so an unknown kind
        // fails with its message instead of falling into the template branch of snapshot.
        runCatching {
            requireKnownSource(payload.sourceKind)
            snapshot(player, payload.sourceKind, payload.sourceId, payload.entityId, payload.requestId)
        }.onSuccess { snapshot ->
            PacketDistributor.sendToPlayer(player, snapshot)
        }.onFailure { exception ->
            sendRequestFailure(player, payload.requestId, exception.message ?: exception.javaClass.simpleName)
        }
    }

    /**
     * Sends an operation result on every path, including permission denial, and also sends a fresh
     * snapshot when the save succeeds.
     */
    fun apply(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload) {
        if (!player.hasPermissions(2)) {
            val message = "没有 NPC 保存权限"
            // A failure while listing templates does not stop the reply; the list falls back to
            // empty and the last constructor argument reports whether the listing succeeded.
            val templates = runCatching { npcTemplateOptions() }
            PacketDistributor.sendToPlayer(
                player,
                S2CNpcTemplateOperationResultPayload(
                    false,
                    message,
                    templates.getOrDefault(emptyList()),
                    payload.requestId,
                    templates.isSuccess
                )
            )
            return
        }
        val result = runCatching {
            requireKnownSource(payload.sourceKind)
            when (payload.sourceKind) {
                "entity" -> saveEntitySettings(player, payload)
                "template" -> saveTemplateSettings(player, payload)
                "draft" -> saveDraftSettings(player, payload)
                else -> error("未知 NPC 来源")
            }
        }
        // Failure text is cut to 256 characters here, the same limit that sendRequestFailure
        // applies.
        val message = result.fold(
            onSuccess = { "已保存 NPC：${it.settings.name}" },
            onFailure = { it.message ?: it.javaClass.simpleName }
        ).take(256)
        val templates = runCatching { npcTemplateOptions() }
        PacketDistributor.sendToPlayer(
            player,
            S2CNpcTemplateOperationResultPayload(
                result.isSuccess,
                message,
                templates.getOrDefault(emptyList()),
                payload.requestId,
                templates.isSuccess
            )
        )
        // The snapshot is sent after the result packet, so the client receives the outcome and
        // template list before the refreshed editor state.
        result.onSuccess { snapshot -> PacketDistributor.sendToPlayer(player, snapshot) }
    }

    /**
     * Sends no reply when permission is missing. applyHealth is false, so live previews never
     * change max or current health. Errors appear as a chat message, since the overlay flag is
     * false.
     */
    fun syncLive(player: ServerPlayer, payload: C2SSyncNpcUiSettingsPayload) {
        if (!player.hasPermissions(2)) return
        runCatching {
            val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
                ?: error("找不到要同步的 NPC")
            applySettings(npc, payload.settings, syncRuntime = true, applyHealth = false)
        }.onFailure { exception ->
            player.displayClientMessage(Component.literal(exception.message ?: exception.javaClass.simpleName), false)
        }
    }

    /**
     * Records the base max health and current health before anything changes. If applying the
     * settings or saving the file throws, only these two health values are put back before the
     * error is rethrown. The name, speed, model and other values that were already written stay on
     * the entity.
     */
    private fun saveEntitySettings(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload): S2CNpcUiSnapshotPayload {
        val npc = player.level().getEntity(payload.entityId) as? BlankNpcEntity
            ?: error("找不到要保存的 NPC")
        val healthAttribute = npc.getAttribute(Attributes.MAX_HEALTH)
        val originalBaseHealth = healthAttribute?.baseValue
        val originalHealth = npc.health
        // On failure the previous health values are restored before rethrowing
        val basicPayload = runCatching {
            applySettings(npc, payload.settings, syncRuntime = true)
            NpcBasicEditorService.openPayload(npc)
        }
            .getOrElse { error ->
                if (healthAttribute != null && originalBaseHealth != null) {
                    healthAttribute.baseValue = originalBaseHealth
                    // The restored health is capped at the restored maximum. For example, an
                    // original health of 30 becomes 20 if the restored max health works out to 20.
                    npc.health = originalHealth.coerceAtMost(npc.maxHealth)
                }
                throw error
            }
        // Writes the placed entity to a file using its entity id. The id of the saved record
        // becomes the sourceId in the reply.
        val saved = runCatching { NpcLocalFileService.savePlacedEntity(player, npc.id) }
            .getOrElse { error ->
                if (healthAttribute != null && originalBaseHealth != null) {
                    healthAttribute.baseValue = originalBaseHealth
                    npc.health = originalHealth.coerceAtMost(npc.maxHealth)
                }
                throw error
            }
        return S2CNpcUiSnapshotPayload("entity", saved.id, basicPayload, payload.requestId)
    }

    /**
     * Loads the stored template as a new NPC. It applies settings without any client sync and with
     * refillHealth, so the saved copy starts at full health. It then saves back under the same
     * sourceId.
     */
    private fun saveTemplateSettings(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload): S2CNpcUiSnapshotPayload {
        val document = NpcLocalFileService.createTemplateEntity(player, payload.sourceId)
        applySettings(document.npc, payload.settings, syncRuntime = false, refillHealth = true)
        val basicPayload = NpcBasicEditorService.openPayload(document.npc)
        val saved = NpcLocalFileService.saveTemplateEntity(player, document.npc, payload.sourceId)
        return S2CNpcUiSnapshotPayload("template", saved.id, basicPayload, payload.requestId)
    }

    /**
     * Starts from a blank NPC and saves it as a template keyed by the edited name. For example, a
     * draft named Guard is saved under Guard. The reply kind is "template", so later edits target
     * that saved template.
     */
    private fun saveDraftSettings(player: ServerPlayer, payload: C2SApplyNpcUiSettingsPayload): S2CNpcUiSnapshotPayload {
        val document = NpcLocalFileService.createNewEntity(player)
        applySettings(document.npc, payload.settings, syncRuntime = false, refillHealth = true)
        val basicPayload = NpcBasicEditorService.openPayload(document.npc)
        val saved = NpcLocalFileService.saveTemplateEntity(player, document.npc, basicPayload.name)
        return S2CNpcUiSnapshotPayload("template", saved.id, basicPayload, payload.requestId)
    }

    /**
     * Any kind other than "entity" or "draft" is handled as a template id. The public callers run
     * requireKnownSource first, so only "template" reaches that branch.
     */
    private fun snapshot(player: ServerPlayer, sourceKind: String, sourceId: String, entityId: Int, requestId: Long): S2CNpcUiSnapshotPayload {
        val npc = when (sourceKind) {
            "entity" -> player.level().getEntity(entityId) as? BlankNpcEntity
                ?: error("找不到选中的 NPC")
            "draft" -> NpcLocalFileService.createNewEntity(player).npc
            else -> NpcLocalFileService.createTemplateEntity(player, sourceId).npc
        }
        // For an entity with a blank sourceId, the template it came from is looked up; if there is
        // none, an empty string is used. Drafts always report an empty id.
        val resolvedSourceId = when (sourceKind) {
            "entity" -> sourceId.ifBlank { NpcLocalFileService.sourceTemplateId(npc).orEmpty() }
            "draft" -> ""
            else -> sourceId
        }
        return S2CNpcUiSnapshotPayload(sourceKind, resolvedSourceId, NpcBasicEditorService.openPayload(npc), requestId)
    }

    /**
     * Writes settings in a fixed order: name, health, speed, damage, search, combat, model,
     * faction, then state trees. validated() runs first, so every later step reads normalized
     * values.
     */
    internal fun applySettings(
        npc: BlankNpcEntity,
        settings: NpcEditableSettingsPayload,
        syncRuntime: Boolean,
        refillHealth: Boolean = false,
        applyHealth: Boolean = true
    ) {
        val normalized = settings.validated()
        npc.customName = Component.literal(normalized.name)
        if (applyHealth) {
            npc.getAttribute(Attributes.MAX_HEALTH)?.let { health ->
                val maxHealth = normalized.health
                health.baseValue = maxHealth.toDouble()
                // With refillHealth false, a current health of 40 and a new max of 25 gives 25,
                // while a current health of 10 stays 10. With refillHealth true, health becomes 25
                // in both cases.
                npc.health = if (refillHealth) maxHealth else npc.health.coerceAtMost(maxHealth)
            }
        }
        // An NPC that lacks one of these attributes simply skips it.
        npc.getAttribute(Attributes.MOVEMENT_SPEED)?.baseValue = normalized.speed.toDouble()
        npc.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue = normalized.attackDamage.toDouble()
        npc.getNpcSearchConfig().apply {
            visionFov = normalized.visionFov
            visionRange = normalized.visionRange
        }
        npc.getNpcCombatConfig().apply {
            baseMeleeInterval = normalized.attackInterval
            meleeRange = normalized.attackRange.toDouble()
        }
        applyModel(npc, normalized.currentModelIndex, syncRuntime)
        applyFaction(npc, normalized.factionId)
        applyStateTrees(npc, normalized.stateTreeBindings, syncRuntime)
    }

    /**
     * If the model string cannot be parsed, or names no known origin, the current model is kept.
     * With syncRuntime set, the server-side model controller is updated and the new index is sent
     * to the players tracking the NPC.
     */
    private fun applyModel(npc: BlankNpcEntity, raw: String, syncRuntime: Boolean) {
        val index = parseEntityModelIndex(raw) ?: return
        if (!OModel.ORIGINS.containsKey(index)) return
        npc.getNpcModelConfig().setModelIndex(index)
        if (syncRuntime) {
            (npc as? IEntityAnimatable<*>)?.modelController?.setModel(index)
            val payload = ModelIndexSyncPayload(
                SparkSyncerTypes.ENTITY.get(),
                IntSyncData(npc.id),
                index
            )
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(npc, payload)
        }
    }

    /**
     * A blank or unknown faction id leaves the current faction unchanged.
     */
    private fun applyFaction(npc: BlankNpcEntity, factionId: String) {
        if (factionId.isBlank()) return
        if (NpcFactionService.getFaction(factionId) == null) return
        NpcFactionService.setNpcFaction(npc, factionId)
    }

    /**
     * Replaces the whole binding list, so an empty input clears every tree. Entries that do not
     * resolve are dropped, and duplicates keep their first position. The old and new sets are
     * passed to synchronizeStateTrees so it can work out what changed.
     */
    private fun applyStateTrees(npc: BlankNpcEntity, rawStateTrees: List<String>, syncRuntime: Boolean) {
        val oldTrees = npc.getNpcStateTreeBinding().stateTrees
            .mapNotNull(ResourceLocation::tryParse)
            .toSet()
        val newTrees = rawStateTrees
            .mapNotNull { raw -> runCatching { StateTreeDefinitionLoader.resolveExistingTree(raw) }.getOrNull() }
            .distinct()
        npc.getNpcStateTreeBinding().apply {
            stateTrees = newTrees.map { it.toString() }
        }
        if (syncRuntime) NpcBindingEditorService.synchronizeStateTrees(npc, oldTrees, newTrees.toSet())
    }

    /**
     * Trims the string and tries ModelIndex.parse first. A parsed index whose type is not "entity"
     * gives null, with no fallback. A string that the parser rejects but that is a valid resource
     * location, such as mymod:guard, becomes ModelIndex("entity", mymod:guard).
     */
    private fun parseEntityModelIndex(raw: String): ModelIndex? {
        val value = raw.trim()
        if (value.isBlank()) return null
        ModelIndex.parse(value)?.let { index ->
            return index.takeIf { it.type == "entity" }
        }
        val path = ResourceLocation.tryParse(value) ?: return null
        return ModelIndex("entity", path)
    }

    /**
     * Throws IllegalArgumentException, and its message is what the callers send to the client.
     */
    private fun requireKnownSource(sourceKind: String) {
        require(sourceKind == "entity" || sourceKind == "template" || sourceKind == "draft") { "未知 NPC 来源" }
    }

    private fun sendRequestFailure(player: ServerPlayer, requestId: Long, message: String) {
        // Limits the message to 256 characters before it goes into the failure payload.
        val safeMessage = message.take(256)
        PacketDistributor.sendToPlayer(player, S2CNpcUiRequestFailurePayload(requestId, safeMessage))
    }
}
