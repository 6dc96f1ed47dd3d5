/*
 * Carries the result of opening a state-tree blueprint from server to client: the tree's document
 * JSON, a success flag and message, the blueprint's identity and JSON, warnings, and event data.
 * The companion's `from` builds it from an authoring-service result. `STREAM_CODEC` writes and
 * reads the fields in one fixed order. `handle` passes the decoded payload to the client editor
 * driver.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.client.gui.state_tree.StateTreeEditorClientDriver
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Every field from `blueprintJson` onward has a default, so callers may leave it out, but the
 * codec still encodes it.
 */
data class S2COpenStateTreeBlueprintPayload(
    val requestId: Long,
    val treeId: String,
    val documentJson: String,
    val ok: Boolean,
    val message: String,
    val blueprintRef: String,
    val blueprintName: String,
    val blueprintDisplayName: String,
    val blueprintJson: String = "",
    val documentChanged: Boolean = false,
    val blueprintWarnings: List<String> = emptyList(),
    val eventName: String = "",
    val eventMemberPorts: List<String> = emptyList()
) : CustomPacketPayload {
    /**
     * Returns the shared `TYPE`, which links each instance to this payload's identifier and codec.
     */
    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /**
         * Sender and receiver must agree on this namespace and path, so renaming either breaks the
         * link between them.
         */
        val TYPE: CustomPacketPayload.Type<S2COpenStateTreeBlueprintPayload> = CustomPacketPayload.Type(
            ResourceLocation.fromNamespaceAndPath(
                "dbe_npc",
                "state_tree_editor/open_blueprint_result"
            )
        )

        /**
         * Fields carry no tags, so writer and reader must follow the same sequence. A new field
         * has to be added at the same position in both lambdas, or every later read shifts.
         */
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, S2COpenStateTreeBlueprintPayload> = StreamCodec.of(
            { buf, payload ->
                buf.writeLong(payload.requestId)
                buf.writeUtf(payload.treeId)
                buf.writeUtf(payload.documentJson)
                buf.writeBoolean(payload.ok)
                buf.writeUtf(payload.message)
                buf.writeUtf(payload.blueprintRef)
                buf.writeUtf(payload.blueprintName)
                buf.writeUtf(payload.blueprintDisplayName)
                buf.writeUtf(payload.blueprintJson)
                buf.writeBoolean(payload.documentChanged)
                // Each list is written as an Int count and then each string. The reader's
                // `List(count)` reads exactly that many, so ["a","b"] becomes 2, "a", "b", and an
                // empty list writes only 0.
                buf.writeInt(payload.blueprintWarnings.size)
                payload.blueprintWarnings.forEach(buf::writeUtf)
                buf.writeUtf(payload.eventName)
                buf.writeInt(payload.eventMemberPorts.size)
                payload.eventMemberPorts.forEach(buf::writeUtf)
            },
            { buf ->
                S2COpenStateTreeBlueprintPayload(
                    requestId = buf.readLong(),
                    treeId = buf.readUtf(),
                    documentJson = buf.readUtf(),
                    ok = buf.readBoolean(),
                    message = buf.readUtf(),
                    blueprintRef = buf.readUtf(),
                    blueprintName = buf.readUtf(),
                    blueprintDisplayName = buf.readUtf(),
                    blueprintJson = buf.readUtf(),
                    documentChanged = buf.readBoolean(),
                    blueprintWarnings = List(buf.readInt()) { buf.readUtf() },
                    eventName = buf.readUtf(),
                    eventMemberPorts = List(buf.readInt()) { buf.readUtf() }
                )
            }
        )

        /**
         * `requestId` comes from the caller, not from the result, and is echoed unchanged.
         * `treeId` is sent as its `toString()` form.
         */
        fun from(result: StateTreeAuthoringService.BlueprintOpenResult, requestId: Long): S2COpenStateTreeBlueprintPayload {
            return S2COpenStateTreeBlueprintPayload(
                requestId = requestId,
                treeId = result.openResult.treeId.toString(),
                documentJson = result.openResult.documentJson,
                ok = result.ok,
                message = result.message,
                blueprintRef = result.blueprintRef,
                blueprintName = result.blueprintName,
                blueprintDisplayName = result.blueprintDisplayName,
                blueprintJson = result.blueprintJson,
                documentChanged = result.documentChanged,
                blueprintWarnings = result.blueprintWarnings,
                eventName = result.eventName,
                eventMemberPorts = result.eventMemberPorts
            )
        }

        fun handle(payload: S2COpenStateTreeBlueprintPayload, context: IPayloadContext) {
            // `enqueueWork` defers the driver call to the game thread instead of running it on the
            // network thread.
            context.enqueueWork {
                StateTreeEditorClientDriver.openBlueprint(payload)
            }
        }
    }
}
