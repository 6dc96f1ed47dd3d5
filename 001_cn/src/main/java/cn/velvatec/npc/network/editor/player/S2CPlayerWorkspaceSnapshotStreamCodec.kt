/*
 * Encodes and decodes the player workspace snapshot reply field by field. Three list codecs, built
 * once with ByteBufCodecs.list(), handle the model options, the bound state tree ids and the
 * available state trees. Each list goes on the wire as a length followed by its elements. Scalar
 * fields use the standard ByteBufCodecs codecs.
 */
package cn.velvatec.npc.network.editor.player

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcStateTreeOptionPayload
import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec

/** Wire form of S2CPlayerWorkspaceSnapshotPayload, fields in constructor order. */
object S2CPlayerWorkspaceSnapshotStreamCodec : StreamCodec<ByteBuf, S2CPlayerWorkspaceSnapshotPayload> {
    /**
     * Built once when the object is initialised and shared by every encode and decode call.
     */
    private val MODELS = NpcModelOptionPayload.STREAM_CODEC.apply(ByteBufCodecs.list())
    private val IDS = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list())
    private val STATE_TREES = NpcStateTreeOptionPayload.STREAM_CODEC.apply(ByteBufCodecs.list())

    override fun encode(buf: ByteBuf, value: S2CPlayerWorkspaceSnapshotPayload) {
        // requestId uses a fixed 8-byte long, the same form as in the request payload, so the
        // client can pair the reply with its request.
        buf.writeLong(value.requestId)
        ByteBufCodecs.BOOL.encode(buf, value.ok)
        ByteBufCodecs.STRING_UTF8.encode(buf, value.message)
        ByteBufCodecs.VAR_INT.encode(buf, value.entityId)
        ByteBufCodecs.STRING_UTF8.encode(buf, value.currentModelIndex)
        MODELS.encode(buf, value.models)
        IDS.encode(buf, value.stateTreeBindings)
        STATE_TREES.encode(buf, value.availableStateTrees)
        ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphBlueprintName)
        ByteBufCodecs.STRING_UTF8.encode(buf, value.currentAnimationGraphId)
    }

    /**
     * Kotlin evaluates named arguments in the order they are written, which here is the wire
     * order. Reordering them would misread the buffer, even though the names would allow any
     * order.
     */
    override fun decode(buf: ByteBuf) = S2CPlayerWorkspaceSnapshotPayload(
        requestId = buf.readLong(),
        ok = ByteBufCodecs.BOOL.decode(buf),
        message = ByteBufCodecs.STRING_UTF8.decode(buf),
        entityId = ByteBufCodecs.VAR_INT.decode(buf),
        currentModelIndex = ByteBufCodecs.STRING_UTF8.decode(buf),
        models = MODELS.decode(buf),
        stateTreeBindings = IDS.decode(buf),
        availableStateTrees = STATE_TREES.decode(buf),
        currentAnimationGraphBlueprintName = ByteBufCodecs.STRING_UTF8.decode(buf),
        currentAnimationGraphId = ByteBufCodecs.STRING_UTF8.decode(buf),
    )
}
