/*
 * Handles the faction-editor packets sent by clients. Each handler requires a server-side player
 * with permission level 2 and checks and normalizes ids through NpcFactionService before it
 * applies the change. It then replies with sendFactionSnapshot. The snapshot carries the full
 * faction list with all pairwise relations, the edited NPC's current faction and the faction the
 * editor should select. Any failed check returns without a reply.
 */
package cn.velvatec.npc.server.editor

import cn.velvatec.npc.ai.faction.core.NpcFactionService
import cn.velvatec.npc.ai.faction.data.NpcFactionRelation
import cn.velvatec.npc.ai.faction.world.NpcFactionWorldMaintenance
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.C2SSetNpcFactionPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload

import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

object NpcFactionEditorService {
    /**
     * Both the NPC and an existing faction are required here, so unlike the other handlers a
     * missing entity stops the request instead of sending a snapshot without an NPC.
     */
    fun handleSetFaction(payload: C2SSetNpcFactionPayload, context: IPayloadContext) {
        val player = context.player()
        if (player !is ServerPlayer) return
        if (!player.hasPermissions(2)) return

        val entity = player.level().getEntity(payload.entityId) as? BlankNpcEntity ?: return
        // The result is discarded, because this line only rejects unknown faction ids before
        // anything is changed.
        NpcFactionService.getFaction(payload.factionId) ?: return
        NpcFactionService.setNpcFaction(entity, payload.factionId)
        sendFactionSnapshot(player, entity, payload.factionId)
    }

    fun handleCreateFaction(payload: C2SCreateFactionPayload, context: IPayloadContext) {
        val player = context.player()
        if (player !is ServerPlayer) return
        if (!player.hasPermissions(2)) return

        // The entity may be null, and the faction is still created, so the snapshot then carries
        // id -1 and an empty current faction.
        val entity = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        val created = NpcFactionService.createFaction(payload.factionId, payload.displayName)
        if (!created) return

        // The new faction is selected by its normalized id, and orEmpty sends an empty selection
        // if normalization yields null.
        val selectedFactionId = NpcFactionService.normalizeFactionId(payload.factionId).orEmpty()
        sendFactionSnapshot(player, entity, selectedFactionId)
    }

    fun handleDeleteFaction(payload: C2SDeleteFactionPayload, context: IPayloadContext) {
        val player = context.player()
        if (player !is ServerPlayer) return
        if (!player.hasPermissions(2)) return

        val entity = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        // Deletion is refused when one faction or fewer remains, so the library is never emptied
        // by this handler.
        if (NpcFactionService.getAllFactions().size <= 1) return

        val factionId = NpcFactionService.normalizeFactionId(payload.factionId) ?: return
        // This is read before deleting, so the NPC's old faction can still be compared with the
        // deleted id afterwards.
        val currentFactionId = entity?.let(NpcFactionService::getNpcFactionId)
        val deleted = NpcFactionService.deleteFaction(factionId)
        if (!deleted) return

        val replacementFactionId = NpcFactionService.resolveReplacementFactionId(
            payload.replacementFactionId,
            factionId,
        )
        // If the edited NPC belonged to the deleted faction, it is moved to the replacement.
        // Otherwise the selection keeps the NPC's faction, or uses the replacement when no NPC
        // matched.
        val selectedFactionId = if (entity != null && currentFactionId == factionId) {
            NpcFactionService.setNpcFaction(entity, replacementFactionId)
            replacementFactionId
        } else {
            currentFactionId ?: replacementFactionId
        }

        NpcFactionWorldMaintenance.replaceLoadedNpcFaction(
            player.server,
            factionId,
            replacementFactionId,
        )
        sendFactionSnapshot(player, entity, selectedFactionId)
    }

    fun handleRenameFaction(payload: C2SRenameFactionPayload, context: IPayloadContext) {
        val player = context.player()
        if (player !is ServerPlayer) return
        if (!player.hasPermissions(2)) return

        val entity = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        val factionId = NpcFactionService.normalizeFactionId(payload.factionId) ?: return
        val renamed = NpcFactionService.renameFaction(factionId, payload.displayName)
        if (!renamed) return

        sendFactionSnapshot(player, entity, factionId)
    }

    fun handleSetRelation(payload: C2SSetFactionRelationPayload, context: IPayloadContext) {
        val player = context.player()
        if (player !is ServerPlayer) return
        if (!player.hasPermissions(2)) return

        val entity = player.level().getEntity(payload.entityId) as? BlankNpcEntity
        val relation = parseRelation(payload.relation) ?: return
        val sourceFactionId = NpcFactionService.normalizeFactionId(payload.sourceFactionId) ?: return
        NpcFactionService.getFaction(sourceFactionId) ?: return

        // Any targetKind other than these two strings changes nothing but still falls through to
        // send a snapshot.
        when (payload.targetKind) {
            "player" -> {
                val updated = NpcFactionService.setPlayerRelation(sourceFactionId, relation)
                if (!updated) return
            }
            "faction" -> {
                val targetFactionId = NpcFactionService.normalizeFactionId(payload.targetFactionId) ?: return
                NpcFactionService.getFaction(targetFactionId) ?: return
                val updated = NpcFactionService.setRelation(sourceFactionId, targetFactionId, relation)
                if (!updated) return
            }
        }

        sendFactionSnapshot(player, entity, sourceFactionId)
    }

    /**
     * The text is trimmed and upper-cased before it is matched against enum constant names, so "
     * ally " is looked up as ALLY. An unknown name makes valueOf throw, and runCatching turns that
     * into null.
     */
    private fun parseRelation(raw: String): NpcFactionRelation? {
        return runCatching { NpcFactionRelation.valueOf(raw.trim().uppercase()) }.getOrNull()
    }

    private fun sendFactionSnapshot(
        player: ServerPlayer,
        entity: BlankNpcEntity?,
        selectedFactionId: String,
    ) {
        // When no NPC matched, -1 and an empty current faction id are sent.
        val entityId = entity?.id ?: -1
        val factionId = entity?.let(NpcFactionService::getNpcFactionId)
        PacketDistributor.sendToPlayer(
            player,
            S2CSyncFactionLibraryPayload(
                entityId = entityId,
                currentFactionId = factionId ?: "",
                selectedFactionId = selectedFactionId,
                factions = factionOptions(),
            )
        )
    }

    /**
     * One option is built per faction, each listing its relation to every other faction, so n
     * factions give n*(n-1) relation entries. For example, 3 factions make 6 getRelation calls.
     */
    private fun factionOptions(): List<NpcFactionOptionPayload> {
        val factionDefs = NpcFactionService.getAllFactions()
        return factionDefs.map { faction ->
            NpcFactionOptionPayload(
                id = faction.id,
                displayName = faction.displayName,
                defaultPlayerRelation = faction.defaultPlayerRelation.name,
                relations = factionDefs
                    .filter { it.id != faction.id }
                    .map { targetFaction ->
                        NpcFactionRelationOptionPayload(
                            targetFactionId = targetFaction.id,
                            relation = NpcFactionService.getRelation(faction.id, targetFaction.id).name,
                        )
                    },
            )
        }
    }
}
