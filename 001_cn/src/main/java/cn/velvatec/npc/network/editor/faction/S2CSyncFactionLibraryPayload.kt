/*
 * Sends the whole faction library back to an open editor after a faction change. The codec writes
 * three header fields and then a count of factions, each followed by its own count-prefixed
 * relation list. The decoder rebuilds NpcFactionOptionPayload and NpcFactionRelationOptionPayload
 * objects in that same order. handle runs on the client's main thread and gives the snapshot to
 * whichever of the two editor screens is open.
 */
package cn.velvatec.npc.network.editor.faction

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcFactionRelationOptionPayload
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client faction library after a faction edit: the NPC the editor shows (-1 for none),
 * that NPC's own faction, the faction to keep selected and every faction with its relations.
 */
data class S2CSyncFactionLibraryPayload(
    val entityId: Int,
    val currentFactionId: String,
    val selectedFactionId: String,
    val factions: List<NpcFactionOptionPayload>,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CSyncFactionLibraryPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "faction/sync_library"))

        // Each faction is followed by its own relation count and relations, as in
        // S2COpenNpcBasicEditorPayload.
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CSyncFactionLibraryPayload> = StreamCodec.of(
            { buf, value ->
                buf.writeVarInt(value.entityId)
                buf.writeUtf(value.currentFactionId)
                buf.writeUtf(value.selectedFactionId)
                // The decoder reads exactly this many faction records, so the count must match the
                // entries written below.
                buf.writeVarInt(value.factions.size)
                value.factions.forEach { faction ->
                    buf.writeUtf(faction.id)
                    buf.writeUtf(faction.displayName)
                    buf.writeUtf(faction.defaultPlayerRelation)
                    // Per-faction relation count. For example, a faction with two relations writes
                    // 2 and then four strings: target, relation, target, relation.
                    buf.writeVarInt(faction.relations.size)
                    faction.relations.forEach { buf.writeUtf(it.targetFactionId); buf.writeUtf(it.relation) }
                }
            },
            { buf ->
                val entityId = buf.readVarInt()
                val currentFactionId = buf.readUtf()
                val selectedFactionId = buf.readUtf()
                // coerceAtLeast(0) turns a negative count into an empty list instead of letting
                // List() throw on a negative size.
                val factions = List(buf.readVarInt().coerceAtLeast(0)) {
                    val id = buf.readUtf()
                    val displayName = buf.readUtf()
                    val playerRelation = buf.readUtf()
                    val relations = List(buf.readVarInt().coerceAtLeast(0)) {
                        // Kotlin evaluates arguments left to right, so the first readUtf is the
                        // target faction id and the second is the relation, matching the writer.
                        NpcFactionRelationOptionPayload(buf.readUtf(), buf.readUtf())
                    }
                    NpcFactionOptionPayload(id, displayName, playerRelation, relations)
                }
                S2CSyncFactionLibraryPayload(entityId, currentFactionId, selectedFactionId, factions)
            },
        )

        fun handle(payload: S2CSyncFactionLibraryPayload, context: IPayloadContext) {
            context.enqueueWork {
                // Any other screen, or no screen at all, ignores the payload, so a snapshot that
                // arrives after the editor has closed is dropped.
                when (val screen = Minecraft.getInstance().screen) {
                    is NpcBasicEditorScreen -> screen.applyFactionLibrarySnapshot(payload)
                    is DbeWorkspaceScreen -> screen.applyFactionLibrarySnapshot(payload)
                }
            }
        }
    }
}
