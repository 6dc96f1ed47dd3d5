/*
 * Enumerates three parallelism modes: AUTO plus forced serial and forced parallel. The codec
 * serializes each as its lowercase name, such as force_serial.
 */
package cn.tallenia.spark_core.animation.parallel_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable

enum class ParallelismMode : StringRepresentable {
    AUTO, FORCE_SERIAL, FORCE_PARALLEL;
    override fun getSerializedName(): String = name.lowercase()
    companion object {
        val CODEC: Codec<ParallelismMode> = StringRepresentable.fromEnum { entries.toTypedArray() }
    }
}
