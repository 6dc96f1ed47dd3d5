/*
 * Holds one blueprint's ref and json for embedding in larger state tree editor payloads. Its codec
 * writes the two as texts, ref first.
 */
package cn.velvatec.npc.network.editor.state_tree

import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec

/** One generated blueprint carried in a state tree editor payload: its ref and its json. */
data class StateTreeBlueprintWritePayload(
    val ref: String,
    val json: String
) {
    companion object {
        val STREAM_CODEC: StreamCodec<RegistryFriendlyByteBuf, StateTreeBlueprintWritePayload> =
            object : StreamCodec<RegistryFriendlyByteBuf, StateTreeBlueprintWritePayload> {
                override fun encode(buf: RegistryFriendlyByteBuf, value: StateTreeBlueprintWritePayload) {
                    writeText(buf, value.ref)
                    writeText(buf, value.json)
                }

                // The two readText calls run left to right, so ref is read before json, matching
                // encode.
                override fun decode(buf: RegistryFriendlyByteBuf): StateTreeBlueprintWritePayload =
                    StateTreeBlueprintWritePayload(readText(buf), readText(buf))
            }
    }
}
