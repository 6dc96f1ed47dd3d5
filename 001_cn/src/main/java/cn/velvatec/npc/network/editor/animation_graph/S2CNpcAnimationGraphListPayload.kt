/*
 * Carries the server's graph list to the client and routes it there. Encode flattens the entries
 * into counted runs of text, and decode rebuilds them in the same order. On the client thread,
 * handle offers the list first to an open NpcBasicEditorScreen and otherwise to
 * DbeWorkspaceScreen. The requestId comes last as a fixed eight-byte long, and an empty entries
 * list is sent as a single zero count.
 */
package cn.velvatec.npc.network.editor.animation_graph

import cn.velvatec.npc.client.gui.screen.NpcBasicEditorScreen
import cn.velvatec.ui.workspace.DbeWorkspaceScreen
import net.minecraft.client.Minecraft
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Server-to-client answer to a graph list request; requestId echoes the request so the client can
 * drop stale lists.
 */
data class S2CNpcAnimationGraphListPayload(
    val entityId: Int,
    val graphRole: String,
    val entries: List<NpcAnimationGraphListEntry>,
    val message: String,
    val requestId: Long = 0L,
) : CustomPacketPayload {
    companion object {
        val TYPE: CustomPacketPayload.Type<S2CNpcAnimationGraphListPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath("dbe_npc", "npc_editor/animation_graph_list")
        )

        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphListPayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, S2CNpcAnimationGraphListPayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: S2CNpcAnimationGraphListPayload) {
                    ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
                    writeText(buf, value.graphRole)
                    // Each entry involves two counts, one for the entry list and one for its
                    // parentGraphIds. For example, one entry with parents a and b writes count 1,
                    // four texts, count 2, a, b, and then displayName.
                    ByteBufCodecs.VAR_INT.encode(buf, value.entries.size)
                    value.entries.forEach { entry ->
                        writeText(buf, entry.blueprintName)
                        writeText(buf, entry.graphId)
                        writeText(buf, entry.modelIndex)
                        writeText(buf, entry.skeletonId)
                        ByteBufCodecs.VAR_INT.encode(buf, entry.parentGraphIds.size)
                        entry.parentGraphIds.forEach { writeText(buf, it) }
                        writeText(buf, entry.displayName)
                    }
                    writeText(buf, value.message)
                    // writeLong always takes eight bytes, unlike the VarInts above.
                    buf.writeLong(value.requestId)
                }

                // Named arguments are evaluated in the order written here, not in the
                // constructor's order. This order is therefore the read order and must follow
                // encode.
                override fun decode(buf: RegistryFriendlyByteBuf): S2CNpcAnimationGraphListPayload =
                    S2CNpcAnimationGraphListPayload(
                        entityId = ByteBufCodecs.VAR_INT.decode(buf),
                        graphRole = readText(buf),
                        entries = List(ByteBufCodecs.VAR_INT.decode(buf)) {
                            // This runs inside List(n), which calls its lambda for indexes 0 to
                            // n-1 in turn. Entries, and the parent ids inside each entry, are
                            // therefore read in the order encode wrote them.
                            NpcAnimationGraphListEntry(
                                blueprintName = readText(buf),
                                graphId = readText(buf),
                                modelIndex = readText(buf),
                                skeletonId = readText(buf),
                                parentGraphIds = List(ByteBufCodecs.VAR_INT.decode(buf)) { readText(buf) },
                                displayName = readText(buf),
                            )
                        },
                        message = readText(buf),
                        requestId = buf.readLong(),
                    )
            }

        fun handle(payload: S2CNpcAnimationGraphListPayload, context: IPayloadContext) {
            // The safe call yields null when another screen is open. Comparing with true treats
            // both null and false as not handled, and only then is the workspace asked.
            context.enqueueWork {
                // A list the open basic editor asked for names its NPC's new graph; the rest go to the workspace.
                if ((Minecraft.getInstance().screen as? NpcBasicEditorScreen)?.applyAnimationGraphList(payload) != true) {
                    DbeWorkspaceScreen.routePlayerAnimationGraphList(payload)
                }
            }
        }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE
}
