/*
 * Server-to-client reply carrying a snapshot of one player's NPC editing workspace: a request id,
 * a success flag with a message, the entity id, the current model index, the model options, the
 * state tree bindings and options, and the current animation graph blueprint and id. The wire
 * format comes from S2CPlayerWorkspaceSnapshotStreamCodec. On arrival, handle moves the payload
 * onto the game's main thread and hands it to DbeWorkspaceScreen, which does all interpretation of
 * the fields.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CPlayerWorkspaceSnapshotPayload(
    val requestId: Long,
    val ok: Boolean,
    val message: String,
    val entityId: Int,
    val currentModelIndex: String,
    val models: List<NpcModelOptionPayload>,
    val stateTreeBindings: List<String>,
    val availableStateTrees: List<NpcStateTreeOptionPayload>,
    val currentAnimationGraphBlueprintName: String,
    val currentAnimationGraphId: String
) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<S2CPlayerWorkspaceSnapshotPayload> =
            CustomPacketPayload.Type(
                ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_workspace/snapshot")
            )
        /**
         * The codec is typed on a plain ByteBuf rather than RegistryFriendlyByteBuf, so encoding
         * and decoding this payload cannot rely on registry access.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPlayerWorkspaceSnapshotPayload> = S2CPlayerWorkspaceSnapshotStreamCodec

        fun handle(payload: S2CPlayerWorkspaceSnapshotPayload, context: IPayloadContext) {
            // Payload handlers are invoked off the main thread, so the screen routing is deferred
            // through enqueueWork rather than touching UI state directly.
            context.enqueueWork {
                DbeWorkspaceScreen.routePlayerWorkspaceSnapshot(payload)
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
