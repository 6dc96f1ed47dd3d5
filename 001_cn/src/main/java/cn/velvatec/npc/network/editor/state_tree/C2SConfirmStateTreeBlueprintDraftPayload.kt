/*
 * Carries a client's confirmation of a generated state-tree blueprint draft to the server and
 * applies it there. STREAM_CODEC writes and reads the fields in one fixed order. handle queues its
 * work, rejects senders without permission level 2, and builds storage write and rename records
 * from the payload. It passes them to StateTreeGeneratedBlueprintDrafts.apply and answers the same
 * player with a success or failure payload. handle reads only treeId, requestId, parentRef,
 * parentJson and the two lists itself; the whole payload goes to the response builders.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintDrafts
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintRename
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintWrite
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

data class C2SConfirmStateTreeBlueprintDraftPayload(
    val treeId: String,
    val requestId: Long,
    val parentRef: String,
    val parentJson: String,
    val blueprintWrites: List<StateTreeBlueprintWritePayload>,
    val blueprintRenames: List<StateTreeBlueprintRenamePayload>,
    val activeBlueprintRef: String,
    val previousActiveBlueprintRef: String,
    val activeBlueprintJson: String,
    val activeBlueprintDisplayName: String,
    val activeSubGraphId: String,
    val activeOwnerKind: String,
    val activeOwnerId: String,
    val activeParentNodeId: String,
    val message: String
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE, so every instance is routed under the same channel id.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE = CustomPacketPayload.Type<C2SConfirmStateTreeBlueprintDraftPayload>(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/confirm_blueprint_draft")
        )

        val STREAM_CODEC = object : StreamCodec<RegistryFriendlyByteBuf, C2SConfirmStateTreeBlueprintDraftPayload> {
            // The write order here must match decode field for field; swapping any two writes
            // shifts every later read on the other side. requestId uses a variable-length long, so
            // small ids take few bytes.
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SConfirmStateTreeBlueprintDraftPayload) {
                buf.writeText(value.treeId)
                ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                buf.writeText(value.parentRef)
                buf.writeText(value.parentJson)
                buf.writeBlueprintWrites(value.blueprintWrites)
                buf.writeBlueprintRenames(value.blueprintRenames)
                buf.writeText(value.activeBlueprintRef)
                buf.writeText(value.previousActiveBlueprintRef)
                buf.writeText(value.activeBlueprintJson)
                buf.writeText(value.activeBlueprintDisplayName)
                buf.writeText(value.activeSubGraphId)
                buf.writeText(value.activeOwnerKind)
                buf.writeText(value.activeOwnerId)
                buf.writeText(value.activeParentNodeId)
                buf.writeText(value.message)
            }

            // Reads in exactly the order encode writes, with the two lists between parentJson and
            // activeBlueprintRef.
            override fun decode(buf: RegistryFriendlyByteBuf): C2SConfirmStateTreeBlueprintDraftPayload = C2SConfirmStateTreeBlueprintDraftPayload(
                treeId = buf.readText(),
                requestId = ByteBufCodecs.VAR_LONG.decode(buf),
                parentRef = buf.readText(),
                parentJson = buf.readText(),
                blueprintWrites = buf.readBlueprintWrites(),
                blueprintRenames = buf.readBlueprintRenames(),
                activeBlueprintRef = buf.readText(),
                previousActiveBlueprintRef = buf.readText(),
                activeBlueprintJson = buf.readText(),
                activeBlueprintDisplayName = buf.readText(),
                activeSubGraphId = buf.readText(),
                activeOwnerKind = buf.readText(),
                activeOwnerId = buf.readText(),
                activeParentNodeId = buf.readText(),
                message = buf.readText()
            )
        }

        fun handle(payload: C2SConfirmStateTreeBlueprintDraftPayload, context: IPayloadContext) {
            // The body runs later through enqueueWork rather than directly in handle, so storage
            // and player state are touched from the queued task.
            context.enqueueWork {
                // A sender that is not a ServerPlayer is dropped without any response.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // An under-privileged sender gets a failure payload with a fixed message, and
                // nothing is written.
                if (!player.hasPermissions(2)) {
                    PacketDistributor.sendToPlayer(
                        player,
                        S2CConfirmStateTreeBlueprintDraftPayload.failure(payload, "State tree editor requires permission level 2.")
                    )
                    return@enqueueWork
                }

                // Any exception thrown inside this block becomes a failure payload. Its text is
                // the exception message, or the simple class name when the message is null; for
                // example, a message-less IllegalStateException yields "IllegalStateException".
                val response = runCatching {
                    val treeId = StateTreeAuthoringService.normalizeTreeId(payload.treeId)
                    // The parent ref is trimmed but its json is not. For example, ref "  a " with
                    // non-blank json gives a write for "a", while a blank ref or blank json adds
                    // no parent write.
                    val writes = buildList {
                        // The parent blueprint is written first, only when both its ref and json are present
                        payload.parentRef.trim().takeIf { it.isNotBlank() }
                            ?.takeIf { payload.parentJson.isNotBlank() }
                            ?.let { add(StateTreeGeneratedBlueprintWrite(it, payload.parentJson)) }
                        // Client-sent writes are copied unchanged and without trimming, after the
                        // parent write, keeping their order.
                        payload.blueprintWrites.forEach { write ->
                            add(StateTreeGeneratedBlueprintWrite(write.ref, write.json))
                        }
                    }
                    val renames = payload.blueprintRenames.map { rename ->
                        StateTreeGeneratedBlueprintRename(rename.oldRef, rename.newRef, rename.json)
                    }
                    // Drafts are applied under the sender's uuid and the normalized tree id, and
                    // the client's requestId is passed along.
                    StateTreeGeneratedBlueprintDrafts.apply(
                        playerId = player.uuid,
                        treeId = treeId,
                        writes = writes,
                        renames = renames,
                        requestId = payload.requestId
                    )
                    // Reached only when normalization and apply both return without throwing.
                    S2CConfirmStateTreeBlueprintDraftPayload.success(payload)
                }.getOrElse { throwable ->
                    S2CConfirmStateTreeBlueprintDraftPayload.failure(payload, throwable.message ?: throwable.javaClass.simpleName)
                }

                // Exactly one response is sent for each request that passes the permission check.
                PacketDistributor.sendToPlayer(player, response)
            }
        }
    }
}
