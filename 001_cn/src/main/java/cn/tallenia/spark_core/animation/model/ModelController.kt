package cn.tallenia.spark_core.animation.model

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.event.ModelChangeEvent
import net.minecraft.resources.ResourceLocation
import net.neoforged.neoforge.common.NeoForge

/**
 * Holds the model an animatable wears and swaps it; every change is posted as a
 * [ModelChangeEvent] on the game bus.
 */
class ModelController(val animatable: IAnimatable<*>) {

    /**
     * The JvmName keeps the property getter from clashing with getModel() on the JVM.
     */
    @get:JvmName("modelValue")
    var model: ModelInstance? = null
        private set

    fun getModel(): ModelInstance? = model

    /** Puts the model [index] on the animatable (a new instance, even for the same index). */
    fun setModel(index: ModelIndex) {
        // The event carries the old model, which is null on the first set.
        val old = model
        val new = ModelInstance(animatable, index)
        model = new
        NeoForge.EVENT_BUS.post(ModelChangeEvent(animatable, old, new))
    }

    /**
     * Without a model, the built-in NPC texture is used.
     */
    fun getTextureLocation(): ResourceLocation =
        model?.textureLocation ?: DefaultHumanoidModel.getNpcTexture()
}
