/*
 * Helpers shared by the NPC template packets. They build the template option list from the local
 * file service, report an operation's outcome to a player, and read or write template lists and
 * optional block positions on a raw buffer. sendOperationResult gathers the current templates and
 * ships them with the outcome. The payload codecs call each encode/decode pair, so the field order
 * inside a pair must match exactly.
 */
package cn.velvatec.npc.network.preset

import cn.velvatec.npc.server.preset.NpcLocalFileService
import io.netty.buffer.ByteBuf
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

internal fun npcTemplateOptions(): List<NpcTemplateOptionPayload> =
    NpcLocalFileService.listTemplates().map { NpcTemplateOptionPayload(it.id, it.displayName, it.lastModified) }

fun ServerPlayer.sendOperationResult(
    message: String,
    ok: Boolean,
    requestId: Long = 0L,
) {
    // Cut to at most 256 characters, so a 300-character message keeps only its first 256. The same
    // cut text goes to chat and to the packet.
    val safeMessage = message.take(256)
    // Untracked operations (no request id) also report the result in chat.
    if (requestId == 0L) sendSystemMessage(Component.literal(safeMessage))
    // A failure while listing templates is caught, so the result packet is still sent. It then
    // carries an empty list with templatesValid false, which tells the client the list is unknown
    // rather than empty.
    val templatesResult = runCatching { npcTemplateOptions() }
    PacketDistributor.sendToPlayer(
        this,
        S2CNpcTemplateOperationResultPayload(
            ok = ok,
            message = safeMessage,
            templates = templatesResult.getOrDefault(emptyList()),
            requestId = requestId,
            templatesValid = templatesResult.isSuccess,
        ),
    )
}

/**
 * Layout: a VarInt count, then for each entry its id, display name and an 8-byte lastModified.
 * decodeTemplateList reads these back in the same order.
 */
internal fun ByteBuf.encodeTemplateList(templates: List<NpcTemplateOptionPayload>) {
    ByteBufCodecs.VAR_INT.encode(this, templates.size)
    templates.forEach {
        ByteBufCodecs.STRING_UTF8.encode(this, it.id)
        ByteBufCodecs.STRING_UTF8.encode(this, it.displayName)
        writeLong(it.lastModified)
    }
}

internal fun ByteBuf.decodeTemplateList(): List<NpcTemplateOptionPayload> {
    // A negative count decodes as an empty list instead of making List throw.
    val size = ByteBufCodecs.VAR_INT.decode(this).coerceAtLeast(0)
    return List(size) {
        val id = ByteBufCodecs.STRING_UTF8.decode(this)
        val displayName = ByteBufCodecs.STRING_UTF8.decode(this)
        val lastModified = readLong()
        NpcTemplateOptionPayload(id, displayName, lastModified)
    }
}

/**
 * Writes a presence flag and then x, y, z as VarInts. Negative coordinates such as y = -64 still
 * round-trip, but each takes five bytes.
 */
internal fun ByteBuf.encodeBlockPos(pos: BlockPos?) {
    ByteBufCodecs.BOOL.encode(this, pos != null)
    if (pos != null) {
        ByteBufCodecs.VAR_INT.encode(this, pos.x)
        ByteBufCodecs.VAR_INT.encode(this, pos.y)
        ByteBufCodecs.VAR_INT.encode(this, pos.z)
    }
}

internal fun ByteBuf.decodeBlockPos(): BlockPos? {
    if (!ByteBufCodecs.BOOL.decode(this)) return null
    return BlockPos(
        ByteBufCodecs.VAR_INT.decode(this),
        ByteBufCodecs.VAR_INT.decode(this),
        ByteBufCodecs.VAR_INT.decode(this),
    )
}
