/*
 * Describes one renamed blueprint inside state tree editor payloads. Its codec writes oldRef,
 * newRef and json as three texts and reads them back in that order.
 */
package cn.velvatec.npc.network.editor.state_tree

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec

/** One generated blueprint moved from oldRef to newRef, with the json it holds afterwards. */
data class StateTreeBlueprintRenamePayload(
    val oldRef: String,
    val newRef: String,
    val json: String
) {
    companion object {
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, StateTreeBlueprintRenamePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, StateTreeBlueprintRenamePayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: StateTreeBlueprintRenamePayload) {
                    writeText(buf, value.oldRef)
                    writeText(buf, value.newRef)
                    writeText(buf, value.json)
                }

                // Constructor arguments are evaluated left to right, so the three readText calls
                // fill oldRef, newRef and json in wire order.
                override fun decode(buf: RegistryFriendlyByteBuf): StateTreeBlueprintRenamePayload =
                    StateTreeBlueprintRenamePayload(readText(buf), readText(buf), readText(buf))
            }
    }
}
