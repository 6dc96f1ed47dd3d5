/*
 * Reports to the client whether an animation graph was unbound from a player entity, with an id,
 * an ok flag and a message. The server side builds it either from a binding-service Result through
 * from, or as a success through unbound. On receipt, the client first turns off the player's
 * animation-graph runtime if the result is ok. It then forwards the payload to an open
 * DbeWorkspaceScreen.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.player.PlayerAnimationGraphBindingService
import cn.velvatec.npc.server.editor.PlayerAnimationGraphBindingEditorService
import cn.velvatec.ui.workspace.DbeWorkspaceScreen

import io.netty.buffer.ByteBuf

import net.minecraft.client.Minecraft
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.handling.IPayloadContext

data class S2CPlayerAnimationGraphUnbindResultPayload(
    val entityId: Int,
    val ok: Boolean,
    val message: String,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val TYPE: CustomPacketPayload.Type<S2CPlayerAnimationGraphUnbindResultPayload> =
            CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("dbe_npc", "player_editor/animation_graph_unbind_result"))

        /**
         * The wire order is VarInt entity id, then boolean, then UTF-8 message. decode reads the
         * fields back in exactly that order.
         */
        val STREAM_CODEC: StreamCodec<ByteBuf, S2CPlayerAnimationGraphUnbindResultPayload> =
            object : StreamCodec<ByteBuf, S2CPlayerAnimationGraphUnbindResultPayload> {
                override fun decode(buf: ByteBuf): S2CPlayerAnimationGraphUnbindResultPayload =
                    S2CPlayerAnimationGraphUnbindResultPayload(
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.STRING_UTF8.decode(buf)
                    )

                override fun encode(buf: ByteBuf, payload: S2CPlayerAnimationGraphUnbindResultPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, payload.entityId)
                    ByteBufCodecs.BOOL.encode(buf, payload.ok)
                    ByteBufCodecs.STRING_UTF8.encode(buf, payload.message)
                }
            }

        /**
         * Copies the entity id, ok flag and message from the service Result without changing them.
         */
        fun from(result: PlayerAnimationGraphBindingEditorService.Result): S2CPlayerAnimationGraphUnbindResultPayload =
            S2CPlayerAnimationGraphUnbindResultPayload(result.entityId, result.ok, result.message)

        /**
         * Builds a success result. The message defaults to an empty string.
         */
        fun unbound(entityId: Int, message: String = ""): S2CPlayerAnimationGraphUnbindResultPayload =
            S2CPlayerAnimationGraphUnbindResultPayload(entityId, ok = true, message = message)

        fun handle(payload: S2CPlayerAnimationGraphUnbindResultPayload, context: IPayloadContext) {
            // Both the runtime change and the screen update run on the main thread, in that order.
            context.enqueueWork {
                if (payload.ok) {
                    // level is null when no world is loaded. The safe cast also gives null if the
                    // entity is missing or is not a Player, and in either case the runtime step is
                    // skipped.
                    val player = Minecraft.getInstance().level?.getEntity(payload.entityId) as? Player
                    if (player != null) {
                        PlayerAnimationGraphBindingService.disableRuntime(player, false)
                    }
                }
                // This step runs whether ok is true or false, so failed results also reach the
                // workspace screen.
                val screen = Minecraft.getInstance().screen
                if (screen is DbeWorkspaceScreen) {
                    screen.applyPlayerAnimationGraphUnbindResult(payload)
                }
            }
        }
    }
}
