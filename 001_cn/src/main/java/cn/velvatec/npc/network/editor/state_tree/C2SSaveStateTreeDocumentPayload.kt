/*
 * Carries a client's request to save a state tree document, converts it to and from network bytes,
 * and handles it on the server. The codec writes the fields in a fixed order, and decode reads
 * them back in that same order. handle checks that the sender holds permission level 2, then calls
 * either save or renameAndSave depending on whether the normalized source and target ids match.
 * After a successful save it commits generated blueprint drafts, and in every case except a sender
 * that is not a ServerPlayer it replies with an S2CStateTreeSaveResultPayload carrying the same
 * requestId.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import cn.velvatec.state_tree.authoring.StateTreeTargetAlreadyExistsException
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintDrafts
import cn.velvatec.storage.state_tree.StateTreeGeneratedBlueprintWrite
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * 状态树编辑器保存请求（C2S）。
 */
data class C2SSaveStateTreeDocumentPayload(
    val requestId: Long,
    val sourceTreeId: String,
    val treeId: String,
    val documentJson: String,
    val reloadRunning: Boolean = true,
    val blueprintWrites: List<StateTreeBlueprintWritePayload> = emptyList(),
    val deletedBlueprintRefs: List<String> = emptyList(),
    val overwriteExisting: Boolean = false,
) : CustomPacketPayload {
    /**
     * Returns the shared TYPE, so every instance reports the id under which the payload is
     * registered.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * The channel id is dbe_npc:state_tree_editor/save, and both sides must register the
         * payload under this id.
         */
        val TYPE: CustomPacketPayload.Type<C2SSaveStateTreeDocumentPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "state_tree_editor/save")
        )

        /**
         * Every field is always written, even when it still holds its constructor default:
         * requestId as VAR_LONG, then three strings, a boolean, the blueprint write list, the
         * string list, and a final boolean.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, C2SSaveStateTreeDocumentPayload> = object :
            StreamCodec<RegistryFriendlyByteBuf, C2SSaveStateTreeDocumentPayload> {
            // The arguments are positional and follow constructor order. Swapping two reads would
            // silently mix up the three strings, or reloadRunning with overwriteExisting, because
            // both are plain booleans.
            override fun decode(buf: RegistryFriendlyByteBuf): C2SSaveStateTreeDocumentPayload {
                return C2SSaveStateTreeDocumentPayload(
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    readText(buf),
                    readText(buf),
                    readText(buf),
                    buf.readBoolean(),
                    readBlueprintWrites(buf),
                    readStringList(buf),
                    buf.readBoolean(),
                )
            }

            // Must stay in step with decode: any field added or moved here must be added or moved
            // there at the same position.
            override fun encode(buf: RegistryFriendlyByteBuf, value: C2SSaveStateTreeDocumentPayload) {
                ByteBufCodecs.VAR_LONG.encode(buf, value.requestId)
                writeText(buf, value.sourceTreeId)
                writeText(buf, value.treeId)
                writeText(buf, value.documentJson)
                buf.writeBoolean(value.reloadRunning)
                writeBlueprintWrites(buf, value.blueprintWrites)
                writeStringList(buf, value.deletedBlueprintRefs)
                buf.writeBoolean(value.overwriteExisting)
            }
        }

        fun handle(payload: C2SSaveStateTreeDocumentPayload, context: IPayloadContext) {
            // Defers the work to the main server thread, so the authoring and draft calls below do
            // not run on the network thread.
            context.enqueueWork {
                // A payload from a context without a ServerPlayer is dropped, and no reply is
                // sent.
                val player = context.player() as? ServerPlayer ?: return@enqueueWork
                // Permission level 2 is the threshold. The rejection echoes the client's
                // documentJson back and fills the two unnamed positional fields with "" and an
                // empty list.
                if (!player.hasPermissions(2)) {
                    PacketDistributor.sendToPlayer(
                        player,
                        S2CStateTreeSaveResultPayload(
                            requestId = payload.requestId,
                            treeId = payload.treeId,
                            ok = false,
                            message = "State tree editor requires permission level 2.",
                            messageKey = "screen.dbe_npc.state_tree_editor.message.permission_required",
                            messageArgs = emptyList(),
                            documentJson = payload.documentJson,
                            "",
                            emptyList(),
                        ),
                    )
                    // Stops here, so nothing is normalized, saved or committed for an unauthorized
                    // sender.
                    return@enqueueWork
                }
                // Catches any throwable from the mapping, the id normalization, save or
                // renameAndSave, and turns it into the failure branch below.
                val result = runCatching {
                    // Copies each wire entry's ref and json into the storage-side write type.
                    val blueprintWrites = payload.blueprintWrites.map { StateTreeGeneratedBlueprintWrite(it.ref, it.json) }
                    val sourceNormalized = StateTreeAuthoringService.normalizeTreeId(payload.sourceTreeId)
                    val targetNormalized = StateTreeAuthoringService.normalizeTreeId(payload.treeId)
                    // For example, if the editor opened tree a and the client saves it as b, the
                    // ids differ and renameAndSave is used. Only that path receives
                    // overwriteExisting.
                    if (sourceNormalized == targetNormalized) {
                        StateTreeAuthoringService.save(
                            rawTreeId = payload.treeId,
                            documentJson = payload.documentJson,
                            reloadRunning = payload.reloadRunning,
                            blueprintWrites = blueprintWrites,
                            deletedBlueprintRefs = payload.deletedBlueprintRefs,
                        )
                    } else {
                        StateTreeAuthoringService.renameAndSave(
                            sourceRawTreeId = payload.sourceTreeId,
                            rawTreeId = payload.treeId,
                            documentJson = payload.documentJson,
                            reloadRunning = payload.reloadRunning,
                            blueprintWrites = blueprintWrites,
                            deletedBlueprintRefs = payload.deletedBlueprintRefs,
                            overwriteExisting = payload.overwriteExisting,
                        )
                    }
                }
                // On failure the client's documentJson is sent back as documentJson, so the editor
                // does not lose unsaved work. overwriteRequired is set only for
                // StateTreeTargetAlreadyExistsException.
                val outbound = result.fold(
                    onSuccess = { saveResult ->
                        if (saveResult.ok) {
                            // Drafts are committed only when saveResult.ok is true. A result that
                            // is not ok still goes to from() without a commit. The saved id and
                            // the normalized source id are both collected. If normalizing the
                            // source id fails, it yields null and is dropped, and distinct makes
                            // sure an unrenamed tree is committed only once.
                            listOf(saveResult.openResult.treeId, runCatching {
                                StateTreeAuthoringService.normalizeTreeId(payload.sourceTreeId)
                            }.getOrNull())
                                .filterNotNull()
                                .distinct()
                                .forEach { treeId ->
                                    runCatching {
                                        // Each commit is guarded on its own. A failure is only
                                        // logged; it neither stops the other id's commit nor
                                        // changes the reply.
                                        StateTreeGeneratedBlueprintDrafts.commit(player.uuid, treeId)
                                    }.onFailure { failure ->
                                        DbeNpc.LOGGER.warn(
                                            "state_tree.subgraph_draft commit_cleanup_failed player={} tree={}",
                                            player.gameProfile.name,
                                            treeId,
                                            failure,
                                        )
                                    }
                                }
                        }
                        S2CStateTreeSaveResultPayload.from(saveResult, payload.requestId)
                    },
                    onFailure = { error ->
                        S2CStateTreeSaveResultPayload(
                            requestId = payload.requestId,
                            treeId = payload.treeId,
                            ok = false,
                            message = error.message ?: error.javaClass.simpleName,
                            messageKey = "",
                            messageArgs = emptyList(),
                            documentJson = payload.documentJson,
                            "",
                            emptyList(),
                            overwriteRequired = error is StateTreeTargetAlreadyExistsException,
                        )
                    },
                )
                // The reply goes back to the player who sent the request, so the client can match
                // it by requestId.
                PacketDistributor.sendToPlayer(player, outbound)
            }
        }
    }
}
