package cn.tallenia.spark_core.event

import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.Event

/**
 * Collects the item ids that are drawn with a model of their own when held in hand.
 */
class ItemInHandModelRegisterEvent : Event() {
    /**
     * A linked set, so an id added twice is kept once, in first-added order.
     */
    val inHandModels: MutableSet<ResourceLocation> = linkedSetOf()

    fun addInHandModel(id: ResourceLocation) {
        inHandModels += id
    }
}
