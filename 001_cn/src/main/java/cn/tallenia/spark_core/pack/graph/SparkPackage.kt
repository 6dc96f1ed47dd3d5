/*
 * Holds a package as plain data so the loaders can store it and the network can carry it.
 * STREAM_CODEC writes the meta and then every module folder with its files, and reads them back in
 * the same order into insertion-ordered maps, so a client sees folders and files in the server's
 * order.
 */
package cn.tallenia.spark_core.pack.graph

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation

/**
 * One package: its meta and its files, grouped by module folder, each keyed by the path below
 * that folder ("a/b/x.json").
 */
data class SparkPackage(
    val meta: Meta,
    val entries: Map<String, Map<String, ByteArray>>,
) {
    /**
     * The defaults apply where a Meta is made without those values, as for the overlay package.
     */
    data class Meta(
        val id: ResourceLocation,
        val version: String = "0",
        val dependencies: Map<ResourceLocation, DependencyType> = emptyMap(),
    )

    companion object {
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, SparkPackage> = StreamCodec.of(
            { buf, pack ->
                buf.writeResourceLocation(pack.meta.id)
                // Field order here must match the reader below field for field.
                buf.writeUtf(pack.meta.version)
                buf.writeVarInt(pack.meta.dependencies.size)
                pack.meta.dependencies.forEach { (id, type) ->
                    buf.writeResourceLocation(id)
                    // Dependency types travel as ordinals, so both sides need the same
                    // DependencyType constant order; an ordinal out of range makes the read throw.
                    buf.writeVarInt(type.ordinal)
                }
                buf.writeVarInt(pack.entries.size)
                pack.entries.forEach { (module, files) ->
                    buf.writeUtf(module)
                    buf.writeVarInt(files.size)
                    files.forEach { (path, bytes) ->
                        buf.writeUtf(path)
                        // Each byte array is length-prefixed, so file contents may hold any bytes.
                        buf.writeByteArray(bytes)
                    }
                }
            },
            { buf ->
                val id = buf.readResourceLocation()
                val version = buf.readUtf()
                val dependencies = linkedMapOf<ResourceLocation, DependencyType>()
                // Example: a meta with two dependencies writes 2, then id and ordinal twice, and
                // the reader loops twice.
                repeat(buf.readVarInt()) {
                    dependencies[buf.readResourceLocation()] = DependencyType.entries[buf.readVarInt()]
                }
                // Insertion-ordered maps keep the sender's order of folders and files.
                val entries = linkedMapOf<String, Map<String, ByteArray>>()
                repeat(buf.readVarInt()) {
                    val module = buf.readUtf()
                    val files = linkedMapOf<String, ByteArray>()
                    repeat(buf.readVarInt()) { files[buf.readUtf()] = buf.readByteArray() }
                    entries[module] = files
                }
                SparkPackage(Meta(id, version, dependencies), entries)
            },
        )
    }
}
