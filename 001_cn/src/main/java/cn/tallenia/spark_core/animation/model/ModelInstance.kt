package cn.tallenia.spark_core.animation.model

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.origin.OModel
import net.minecraft.resources.ResourceLocation

/**
 * A model put on an animatable: the model asset ([origin]) and the live pose of its bones.
 */
class ModelInstance(
    val animatable: IAnimatable<*>,
    val index: ModelIndex,
) {
    @get:JvmName("originValue")
    val origin: OModel = OModel.getOrEmpty(index)

    fun getOrigin(): OModel = origin

    val pose: ModelPose = ModelPose(this)

    /** The model's texture: `textures/<type>/<path>.png` in the model's namespace. */
    val textureLocation: ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(index.location.namespace, "textures/${index.type}/${index.location.path}.png")

    private var renderFrameTick: Float = Float.NaN

    /** Prepares the bone matrices for drawing at [partialTick] once per frame. */
    fun ensureRenderFrameCache(partialTick: Float) {
        if (renderFrameTick == partialTick) return
        renderFrameTick = partialTick
        pose.bonePoses.values.forEach { it.getSpaceBoneMatrix(partialTick) }
    }
}
