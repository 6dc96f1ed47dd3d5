package cn.velvatec.npc.network.ui

import io.netty.buffer.ByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import java.nio.charset.StandardCharsets

/**
 * Writes a string as a VarInt byte count and its UTF-8 bytes, refusing one over maxBytes, so a
 * too long value fails on the sender instead of reaching the other side.
 */
fun encodeBoundedString(buf: ByteBuf, value: String, maxBytes: Int) {
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    // The limit counts bytes, not characters. A CJK character takes 3 bytes, so 1024 bytes hold at
    // most 341 of them.
    require(bytes.size <= maxBytes) { "String too long: ${bytes.size} > $maxBytes bytes" }
    ByteBufCodecs.VAR_INT.encode(buf, bytes.size)
    buf.writeBytes(bytes)
}

/** Counterpart of encodeBoundedString; a count below 0, over maxBytes or past the buffer end is refused. */
fun decodeBoundedString(buf: ByteBuf, maxBytes: Int): String {
    val size = ByteBufCodecs.VAR_INT.decode(buf)
    // The length is checked against the bytes present before the array is allocated. A forged
    // count can therefore never allocate more than the buffer holds.
    require(size in 0..maxBytes && size <= buf.readableBytes()) { "Bad string length: $size (max $maxBytes)" }
    val bytes = ByteArray(size)
    buf.readBytes(bytes)
    return String(bytes, StandardCharsets.UTF_8)
}
