/*
 * Enumerates the two spaces a pose can be expressed in, which the codec serializes as local or
 * component.
 */
package cn.tallenia.spark_core.animation.parallel_graph

import com.mojang.serialization.Codec
import net.minecraft.util.StringRepresentable

enum class PoseSpace : StringRepresentable {
    LOCAL,
    COMPONENT;

    override fun getSerializedName(): String = name.lowercase()

    companion object {
        val CODEC: Codec<PoseSpace> = StringRepresentable.fromEnum { entries.toTypedArray() }
    }
}
