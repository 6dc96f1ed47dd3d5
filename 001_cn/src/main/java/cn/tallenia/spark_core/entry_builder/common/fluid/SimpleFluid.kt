/*
 * Turns one FluidBuilder.FluidEntry into source, flowing, block and bucket objects; the two fluid
 * forms share properties from makeProperties, while the block and bucket wrap the fluid from
 * entry.source.
 */
package cn.tallenia.spark_core.entry_builder.common.fluid

import kotlin.jvm.JvmStatic

import net.neoforged.neoforge.fluids.BaseFlowingFluid

class SimpleFluid(
    private val entry: FluidBuilder.FluidEntry
) {

    companion object {
        @JvmStatic
        private fun makeProperties(entry: FluidBuilder.FluidEntry): BaseFlowingFluid.Properties {
            return BaseFlowingFluid.Properties(entry.type, entry.source, entry.flowing)
                .block(entry.block)
                .bucket(entry.bucket)
        }
    }

    /**
     * Every read builds a new instance rather than returning a cached one.
     */
    val source: BaseFluid.Source get() = BaseFluid.Source(makeProperties(entry))
    val flowing: BaseFluid.Flowing get() = BaseFluid.Flowing(makeProperties(entry))
    val block: BaseFluid.FluidBlock get() = BaseFluid.FluidBlock(entry.source.get())
    val bucket: BaseFluid.Bucket get() = BaseFluid.Bucket(entry.source.get())

}
