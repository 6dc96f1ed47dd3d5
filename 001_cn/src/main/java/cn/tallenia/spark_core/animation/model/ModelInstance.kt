package cn.tallenia.spark_core.animation.model

import cn.tallenia.spark_core.animation.IAnimatable
import cn.tallenia.spark_core.animation.model.origin.OModel
import net.minecraft.resources.ResourceLocation
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity

/**
 * A model put on an animatable: the model asset ([origin]) and the live pose of its bones.
 */
class ModelInstance(
    val animatable: IAnimatable<*>,
    val index: ModelIndex,
) {
    /**
     * The JvmName avoids a clash with getOrigin(). An unknown index gets the empty model, which
     * has no bones.
     */
    @get:JvmName("originValue")
    val origin: OModel = OModel.getOrEmpty(index)

    fun getOrigin(): OModel = origin

    /**
     * This must be declared after origin, because ModelPose reads origin's bones in its init.
     */
    val pose: ModelPose = ModelPose(this)

    /** The model's texture: `textures/<type>/<path>.png` in the model's namespace. */
    val textureLocation: ResourceLocation =
        ResourceLocation.fromNamespaceAndPath(index.location.namespace, "textures/${index.type}/${index.location.path}.png")

    /** Head and body yaw of the frame being drawn, and the head's yaw relative to the body. */
    data class RenderFrameCache(val headDeg: Float, val bodyDeg: Float, val localDeg: Float, val localRad: Double)

    var renderFrameCache: RenderFrameCache? = null
        private set

    private var renderFrameTick: Float = Float.NaN

    /** Takes the yaws of the frame drawn at [partialTick] once per frame. */
    fun ensureRenderFrameCache(partialTick: Float) {
        // Repeated calls with the same partial tick reuse the cached yaws.
        if (renderFrameTick == partialTick && renderFrameCache != null) return
        renderFrameTick = partialTick
        // A non-living animatable leaves the cache as it was.
        val living = animatable.animatable as? LivingEntity ?: return
        val head = Mth.rotLerp(partialTick, living.yHeadRotO, living.yHeadRot)
        val body = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot)
        // Wrapped to -180..180: head 350 and body 10 give -20 rather than 340.
        val local = Mth.wrapDegrees(head - body)
        renderFrameCache = RenderFrameCache(head, body, local, Math.toRadians(local.toDouble()))
    }
}
