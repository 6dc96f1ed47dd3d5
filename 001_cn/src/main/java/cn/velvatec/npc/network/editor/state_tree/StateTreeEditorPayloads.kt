/*
 * Shared wire helpers for the state tree editor payloads. Text is capped at MAX_TEXT_CHARS per
 * string, and each list, map and blueprint list is written as a VarInt count followed by its
 * entries. Each write helper has a read helper that consumes fields in the same order, so a codec
 * must pair them exactly. The file also sends operation results to a player with a debug trace,
 * and stringCodec builds codecs for payloads that hold a single string.
 */
package cn.velvatec.npc.network.editor.state_tree

import cn.velvatec.npc.DbeNpc
import cn.velvatec.state_tree.authoring.StateTreeAuthoringService
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.server.level.ServerPlayer
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Per-string limit of 1,048,576 characters, used on both sides. writeUtf rejects a longer string
 * when encoding, and readUtf rejects one when decoding.
 */
private const val MAX_TEXT_CHARS: Int = 1_048_576

private const val OP_CREATE: String = "create"

private const val OP_COPY: String = "copy"

private const val OP_DELETE: String = "delete"

private const val OP_CREATE_PACKAGE: String = "create_package"

private const val OP_RENAME_TREE: String = "rename_tree"

private const val OP_RENAME_PACKAGE: String = "rename_package"

private const val OP_COPY_PACKAGE: String = "copy_package"

private const val OP_DELETE_PACKAGE: String = "delete_package"

private const val OP_SET_DEFAULT: String = "set_default"

private const val OP_CLEAR_DEFAULT: String = "clear_default"

/**
 * Uses the document's display name with surrounding whitespace trimmed. If that is blank, for
 * example "   ", it falls back to the message form of the tree id.
 */
internal fun StateTreeAuthoringService.SaveResult.operationDisplayName(): String {
    return openResult.document.displayName.trim().ifBlank {
        StateTreeAuthoringService.displayNameForMessage(openResult.treeId.toString())
    }
}

/**
 * Logs every field the client will show at debug level, then sends the payload to this one player
 * only.
 */
internal fun sendOperationResult(player: ServerPlayer, result: S2CStateTreeOperationResultPayload) {
    DbeNpc.LOGGER.debug(
        "state_tree.operation_trace server.send_result player={} operation={} ok={} tree={} source={} displayName={} message={}",
        player.name.string,
        result.operation,
        result.ok,
        result.treeId,
        result.sourceTreeId,
        result.displayName,
        result.message
    )
    PacketDistributor.sendToPlayer(player, result)
}

/**
 * A distinct JVM name is needed because this extension compiles to the same (ServerPlayer,
 * payload) signature as the top-level function.
 */
@JvmName("sendOperationResultExtension")
internal fun ServerPlayer.sendOperationResult(result: S2CStateTreeOperationResultPayload) = sendOperationResult(this, result)

internal fun writeText(buf: RegistryFriendlyByteBuf, value: String) {
    buf.writeUtf(value, MAX_TEXT_CHARS)
}

internal fun readText(buf: RegistryFriendlyByteBuf): String {
    return buf.readUtf(MAX_TEXT_CHARS)
}

internal fun writeStringList(buf: RegistryFriendlyByteBuf, values: List<String>) {
    ByteBufCodecs.VAR_INT.encode(buf, values.size)
    values.forEach { writeText(buf, it) }
}

internal fun readStringList(buf: RegistryFriendlyByteBuf): List<String> {
    // A negative decoded count is clamped to 0, giving an empty list; List(size) would throw on a
    // negative size.
    val size = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
    return List(size) { readText(buf) }
}

internal fun writeStringMap(buf: RegistryFriendlyByteBuf, values: Map<String, String>) {
    ByteBufCodecs.VAR_INT.encode(buf, values.size)
    values.forEach { (key, value) ->
        writeText(buf, key)
        writeText(buf, value)
    }
}

internal fun readStringMap(buf: RegistryFriendlyByteBuf): Map<String, String> {
    val size = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
    // The key is read before its value, matching writeStringMap. With duplicate keys, toMap keeps
    // the last value.
    return List(size) { readText(buf) to readText(buf) }.toMap()
}

internal fun writeBlueprintWrites(buf: RegistryFriendlyByteBuf, values: List<StateTreeBlueprintWritePayload>) {
    ByteBufCodecs.VAR_INT.encode(buf, values.size)
    values.forEach {
        writeText(buf, it.ref)
        writeText(buf, it.json)
    }
}

internal fun readBlueprintWrites(buf: RegistryFriendlyByteBuf): List<StateTreeBlueprintWritePayload> {
    val size = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
    // Constructor arguments are evaluated left to right, so ref is read before json, as written.
    return List(size) { StateTreeBlueprintWritePayload(readText(buf), readText(buf)) }
}

internal fun writeBlueprintRenames(buf: RegistryFriendlyByteBuf, values: List<StateTreeBlueprintRenamePayload>) {
    ByteBufCodecs.VAR_INT.encode(buf, values.size)
    values.forEach {
        writeText(buf, it.oldRef)
        writeText(buf, it.newRef)
        writeText(buf, it.json)
    }
}

internal fun readBlueprintRenames(buf: RegistryFriendlyByteBuf): List<StateTreeBlueprintRenamePayload> {
    val size = ByteBufCodecs.VAR_INT.decode(buf).coerceAtLeast(0)
    // Reads oldRef, then newRef, then json, the same order writeBlueprintRenames writes them.
    return List(size) { StateTreeBlueprintRenamePayload(readText(buf), readText(buf), readText(buf)) }
}

/**
 * Each extension wrapper needs its own JvmName, because it would otherwise clash with the matching
 * top-level function's JVM signature.
 */
@JvmName("writeTextExtension")
internal fun RegistryFriendlyByteBuf.writeText(value: String) = writeText(this, value)

@JvmName("readTextExtension")
internal fun RegistryFriendlyByteBuf.readText(): String = readText(this)

@JvmName("writeBlueprintWritesExtension")
internal fun RegistryFriendlyByteBuf.writeBlueprintWrites(values: List<StateTreeBlueprintWritePayload>) = writeBlueprintWrites(this, values)

@JvmName("readBlueprintWritesExtension")
internal fun RegistryFriendlyByteBuf.readBlueprintWrites(): List<StateTreeBlueprintWritePayload> = readBlueprintWrites(this)

@JvmName("writeBlueprintRenamesExtension")
internal fun RegistryFriendlyByteBuf.writeBlueprintRenames(values: List<StateTreeBlueprintRenamePayload>) = writeBlueprintRenames(this, values)

@JvmName("readBlueprintRenamesExtension")
internal fun RegistryFriendlyByteBuf.readBlueprintRenames(): List<StateTreeBlueprintRenamePayload> = readBlueprintRenames(this)

/**
 * Builds a codec for payloads made of one string. getter extracts the string to write, and factory
 * rebuilds the payload from the text that was read.
 */
internal fun <T : CustomPacketPayload> stringCodec(factory: (String) -> T, getter: (T) -> String): StreamCodec<RegistryFriendlyByteBuf, T> = object : StreamCodec<RegistryFriendlyByteBuf, T> {
    override fun encode(buf: RegistryFriendlyByteBuf, value: T) {
        writeText(buf, getter(value))
    }

    override fun decode(buf: RegistryFriendlyByteBuf): T {
        return factory(readText(buf))
    }
}
